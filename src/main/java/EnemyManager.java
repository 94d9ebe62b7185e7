import javax.microedition.lcdui.Image;

/**
 * The enemies of one level: which types come, how many at once and how each one moves. Every slot
 * holds one enemy; a free slot waits a random 2 to 5 seconds before the next one comes in. Hopping
 * enemies follow the level's own arcs from cell to cell, and one that lands off the board or on a
 * hole falls behind the board until it is below the screen.
 */
public final class EnemyManager {
    private LevelScreen level;      // owning level
    public SpriteAnimation[] sprites = new SpriteAnimation[4];    // a sprite a slot
    private byte[] types = new byte[4];       // enemy type a slot
    private byte[] states = new byte[4];      // 0=free, 1=dropping in, 2=standing, 3=hopping, 4=falling, 5=flying
    private short[] timers = new short[4];    // spawn countdown while free, hop pause while standing
    private int[] cols = new int[4];          // cell column
    private int[] rows = new int[4];          // cell row
    private int[] targetCols = new int[4];    // column the hop lands on
    private int[] targetRows = new int[4];    // row the hop lands on
    private short[][][] paths = new short[4][][];  // current hop arc
    private int[] pathIndex = new int[4];
    private int[] pathStep = new int[4];
    private int[] pathDirX = new int[4];
    private int[] pathDirY = new int[4];
    private byte[] levelTypes = new byte[8];  // types this level brings
    private int typeCount;
    private int slotCount;        // enemies at once
    private short hopPause;       // frames standing between hops
    // first animation of each type: stand, then hop; types 0..3 have right-facing pairs 2 further on
    private short[] typeAnims = {0, 4, 10, 14, 18, 20, 20, 21};
    /**
     * Regions in gobj.png, below the player's regions: x, y, width, height.
     */
    public short[] idleFrames = {
            0, 100, 20, 20,
            26, 100, 20, 20,
            52, 100, 20, 20,
            78, 100, 20, 20,
            104, 100, 20, 20,
            130, 100, 20, 20,
            156, 100, 20, 20,
            182, 100, 20, 20,
            208, 100, 20, 20,
            234, 100, 20, 20,
            0, 126, 20, 20,
            26, 126, 20, 20,
            52, 126, 20, 20,
            78, 126, 20, 20,
            104, 126, 20, 20,
            130, 126, 20, 20,
            156, 126, 20, 20,
            182, 126, 20, 20,
            208, 126, 24, 24,
            234, 126, 24, 24,
            0, 152, 24, 16,
            26, 152, 20, 20,
            52, 152, 20, 20
    };         // enemy sprite regions
    /**
     * Animations: first region, region count, loop mode, ms a frame. 0..3 type 0, 4..7 type 1
     * (stand left, hop left, stand right, hop right), 8 and 9 the fall facing left and right,
     * 10..13 type 2, 14..17 type 3, 18 and 19 type 4, 20 types 5 and 6, 21 and 22 type 7.
     */
    public short[] frames = {
            0, 1, 0, 0,
            1, 1, 0, 0,
            2, 1, 0, 0,
            3, 1, 0, 0,
            4, 1, 0, 0,
            5, 1, 0, 0,
            6, 1, 0, 0,
            7, 1, 0, 0,
            8, 1, 0, 0,
            9, 1, 0, 0,
            10, 1, 0, 0,
            11, 1, 0, 0,
            12, 1, 0, 0,
            13, 1, 0, 0,
            14, 1, 0, 0,
            15, 1, 0, 0,
            16, 1, 0, 0,
            17, 1, 0, 0,
            18, 1, 0, 0,
            19, 1, 0, 0,
            20, 1, 0, 0,
            21, 1, 0, 0,
            22, 1, 0, 0
    };         // enemy animations
    /**
     * A row a type: {x, y} from a cell's drawX, drawY to the sprite, so that its feet stand 11
     * pixels into the tile, as the player's do.
     */
    public short[][] frameOffsets = {{2, -9}, {2, -9}, {2, -9}, {2, -9}, {0, -13}, {0, -5}, {0, -5}, {2, -9}};
    // A row a type: {x, y, width, height} from the sprite's x, y, tested against the player's feet
    private short[][] hitAreas = {{3, 7, 14, 11}, {3, 7, 14, 11}, {3, 7, 14, 11}, {3, 7, 14, 11}, {3, 11, 18, 13}, {2, 4, 20, 10}, {2, 4, 20, 10}, {3, 7, 14, 11}};

    public EnemyManager(LevelScreen level) {
        this.level = level;
    }

    public final void reset() {
        for (int i = 0; i < 4; ++i) {
            states[i] = 0;
        }
        level.activeFlyer = -1;
    }

    public final void load(int stage, Image[] images) {
        for (int i = 0; i < 4; ++i) {
            sprites[i] = new SpriteAnimation(images, (short) 2);
            sprites[i].setSheet(0, idleFrames);
            sprites[i].hitboxes = hitAreas;
        }
    }

    public final void setLevel(int stage) {
        // Two at once up to level 5, three from level 6 and four from level 11.
        slotCount = stage >= 11 ? 4 : stage >= 6 ? 3 : 2;
        typeCount = 0;
        addType(0, stage >= 1);
        addType(1, stage >= 1);
        addType(5, stage >= 3);
        addType(6, stage >= 3);
        addType(7, stage >= 5);
        addType(4, stage >= 6);
        addType(2, stage >= 8);
        addType(3, stage >= 11);
        // Level 1 pauses 8 frames between hops, level 15 pauses 3.
        hopPause = (short) (8 - stage / 3);
        for (int i = 0; i < 4; ++i) {
            free(i);
        }
    }

    // empties the slot; it waits a random 2 to 5 seconds for the next enemy
    private void free(int i) {
        states[i] = 0;
        timers[i] = (short) (20 + TheMIDlet.rnd(31));
    }

    private void addType(int type, boolean brought) {
        if (brought) {
            levelTypes[typeCount++] = (byte) type;
        }
    }

    public final void spawn() {
        for (int i = 0; i < slotCount; ++i) {
            if (states[i] == 0 && --timers[i] <= 0) {
                types[i] = levelTypes[TheMIDlet.rnd(typeCount)];
                SpriteAnimation sprite = sprites[i];
                switch (types[i]) {
                    case 5:
                    case 6:
                        // flyers cross at the height of a random row, 5 rightwards and 6 leftwards
                        setAnim(i, 0);
                        sprite.y = level.cells[0][TheMIDlet.rnd(5)][2] + frameOffsets[types[i]][1];
                        if (types[i] == 5) {
                            sprite.x = -sprite.getFrameWidth();
                            sprite.vx = 2;
                        } else {
                            sprite.x = 208;
                            sprite.vx = -2;
                        }
                        states[i] = 5;
                        continue;
                    case 0:
                        cols[i] = TheMIDlet.rnd(6);
                        rows[i] = 0;
                        break;
                    case 1:
                    case 7:
                        cols[i] = 0;
                        rows[i] = TheMIDlet.rnd(5);
                        break;
                    case 4:
                        cols[i] = 5;
                        rows[i] = TheMIDlet.rnd(5);
                        break;
                    default:
                        cols[i] = 0;
                        rows[i] = 0;
                        break;
                }
                // drop in from 48 pixels above the start cell
                targetCols[i] = cols[i];
                targetRows[i] = rows[i];
                sprite.facing = (byte) (types[i] == 0 || types[i] == 4 ? -1 : 1);
                setAnim(i, 0);
                placeOnCell(i);
                sprite.y -= 48;
                states[i] = 1;
            }
        }
    }

    public final void update() {
        for (int i = 0; i < slotCount; ++i) {
            SpriteAnimation sprite = sprites[i];
            switch (states[i]) {
                case 1:
                    sprite.y += 6;
                    if (sprite.y >= level.cells[cols[i]][rows[i]][2] + frameOffsets[types[i]][1]) {
                        land(i);
                    }
                    break;
                case 2:
                    if (--timers[i] <= 0) {
                        startHop(i);
                    }
                    break;
                case 3:
                    // the same per-frame arc stepping as the player's moves
                    pathIndex[i] += pathStep[i];
                    if (pathStep[i] == 1 && pathIndex[i] < paths[i].length || pathStep[i] == -1 && pathIndex[i] > -1) {
                        sprite.x += paths[i][pathIndex[i]][0] * pathDirX[i];
                        sprite.y += paths[i][pathIndex[i]][1] * pathDirY[i];
                    } else {
                        land(i);
                    }
                    break;
                case 4:
                    sprite.y += 6;
                    if (sprite.y >= 208) {
                        free(i);
                    }
                    break;
                case 5:
                    sprite.x += sprite.vx;
                    if (sprite.x >= 208 || sprite.x <= -sprite.getFrameWidth()) {
                        free(i);
                    }
                    break;
            }
            sprite.advanceFrame();
        }
    }

    private void startHop(int i) {
        int dx = 0;
        int dy = 0;
        int steps = 1;
        switch (types[i]) {
            case 0:
                dy = 1;
                break;
            case 1:
            case 7:
                dx = 1;
                break;
            case 4:
                dx = -1;
                steps = 2;
                break;
            default:
                // types 2 and 3 hop toward the player's cell, or the cell it is jumping to
                if (level.player.action >= 98) {
                    dx = level.targetX - cols[i];
                    dy = level.targetY - rows[i];
                } else {
                    dx = level.gridX - cols[i];
                    dy = level.gridY - rows[i];
                }
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (types[i] == 3 && Math.abs(dx) >= 2) {
                        steps = 2;
                    }
                    dy = 0;
                } else {
                    if (types[i] == 3 && Math.abs(dy) >= 2) {
                        steps = 2;
                    }
                    dx = 0;
                }
                dx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
                dy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
                break;
        }
        if (dx == 0 && dy == 0) {
            timers[i] = hopPause;
            return;
        }
        // scaled by the direction as startMoveX and startMoveY do
        if (dx != 0) {
            paths[i] = steps == 1 ? level.horizontalPaths[0] : level.horizontalJumpPaths[0];
            pathIndex[i] = -1;
            pathStep[i] = 1;
            pathDirX[i] = dx;
            pathDirY[i] = 1;
            sprites[i].facing = (byte) dx;
        } else if (dy == -1) {
            // going up plays the downward arc backwards, negated
            paths[i] = steps == 1 ? level.verticalPaths[0] : level.verticalJumpPaths[0];
            pathIndex[i] = paths[i].length;
            pathStep[i] = -1;
            pathDirX[i] = -1;
            pathDirY[i] = -1;
            sprites[i].facing = 1;
        } else {
            paths[i] = steps == 1 ? level.verticalPaths[0] : level.verticalJumpPaths[0];
            pathIndex[i] = -1;
            pathStep[i] = 1;
            pathDirX[i] = 1;
            pathDirY[i] = 1;
            sprites[i].facing = -1;
        }
        targetCols[i] = cols[i] + dx * steps;
        targetRows[i] = rows[i] + dy * steps;
        setAnim(i, 1);
        states[i] = 3;
    }

    private void land(int i) {
        cols[i] = targetCols[i];
        rows[i] = targetRows[i];
        if (cols[i] < 0 || cols[i] >= 6 || rows[i] < 0 || rows[i] >= 5 || level.cells[cols[i]][rows[i]][0] == 16) {
            knockOff(i);
            return;
        }
        placeOnCell(i);
        setAnim(i, 0);
        states[i] = 2;
        timers[i] = hopPause;
        // type 7 undoes the tiles it lands on
        if (types[i] == 7) {
            level.fadeCell(cols[i], rows[i]);
        }
    }

    private void knockOff(int i) {
        sprites[i].setFrame(sprites[i].facing == 1 ? 9 : 8, frames);
        states[i] = 4;
    }

    private void placeOnCell(int i) {
        sprites[i].x = level.cells[cols[i]][rows[i]][1] + frameOffsets[types[i]][0];
        sprites[i].y = level.cells[cols[i]][rows[i]][2] + frameOffsets[types[i]][1];
    }

    private void setAnim(int i, int hop) {
        int anim = typeAnims[types[i]] + hop;
        if (types[i] < 4 && sprites[i].facing == 1) {
            anim += 2;
        }
        sprites[i].setFrame(anim, frames);
    }

    public final boolean checkCollision() {
        for (int i = 0; i < slotCount; ++i) {
            if (states[i] >= 2 && states[i] != 4 && level.player.collidesWith(sprites[i], types[i])) {
                // riding the chaser, the player knocks the enemy off instead
                if (level.powerMode != 1) {
                    return true;
                }
                knockOff(i);
            }
        }
        return false;
    }

    public final void paint() {
        level.activeFlyer = -1;
        for (int i = 0; i < slotCount; ++i) {
            if (states[i] == 4) {
                level.activeFlyer = (byte) i;
            } else if (states[i] != 0) {
                // sorted by the feet, 11 pixels into the tile
                level.insertSprite(sprites[i], 11 - frameOffsets[types[i]][1]);
            }
        }
    }
}
