/*
 * Runs one level of a grid-hopping game on a 208x208 screen. The player hops one or two cells over
 * a 6x5 board along per-frame offset tables. Each landing steps that cell's tile toward the level
 * number and scores, until every non-hole cell matches. update handles input, movement, the fall,
 * the bonus and power mode, enemies, background strips and flyers, then rebuilds a depth-sorted
 * sprite list that render draws over the tiles. startIntro raises MainCanvas.currentLevel for a
 * per-level intro that updateIntro and drawIntro animate; dispose starts the ready banner, and
 * loadStage needs currentLevel of at least 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen {
    private MainCanvas gameCanvas;   // parent canvas
    public boolean paused;      // pause flag
    /**
     * Counts frames before the pause soft keys are read again. Banners and dispose write 666 so
     * pause cannot toggle, and the intro reuses it as its own key and display counter.
     */
    public short keyDelay;      // key repeat delay
    private int moveX;          // movement delta X
    private int moveY;          // movement delta Y
    private boolean jumping;    // two-cell jump requested
    private Image bgImage;      // background image
    private Image[] objImages = new Image[1];  // game object sheet
    private Image numberImage;  // digit font image
    public BitmapFont scoreDisplay = new BitmapFont();  // score font
    public SpriteAnimation player;       // player sprite
    private boolean onBoard;   // player is drawn through the depth-sorted list
    private int nextLifeScore;     // next extra life threshold
    private int score;        // current score
    private byte lives;           // lives count
    /**
     * Counts frames before input and AI are enabled. startMoveX/startMoveY set 666 so no new key
     * is read mid-move, landing sets 0, and an extra life or a bonus pickup sets 15 to freeze play
     * briefly.
     */
    private short waitTimer;      // generic wait counter
    /**
     * Column 0..5 and row 0..4 of the cell the player stands on. It changes only when a move
     * lands, copied from targetX/targetY, which may lie off the board.
     */
    public short gridX;
    public short gridY;
    public short targetX;
    public short targetY;
    private byte pathLength;     // current segment length
    /**
     * Holds the per-frame (dx, dy) steps of the current move. pathIndex walks it by pathStep (1
     * forward, -1 backward), and each delta is multiplied by pathDirX/pathDirY before it is added
     * to the player's destination.
     */
    private short[][] path;      // current movement segment
    private short pathIndex;
    private short pathStep;
    private int pathDirX;
    private int pathDirY;
    /**
     * Player action just before landing (98 hop, 99 jump), read by eatBonus to give double pickup
     * points after a jump.
     */
    private short savedState;
    /**
     * Direction of the requested or last move per axis, -1, 0 or 1. Key handling sets exactly one
     * jump axis, and startMoveX/startMoveY store the direction of the move they start.
     */
    private int jumpX;
    private int jumpY;
    /**
     * Companion sprite shown only in power mode; update places it a few pixels from the player
     * every frame.
     */
    private SpriteAnimation chaser;
    private SpriteAnimation bonus;
    public byte powerMode;       // power mode flag
    private boolean chaserShown;        // chaser drawn; flips while it blinks
    public boolean bonusActive;
    public byte bonusX;
    public byte bonusY;
    private short bonusTimer;      // bonus time/blink timer
    /**
     * Indexed [column 0..5][row 0..4][attribute]. A tile value of 0..currentLevel counts progress,
     * and 16 marks a hole that makes a landing player fall.
     */
    public short[][][] cells = new short[6][5][5];
    /**
     * Indices 0..15 are tile faces matched against the level number, and 16 is the hole image; the
     * HUD shows the current level's face as the target.
     */
    private Image[] tileImages = new Image[17];
    /**
     * Signed cell count of the last move (±1 hop, ±2 jump); paintCell multiplies landing points by
     * its absolute value.
     */
    public int stepOffset;
    private boolean shaking;        // shaking flag
    private int shakeDx;
    private int shakeDy;
    private int hudShift;        // hud shake offset
    private short shakeStep;
    private byte shakeCount;
    private Image hudImage;     // hud image
    private Image stageIcon;    // stage icon image
    private short stageIconX;
    private SpriteAnimation banner;
    private byte bannerEndFrame;
    private Image[] bannerImages = new Image[1];
    private byte phase;         // phase: 0=readying player, 1=level complete, 2=game over, -1=inactive
    private short bannerShown;
    private short bannerFrames;
    /**
     * Sound queued by startBanner; updateBanner plays it once and then sets it to -1.
     */
    private byte pendingSound;
    private short[] bgX = new short[3];     // background scroll X array
    private short[] bgTimer = new short[3]; // background scroll timer array
    private byte bgStart;
    private byte bgEnd;
    /**
     * Always 6 times bgStart in chooseBgLayers, so the first drawn strip and its block in
     * bgScrollParams line up.
     */
    private byte bgOffset;      // background layer offsets
    private boolean inputEnabled;   // input enabled
    /**
     * Starts at 30 (6x5) minus one per hole. paintCell decrements it when a tile reaches the level
     * number, and fadeCell increments it when a finished tile drops back; zero starts the
     * level-complete banner.
     */
    public byte remainingCells;   // cells still to be finished
    /**
     * Kept sorted by descending key, so effects[0] is lowest on screen. render draws from
     * effectCount down to 0, which puts lower sprites on top. There are nine slots, and an insert
     * into a full list drops the last entry.
     */
    private SpriteAnimation[] effects = new SpriteAnimation[9];       // depth-sorted sprite list
    private short[] effectKeys = new short[9];  // sprite Y sort keys (bottom Y)
    /**
     * Scratch index for clearEffects, insertSprite and render. Between startIntro and the end of
     * the intro it also carries the intro's text line count (0, 2 or 3) read by updateIntro and
     * drawIntro.
     */
    private int index;
    private short effectCount;       // index of the last sorted sprite
    /**
     * Index of an EnemyManager sprite that render draws behind the tiles, or -1 for none.
     */
    public byte activeFlyer;
    private boolean aiReady;        // AI enabled
    private EnemyManager enemies; // enemy manager
    private Image[] introImages = new Image[1];
    private SpriteAnimation[] introSprites = new SpriteAnimation[2];
    private byte introTick;      // intro elements animation tick
    private Image boardImage;    // cached board background
    private Image[] extraImages = new Image[1]; // board and flyer image
    private SpriteAnimation[] flyers = new SpriteAnimation[2];   // flyer sprites
    /**
     * Per flyer: the active flag, frames until the next spawn, a per-frame horizontal move counter
     * and a 7-frame vertical step counter.
     */
    private boolean[] flyerActive = new boolean[2];
    private short[] flyerDelay = new short[2];
    private short[] flyerFrame = new short[2];
    private short[] flyerTick = new short[2];
    /**
     * counter, index2, row, col, posX and posY are scratch fields shared by many methods. A loop
     * over one of them must not call a method that reuses it inside the loop; updateShake, for
     * example, finishes its row/col loops before loseLife reaches buildGrid.
     */
    private int counter;
    private int index2;
    private int col;            // temp column
    private int row;            // temp row
    private int posX;
    private int posY;
    private int titleHeight;
    /**
     * Set when FIRE is pressed during a move. It is cleared on landing if no key is held, or after
     * 6 idle input frames counted by boostTimer.
     */
    private boolean boosting;       // boosted target flag
    private short boostTimer;      // boost frame counter
    // per strip: delay, step, clip Y, clip height, wrap offset, draw Y
    private short[] bgScrollParams = {3, -1, 50, 110, 208, 0, 1, 1, 0, 50, -208, 0, 2, 1, 160, 48, -208, 0};
    private boolean introDrawn;  // intro full draw done
    private int textIndex;       // intro text index
    private int clipY;           // clip Y top
    private byte spriteType;       // intro sprite placement mode
    private byte offsetX;        // sprite offset X
    private byte offsetY;        // sprite offset Y
    private short scrollTimer;     // scroll speed timer
    private short scrollDelay;       // scroll speed
    private short iconIndex;       // icon tile index
    private short secondIconIndex;
    private short stepCount;       // step counter
    /**
     * Hop table that the level 2, 7 and 13 intro scenes replay back and forth.
     */
    private short[][] pathTable; // intro path table
    public short[] birdAnimFrames = {0, 1, 0, 0}; // bird animation frames
    private short[] introAnim = {32, 0, 56, 22}; // intro sprite region
    /**
     * Four values per animation, chosen by index in setFrame. The shown code uses 0/1 for standing
     * facing -1/other, 2/3 for moving, 4 for the fall, 5/6 for the chaser, 7 for the bonus and 8
     * in intros.
     */
    private short[] playerAnim = {
            0, 1, 0, 0,
            2, 1, 0, 0,
            4, 1, 0, 0,
            5, 1, 0, 0,
            6, 2, 1, 200,
            8, 2, 1, 250,
            10, 2, 1, 250,
            12, 3, 1, 200,
            15, 2, 1, 350
    };         // player animations
    /**
     * Four values per frame giving a region of the object sheet, one row per frame index.
     */
    private short[] idleAnim = {
            84, 44, 21, 21,
            106, 44, 21, 21,
            84, 65, 21, 21,
            106, 65, 21, 21,
            128, 44, 21, 21,
            128, 65, 21, 21,
            150, 44, 28, 31,
            178, 44, 28, 31,
            86, 86, 23, 13,
            110, 86, 23, 13,
            188, 0, 23, 13,
            188, 13, 23, 13,
            64, 51, 12, 11,
            64, 62, 12, 11,
            64, 73, 12, 11,
            84, 65, 21, 21,
            128, 65, 21, 21
    };         // player sprite regions
    /**
     * Each pair is the (dx, dy) added on one frame; powerMode selects row 0 (normal) or 1 (power).
     * The normal x deltas sum to 24 and the power ones to 25, close to the 25 px column spacing,
     * and landing snaps x to the cell. The y deltas sum to 0, so the hop arcs up and back down.
     */
    public short[][][] horizontalPaths = {
            // normal
            {{1, -3}, {2, -2}, {2, -2}, {3, -1}, {4, -1}, {4, 1}, {3, 1}, {2, 2}, {2, 2}, {1, 3}},
            // power mode
            {{3, -5}, {4, -3}, {6, -1}, {5, 1}, {4, 3}, {3, 5}}
    };         // one-cell horizontal hop paths
    /**
     * Both rows sum to 50 px in x, two columns, and to 0 in y. The normal jump lasts 14 frames and
     * the power jump 10.
     */
    public short[][][] horizontalJumpPaths = {
            // normal
            {{2, -4}, {3, -3}, {3, -2}, {4, -2}, {4, -1}, {4, -1}, {5, 0}, {5, 0}, {4, 1}, {4, 1}, {4, 2}, {3, 2}, {3, 3}, {2, 4}},
            // power mode
            {{2, -4}, {3, -3}, {6, -3}, {6, -2}, {8, -1}, {8, 1}, {6, 2}, {6, 3}, {3, 3}, {2, 4}}
    };         // two-cell horizontal jump paths
    /**
     * Played forward for a move down: both rows sum to dx -8 and dy 22, matching buildGrid's 22 px
     * row step and its 8 px left shift per row. startMoveY replays it backward with negated deltas
     * for a move up.
     */
    public short[][][] verticalPaths = {
            // normal
            {{-2, -2}, {-2, 1}, {-1, 1}, {-1, 2}, {-1, 3}, {0, 3}, {-1, 3}, {0, 3}, {0, 4}, {0, 4}},
            // power mode
            {{-2, -2}, {-3, 3}, {-2, 4}, {0, 4}, {-1, 6}, {0, 7}}
    };         // one-cell vertical hop paths
    /**
     * dy sums to 44 (two rows) in both rows. dx sums to -16 normally and -15 in power mode, and
     * the snap to the cell's x on landing takes up the difference.
     */
    public short[][][] verticalJumpPaths = {
            // normal
            {{-2, -1}, {-2, 0}, {-2, 2}, {-2, 3}, {-2, 4}, {-1, 3}, {-1, 4}, {-1, 4}, {-1, 4}, {-1, 5}, {-1, 4}, {0, 4}, {0, 4}, {0, 4}},
            // power mode
            {{-2, -1}, {-3, 1}, {-2, 3}, {-2, 4}, {-2, 5}, {-2, 6}, {-1, 7}, {0, 6}, {-1, 6}, {0, 7}}
    };         // two-cell vertical jump paths
    /**
     * One entry per level, read at index currentLevel - 1, listing hole cells as (column, row).
     * Negative values count back from the edge, so -1 means column 5 or row 4. A lone {-1} entry
     * marks a level with no holes, which loadStage detects by its length of 1.
     */
    private byte[][][] blockedCells = {
            {{-2, 0}, {-1, 0}, {-2, 1}, {-1, 1}, {0, -2}, {1, -2}, {0, -1}, {1, -1}},
            {{-1, 0}, {-1, 1}, {0, -2}, {0, -1}},
            {{-1, 0}, {0, -1}},
            {{-1}},
            {{-1}},
            {{-1}},
            {{2, 1}, {2, -2}},
            {{-1}},
            {{-1, 2}, {0, -3}},
            {{-1}},
            {{2, 0}, {2, 1}, {2, -2}},
            {{-1}},
            {{-1, 2}, {-2, 2}, {0, 3}, {1, 3}},
            {{0, 0}, {1, 1}},
            {{-2, 0}, {0, 1}, {1, 1}, {-2, -2}}
    };         // blocked cell positions per level
    /**
     * Three animations of four values each, chosen by banner phase 0, 1 or 2 in startBanner.
     */
    private short[] bannerAnim = {0, 3, 2, 150, 3, 3, 2, 150, 6, 3, 2, 150};         // banner animation frames
    /**
     * Two animations: 0 for a flyer entering from the left, 1 for one entering from the right.
     */
    private short[] flyerAnim = {
            0, 7, 2, 300,
            7, 7, 2, 300
    };         // flyer animation frames
    private short[] bannerIdleAnim = {
            0, 0, 104, 22,
            0, 22, 94, 20,
            0, 42, 86, 18,
            94, 38, 104, 22,
            104, 18, 94, 20,
            112, 0, 86, 18,
            0, 60, 110, 22,
            0, 82, 100, 20,
            108, 84, 90, 18
    };         // banner sprite regions
    private short[] flyerIdleAnim = {
            0, 0, 24, 19,
            0, 0, 24, 19,
            0, 0, 24, 19,
            24, 0, 24, 19,
            48, 0, 24, 19,
            48, 0, 24, 19,
            48, 0, 24, 19,
            0, 19, 24, 19,
            0, 19, 24, 19,
            0, 19, 24, 19,
            24, 19, 24, 19,
            48, 19, 24, 19,
            48, 19, 24, 19,
            48, 19, 24, 19
    };         // flyer sprite regions

    /**
     * Loads every image the screen uses and builds the player, chaser, bonus, banner and flyer
     * sprites and the EnemyManager, which receives this screen. The tile file names follow the
     * loop counter, and the stage icon file follows MainCanvas.languageIndex.
     */
    public LevelScreen(MainCanvas canvas) {
        gameCanvas = canvas;
        try {
            objImages[0] = Image.createImage("/gobj.png");
            bgImage = Image.createImage("/gbg.png");
            for (counter = 0; counter < 17; ++counter) {
                tileImages[counter] = Image.createImage("/t" + counter + ".png");
            }
            hudImage = Image.createImage("/lv.png");
            bannerImages[0] = Image.createImage("/gm.png");
            stageIcon = Image.createImage("/cto" + MainCanvas.languageIndex + ".png");
            extraImages[0] = Image.createImage("/gxtr.png");
            // build cached board: tile the whole screen from the extra image
            boardImage = Image.createImage(208, 208);
            Graphics graphics = boardImage.getGraphics();
            for (row = 0; row < 208; row += 32) {
                for (col = 0; col < 208; col += 32) {
                    // Drawing at col - 72 shifts image columns 72..103 and rows 0..31 into each
                    // 32x32 clip. Seven blocks per row (x 0..192) cover the 208 px width.
                    graphics.setClip(col, row, 32, 32);
                    graphics.drawImage(extraImages[0], col - 72, row, 20);
                }
            }
            numberImage = Image.createImage("/fnum.png");
            scoreDisplay.load(numberImage, "/fnum.bin");
            // The chaser and bonus get their sheet once here. The player's sheet is set in
            // resetPlayer and in intros, because intros may switch it to the enemy sheet.
            player = new SpriteAnimation(objImages, (short) 2);
            chaser = new SpriteAnimation(objImages, (short) 2);
            chaser.setSheet(0, idleAnim);
            bonus = new SpriteAnimation(objImages, (short) 2);
            bonus.setSheet(0, idleAnim);
            // The bonus always uses animation 7.
            bonus.setFrame(7, playerAnim);
            banner = new SpriteAnimation(bannerImages, (short) 2);
            banner.setSheet(0, bannerIdleAnim);
            for (counter = 0; counter < 2; ++counter) {
                flyers[counter] = new SpriteAnimation(extraImages, (short) 2);
                flyers[counter].setSheet(0, flyerIdleAnim);
            }
            enemies = new EnemyManager(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Pass 0 to continue from saved progress when MainCanvas.savedLevel isn't -1. Any other value
     * starts a new game at level 0 with 5 lives and the first extra life at 15000 points.
     */
    public final void resetLevel(int restore) {
        // restore saved progress (level, score, lives) or default
        if (restore == 0 && MainCanvas.savedLevel != -1) {
            // startIntro increments currentLevel before the level starts, so the stored level is
            // stepped back by one to replay that same level.
            MainCanvas.currentLevel = (byte) (MainCanvas.savedLevel - 1);
            score = MainCanvas.savedScore;
            lives = MainCanvas.savedLives;
            nextLifeScore = MainCanvas.savedNextLifeScore;
        } else {
            MainCanvas.currentLevel = 0;
            score = 0;
            lives = 5;
            nextLifeScore = 15000;
        }
        // reset background scroll offsets
        for (counter = 0; counter < 3; ++counter) {
            bgX[counter] = 0;
            bgTimer[counter] = 0;
        }
        // position stage icon at right edge
        stageIconX = (short) (172 - stageIcon.getWidth());
        resetFlyers();
        paused = false;
    }

    /**
     * Copies the score to MainCanvas.finalScore and records whether the game was completed.
     */
    public final void saveProgress() {
        MainCanvas.finalScore = score;
        // level 16 means every level was cleared
        if (MainCanvas.currentLevel == 16) {
            MainCanvas.gameCompleted = true;
            // Steps back to 15, the last level that has an entry in blockedCells.
            --MainCanvas.currentLevel;
        } else {
            MainCanvas.gameCompleted = false;
        }
    }

    /**
     * Runs one game frame in a fixed order: pause keys, input, the move or landing under way, the
     * fall, bonus and power timers, starting a new move, positioning, the chaser, enemies, the
     * sorted sprite list, the banner, background scroll and flyers. While paused it returns right
     * after the pause keys, so everything else freezes.
     */
    public final void update() {
        // --- Pause toggle & exit ---
        if (keyDelay > 0) {
            --keyDelay;
        } else {
            // keyDelay of 4 keeps one press of the left soft key from toggling pause on several
            // frames.
            if (gameCanvas.keyHeld == 1 && gameCanvas.lastKeyCode == TheMIDlet.SOFTKEY_LEFT) {
                keyDelay = 4;
                paused = !paused;
            }
            // While paused, the right soft key asks the canvas for action 0 through pendingAction.
            if (paused && gameCanvas.keyHeld == 1 && gameCanvas.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT) {
                gameCanvas.pendingAction = 0;
            }
        }
        if (paused) {
            return;
        }

        // --- Wait timer and input ---
        moveX = 0;
        moveY = 0;
        jumping = false;
        // While waitTimer runs (666 during a move, 15 after a pickup or extra life), AI and input
        // stay off and no keys are read.
        if (waitTimer > 0) {
            --waitTimer;
        } else {
            aiReady = true;
            inputEnabled = true;
            // revert boosted target after 6 frames
            if (boosting && ++boostTimer >= 6) {
                boosting = false;
            }
            // Keys are read only while MainCanvas.stage is 0. Number keys are checked first, so a
            // number key that also maps to a game action still gives a jump, not a hop.
            if (gameCanvas.keyHeld == 1 && MainCanvas.stage == 0) {
                // number keys request a two-cell jump
                switch (gameCanvas.lastKeyCode) {
                    case Canvas.KEY_NUM2:
                        jumping = true;
                        jumpY = -1;
                        jumpX = 0;
                        break;
                    case Canvas.KEY_NUM4:
                        if (gameCanvas.lastKeyCode != TheMIDlet.SOFTKEY_LEFT) {
                            jumping = true;
                            jumpX = -1;
                            jumpY = 0;
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        jumping = true;
                        jumpX = 1;
                        jumpY = 0;
                        break;
                    case Canvas.KEY_NUM8:
                        jumping = true;
                        jumpY = 1;
                        jumpX = 0;
                        break;
                }
                // game actions request a one-cell hop
                if (!jumping) {
                    switch (gameCanvas.gameAction) {
                        case Canvas.UP:
                            moveY = -1;
                            break;
                        case Canvas.LEFT:
                            if (gameCanvas.lastKeyCode != TheMIDlet.SOFTKEY_LEFT) {
                                // The left soft key toggles pause, so it never also starts a move
                                // left.
                                moveX = -1;
                            }
                            break;
                        case Canvas.RIGHT:
                            moveX = 1;
                            break;
                        case Canvas.DOWN:
                            moveY = 1;
                            break;
                    }
                }
            }
        }

        // process player movement and board interaction
        if (player.action >= 98) {
            if (!boosting && gameCanvas.gameAction == Canvas.FIRE && gameCanvas.keyHeld == 1) {
                boosting = true;
                boostTimer = 0;
            }
            // Example, normal hop: pathIndex goes from -1 to 0 … 9 over ten frames applying
            // deltas, then 10 fails the bound and the landing branch runs. Upward moves count from
            // pathLength down to 0 and land when the index reaches -1.
            pathIndex = (short) (pathIndex + pathStep);
            if (pathStep == 1 && pathIndex < pathLength || pathStep == -1 && pathIndex > -1) {
                player.destX += path[pathIndex][0] * pathDirX;
                player.destY += path[pathIndex][1] * pathDirY;
            } else {
                // landed on the target cell
                gridX = targetX;
                gridY = targetY;
                // fell off grid or stepped on a hole
                if (gridX < 0 || gridX >= 6 || gridY < 0 || gridY >= 5 || cells[gridX][gridY][0] == 16) {
                    stumble();
                } else {
                    if (gameCanvas.keyHeld != 1) {
                        boosting = false;
                    }
                    moveX = moveY = 0;
                    waitTimer = 0;
                    // Keeps 98 or 99 so eatBonus can tell that this landing ended a jump.
                    savedState = player.action;
                    player.action = -1;
                    // The order matters. eatBonus runs after action becomes -1, because it checks
                    // for a standing player, and before paintCell, so a bonus picked up here
                    // already doubles this landing's cell points.
                    eatBonus();
                    if (player.facing == -1) {
                        player.setFrame(0, playerAnim);
                    } else {
                        player.setFrame(1, playerAnim);
                    }
                    player.action = -1;
                    // The occupied tile is drawn 2 px lower; startMoveX/startMoveY lift it back
                    // when the player leaves.
                    cells[gridX][gridY][2] += 2;
                    // paint cell (also handles level-complete phase transition)
                    paintCell(gridX, gridY);
                }
            }
        }

        // --- Death animation: fall until below the board, then shake before life loss ---
        if (player.action == 4) {
            moveY = moveX = 0;
            player.advanceFrame();
            // Falls 6 px per frame until y 191, then clamps and starts the shake once; updateShake
            // then runs every frame until loseLife.
            if (player.destY < 191) {
                player.destY += 6;
            }
            if (!shaking && player.destY >= 191) {
                player.destY = 191;
                startShake();
            }
            if (shaking) {
                updateShake();
            }
        }

        // bonus spawning and power mode expiry
        if (inputEnabled) {
            if (powerMode == 0) {
                updateBonus();
            }
            // Power mode ends only when its timer has reached -1 and the player is standing, so a
            // move under way finishes with power mode still on.
            if (powerMode == 1 && bonusTimer == -1 && player.action == -1) {
                clearPowerMode(false);
            }
        }

        // start a new move while standing
        if (player.action == -1) {
            if (jumping) {
                moveY = moveX = 0;
                if (jumpX != 0) {
                    startMoveX(horizontalJumpPaths[powerMode], jumpX, 2);
                }
                if (jumpY != 0) {
                    startMoveY(verticalJumpPaths[powerMode], jumpY, 2);
                }
            } else if (moveX != 0) {
                jumpY = 0;
                startMoveX(horizontalPaths[powerMode], moveX, 1);
            } else if (moveY != 0) {
                jumpX = 0;
                startMoveY(verticalPaths[powerMode], moveY, 1);
            }
        }

        // normal idle
        if (player.action == -1) {
            // Snaps to the cell's draw position, so path sums that differ from the grid never
            // accumulate. Example: cell (5,4) draws at x 139, so the player sits at x 140, y 50 +
            // 88 - 10 = 128.
            player.destX = cells[gridX][gridY][1] + 1;
            player.destY = 50 + gridY * 22 - 10;
        }
        player.x = player.destX;
        player.y = player.destY;

        // update chaser in power mode; it blinks when time runs low
        if (powerMode == 1) {
            // The power countdown runs only while input is enabled. Below 25 frames, chaserShown
            // flips every other frame, which makes the chaser blink.
            if (inputEnabled && bonusTimer > -1 && --bonusTimer < 25 && bonusTimer % 2 == 0) {
                chaserShown = !chaserShown;
            }
            chaser.advanceFrame();
            // The chaser sits 1 px right of the player's x when facing -1 and 3 px left otherwise,
            // and 5 px below during a move or 6 px when standing.
            if (player.facing == -1) {
                chaser.x = player.x + 1;
            } else {
                chaser.x = player.x - 3;
            }
            if (player.action >= 98) {
                chaser.y = player.y + 5;
            } else {
                chaser.y = player.y + 6;
            }
        }

        // update enemies
        if (player.action != 4 && aiReady && phase == -1) {
            enemies.update();
            enemies.spawn();
            if (enemies.checkCollision()) {
                stumble();
            }
        }

        // rebuild the depth-sorted sprite list
        clearEffects();
        // While onBoard is true, the player and chaser are depth-sorted and drawn over the tiles.
        // After stumble clears it, render paints the player before the tiles, so the fall shows
        // behind the board.
        if (onBoard) {
            // Each key is sprite y plus an offset. The chaser's offset makes its key 2 * chaser.y
            // - player.y + 21. Standing, chaser.y is player.y + 6, so its key is player.y + 33,
            // above the player's player.y + 21, and the chaser is drawn after the player, over it.
            insertSprite(player, 21);
            if (chaserShown) {
                insertSprite(chaser, 21 - (player.y - chaser.y));
            }
        }
        enemies.paint();

        if (bonusActive) {
            insertSprite(bonus, 10);
        }
        // A running banner takes over the input and key timers every frame; see updateBanner.
        if (phase != -1) {
            updateBanner();
        }
        // Walks bgScrollParams in blocks of 6, one per strip. bgX wraps at ±208, so it stays
        // within one wrap offset of the origin.
        index2 = 0;
        for (counter = 0; counter < 3; ++counter) {
            if (++bgTimer[counter] > bgScrollParams[index2]) {
                bgTimer[counter] = 0;
                bgX[counter] += bgScrollParams[index2 + 1];
                if (bgX[counter] >= 208) {
                    bgX[counter] -= 208;
                } else if (bgX[counter] <= -208) {
                    bgX[counter] += 208;
                }
            }
            index2 += 6;
        }
        updateFlyers();
    }

    /**
     * Draws in layers: cached board, background strips, flyers, a fallen player, the active enemy
     * sprite, the tiles, the sorted sprites, then the HUD, banner and pause soft keys. Anything
     * drawn before the tiles appears behind them.
     */
    public final void render(Graphics graphics) {
        graphics.drawImage(boardImage, 0, 0, 20);
        drawBackground(graphics);
        if (flyerActive[0]) {
            flyers[0].drawFrame(graphics);
        }
        if (flyerActive[1]) {
            flyers[1].drawFrame(graphics);
        }
        if (!onBoard) {
            player.drawFrame(graphics);
        }
        if (activeFlyer != -1) {
            enemies.sprites[activeFlyer].drawFrame(graphics);
        }

        // drawBackground leaves a strip's clip set, so the full-screen clip is restored before the
        // tiles.
        graphics.setClip(0, 0, 208, 208);
        // paint tiles back to front
        for (row = 4; row >= 0; --row) {
            for (col = 5; col >= 0; --col) {
                // The tile image is chosen by tile value (16 is the hole) and drawn at the cell's
                // own x and y, which the shake and the occupied-cell offset change.
                graphics.drawImage(tileImages[cells[col][row][0]], cells[col][row][1], cells[col][row][2], 20);
            }
        }
        // Draws from the last sorted entry back to index 0, so higher keys, lower on screen, paint
        // last.
        for (index = effectCount; index >= 0; --index) {
            effects[index].drawFrame(graphics);
        }
        graphics.setClip(0, 0, 208, 208);
        // paint foreground (HUD)
        graphics.drawImage(hudImage, 8, 2 + hudShift, 20);
        // 48 is the character code of '0', so lives 0..9 show as one glyph; addScore never raises
        // lives past 9.
        scoreDisplay.drawGlyph(48 + lives, 28, 4 + hudShift, graphics);
        scoreDisplay.drawNumber(score, 6, 1, 77, 4 + hudShift, graphics);
        scoreDisplay.drawNumber(MainCanvas.currentLevel, 2, 1, 183, 4 + hudShift, graphics);
        graphics.drawImage(stageIcon, stageIconX, 186 + hudShift, 20);
        // The target tile: the face every cell must reach on this level.
        graphics.drawImage(tileImages[MainCanvas.currentLevel], 176, 182 + hudShift, 20);
        if (bannerShown == 1) {
            // Shift binds looser than minus, so this is (208 - width) / 2; for example, a 104 px
            // frame sits at x 52.
            banner.x = 208 - banner.getFrameWidth() >> 1;
            banner.y = 208 - banner.getFrameHeight() >> 1;
            banner.drawFrame(graphics);
        }
        if (paused) {
            gameCanvas.drawSoftKeys(gameCanvas.languageStrings[1], gameCanvas.languageStrings[2], graphics);
        }
    }

    /**
     * Empties the sort list. An effectCount of -1 means no entries, and a key of -1 in every slot
     * lets any sprite with a key of 0 or more take the first free place.
     */
    public final void clearEffects() {
        effectCount = -1;
        index = 8;
        while (index >= 0) {
            effects[index] = null;
            effectKeys[index] = -1;
            index--;
        }
    }

    /**
     * Finds the first slot whose key is lower than the new key, shifts slots insertIndex..7 up by
     * one (slot 8 falls off), and stores the sprite there. Example: keys [150, 120, -1, …] and a
     * new key of 130 give [150, 130, 120, -1, …]. A key of -1 or less finds no slot and the sprite
     * is skipped.
     */
    public final void insertSprite(SpriteAnimation sprite, int offset) {
        int insertIndex = 0;
        index = 0;
        while (index < 9) {
            if (sprite.y + offset > effectKeys[index]) {
                insertIndex = index;
                index2 = 7;
                while (index2 >= insertIndex) {
                    effects[index2 + 1] = effects[index2];
                    effectKeys[index2 + 1] = effectKeys[index2];
                    index2--;
                }
                effects[insertIndex] = sprite;
                effectKeys[insertIndex] = (short) (sprite.y + offset);
                ++effectCount;
                return;
            }
            ++index;
        }
    }

    /**
     * Puts the player on the bottom-right cell (5, 4), facing -1 and standing, with input and AI
     * held off for 2 frames, and ends power mode.
     */
    private void resetPlayer() {
        // Restores the object sheet, because an intro may have switched the player to the enemy
        // sheet.
        player.setSheet(0, idleAnim);
        player.setFrame(0, playerAnim);
        player.facing = -1;
        player.action = -1;
        gridX = 5;
        gridY = 4;
        onBoard = true;
        waitTimer = 2;
        aiReady = false;
        inputEnabled = false;
        boosting = false;
        jumpY = 0;
        jumpX = 0;
        clearPowerMode(false);
    }

    /**
     * Starts the fall. It ends power mode, switches to animation 4, and clears onBoard so render
     * paints the player before the tiles; update's action-4 branch then moves it down.
     */
    private void stumble() {
        clearPowerMode(false);
        // fall anim start
        player.setFrame(4, playerAnim);
        player.x -= 2;
        onBoard = false;
        MainCanvas.music.play(0);
    }

    /**
     * Called when the shake ends. With lives left it rebuilds cell positions, keeping tile
     * progress because buildGrid touches only positions, restarts the enemies and shows the ready
     * banner with sound 4. On the last life it shows the game-over banner (phase 2) with sound 7,
     * which asks the canvas for action 1 when it ends.
     */
    private void loseLife() {
        if (--lives > 0) {
            resetPlayer();
            buildGrid();
            enemies.setLevel(MainCanvas.currentLevel);
            enemies.spawn();
            startBanner(0, 4);
        } else {
            startBanner(2, 7);
        }
    }

    /**
     * Doubling uses powerMode at call time. Example: at 14990 points a 20-point landing gives
     * 15010, so a life is added (or 5000 points at 9 lives) and the next threshold becomes 30000.
     * One call crosses at most one threshold.
     */
    private void addScore(int points) {
        // double points in power mode
        if (powerMode == 1) {
            points <<= 1;
        }
        // score add + extra life check
        score += points;
        if (score >= nextLifeScore) {
            if (lives < 9) {
                ++lives;
            } else {
                score += 5000;
            }
            nextLifeScore += 15000;
            // An extra life freezes play for 15 frames and plays sound 3.
            waitTimer = 15;
            aiReady = false;
            inputEnabled = false;
            MainCanvas.music.play(3);
        }
    }

    /**
     * Lays out the grid: each row sits 22 px lower and 8 px further left, and each column 25 px to
     * the right, starting at (46, 50), so column 5 of row 4 ends at (139, 138). It also sinks the
     * occupied cell 2 px and ends any shake and HUD offset.
     */
    private void buildGrid() {
        // cell layout: [tileType, drawX, drawY, repaint count, unused]
        posY = 50;
        for (row = 0; row < 5; ++row) {
            posX = 46 + row * -8;
            for (col = 0; col < 6; ++col) {
                cells[col][row][1] = (short) posX;
                cells[col][row][2] = (short) posY;
                cells[col][row][4] = -1;
                posX += 25;
            }
            posY += 22;
        }
        cells[gridX][gridY][2] += 2;
        shaking = false;
        hudShift = 0;
    }

    /**
     * The order matters. clearPowerMode(true) sets a fresh bonus delay, and resetPlayer fixes
     * gridX/gridY before buildGrid sinks that cell. Tile values and fade counters are zeroed
     * afterward, because buildGrid doesn't touch them. currentLevel must be 1..15 to index
     * blockedCells.
     */
    public final void loadStage() {
        clearPowerMode(true);
        resetPlayer();
        buildGrid();
        remainingCells = 30;
        // reset all cells: tile=0, repaint count=0
        for (row = 0; row < 5; ++row) {
            for (col = 0; col < 6; ++col) {
                cells[col][row][0] = 0;
                cells[col][row][3] = 0;
            }
        }
        // set blocked cells (holes); negative indices count from the far edge
        if (blockedCells[MainCanvas.currentLevel - 1][0].length > 1) {
            for (counter = 0; counter < blockedCells[MainCanvas.currentLevel - 1].length; ++counter) {
                posX = blockedCells[MainCanvas.currentLevel - 1][counter][0];
                posY = blockedCells[MainCanvas.currentLevel - 1][counter][1];
                if (posX < 0) {
                    posX += 6;
                }
                if (posY < 0) {
                    posY += 5;
                }
                cells[posX][posY][0] = 16;
                --remainingCells;
            }
        }
        enemies.reset();
        enemies.load(MainCanvas.currentLevel, objImages);
        enemies.setLevel(MainCanvas.currentLevel);
        enemies.spawn();
        chooseBgLayers();
    }

    /**
     * Scores a landing. Below the level number, the tile steps up by one and scores its new value
     * × 10 × cells moved; at level 3 a jump that raises a tile to 2 scores 2 × 10 × 2 = 40, or 80
     * in power mode. A finished tile scores 5 per cell moved.
     */
    private void paintCell(int x, int y) {
        if (cells[x][y][0] < MainCanvas.currentLevel) {
            // advance the tile one step towards the level number
            ++cells[x][y][0];
            addScore(cells[x][y][0] * 10 * Math.abs(stepOffset));
            if (cells[x][y][0] == MainCanvas.currentLevel) {
                if (--remainingCells == 0) {
                    startBanner(1, 6);
                }
            }
        } else {
            addScore(5 * Math.abs(stepOffset));
            // from level 13 on, the third landing on a finished cell fades it once
            if (MainCanvas.currentLevel >= 13 && cells[x][y][3] != -1) {
                if (++cells[x][y][3] == 3) {
                    // -1 stops the counting, so each finished cell fades at most once per stage;
                    // loadStage sets it back to 0.
                    cells[x][y][3] = -1;
                    fadeCell(x, y);
                }
            }
        }
    }

    /**
     * Lowers a tile by 3 plus TheMIDlet.rnd(4), clamped at 0, and a tile that was at the level
     * number counts as unfinished again. Tiles already at 0 are left alone.
     */
    public final void fadeCell(int x, int y) {
        if (cells[x][y][0] > 0) {
            // a finished cell becomes unfinished again
            if (cells[x][y][0] == MainCanvas.currentLevel) {
                ++remainingCells;
            }
            cells[x][y][0] -= (3 + TheMIDlet.rnd(4));
            if (cells[x][y][0] < 0) {
                cells[x][y][0] = 0;
            }
        }
    }

    /**
     * Called only outside power mode while input is enabled. While no bonus shows, bonusTimer
     * counts down frames; once it is -1 or less, each frame picks a random cell. If that cell is a
     * hole it retries on the next frame, because the timer stays below 0.
     */
    private void updateBonus() {
        // bonus appears from level 4 on
        if (MainCanvas.currentLevel >= 4) {
            // no active bonus: count down, then try to place one on a random cell
            if (!bonusActive) {
                if (--bonusTimer <= -1) {
                    bonusX = (byte) TheMIDlet.rnd(6);
                    bonusY = (byte) TheMIDlet.rnd(5);
                    if (cells[bonusX][bonusY][0] != 16) {
                        // no hole: spawn new bonus, set its timer
                        bonusActive = true;
                        // Lifetime in frames is milliseconds divided by TheMIDlet.TICK_MS; level 4
                        // gives 8000 + 1500 = 9500 ms.
                        bonusTimer = (short) ((8000 + (MainCanvas.currentLevel - 1) * 500) / TheMIDlet.TICK_MS);
                        bonus.x = cells[bonusX][bonusY][1] + 6;
                        bonus.y = cells[bonusX][bonusY][2] - 2;
                        MainCanvas.music.play(9);
                        // Picks the bonus up at once if the player is already standing on that
                        // cell.
                        eatBonus();
                    }
                }
            }
            // active bonus: animate and expire
            if (bonusActive) {
                bonus.advanceFrame();
                // Expiry at -1 makes clearPowerMode hide the bonus and set the next spawn delay.
                if (--bonusTimer == -1) {
                    clearPowerMode(false);
                }
            }
        }
    }

    /**
     * Ends power mode and hides the chaser. The bonus is removed and a new spawn delay set only
     * when forced, when power mode was on, or when the bonus timer has just reached -1; otherwise
     * a pending spawn countdown keeps running. The delay shrinks by 857 ms per level: 30000 ms on
     * level 1, 18002 ms on level 15.
     */
    private void clearPowerMode(boolean force) {
        // leaving power mode always resets the bonus timer
        if (powerMode == 1) {
            force = true;
        }
        powerMode = 0;
        chaserShown = false;
        if (force || bonusTimer == -1) {
            bonusActive = false;
            bonusTimer = (short) ((30000 - (MainCanvas.currentLevel - 1) * 857) / TheMIDlet.TICK_MS);
        }
    }

    /**
     * addScore runs before powerMode becomes 1, so the pickup itself is never doubled, while later
     * cell points are. Power lasts 10000 ms plus 714 ms per level after the first, and play
     * freezes for 15 frames.
     */
    private void eatBonus() {
        // bonus pickup: power mode on, 1000 points (2000 after a jump)
        if (bonusActive && player.action == -1 && gridX == bonusX && gridY == bonusY) {
            MainCanvas.music.play(2);
            if (savedState == 99) {
                addScore(2000);
            } else {
                addScore(1000);
            }
            powerMode = 1;
            chaserShown = true;
            bonusActive = false;
            bonusTimer = (short) ((10000 + (MainCanvas.currentLevel - 1) * 714) / TheMIDlet.TICK_MS);
            if (player.facing == -1) {
                chaser.setFrame(5, playerAnim);
            } else {
                chaser.setFrame(6, playerAnim);
            }
            waitTimer = 15;
            aiReady = false;
            inputEnabled = false;
        }
    }

    /**
     * Starts a horizontal move along path, with dir -1 or 1 and steps 1 (hop, action 98) or 2
     * (jump, action 99). The target may be off the board or a hole; that is checked only on
     * landing. Jumps always play sound 1, and hops play it only in power mode.
     */
    public final void startMoveX(short[][] path, int dir, int steps) {
        this.path = path;
        pathLength = (byte) path.length;
        pathIndex = -1;
        pathStep = 1;
        player.facing = (byte) dir;
        pathDirX = dir;
        pathDirY = 1;
        if (dir == -1) {
            player.setFrame(2, playerAnim);
        } else {
            player.setFrame(3, playerAnim);
        }
        if (powerMode == 1) {
            if (dir == -1) {
                chaser.setFrame(5, playerAnim);
            } else {
                chaser.setFrame(6, playerAnim);
            }
        }
        if (steps == 1) {
            player.action = 98;
            if (powerMode == 1) {
                MainCanvas.music.play(1);
            }
        }
        if (steps == 2) {
            player.action = 99;
            MainCanvas.music.play(1);
        }
        jumpX = dir;
        stepOffset = steps * dir;
        targetX = (short) (gridX + stepOffset);
        targetY = gridY;
        // Lifts the tile the player leaves, undoing the 2 px sink from landing.
        cells[gridX][gridY][2] -= 2;
        // no input until the move lands
        waitTimer = 666;
    }

    /**
     * Moving up (dir -1) replays the downward table backward with both deltas negated, so the arc
     * mirrors the move down: the normal hop's sums (-8, 22) become (8, -22). Facing also follows
     * direction: 1 for up, -1 for down.
     */
    public final void startMoveY(short[][] path, int dir, int steps) {
        this.path = path;
        pathLength = (byte) path.length;
        if (dir == -1) {
            player.setFrame(3, playerAnim);
            player.facing = 1;
            pathIndex = pathLength;
            pathStep = -1;
            pathDirX = -1;
            pathDirY = -1;
        } else {
            player.setFrame(2, playerAnim);
            player.facing = -1;
            pathIndex = -1;
            pathStep = 1;
            pathDirX = 1;
            pathDirY = 1;
        }
        if (powerMode == 1) {
            if (dir == -1) {
                chaser.setFrame(6, playerAnim);
            } else {
                chaser.setFrame(5, playerAnim);
            }
        }
        if (steps == 1) {
            player.action = 98;
            if (powerMode == 1) {
                MainCanvas.music.play(1);
            }
        }
        if (steps == 2) {
            player.action = 99;
            MainCanvas.music.play(1);
        }
        jumpY = dir;
        stepOffset = steps * dir;
        targetX = gridX;
        targetY = (short) (gridY + stepOffset);
        cells[gridX][gridY][2] -= 2;
        waitTimer = 666;
    }

    /**
     * Locks input and AI until updateBanner reaches this phase's bannerEndFrame (27, 51 or 33);
     * update calls updateBanner every frame while phase isn't -1.
     */
    private void startBanner(int bannerPhase, int sound) {
        phase = (byte) bannerPhase;
        bannerShown = 0;
        bannerFrames = 0;
        pendingSound = (byte) sound;
        aiReady = false;
        inputEnabled = false;
        banner.setFrame(bannerPhase, bannerAnim);
        if (phase == 0) {
            bannerEndFrame = 27;
        }
        if (phase == 1) {
            bannerEndFrame = 51;
        }
        if (phase == 2) {
            bannerEndFrame = 33;
        }
    }

    /**
     * Every frame it reasserts keyDelay and waitTimer at 666, so neither pause nor input can run.
     * bannerFrames is 0 on the first call, so the queued sound plays at once.
     */
    private void updateBanner() {
        keyDelay = 666;
        waitTimer = 666;
        // play the banner sound once, on a frame that is a multiple of 10
        if (pendingSound != -1) {
            if (bannerFrames % 10 == 0) {
                MainCanvas.music.play(pendingSound);
                pendingSound = -1;
            }
        }
        banner.advanceFrame();
        bannerFrames++;
        bannerShown = 1;
        // At the end frame, the ready banner checks for a bonus under the player, level complete
        // asks the canvas for action 2 and game over asks for action 1. Everything is then
        // unlocked.
        if (banner.frame == bannerEndFrame) {
            if (phase == 0) {
                eatBonus();
            }
            if (phase == 1) {
                gameCanvas.pendingAction = 2;
            }
            if (phase == 2) {
                gameCanvas.pendingAction = 1;
            }
            phase = -1;
            bannerShown = 0;
            keyDelay = 0;
            waitTimer = 0;
            inputEnabled = true;
            aiReady = true;
        }
    }

    /**
     * Vibrates and sets up seven shake flips, starting from +1 px in x, +2 px in y and a 2 px HUD
     * offset.
     */
    private void startShake() {
        TheMIDlet.trigVibrator(100, 500);
        shaking = true;
        shakeDx = 1;
        shakeDy = 2;
        hudShift = 2;
        shakeStep = 0;
        shakeCount = 7;
    }

    /**
     * shakeStep drops below 0 on every call, so a flip happens every frame. Each flip negates the
     * offsets and moves all cells by them, and hudShift alternates between 0 and 2. After seven
     * flips the cells have drifted a net -1, -2 and hudShift is 0; loseLife then calls buildGrid,
     * which restores positions when lives remain.
     */
    private void updateShake() {
        // wobble left-right + vertical bob; HUD also shakes
        if (shakeCount > 0) {
            if (--shakeStep < 0) {
                shakeStep = 0;
                shakeDx = -shakeDx;
                shakeDy = -shakeDy;
                hudShift = 2 - hudShift;
                for (row = 0; row < 5; ++row) {
                    for (col = 0; col < 6; ++col) {
                        cells[col][row][1] += shakeDx;
                        cells[col][row][2] += shakeDy;
                    }
                }
                if (--shakeCount == 0) {
                    loseLife();
                }
            }
        }
    }

    /**
     * inputLocked is set true just before the test, so the first branch runs: levels 1 and 2 call
     * TheMIDlet.rnd(1), later levels rnd(2). A result of 0 draws strips 1 and 2 (the top and
     * bottom bands), and 1 draws all three.
     */
    private void chooseBgLayers() {
        // choose which background strips are drawn
        MainCanvas.inputLocked = true;
        if (MainCanvas.inputLocked) {
            if (MainCanvas.currentLevel <= 2) {
                index2 = 1;
            } else {
                index2 = 2;
            }
            switch (TheMIDlet.rnd(index2)) {
                case 0:
                    bgStart = 1;
                    bgEnd = 3;
                    bgOffset = 6;
                    break;
                case 1:
                    bgStart = 0;
                    bgEnd = 3;
                    bgOffset = 0;
                    break;
            }
        } else if (TheMIDlet.rnd(2) == 0) {
            bgStart = 0;
            bgEnd = 1;
            bgOffset = 0;
        } else {
            bgStart = 1;
            bgEnd = 3;
            bgOffset = 6;
        }
    }

    /**
     * Each chosen strip is clipped to its band and drawn at bgX and again at bgX plus the wrap
     * offset; for example, strip 1 at bgX 10 draws at x 10 and x -198.
     */
    private void drawBackground(Graphics graphics) {
        // each strip is drawn twice so the scroll wraps seamlessly
        index2 = bgOffset;
        for (counter = bgStart; counter < bgEnd; ++counter) {
            graphics.setClip(0, bgScrollParams[index2 + 2], 208, bgScrollParams[index2 + 3]);
            graphics.drawImage(bgImage, bgX[counter], bgScrollParams[index2 + 5], 20);
            graphics.drawImage(bgImage, bgX[counter] + bgScrollParams[index2 + 4], bgScrollParams[index2 + 5], 20);
            index2 += 6;
        }
    }

    /**
     * Deactivates both flyers and gives each a fresh spawn delay.
     */
    private void resetFlyers() {
        for (counter = 0; counter < 2; ++counter) {
            flyerActive[counter] = false;
            resetFlyer(counter);
        }
    }

    /**
     * The next spawn comes after 12000 plus TheMIDlet.rnd(10000) ms, converted to frames.
     */
    private void resetFlyer(int flyer) {
        flyerDelay[flyer] = (short) ((12000 + TheMIDlet.rnd(10000)) / TheMIDlet.TICK_MS);
    }

    /**
     * Counts down inactive flyers until they spawn, and moves active ones until they leave the
     * screen.
     */
    private void updateFlyers() {
        for (counter = 1; counter >= 0; --counter) {
            if (!flyerActive[counter]) {
                // flyer not active: count down, then spawn with random side, height and speed
                if (--flyerDelay[counter] == -1) {
                    flyerActive[counter] = true;
                    flyerFrame[counter] = 0;
                    flyerTick[counter] = 0;
                    index2 = TheMIDlet.rnd(2);
                    flyers[counter].setFrame(index2, flyerAnim);
                    if (index2 == 0) {
                        flyers[counter].x = -flyers[counter].getFrameWidth();
                    } else {
                        flyers[counter].x = 208;
                    }
                    // Re-rolls the height until it is at least 30 px from the other active flyer.
                    do {
                        flyers[counter].y = 30 + TheMIDlet.rnd(150);
                    } while (flyerActive[1 - counter] && Math.abs(flyers[counter].y - flyers[1 - counter].y) < 30);
                    // Speed is 2 plus rnd(2) px per frame, negated for the right side. Vertical
                    // drift is ±1 px every 7 frames, forced downward near the top (y < 50) and
                    // upward near the bottom (y > 160).
                    flyers[counter].vx = 2 + TheMIDlet.rnd(2);
                    if (index2 == 1) {
                        flyers[counter].vx *= -1;
                    }
                    flyers[counter].vy = TheMIDlet.rnd(2);
                    if (flyers[counter].vy == 0) {
                        flyers[counter].vy = -1;
                    }
                    if (flyers[counter].y < 50) {
                        flyers[counter].vy = 1;
                    }
                    if (flyers[counter].y > 160) {
                        flyers[counter].vy = -1;
                    }
                }
            } else {
                // flyer active: animate, move, reset once off-screen
                flyers[counter].advanceFrame();
                if (++flyerTick[counter] == 7) {
                    flyers[counter].y += flyers[counter].vy;
                    flyerTick[counter] = 0;
                }
                // flyerFrame is reset on reaching 1, so x moves every frame.
                if (++flyerFrame[counter] == 1) {
                    flyers[counter].x += flyers[counter].vx;
                    flyerFrame[counter] = 0;
                }
                // The move comes before this test, so a new flyer is already inside the bounds
                // when tested: -width + 2 on the left, 206 on the right.
                if (flyers[counter].x >= 208 || flyers[counter].x <= -flyers[counter].getFrameWidth()) {
                    flyerActive[counter] = false;
                    resetFlyer(counter);
                }
            }
        }
    }

    public final boolean startIntro() {
        // Reaching 16 means level 15 was the last one. False tells the caller no level remains,
        // and saveProgress then steps the level back to 15.
        if (++MainCanvas.currentLevel == 16) {
            return false;
        }
        try {
            introImages[0] = Image.createImage("/e0.png");
            for (counter = 0; counter < 2; ++counter) {
                introSprites[counter] = new SpriteAnimation(introImages, (short) 2);
            }
        } catch (Exception ex) {
        }

        // Only levels from 2 on are saved. resetLevel(0) then resumes at the level being
        // introduced, with the score and lives it started with.
        if (MainCanvas.currentLevel >= 2) {
            MainCanvas.savedLevel = MainCanvas.currentLevel;
            MainCanvas.savedScore = score;
            MainCanvas.savedLives = lives;
            MainCanvas.savedNextLifeScore = nextLifeScore;
        }
        // text line count
        index = 3;
        // Three strings per level: level 1 reads 44..46 and level 15 reads 86..88. "<null>" in the
        // first means a title-only intro (0 lines), and "<free>" in the third means 2 lines.
        textIndex = 44 + (MainCanvas.currentLevel - 1) * 3;
        if (gameCanvas.languageStrings[textIndex].compareTo("<null>") == 0) {
            index = 0;
        } else if (gameCanvas.languageStrings[textIndex + 2].compareTo("<free>") == 0) {
            index = 2;
        }
        if (index == 0) {
            // Title-only intro: the text is centred vertically, and iconIndex becomes a countdown
            // from 18 that updateIntro and drawIntro share.
            posX = posY = (208 - gameCanvas.font.height) / 2;
            iconIndex = 18;
            keyDelay = 0;
        } else {
            // bird animations
            for (counter = 0; counter < 2; ++counter) {
                introSprites[counter].setSheet(0, introAnim);
                introSprites[counter].setFrame(0, birdAnimFrames);
                introSprites[counter].x = 4 + counter * 70;
                introSprites[counter].vx = 2 + counter;
            }
            if (index == 2) {
                // Two lines start 8 px lower than three.
                titleHeight = 48;
            }
            if (index == 3) {
                titleHeight = 40;
            }
            // -1 means unset for counter, iconIndex, posX, posY and spriteType. Each case fills
            // only what its scene needs, and the code after the switch derives the rest.
            counter = -1;
            iconIndex = -1;
            posX = -1;
            posY = -1;
            spriteType = -1;
            offsetX = 0;
            offsetY = -1;

            // per-level intro scene
            switch (MainCanvas.currentLevel) {
                case 1:
                case 15:
                    // The player rides on the second bird (see updateIntro), and offsetY puts the
                    // bird 9 px below the player's top.
                    player.setSheet(0, idleAnim);
                    player.setFrame(8, playerAnim);
                    player.y = 120;
                    offsetX = 1;
                    offsetY = 9;
                    break;
                case 2:
                case 7:
                case 13:
                    player.setSheet(0, idleAnim);
                    player.setFrame(8, playerAnim);
                    // Levels 2 and 7 use the jump table and start one tile width further left than
                    // level 13's hop, since their tiles are 25 px apart and the jump spans two of
                    // them.
                    if (MainCanvas.currentLevel == 2 || MainCanvas.currentLevel == 7) {
                        pathTable = horizontalJumpPaths[0];
                        player.x = (208 - player.getFrameWidth()) / 2 - tileImages[0].getWidth() / 2 - tileImages[0].getWidth() / 2;
                    }
                    if (MainCanvas.currentLevel == 13) {
                        pathTable = horizontalPaths[0];
                        player.x = (208 - player.getFrameWidth()) / 2 - tileImages[0].getWidth() / 2;
                    }
                    player.y = 126;
                    secondIconIndex = (short) MainCanvas.currentLevel;
                    iconIndex = secondIconIndex;
                    posX = player.x;
                    posY = player.y + 10;
                    stepCount = 0;
                    pathIndex = -1;
                    // moveX is the intro's hop direction, flipped at each end of pathTable.
                    moveX = 1;
                    break;
                case 3:
                    // counter holds an enemy animation index; the player sprite borrows the enemy
                    // sheet below to show it.
                    counter = 20;
                    player.y = 124;
                    offsetX = 1;
                    offsetY = 5;
                    break;
                case 4:
                    // Level 4 shows the bonus animation (7) centred, with the level tile 2 px
                    // below the sprite's top.
                    player.setSheet(0, idleAnim);
                    player.setFrame(7, playerAnim);
                    spriteType = 0;
                    player.y = 124;
                    offsetY = 0;
                    posY = player.y + 2;
                    iconIndex = (short) MainCanvas.currentLevel;
                    break;
                case 5:
                    // Level 5 walks an enemy sprite in from the left; iconIndex 7 picks only the
                    // row of frameOffsets used for the tile height.
                    counter = 21;
                    spriteType = 1;
                    player.y = 124;
                    iconIndex = 7;
                    offsetY = 0;
                    scrollDelay = 1;
                    break;
                case 6:
                    counter = 18;
                    spriteType = 0;
                    player.y = 108;
                    iconIndex = 4;
                    offsetX = 1;
                    offsetY = 4;
                    break;
                case 8:
                    counter = 10;
                    spriteType = 0;
                    player.y = 120;
                    iconIndex = 2;
                    break;
                case 11:
                    counter = 14;
                    spriteType = 0;
                    player.y = 114;
                    iconIndex = 3;
                    break;
                default:
                    break;
            }
            // Switches the player to the enemy sheet; resetPlayer restores the object sheet before
            // play.
            if (counter != -1) {
                player.setSheet(0, enemies.idleFrames);
                player.setFrame(counter, enemies.frames);
            }
            if (spriteType == 0) {
                player.x = (208 - player.getFrameWidth()) / 2 + offsetX;
            }
            if (spriteType == 1) {
                player.x = -player.getFrameWidth();
            }
            // iconIndex first picks a row of enemies.frameOffsets to place the tile under the
            // sprite, then is replaced by the level number, which is the tile actually drawn.
            if (iconIndex != -1 && posY == -1) {
                posY = player.y - enemies.frameOffsets[iconIndex][1];
                iconIndex = (short) MainCanvas.currentLevel;
            }
            if (iconIndex != -1 && posX == -1) {
                posX = (208 - tileImages[iconIndex].getWidth()) / 2;
            }
            scrollTimer = scrollDelay;
            // counter has served as an animation marker and is reset; index2 of -1 arms level 5's
            // tile change.
            counter = -1;
            index2 = -1;
            introSprites[0].y = 12;
            if (offsetY == -1) {
                introSprites[1].y = player.y + 6;
            } else {
                introSprites[1].y = player.y + offsetY;
            }
            introTick = 0;
        }
        // This also applies to title-only intros and overrides the 0 set above, so their count-up
        // in updateIntro starts at 5.
        keyDelay = 5;
        introDrawn = false;
        return true;
    }

    /**
     * Title-only intro: iconIndex counts down from 18 to -1, then keyDelay counts up, and at 40
     * the canvas gets action 0; keys are ignored there. Scene intros move the birds and run the
     * level's scene, and once keyDelay reaches 0 any held key gives action 0.
     */
    public final void updateIntro() {
        if (index == 0) {
            if (iconIndex > -1) {
                --iconIndex;
            } else {
                ++keyDelay;
                if (keyDelay >= 40) {
                    gameCanvas.pendingAction = 0;
                }
            }
        } else {
            // bird animation
            if (++introTick >= 2) {
                introTick = 0;
                for (counter = 0; counter < 2; ++counter) {
                    introSprites[counter].x += introSprites[counter].vx;
                    if (introSprites[counter].x >= 208) {
                        introSprites[counter].x = -(introSprites[counter].getFrameWidth() + 10);
                    }
                }
            }

            // Stores the player's top so drawIntro can clear from there down to the ground line.
            clipY = player.y;
            switch (MainCanvas.currentLevel) {
                // ride along with the second bird
                case 1:
                case 3:
                case 15:
                    player.x = introSprites[1].x + (introSprites[1].getFrameWidth() - player.getFrameWidth()) / 2 + offsetX;
                    break;
                // hop back and forth over the tiles
                case 2:
                case 7:
                case 13:
                    // Example, level 2: the 14 jump deltas move the player 50 px right with a net
                    // height change of 0, then moveX flips and the next pass moves it 50 px back.
                    if (++pathIndex < pathTable.length) {
                        player.x += pathTable[pathIndex][0] * moveX;
                        player.y += pathTable[pathIndex][1];
                    } else {
                        // On level 13, stepCount rises after each rightward pass and resets after
                        // the leftward pass that follows its third. So every third round trip the
                        // right tile advances after the rightward pass and the left tile after the
                        // return, both wrapping from 15 to 0.
                        if (MainCanvas.currentLevel == 13) {
                            if (moveX == 1) {
                                if (++stepCount == 3) {
                                    if (++secondIconIndex >= 16) {
                                        secondIconIndex = 0;
                                    }
                                }
                            }
                            if (moveX == -1) {
                                if (stepCount == 3) {
                                    stepCount = 0;
                                    if (++iconIndex >= 16) {
                                        iconIndex = 0;
                                    }
                                }
                            }
                        }
                        pathIndex = -1;
                        moveX = -moveX;
                    }
                    break;
                // walk across the screen, changing the tile once per pass
                case 5:
                    // Moves 1 px every scrollDelay frames; past x 208 the sprite restarts 20 px
                    // beyond its width off the left edge, and index2 is re-armed.
                    --scrollTimer;
                    if (scrollTimer <= 0) {
                        scrollTimer = scrollDelay;
                        ++player.x;
                        if (player.x >= 208) {
                            player.x = -player.getFrameWidth() - 20;
                            index2 = -1;
                        }
                    }
                    // Once per pass, when the sprite's right edge reaches x 104, the shown tile
                    // cycles through 0..level - 1; starting from 5, the first pass wraps it to 0.
                    if (index2 == -1) {
                        if (player.x + player.getFrameWidth() >= 104) {
                            ++iconIndex;
                            if (iconIndex >= MainCanvas.currentLevel) {
                                iconIndex = 0;
                            }
                            index2 = 0;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Keys are ignored for the first 5 frames after startIntro.
            if (keyDelay > 0) {
                keyDelay--;
                return;
            }
            if (gameCanvas.keyHeld == 1) {
                gameCanvas.pendingAction = 0;
            }
        }
    }

    /**
     * Title-only mode repaints the whole screen each frame and shows the level title while
     * keyDelay is below 30. Scene mode draws the sky, ground, text lines and the string at y 177
     * only on the first frame or after a resume. Each frame it then clears the top band and the
     * band below the player, and draws the birds, title, tiles and player.
     */
    public final void drawIntro(Graphics graphics) {
        if (index == 0) {
            graphics.setColor(0, 0, 128);
            graphics.fillRect(0, 0, 208, 208);
            posX = gameCanvas.font.centerOffset("- " + gameCanvas.languageStrings[3] + "  " + MainCanvas.currentLevel + " -", 208, iconIndex);
            if (keyDelay < 30) {
                gameCanvas.font.drawText("- " + gameCanvas.languageStrings[3] + "  " + MainCanvas.currentLevel + " -", iconIndex, posX, posY, graphics);
            }
        } else {
            // the static part is drawn once, and again after a resume
            if (!introDrawn || gameCanvas.resumed) {
                graphics.setColor(0x3030A5);
                graphics.fillRect(0, 0, 208, 164);

                // ground tiles
                for (col = 0; col < 208; col += 32) {
                    for (row = 164; row < 208; row += 32) {
                        graphics.setClip(col, row, 32, 32);
                        graphics.drawImage(introImages[0], col, row, 20);
                    }
                }
                graphics.setColor(0x007800);
                graphics.setClip(0, 0, 208, 208);
                graphics.fillRect(0, 164, 208, 4);
                // index is the line count, so each of up to three lines is drawn only if it
                // exists, one font height plus 1 px apart.
                if (0 < index) {
                    gameCanvas.font.drawText(gameCanvas.languageStrings[textIndex], -1, gameCanvas.font.centerOffset(gameCanvas.languageStrings[textIndex], 208, -1), titleHeight, graphics);
                }
                if (1 < index) {
                    gameCanvas.font.drawText(gameCanvas.languageStrings[textIndex + 1], -1, gameCanvas.font.centerOffset(gameCanvas.languageStrings[textIndex + 1], 208, -1), titleHeight + (gameCanvas.font.height + 1), graphics);
                }
                if (2 < index) {
                    gameCanvas.font.drawText(gameCanvas.languageStrings[textIndex + 2], -1, gameCanvas.font.centerOffset(gameCanvas.languageStrings[textIndex + 2], 208, -1), titleHeight + (gameCanvas.font.height + 1) * 2, graphics);
                }
                gameCanvas.font.drawText(gameCanvas.languageStrings[4], -1, gameCanvas.font.centerOffset(gameCanvas.languageStrings[4], 208, -1), 177, graphics);
                introDrawn = true;
                gameCanvas.resumed = false;
            }
            // clear the animated areas
            graphics.setColor(0x3030A5);
            // Only these two bands are cleared each frame, so the text lines between them survive
            // from the one-time draw.
            graphics.fillRect(0, 0, 208, titleHeight);
            graphics.fillRect(0, clipY, 208, 164 - clipY);

            for (counter = 0; counter < 2; ++counter) {
                introSprites[counter].drawFrame(graphics);
            }

            gameCanvas.font.drawText("- " + gameCanvas.languageStrings[3] + " " + MainCanvas.currentLevel + " -", -1, gameCanvas.font.centerOffset("- " + gameCanvas.languageStrings[3] + " " + MainCanvas.currentLevel + " -", 208, -1), 12, graphics);

            if (iconIndex != -1) {
                graphics.drawImage(tileImages[iconIndex], posX, posY, 20);
            }
            // Level 2 falls through to add a third tile, so level 2 shows tiles at posX, +25 and
            // +50 and level 7 at posX and +50, leaving the gap the jump crosses; level 13 shows
            // its second tile at +25.
            switch (MainCanvas.currentLevel) {
                case 2:
                    graphics.drawImage(tileImages[iconIndex], posX + 25, posY, 20);
                    // falls through
                case 7:
                    graphics.drawImage(tileImages[iconIndex], posX + 25 + 25, posY, 20);
                    break;
                case 13:
                    graphics.drawImage(tileImages[secondIconIndex], posX + 25, posY, 20);
                    break;
                default:
                    break;
            }
            // The player's animation advances only here, once per intro draw.
            player.advanceFrame();
            player.drawFrame(graphics);
        }
    }

    /**
     * Ends the intro. It drops the intro image and sprites, calls MainCanvas.music.stop(5), blocks
     * pause with keyDelay 666, and starts the ready banner (phase 0, sound 4); updateBanner resets
     * keyDelay to 0 when that banner ends.
     */
    public final void dispose() {
        // free intro sprites and start the level banner
        introImages[0] = null;
        for (counter = 0; counter < 2; ++counter) {
            introSprites[counter] = null;
        }
        MainCanvas.music.stop(5);
        keyDelay = 666;
        startBanner(0, 4);
    }

}
