/*
 * Shows the end-of-game screen, then lets the player type a name into the high-score table.
 * start() picks a game-over screen (state 0) or a completion screen (state 1) from
 * GameView.gameCompleted, inserts the score into the shared GameView table arrays, and works out
 * which five rows to show. update() runs once per tick: it scrolls the completion sprite and
 * cycles its message, then on the -7 key either leaves or switches to name entry (state 10). In
 * state 10, digit keys cycle letters phone-style into the inserted row, and paint() draws the
 * visible part of the table with a blinking caret.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreEntry {
    private GameView owner;
    /**
     * Number of update calls still to skip before input is read; start and most handled key
     * presses set it to 3, so one press is not seen on several ticks.
     */
    private long delay;
    /**
     * Screen mode: 0 is game over, 1 is game completed, 10 is name entry.
     */
    private byte state;
    /**
     * Set after the first full table paint, so later frames repaint only the name field unless the
     * owner reports a resume.
     */
    private boolean drawn;
    private int pendingKey;
    private int previousKey;
    /**
     * Position inside the pendingKey character string of the letter now shown at the cursor.
     */
    private int charIndex;
    /**
     * Character in the name being edited; update keeps it in 0..4.
     */
    private int cursor;
    /**
     * Caret visibility (0 or 1), flipped by drawCaret each time blinkTimer reaches 5.
     */
    private byte blinkPhase;
    private short blinkTimer;
    /**
     * True while the inserted name still holds the default text, so the first edit at position 0
     * can replace it.
     */
    private boolean fresh;
    /**
     * True right after a letter was cycled; it keeps the same key cycling on the same character
     * until editTicks runs out.
     */
    private boolean edited;
    private short editTicks;
    private Image[] frames;
    /**
     * Table row that got the new score, or -1 when the score did not qualify.
     */
    private byte slot;
    /**
     * First table row shown in the five-row window.
     */
    private byte offset;
    /**
     * Screen row (0..4) of the inserted entry inside that window.
     */
    private byte top;
    /**
     * Y pixel of the inserted row, 24 plus 16 per screen row.
     */
    private short rowY;
    private SpriteAnimation scroller;
    private Image fontImage;
    public BitmapFont font;
    public int index;
    public int textX;
    public int textY;
    public int score;
    private short frameTicks;
    private boolean hintShown;
    private short tick;
    /**
     * Completion message index 0..2, drawn from levelStrings[12 + stage].
     */
    private short stage;
    /**
     * Length of the current stage in hundredths, turned into ticks by dividing by 100.
     */
    private short interval;
    // Multi-tap characters for keys 1..9 and 0
    private final String[][] keyChars;
    /**
     * Start values and speeds passed to the scroller sprite's frame and bounds setup.
     */
    private short[] initialValues;
    private short[] initialSpeeds;
    
    /**
     * Loads the three screen images and the small font. If any load throws, the exception is
     * dropped and the images not yet loaded stay null.
     */
    public HighScoreEntry(final GameView owner) {
        this.frames = new Image[3];
        this.font = new BitmapFont();
        this.keyChars = new String[][] { { "&@-1" }, { "ABC2" }, { "DEF3" }, { "GHI4" }, { "JKL5" }, { "MNO6" }, { "PQRS7" }, { "TUV8" }, { "WXYZ9" }, { " !.:0" } };
        this.initialValues = new short[] { 0, 1, 0, 0 };
        this.initialSpeeds = new short[] { 32, 0, 40, 16 };
        this.owner = owner;
        try {
            // The public index field doubles as the loop counter here and in paint.
            for (this.index = 0; this.index < 3; ++this.index) {
                this.frames[this.index] = Image.createImage("/e" + this.index + ".png");
            }
            this.fontImage = Image.createImage("/ftiny.png");
            this.font.load(this.fontImage, "/ftiny.bin");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Must run before update and paint. It reads the final score, chooses the mode, and inserts
     * the entry before any name editing.
     */
    public final void start() {
        GameView.resetContinues();
        this.score = GameView.finalScore;
        if (!GameView.gameCompleted) {
            this.state = 0;
        }
        else {
            this.state = 1;
        }
        if (this.state == 1) {
            (this.scroller = new SpriteAnimation(this.frames, (short)2)).setBounds(0, this.initialSpeeds);
            this.scroller.setFrame(0, this.initialValues);
            this.scroller.y = 2;
            this.scroller.x = 80;
            this.frameTicks = 0;
            this.tick = 0;
            this.stage = 0;
            this.interval = 0;
            GameView.soundPlayer.stopSound(6);
        }
        // Works out the window of five rows around the new slot. For example, slot 5 gives top 2,
        // offset 3 and rowY 56. Slot 0 gives offset -2, so top becomes 0 and offset 0. Slot 13
        // gives offset 11, so top becomes 4 and offset 9.
        this.slot = this.insertEntry();
        if (this.slot > -1) {
            this.top = 2;
            this.offset = (byte)(this.slot - this.top);
            if (this.offset < 0) {
                this.top += this.offset;
                this.offset = 0;
            }
            if (this.offset > 9) {
                this.top += this.offset - 9;
                this.offset -= (byte)(this.offset - 9);
            }
            this.rowY = (short)(24 + this.top * 16);
            this.fresh = true;
            this.blinkPhase = 0;
            this.blinkTimer = 5;
            this.pendingKey = -1;
            this.cursor = 0;
            this.edited = false;
            this.editTicks = 0;
        }
        this.hintShown = false;
        this.drawn = false;
        // Ignores the first three updates, so a key still held from play is not taken as a choice.
        this.delay = 3L;
    }
    
    public final void update() {
        if (this.delay > 0L) {
            --this.delay;
            return;
        }
        switch (this.state) {
            case 0:
            case 1: {
                if (this.state == 1) {
                    // Every 7 ticks the sprite moves one pixel left. Once it is fully off the left
                    // edge it re-enters at x 138.
                    if (++this.frameTicks >= 7) {
                        this.frameTicks = 0;
                        if (--this.scroller.x < -this.scroller.getFrameWidth()) {
                            this.scroller.x = 138;
                        }
                    }
                    // With interval 0 the first tick fires at once but does not advance stage, so
                    // stage 0 gets interval 3500, or 35 ticks. After that, stage 1 lasts 25 ticks,
                    // stage 2 lasts 35 ticks, and then it wraps to 0.
                    if (++this.tick >= this.interval / 100) {
                        this.tick = 0;
                        if (this.interval != 0) {
                            ++this.stage;
                        }
                        if (this.stage > 2) {
                            this.stage = 0;
                        }
                        if (this.stage == 0) {
                            this.interval = 3500;
                        }
                        if (this.stage == 1) {
                            this.interval = 2500;
                        }
                        if (this.stage == 2) {
                            this.interval = 3500;
                        }
                    }
                    if (!this.hintShown) {
                        GameView.soundPlayer.playSound(8);
                        this.hintShown = true;
                    }
                }
                // The -7 softkey leaves at once if nothing was inserted; otherwise it opens name
                // entry after a three-tick pause.
                if (this.owner.keyHeld == 1 && this.owner.keyCode == -7) {
                    if (this.slot == -1) {
                        this.owner.pendingAction = 0;
                        return;
                    }
                    this.state = 10;
                    this.delay = 3L;
                    return;
                }
                break;
            }
            case 10: {
                if (this.owner.keyHeld == 1) {
                    // Keeps the last digit key, so pressing the same key again moves to the next
                    // letter instead of restarting.
                    this.previousKey = this.pendingKey;
                    this.pendingKey = -1;
                    // Key codes 48..57 are the characters '0'..'9'. '1' to '9' map to keyChars
                    // rows 0..8, and '0' maps to row 9.
                    switch (this.owner.keyCode) {
                        case -7: {
                            // Confirms the name: it copies the name into defaultName as the next
                            // default, asks the owner to save, and returns control.
                            GameView.defaultName.setLength(0);
                            GameView.defaultName.append((Object) GameView.names[this.slot]);
                            this.owner.saveRequested = true;
                            this.owner.pendingAction = 0;
                            break;
                        }
                        case 48: {
                            this.pendingKey = 9;
                            break;
                        }
                        case 49: {
                            this.pendingKey = 0;
                            break;
                        }
                        case 50: {
                            this.pendingKey = 1;
                            break;
                        }
                        case 51: {
                            this.pendingKey = 2;
                            break;
                        }
                        case 52: {
                            this.pendingKey = 3;
                            break;
                        }
                        case 53: {
                            this.pendingKey = 4;
                            break;
                        }
                        case 54: {
                            this.pendingKey = 5;
                            break;
                        }
                        case 55: {
                            this.pendingKey = 6;
                            break;
                        }
                        case 56: {
                            this.pendingKey = 7;
                            break;
                        }
                        case 57: {
                            this.pendingKey = 8;
                            break;
                        }
                        // Clear writes '.' as the blank mark. If the cursor already sits on a
                        // blank that was not just typed, it first steps back one, so repeated
                        // presses erase leftwards.
                        case -6: {
                            this.clearDefaultName();
                            if (GameView.names[this.slot].charAt(this.cursor) == '.' && !this.edited) {
                                if (this.cursor > 0) {
                                    --this.cursor;
                                }
                                this.index = this.cursor;
                            }
                            else {
                                this.index = this.cursor;
                            }
                            GameView.names[this.slot].setCharAt(this.index, '.');
                            this.blinkPhase = 0;
                            this.blinkTimer = 5;
                            this.edited = false;
                            this.fresh = false;
                            this.delay = 3L;
                            break;
                        }
                    }
                    if (this.pendingKey != -1) {
                        this.clearDefaultName();
                        // A new key starts from the letter after the one already shown if that
                        // letter is on this key. For example, 'B' under the cursor and key 2 gives
                        // charIndex 2, which is 'C'. The same key pressed again just advances, and
                        // the index wraps to 0 past the string's end.
                        if (this.previousKey != this.pendingKey) {
                            this.charIndex = this.findKeyOffset();
                        }
                        else {
                            ++this.charIndex;
                        }
                        if (this.charIndex >= this.keyChars[this.pendingKey][0].length()) {
                            this.charIndex = 0;
                        }
                        GameView.names[this.slot].setCharAt(this.cursor, this.keyChars[this.pendingKey][0].charAt(this.charIndex));
                        this.blinkPhase = 0;
                        this.blinkTimer = 5;
                        this.edited = true;
                        this.editTicks = 0;
                        this.delay = 3L;
                    }
                    else {
                        // Without a digit key, game actions move the cursor. The -6 check stops
                        // the same press from both clearing and moving left.
                        switch (this.owner.gameAction) {
                            case 2: {
                                if (this.owner.keyCode != -6 && this.cursor > 0) {
                                    --this.cursor;
                                    this.blinkPhase = 0;
                                    this.blinkTimer = 5;
                                    this.delay = 3L;
                                    this.fresh = false;
                                    this.edited = false;
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (this.cursor < 4) {
                                    ++this.cursor;
                                    this.blinkPhase = 0;
                                    this.blinkTimer = 5;
                                    this.delay = 3L;
                                    this.fresh = false;
                                    this.edited = false;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                // After a pause following a key press, advance to the next character
                if (this.edited && ++this.editTicks >= 12) {
                    if (this.cursor < 4) {
                        ++this.cursor;
                    }
                    this.blinkPhase = 0;
                    this.blinkTimer = 5;
                    this.edited = false;
                    // Once the pause ends, the cursor advances and pendingKey is cleared, so the
                    // next press of the same key starts a new letter instead of cycling.
                    this.pendingKey = -1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the current mode. The images use anchor 20, which is TOP|LEFT, so the shifted width
     * difference centres them horizontally.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(this.frames[1], 128 - this.frames[1].getWidth() >> 1, 18, 20);
                this.owner.textRenderer.drawCentered(this.owner.levelStrings[11], -1, 2, graphics);
                // Each label ends at x 64 and its number starts there, so label and value meet at
                // the screen centre.
                this.textX = 64 - this.owner.textRenderer.measureText(this.owner.levelStrings[10] + " : ", -1);
                this.owner.textRenderer.drawText(this.owner.levelStrings[10] + " : ", -1, this.textX, 82, graphics);
                this.owner.textRenderer.drawNumber(this.score, 6, -1, 64, 82, graphics);
                this.textX = 64 - this.owner.textRenderer.measureText(this.owner.levelStrings[3] + " : ", -1);
                this.owner.textRenderer.drawText(this.owner.levelStrings[3] + " : ", -1, this.textX, 96, graphics);
                this.owner.textRenderer.drawNumber(GameView.currentLevel, 2, -1, 64, 96, graphics);
                this.owner.drawSoftkeys(null, this.owner.levelStrings[32], graphics);
                break;
            }
            case 1: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.frames[2].getHeight(), 128, 128 - this.frames[2].getHeight());
                graphics.drawImage(this.frames[2], 0, 0, 20);
                this.scroller.drawFrame(graphics);
                if (this.stage == 0) {
                    this.owner.textRenderer.drawCentered(this.owner.levelStrings[12 + this.stage], -1, 2, graphics);
                }
                else {
                    this.font.drawCentered(this.owner.levelStrings[12 + this.stage], -1, 2, graphics);
                }
                this.textX = 64 - this.owner.textRenderer.measureText(this.owner.levelStrings[10] + " : ", -1);
                this.owner.textRenderer.drawText(this.owner.levelStrings[10] + " : ", -1, this.textX, 92, graphics);
                this.owner.textRenderer.drawNumber(this.score, 6, -1, 64, 92, graphics);
                this.owner.drawSoftkeys(null, this.owner.levelStrings[30], graphics);
                break;
            }
            case 10: {
                // The full background and table are drawn only once, or again after the owner sets
                // resumed. Other frames rely on the pixels left from before.
                if (!this.drawn || this.owner.resumed) {
                    // Tiles the 32-pixel background image over the 128x128 screen, clipping to one
                    // cell per draw.
                    for (this.textX = 0; this.textX < 128; this.textX += 32) {
                        for (this.textY = 0; this.textY < 128; this.textY += 32) {
                            graphics.setClip(this.textX, this.textY, 32, 32);
                            graphics.drawImage(this.frames[0], this.textX, this.textY, 20);
                        }
                    }
                    this.owner.textRenderer.drawCentered(this.owner.levelStrings[9], -1, 6, graphics);
                    graphics.setColor(192, 0, 0);
                    // Red band across the whole inserted row, sized from the font height plus one
                    // pixel above and below.
                    graphics.fillRect(0, this.rowY - 1 + 0, 128, this.owner.textRenderer.height + 2 - 0);
                    this.textY = 24;
                    // Draws the five window rows, each 16 pixels lower, with rank, name, score and
                    // level rating.
                    for (this.index = this.offset; this.index < this.offset + 5; ++this.index) {
                        this.owner.textRenderer.drawNumber(this.index + 1, 2, -1, 2, this.textY, graphics);
                        this.owner.textRenderer.drawGlyph(46, 15, this.textY, graphics);
                        this.owner.textRenderer.drawText(GameView.names[this.index].toString(), -1, 20, this.textY, graphics);
                        this.owner.textRenderer.drawNumber(GameView.scores[this.index], 6, -1, 70, this.textY, graphics);
                        this.owner.textRenderer.drawGlyph(47, 107, this.textY, graphics);
                        this.owner.textRenderer.drawNumber(GameView.ratings[this.index], 2, -1, 113, this.textY, graphics);
                        this.textY += 16;
                    }
                    this.drawn = true;
                    this.owner.resumed = false;
                }
                // Each frame redraws the 50-pixel name field, the caret and the name over it, so
                // edits show without a full repaint.
                graphics.setColor(192, 0, 0);
                graphics.fillRect(20, this.rowY - 1 + 0, 50, this.owner.textRenderer.height + 2 - 0);
                this.drawCaret(graphics);
                this.owner.textRenderer.drawText(GameView.names[this.slot].toString(), 0, 20, this.rowY, graphics);
                this.owner.drawSoftkeys(this.owner.levelStrings[7], this.owner.levelStrings[32], graphics);
                break;
            }
        }
    }
    
    // Inserts the current score into the table, shifting lower entries down; returns the slot or -1
    private byte insertEntry() {
        // Finds the first of the 14 rows whose score is strictly lower than the new one, so a tie
        // ranks below the existing entry. If no row qualifies, it returns -1.
        byte b = -1;
        for (byte b2 = 0; b2 < 14; ++b2) {
            if (this.score > GameView.scores[b2] && b == -1) {
                b = b2;
                // Shifts rows b..12 down one place, and the entry in row 13 is lost. The loop
                // reuses b2 and ends at b-1, so the outer ++ moves it back to b. The b == -1 test
                // then prevents a second insertion.
                for (b2 = 12; b2 >= b; --b2) {
                    GameView.names[b2 + 1].setLength(0);
                    GameView.names[b2 + 1].append((Object) GameView.names[b2]);
                    GameView.scores[b2 + 1] = GameView.scores[b2];
                    GameView.ratings[b2 + 1] = GameView.ratings[b2];
                    GameView.flags[b2 + 1] = GameView.flags[b2];
                }
                GameView.names[b].setLength(0);
                GameView.names[b].append((Object) GameView.defaultName);
                GameView.scores[b] = this.score;
                GameView.ratings[b] = GameView.currentLevel;
                if (!GameView.gameCompleted) {
                    GameView.flags[b] = 0;
                }
                else {
                    GameView.flags[b] = 1;
                }
            }
        }
        return b;
    }
    
    /**
     * Returns the position after the cursor's current character in the pressed key's string, or 0
     * if that character is not on the key.
     */
    private int findKeyOffset() {
        final int index;
        if ((index = this.keyChars[this.pendingKey][0].indexOf(GameView.names[this.slot].charAt(this.cursor))) == -1) {
            return 0;
        }
        return index + 1;
    }
    
    /**
     * Each paint adds one to blinkTimer and toggles the caret on reaching 5. Any action sets the
     * timer to 5 and the phase to 0, so the very next paint shows the caret.
     */
    private void drawCaret(final Graphics graphics) {
        if (++this.blinkTimer >= 5) {
            this.blinkTimer -= 5;
            this.blinkPhase = (byte)(1 - this.blinkPhase);
        }
        if (this.blinkPhase == 1) {
            // Caret x is 20 plus the width of the text before the cursor. Its width is the glyph
            // width of the character under it, looked up from the space character onwards.
            final int n = 20 + this.owner.textRenderer.measureText(GameView.names[this.slot].toString().substring(0, this.cursor), 0);
            final short n2 = this.owner.textRenderer.widths[GameView.names[this.slot].charAt(this.cursor) - ' '];
            graphics.setColor(255, 255, 64);
            graphics.fillRect(n, this.rowY - 1 + 0, n2, this.owner.textRenderer.height + 2 - 0);
        }
    }
    
    /**
     * Runs only on the first edit at position 0 of a fresh entry, replacing the inherited name
     * with the table's default name text.
     */
    private void clearDefaultName() {
        if (this.fresh && this.cursor == 0) {
            GameView.names[this.slot].setLength(0);
            GameView.names[this.slot].append(GameView.defaultScoreTable[14][0]);
            this.fresh = false;
        }
    }
}
