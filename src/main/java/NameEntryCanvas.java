/*
 * Runs the end-of-game screen. It shows a game-over or game-cleared result and inserts the final
 * score into the shared 20-row high-score table held in static MainCanvas arrays. When the score
 * placed, it lets the player type a name at cursor positions 0 to 7 using multi-tap number keys.
 * The owner calls start() once, then update() each tick and paint() each frame. update moves from
 * state 0 or 1 (result shown) to state 10 (name entry) and leaves by setting the game's
 * pendingAction to 0. Editing works in place on the chosen row's StringBuffer, so the table holds
 * the new name as it is typed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryCanvas
{
    /**
     * Owning canvas. It supplies the input state (keyHeld, gameAction, lastKeyCode), the shared
     * font, the language strings and soft-key drawing.
     */
    private MainCanvas game;
    /**
     * Number of update ticks to skip before input is read again. It is set after each handled key
     * so that one press is not acted on over several ticks.
     */
    private long delay;
    /**
     * Screen state: 0 for game over, 1 for game cleared, 10 for name entry.
     */
    private byte state;
    /**
     * Set after the full name-entry screen has been drawn once. After that, paint redraws only the
     * edited row until the game sets resumed.
     */
    private boolean listDrawn;
    /**
     * keyLetters index of the number key pressed in the current tick, or -1. lastKey keeps the
     * previous tick's value so that a repeat press of the same key can be detected.
     */
    private int pendingKey;
    private int lastKey;
    /**
     * Position, within the key's letter group, of the character last written.
     */
    private int charIndex;
    /**
     * Character position being edited, from 0 to 7.
     */
    private int cursor;
    /**
     * Blink state of the cursor highlight, which is drawn when this is 1. blinkTimer counts paints
     * up to 5 before the state flips.
     */
    private byte blinkPhase;
    private short blinkTimer;
    /**
     * True until the first edit or cursor move. While it is set, an edit at position 0 first swaps
     * the shown name for the blank template.
     */
    private boolean replaceMode;
    /**
     * Set after a letter is typed. After 12 idle ticks the cursor steps right on its own.
     */
    private boolean autoAdvance;
    private short autoAdvanceTicks;
    /**
     * Loaded from /e0.png, /e1.png and /e2.png. Paint uses them as the background tile, the
     * game-over picture and the game-cleared header.
     */
    private Image[] images = new Image[3];
    /**
     * Table row the score was inserted at, from 0 to 19, or -1 when it did not qualify.
     */
    private byte selectedRow;
    /**
     * First table row shown in the seven-row list. It is clamped to 0..13 so that rows
     * scrollOffset..scrollOffset+6 stay inside the 20 rows. rowOffset is the selected row's slot
     * in that list.
     */
    private byte scrollOffset;
    private byte rowOffset;
    /**
     * Screen y of the selected row: 26 plus 22 per slot, matching the spacing paint uses.
     */
    private short selectedY;
    /**
     * Scrolling strip for state 1, created by start only in that state.
     */
    private SpriteAnimation scroller;
    private Image fontImage;
    public BitmapFont font = new BitmapFont();
    /**
     * rowIndex, textX and drawY also serve as scratch loop counters and coordinates in the
     * constructor and in paint.
     */
    public int rowIndex;
    public int textX;
    public int drawY;
    public int score;
    /**
     * Tick counters for state 1. frameTick paces the strip scrolling, and secondTick times the
     * current phase. The phase cycles 0, 1, 2, with each length in milliseconds held in
     * phaseLength.
     */
    private short frameTick;
    private boolean introShown;
    private short secondTick;
    private short phase;
    private short phaseLength;
    // Characters cycled through by repeated presses of the keys 1..9 and 0
    private final String[][] keyLetters = {{"&@-1"}, {"ABC2"}, {"DEF3"}, {"GHI4"}, {"JKL5"}, {"MNO6"}, {"PQRS7"}, {"TUV8"}, {"WXYZ9"}, {" !.:0"}};
    /**
     * Frame data handed to the scrolling SpriteAnimation in start.
     */
    private short[] frameOffsets = {0, 1, 0, 0};
    private short[] frameBounds = {32, 0, 56, 22};

    /**
     * Loads the three screen images and this screen's own bitmap font. Any loading failure is
     * swallowed and leaves the fields unset.
     */
    public NameEntryCanvas(final MainCanvas g)
    {
        this.game = g;
        try
        {
            for (this.rowIndex = 0; this.rowIndex < 3; ++this.rowIndex)
            {
                this.images[this.rowIndex] = Image.createImage("/e" + this.rowIndex + ".png");
            }
            this.fontImage = Image.createImage("/fnice.png");
            this.font.load(this.fontImage, "/fnice.bin");
        }
        catch (Exception ex) {}
    }

    /**
     * Prepares the screen for one showing. It picks the state from MainCanvas.gameCompleted,
     * inserts the score into the table and, if the score placed, sets up the list window and
     * cursor. It must run before update and paint, which rely on selectedRow and, in state 1, on
     * scroller.
     */
    public final void start()
    {
        MainCanvas.resetCursor();
        this.score = MainCanvas.finalScore;
        // A game over selects state 0 and a cleared game state 1. Only state 1 sets up the
        // scrolling strip and the music.
        if (!MainCanvas.gameCompleted)
        {
            this.state = 0;
        }
        else
        {
            this.state = 1;
        }
        if (this.state == 1)
        {
            this.scroller = new SpriteAnimation(this.images, (short)2);
            this.scroller.setSheet(0, this.frameBounds);
            this.scroller.setFrame(0, this.frameOffsets);
            this.scroller.y = 2;
            this.scroller.x = 130;
            this.frameTick = 0;
            this.secondTick = 0;
            this.phase = 0;
            this.phaseLength = 0;
            // Only the cleared state stops music track 6. update later plays track 8 once.
            MainCanvas.music.stop(6);
        }
        this.selectedRow = this.insertRank();
        if (this.selectedRow > -1)
        {
            // The new row is shown in the fourth slot where possible; near either end the window
            // is clamped and the slot moves instead. Row 1: scrollOffset -2 becomes 0 and
            // rowOffset becomes 1. Row 19: scrollOffset 16 becomes 13 and rowOffset becomes 6.
            this.rowOffset = 3;
            this.scrollOffset = (byte)(this.selectedRow - this.rowOffset);
            if (this.scrollOffset < 0)
            {
                this.rowOffset += this.scrollOffset;
                this.scrollOffset = 0;
            }
            if (this.scrollOffset > 13)
            {
                this.rowOffset += this.scrollOffset - 13;
                this.scrollOffset = 13;
            }
            this.selectedY = (short)(26 + this.rowOffset * 22);
            // Sets a fresh editing state: cursor at the first character, no key pending, and the
            // default name still marked for replacement.
            this.replaceMode = true;
            this.blinkPhase = 0;
            this.blinkTimer = 5;
            this.pendingKey = -1;
            this.cursor = 0;
            this.autoAdvance = false;
            this.autoAdvanceTicks = 0;
        }
        this.introShown = false;
        this.listDrawn = false;
        // Ignores input for the first three ticks so that a key still held from the game does not
        // act at once.
        this.delay = 3L;
    }

    /**
     * Called once per tick. It counts down delay first; while delay is positive nothing else runs,
     * including the strip and auto-advance.
     */
    public final void update()
    {
        if (this.delay > 0L)
        {
            --this.delay;
            return;
        }
        switch (this.state)
        {
            case 0:
            case 1:
            {
                if (this.state == 1)
                {
                    // The strip moves one pixel left every third tick. It restarts at x 218 once
                    // its whole frame width has left the screen.
                    if (++this.frameTick >= 3)
                    {
                        this.frameTick = 0;
                        if (--this.scroller.x < -this.scroller.getFrameWidth())
                        {
                            this.scroller.x = 218;
                        }
                    }
                    // phaseLength starts at 0, so the first tick passes this test, leaves phase at
                    // 0 and sets 3500 ms. After that, phases 0, 1 and 2 last 3500, 2500 and 3500
                    // ms, converted to ticks by TICK_MS.
                    if (++this.secondTick >= this.phaseLength / TheMIDlet.TICK_MS)
                    {
                        this.secondTick = 0;
                        if (this.phaseLength != 0)
                        {
                            ++this.phase;
                            if (this.phase > 2)
                            {
                                this.phase = 0;
                            }
                        }
                        if (this.phase == 0)
                        {
                            this.phaseLength = 3500;
                        }
                        if (this.phase == 1)
                        {
                            this.phaseLength = 2500;
                        }
                        if (this.phase == 2)
                        {
                            this.phaseLength = 3500;
                        }
                    }
                    if (!this.introShown)
                    {
                        MainCanvas.music.play(8);
                        this.introShown = true;
                    }
                }
                if (this.game.keyHeld == 1)
                {
                    // FIRE is handled like the right soft key. With no qualifying row the
                    // screen closes; otherwise name entry starts after a 3-tick pause.
                    if (this.game.gameAction == Canvas.FIRE)
                    {
                        this.game.lastKeyCode = TheMIDlet.SOFTKEY_RIGHT;
                    }
                    if (this.game.lastKeyCode == TheMIDlet.SOFTKEY_RIGHT)
                    {
                        if (this.selectedRow == -1)
                        {
                            this.game.pendingAction = 0;
                            break;
                        }
                        // Switches to name entry. The three-tick delay keeps the same press from
                        // reaching the state-10 handler.
                        this.state = 10;
                        this.delay = 3L;
                        break;
                    }
                }
                break;
            }
            case 10:
            {
                if (this.game.keyHeld == 1)
                {
                    // Shifts the previous tick's key into lastKey. pendingKey stays set only if
                    // this tick's key is a number key.
                    this.lastKey = this.pendingKey;
                    this.pendingKey = -1;
                    switch (this.game.lastKeyCode)
                    {
                        // '1'..'9' map to keyLetters 0..8 and '0' maps to 9.
                        case Canvas.KEY_NUM0:
                        {
                            this.pendingKey = 9;
                            break;
                        }
                        case Canvas.KEY_NUM1:
                        {
                            this.pendingKey = 0;
                            break;
                        }
                        case Canvas.KEY_NUM2:
                        {
                            this.pendingKey = 1;
                            break;
                        }
                        case Canvas.KEY_NUM3:
                        {
                            this.pendingKey = 2;
                            break;
                        }
                        case Canvas.KEY_NUM4:
                        {
                            this.pendingKey = 3;
                            break;
                        }
                        case Canvas.KEY_NUM5:
                        {
                            this.pendingKey = 4;
                            break;
                        }
                        case Canvas.KEY_NUM6:
                        {
                            this.pendingKey = 5;
                            break;
                        }
                        case Canvas.KEY_NUM7:
                        {
                            this.pendingKey = 6;
                            break;
                        }
                        case Canvas.KEY_NUM8:
                        {
                            this.pendingKey = 7;
                            break;
                        }
                        case Canvas.KEY_NUM9:
                        {
                            this.pendingKey = 8;
                            break;
                        }
                        case TheMIDlet.SOFTKEY_LEFT:
                        {
                            this.clearPlaceholder();
                            // Backspace. If the current position holds a character, or a typed
                            // letter has not yet advanced, that position is blanked to '.'. If the
                            // position is already blank, the cursor first steps back one place
                            // (not below 0) and that position is blanked.
                            if (MainCanvas.playerNames[this.selectedRow].charAt(this.cursor) != '.' || this.autoAdvance)
                            {
                                this.rowIndex = this.cursor;
                            }
                            else
                            {
                                if (this.cursor > 0)
                                {
                                    --this.cursor;
                                }
                                this.rowIndex = this.cursor;
                            }
                            MainCanvas.playerNames[this.selectedRow].setCharAt(this.rowIndex, '.');
                            this.blinkPhase = 0;
                            this.blinkTimer = 5;
                            this.autoAdvance = false;
                            this.replaceMode = false;
                            this.delay = 4L;
                            break;
                        }
                        case TheMIDlet.SOFTKEY_RIGHT:
                        {
                            // Confirms the name: copies the edited row into playerName, asks the
                            // game to save and sets pendingAction to 0.
                            MainCanvas.playerName.setLength(0);
                            MainCanvas.playerName.append(MainCanvas.playerNames[this.selectedRow]);
                            this.game.saveRequested = true;
                            this.game.pendingAction = 0;
                            break;
                        }
                    }
                    if (this.pendingKey != -1)
                    {
                        this.clearPlaceholder();
                        // A different key starts from the character after the current one in its
                        // group, via letterIndex; the same key again cycles on. With key 2
                        // ("ABC2"), presses give A, B, C, 2, then charIndex 4 wraps to 0 and gives
                        // A.
                        if (this.lastKey != this.pendingKey)
                        {
                            this.charIndex = this.letterIndex();
                        }
                        else
                        {
                            ++this.charIndex;
                        }
                        if (this.charIndex >= this.keyLetters[this.pendingKey][0].length())
                        {
                            this.charIndex = 0;
                        }
                        MainCanvas.playerNames[this.selectedRow].setCharAt(this.cursor, this.keyLetters[this.pendingKey][0].charAt(this.charIndex));
                        this.blinkPhase = 0;
                        this.blinkTimer = 5;
                        // Restarts the idle count so the cursor advances only 12 ticks after the
                        // last press of this key.
                        this.autoAdvance = true;
                        this.autoAdvanceTicks = 0;
                        this.delay = 4L;
                    }
                    else
                    {
                        switch (this.game.gameAction)
                        {
                            case Canvas.RIGHT:
                            {
                                if (this.cursor < 7)
                                {
                                    ++this.cursor;
                                    this.blinkPhase = 0;
                                    this.blinkTimer = 5;
                                    this.delay = 4L;
                                    this.replaceMode = false;
                                    this.autoAdvance = false;
                                    break;
                                }
                                break;
                            }
                            case Canvas.LEFT:
                            {
                                // Excludes the left soft key, already handled above as backspace,
                                // so it does not also move the cursor.
                                if (this.game.lastKeyCode != TheMIDlet.SOFTKEY_LEFT && this.cursor > 0)
                                {
                                    --this.cursor;
                                    this.blinkPhase = 0;
                                    this.blinkTimer = 5;
                                    this.delay = 4L;
                                    this.replaceMode = false;
                                    this.autoAdvance = false;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                // After a letter was typed, move on to the next position once the key has been idle long enough
                if (this.autoAdvance && ++this.autoAdvanceTicks >= 12)
                {
                    // At position 7 the cursor stays put. Clearing pendingKey makes the next press
                    // of the same key start from letterIndex instead of cycling on.
                    if (this.cursor < 7)
                    {
                        ++this.cursor;
                    }
                    this.blinkPhase = 0;
                    this.blinkTimer = 5;
                    this.autoAdvance = false;
                    this.pendingKey = -1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws the current state. States 0 and 1 are repainted in full on each call; state 10 draws
     * its full list only when needed.
     */
    public final void paint(final Graphics g)
    {
        switch (this.state)
        {
            case 0:
            {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                // Anchor 20 is TOP|LEFT; the shift by one halves the free width to centre the
                // picture horizontally.
                g.drawImage(this.images[1], 208 - this.images[1].getWidth() >> 1, 32, 20);
                this.game.font.drawCentered(this.game.languageStrings[11], -1, 8, g);
                // The label is right-aligned to end at x 104 and the number is drawn from x 104,
                // so the " : " separator sits at the screen's centre.
                this.textX = 104 - this.game.font.measureText(new StringBuffer().append(this.game.languageStrings[10]).append(" : ").toString(), -1);
                this.game.font.drawText(new StringBuffer().append(this.game.languageStrings[10]).append(" : ").toString(), -1, this.textX, 130, g);
                this.game.font.drawNumber(this.score, 6, -1, 104, 130, g);
                this.textX = 104 - this.game.font.measureText(new StringBuffer().append(this.game.languageStrings[3]).append(" : ").toString(), -1);
                this.game.font.drawText(new StringBuffer().append(this.game.languageStrings[3]).append(" : ").toString(), -1, this.textX, 150, g);
                this.game.font.drawNumber(MainCanvas.currentLevel, 2, -1, 104, 150, g);
                this.game.drawSoftKeys(null, this.game.languageStrings[32], g);
                break;
            }
            case 1:
            {
                g.setColor(0, 0, 0);
                // Only the area below the header image is cleared, since the image itself covers
                // the top.
                g.fillRect(0, this.images[2].getHeight(), 208, 208 - this.images[2].getHeight());
                g.drawImage(this.images[2], 0, 0, 20);
                this.drawY = 2;
                this.game.font.drawCentered(this.game.languageStrings[12], -1, this.drawY, g);
                // Each line moves down by the height of the font that drew the line above it. The
                // first line uses the game font, the next two this screen's font.
                this.drawY += this.game.font.height;
                this.font.drawCentered(this.game.languageStrings[13], -1, this.drawY, g);
                this.drawY += this.font.height;
                this.font.drawCentered(this.game.languageStrings[14], -1, this.drawY, g);
                this.textX = 104 - this.game.font.measureText(new StringBuffer().append(this.game.languageStrings[10]).append(" : ").toString(), -1);
                this.game.font.drawText(new StringBuffer().append(this.game.languageStrings[10]).append(" : ").toString(), -1, this.textX, 155, g);
                this.game.font.drawNumber(this.score, 6, -1, 104, 155, g);
                this.game.drawSoftKeys(null, this.game.languageStrings[30], g);
                break;
            }
            case 10:
            {
                if (!this.listDrawn || this.game.resumed)
                {
                    // Tiles the background with images[0] in a 32-pixel grid, clipping each draw
                    // to its cell. Seven columns and seven rows cover the 208-pixel screen, the
                    // last ones clipped at the edge.
                    for (this.textX = 0; this.textX < 208; this.textX += 32)
                    {
                        for (this.drawY = 0; this.drawY < 208; this.drawY += 32)
                        {
                            g.setClip(this.textX, this.drawY, 32, 32);
                            g.drawImage(this.images[0], this.textX, this.drawY, 20);
                        }
                    }
                    this.game.font.drawCentered(this.game.languageStrings[9], -1, 2, g);
                    g.setColor(192, 0, 0);
                    // Full-width band behind the selected row, drawn before the rows so the text
                    // lands on top.
                    g.fillRect(0, this.selectedY - 1, 208, this.game.font.height + 2);
                    this.drawY = 26;
                    for (this.rowIndex = this.scrollOffset; this.rowIndex < this.scrollOffset + 7; ++this.rowIndex)
                    {
                        // Each row shows its rank counted from 1, two separator glyphs, the name
                        // at x 27, the six-digit score at x 132 and the two-digit tries value at x
                        // 186.
                        this.game.font.drawNumber(this.rowIndex + 1, 2, -1, 5, this.drawY, g);
                        this.game.font.drawGlyph(46, 21, this.drawY, g);
                        this.game.font.drawText(MainCanvas.playerNames[this.rowIndex].toString(), -1, 27, this.drawY, g);
                        this.game.font.drawNumber(MainCanvas.scoreValues[this.rowIndex], 6, -1, 132, this.drawY, g);
                        this.game.font.drawGlyph(47, 180, this.drawY, g);
                        this.game.font.drawNumber(MainCanvas.highScoreTries[this.rowIndex], 2, -1, 186, this.drawY, g);
                        this.drawY += 22;
                    }
                    this.listDrawn = true;
                    this.game.resumed = false;
                }
                g.setColor(192, 0, 0);
                // Every paint repaints only the name area of the selected row (x 27, 104 wide)
                // over the band, then the cursor, then the name. Typed changes show without
                // redrawing the list.
                g.fillRect(27, this.selectedY - 1, 104, this.game.font.height + 2);
                this.drawCursor(g);
                this.game.font.drawText(MainCanvas.playerNames[this.selectedRow].toString(), 0, 27, this.selectedY, g);
                this.game.drawSoftKeys(this.game.languageStrings[7], this.game.languageStrings[32], g);
                break;
            }
        }
    }

    // Inserts the current result into the 20-entry table; returns its row or -1 if it did not qualify
    private byte insertRank()
    {
        // A score takes a row's place only if it is strictly greater than that row's score, so a
        // tie ranks below the earlier entry. Score 500 against 900, 700, 400 gives rank 2.
        byte rank = -1;
        for (byte i = 0; i < 20; ++i)
        {
            if (this.score > MainCanvas.scoreValues[i] && rank == -1)
            {
                // Rows rank..18 shift down by one, dropping row 19. The inner loop reuses i and
                // leaves it at rank-1, so the outer loop resumes at rank. Since rank is now set,
                // no second insert can happen.
                for (rank = i, i = 18; i >= rank; --i)
                {
                    MainCanvas.playerNames[i + 1].setLength(0);
                    MainCanvas.playerNames[i + 1].append(MainCanvas.playerNames[i]);
                    MainCanvas.scoreValues[i + 1] = MainCanvas.scoreValues[i];
                    MainCanvas.highScoreTries[i + 1] = MainCanvas.highScoreTries[i];
                    MainCanvas.highScoreFlags[i + 1] = MainCanvas.highScoreFlags[i];
                }
                MainCanvas.playerNames[rank].setLength(0);
                MainCanvas.playerNames[rank].append(MainCanvas.playerName);
                MainCanvas.scoreValues[rank] = this.score;
                // The level reached is stored in highScoreTries, which paint shows as the last
                // column.
                MainCanvas.highScoreTries[rank] = MainCanvas.currentLevel;
                // Whether the game was cleared is stored with the entry as flag 0 or 1.
                if (!MainCanvas.gameCompleted)
                {
                    MainCanvas.highScoreFlags[rank] = 0;
                }
                else
                {
                    MainCanvas.highScoreFlags[rank] = 1;
                }
            }
        }
        return rank;
    }

    /**
     * Returns where a cycle with the pending key should start: the index just after the current
     * character in that key's group, or 0 if the character is not in the group. Over 'B', key 2
     * gives 2, so the next character written is 'C'. Over '2' it returns 4, which the caller wraps
     * to 0.
     */
    private int letterIndex()
    {
        final int index = this.keyLetters[this.pendingKey][0].indexOf(MainCanvas.playerNames[this.selectedRow].charAt(this.cursor));
        if (index == -1)
        {
            return 0;
        }
        return index + 1;
    }

    /**
     * Blinks a yellow box over the character at the cursor. Edits set blinkTimer to 5 with phase
     * 0, so the next paint reaches 6, flips the phase to 1 and shows the box at once. After that
     * the box flips every five paints.
     */
    private void drawCursor(final Graphics g)
    {
        if (++this.blinkTimer >= 5)
        {
            this.blinkTimer -= 5;
            this.blinkPhase = (byte)(1 - this.blinkPhase);
        }
        if (this.blinkPhase == 1)
        {
            // x is 27 plus the width of the text before the cursor. The box width comes from
            // widths, indexed by character code minus 32.
            final int x = 27 + this.game.font.measureText(MainCanvas.playerNames[this.selectedRow].toString().substring(0, this.cursor), 0);
            final short w = this.game.font.widths[MainCanvas.playerNames[this.selectedRow].charAt(this.cursor) - 32];
            g.setColor(255, 255, 64);
            g.fillRect(x, this.selectedY - 1, w, this.game.font.height + 2);
        }
    }

    // On the first edit at position 0 the default name is replaced by the blank template
    private void clearPlaceholder()
    {
        // A cursor move clears replaceMode without reaching this check, so once the cursor has
        // moved the default name is kept and edited in place.
        if (this.replaceMode && this.cursor == 0)
        {
            MainCanvas.playerNames[this.selectedRow].setLength(0);
            MainCanvas.playerNames[this.selectedRow].append(MainCanvas.defaultScoreTable[20][0]);
            this.replaceMode = false;
        }
    }
}
