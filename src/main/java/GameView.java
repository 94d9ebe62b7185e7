/*
 * Runs the game loop on its own thread, paced to about 100 ms per frame, and passes update and
 * paint to one screen object chosen by screenState: 0 play, 1 menu, 2 HighScoreEntry, 3 stage
 * intro. Screens ask for a change by setting pendingAction. After each frame the loop handles the
 * save and load flags, swaps screens, and resets pendingAction to -1. Static fields hold the
 * settings and a 14-slot score table that other classes share. initialize must run before show,
 * because it creates the sound player, the font and the first menu.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas implements Runnable {
    private TheMIDlet midlet;
    private boolean running;
    private boolean hidden;
    /**
     * Milliseconds since the previous frame started, cut down to a short.
     */
    public short elapsedMs;
    private long frameStartMs;
    public short frameCounter;
    public long totalTicks;
    /**
     * Selects which screen update and paint use: 0 play, 1 menu, 2 HighScoreEntry, 3 stage intro.
     */
    public byte screenState;
    /**
     * paint draws nothing until the loop has updated the current screen once. It is cleared after
     * every screen change so a screen that was just replaced is never drawn.
     */
    private boolean frameDrawn;
    public boolean resumed;
    public boolean saveRequested;
    public boolean loadRequested;
    /**
     * -1 means no request. Any other value makes the loop change screens after the current frame,
     * and its meaning depends on screenState.
     */
    public byte pendingAction;
    public int keyCode;
    /**
     * 1 while a key is down. It is also cleared after each screen change, so a held key does not
     * carry over into the new screen.
     */
    public int keyHeld;
    public int gameAction;
    public static SoundPlayer soundPlayer;
    public BitmapFont textRenderer;
    private Image fontImage;
    private LevelScreen playScreen;
    private MenuScreen menuScreen;
    private HighScoreEntry optionsScreen;
    public static byte languageIndex;
    public static byte soundMode;
    public static boolean vibrationEnabled;
    public static byte currentLevel;
    public static byte menuSelection;
    public static byte selectedSlot;
    public static int pendingScore;
    public static byte playerSlot;
    public static int continueCount;
    /**
     * The score, rating, flag and name arrays are parallel and indexed by slot 0 to 13.
     */
    public static int[] scores = new int[14];
    public static int[] ratings = new int[14];
    public static int[] flags = new int[14];
    public static StringBuffer[] names = new StringBuffer[14];
    public static StringBuffer defaultName = new StringBuffer();
    /**
     * Rows 0 to 13 seed the score table and row 14 seeds defaultName. The columns are name, score,
     * rating and flag, and the last three are parsed with Integer.parseInt.
     */
    public static final String[][] defaultScoreTable = {
        { "ENIAC", "150000", "00", "0" }, { "ORIC", "125000", "00", "0" },
        { "BBC-B", "100000", "00", "0" }, { "CBM64", "090000", "00", "0" },
        { "ZX81", "080000", "00", "0" }, { "AMSTR", "070000", "00", "0" },
        { "ATARI", "060000", "00", "0" }, { "DRA32", "050000", "00", "0" },
        { "M.S.X", "040000", "00", "0" }, { "ACORN", "030000", "00", "0" },
        { "VIC20", "020000", "00", "0" }, { "AQUAR", "015000", "00", "0" },
        { "LYNX", "010000", "00", "0" }, { "TANDY", "005000", "00", "0" },
        { ".....", "000000", "00", "0" } };
    public static int finalScore;
    public static boolean gameCompleted;
    public static boolean gameOver;
    private int loopIndex;
    private int drawX;
    public String[] levelStrings;
    public static byte maxLevel = (byte) 5;
    public Image buttonImage;
    /**
     * Four entries per language, starting at languageIndex*4. Entries 1 and 3 are the widths of
     * the left and right soft-key images, and entry 2 is the x offset of the right image within
     * buttonImage.
     */
    private short[] buttonLayout
        = { 0, 45, 46, 21, 0, 45, 46, 43, 0, 42, 42, 22, 0, 50, 50, 24 };

    public GameView(TheMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Any exception during loading is swallowed so the menu below is still created. Settings are
     * loaded before applySoundMode and loadLevelStrings because both read the static settings.
     */
    public final void initialize() {
        soundPlayer = new SoundPlayer(10, 200, this);
        try {
            defaultName = new StringBuffer();
            for (loopIndex = 0; loopIndex < 14; loopIndex++) {
                names[loopIndex] = new StringBuffer();
            }
            loadFont();
            // Loads /s0.ota to /s9.ota into sound slots 0 to 9, which fills the 10 slots the
            // player was created with.
            for (loopIndex = 0; loopIndex < 10; loopIndex++) {
                soundPlayer.loadSound(
                    loopIndex,
                    new StringBuffer().append("/s").append(loopIndex)
                        .append(".ota").toString(),
                    -1);
            }
            // If no saved config can be read, the defaults are applied and written out at once.
            if (!(TheMIDlet.configLoad())) {
                resetSettings();
                TheMIDlet.configSave();
            }
            applySoundMode();
            loadLevelStrings();
            resetMenuSelection();
        } catch (Exception exception) {
        }
        menuScreen = new MenuScreen(this, 0);
        screenState = (byte) 1;
        menuScreen.enterState(0);
        pendingAction = (byte) -1;
        frameDrawn = false;
        resumed = false;
    }

    public final void show() {
        startLoop();
        hidden = false;
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final synchronized void startLoop() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    /**
     * Each pass updates the active screen, paints it synchronously, then applies any pending
     * screen change.
     */
    public final void run() {
        TheMIDlet.bTheOne = true;
        frameStartMs = System.currentTimeMillis();
        while (running) {
            // If a frame took 30 ms, the loop sleeps 100 - 30 = 70 ms before the next update.
            elapsedMs = (short) (int) ((long) System.currentTimeMillis()
                                       - frameStartMs);
            if (elapsedMs > 0) {
                frameStartMs = System.currentTimeMillis();
            }
            if (elapsedMs < 100) {
                try {
                    Thread.sleep((long) (100 - elapsedMs));
                } catch (Exception exception) {
                }
                frameStartMs = System.currentTimeMillis();
            }
            switch (screenState) {
                case 0:
                    playScreen.update();
                    break;
                case 1:
                    menuScreen.update();
                    break;
                case 2:
                    optionsScreen.update();
                    break;
                case 3:
                    playScreen.updateStage();
                    break;
            }
            frameDrawn = true;
            // serviceRepaints makes the paint finish on this thread before any screen is replaced
            // below.
            repaint();
            serviceRepaints();
            if (pendingAction != -1) {
                if (saveRequested) {
                    TheMIDlet.configSave();
                    applySoundMode();
                    saveRequested = false;
                }
                if (loadRequested) {
                    loadLevelStrings();
                    loadRequested = false;
                }
                // The case is chosen by the screen that raised the request, not by the screen that
                // follows.
                switch (screenState) {
                    case 0:
                        // The font is reloaded here because finishing a stage intro unloads it.
                        loadFont();
                        // Action 2 moves to the next stage intro. If there is no next stage, it
                        // falls through as action 1, which saves the score and opens
                        // HighScoreEntry.
                        if ((pendingAction == 2)) {
                            if (!(playScreen.advanceStage())) {
                                pendingAction = (byte) 1;
                            } else {
                                screenState = (byte) 3;
                            }
                        }
                        if (pendingAction < 2) {
                            playScreen.saveScore();
                            playScreen = null;
                            if ((pendingAction == 0)) {
                                menuScreen = new MenuScreen(this, 1);
                                menuScreen.enterState(1);
                                screenState = (byte) 1;
                            }
                            if ((pendingAction == 1)) {
                                optionsScreen = new HighScoreEntry(this);
                                optionsScreen.start();
                                screenState = (byte) 2;
                            }
                        }
                        break;
                    case 1:
                        // Action 10 returns the menu to its first state. Actions 0 and 1 start a
                        // new LevelScreen with that value, and action 2 exits the MIDlet.
                        if ((pendingAction == 10)) {
                            menuScreen.enterState(0);
                        } else {
                            if ((pendingAction == 0) || (pendingAction == 1)) {
                                menuScreen = null;
                                playScreen = new LevelScreen(this);
                                playScreen.resetLevel(pendingAction);
                                playScreen.advanceStage();
                                screenState = (byte) 3;
                            }
                            if ((pendingAction == 2)) {
                                menuScreen = null;
                                midlet.exitMIDlet();
                                running = false;
                            }
                        }
                        break;
                    // Every request from this screen leads back to the menu.
                    case 2:
                        optionsScreen = null;
                        menuScreen = new MenuScreen(this, 1);
                        menuScreen.enterState(1);
                        screenState = (byte) 1;
                        break;
                    // Before play starts, the intro images and the font are released, and
                    // System.gc below can then reclaim them.
                    case 3:
                        playScreen.releaseImages();
                        unloadFont();
                        playScreen.startLevel();
                        screenState = (byte) 0;
                        break;
                }
                pendingAction = (byte) -1;
                keyHeld = 0;
                frameDrawn = false;
                System.gc();
                // The timer restarts so time spent changing screens is not counted against the
                // next frame.
                frameStartMs = System.currentTimeMillis();
            }
            Thread.yield();
        }
    }

    public final void paint(Graphics g) {
        if (!(frameDrawn)) {
            return;
        }
        // While a screen change is pending, a solid 128 by 128 fill replaces the screen, which may
        // already be half torn down.
        if (pendingAction != -1) {
            g.setColor(0, 0, 128);
            g.fillRect(0, 0, 128, 128);
            return;
        }
        switch (screenState) {
            case 0:
                playScreen.render(g);
                break;
            case 1:
                menuScreen.paint(g);
                break;
            case 2:
                optionsScreen.paint(g);
                break;
            case 3:
                playScreen.renderIntro(g);
                break;
        }
    }

    /**
     * Only the latest key is kept. Screens poll keyCode, gameAction and keyHeld instead of
     * reacting to events.
     */
    public final void keyPressed(int key) {
        keyCode = key;
        gameAction = getGameAction(keyCode);
        keyHeld = 1;
    }

    /**
     * Releasing any key clears all key state, even when another key is still down.
     */
    public final void keyReleased(int key) {
        keyHeld = 0;
        gameAction = keyCode = 0;
    }

    /**
     * If the canvas is hidden during play, the play screen's menu is raised. showNotify then also
     * resets its timer when the canvas returns.
     */
    public final void hideNotify() {
        hidden = true;
        if (screenState == 0) {
            playScreen.showMenu = true;
        }
    }

    public final void showNotify() {
        if (hidden) {
            resumed = true;
            if (screenState == 0) {
                playScreen.showMenu = true;
                playScreen.timer = 0;
            }
        }
    }

    /**
     * Does nothing while a font is loaded, so it can be called before each use.
     */
    public final void loadFont() {
        try {
            if (textRenderer == null) {
                textRenderer = new BitmapFont();
                fontImage = Image.createImage("/fnice.png");
                textRenderer.load(fontImage, "/fnice.bin");
            }
        } catch (Exception exception) {
        }
    }

    public final void unloadFont() {
        fontImage = null;
        textRenderer = null;
    }

    /**
     * Draws two 60-pixel soft-key boxes in the bottom 14 rows, at x 0 and x 70. Outside play, text
     * is centred in each box. During play, images cut from buttonImage are used, chosen by
     * language.
     */
    public final void drawSoftkeys(String leftText, String rightText, Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(8588);
        if (screenState != 0) {
            if (leftText != null) {
                g.fillRect(0, 128 - 14, 128 / 2 - 4, 14);
                textRenderer.drawText(leftText, -1, (0 + textRenderer.centerOffset(
                                                             leftText,
                                                             128 / 2 - 4, -1)),
                                        128 - 14, g);
            }
            if (rightText != null) {
                g.fillRect(128 / 2 + 6, 128 - 14, 128 / 2 - 4, 14);
                textRenderer.drawText(rightText, -1, (128 / 2 + 6
                                                           + textRenderer
                                                           .centerOffset(rightText,
                                                           128 / 2 - 4, -1)),
                                        128 - 14, g);
            }
        } else {
            g.fillRect(0, 128 - 14, 128 / 2 - 4, 14);
            g.fillRect(128 / 2 + 6, 128 - 14, 128 / 2 - 4, 14);
            loopIndex = (languageIndex * 4);
            // Shift binds more loosely than subtraction, so an image 40 wide gives (60 - 40) >> 1
            // = 10 and is centred in the left box.
            drawX = (0 + 0 + (128 / 2 - 4 - buttonLayout[(loopIndex + 1)] >> 1));
            g.setClip(drawX, 128 - 14, buttonLayout[(loopIndex + 1)], 14);
            g.drawImage(buttonImage, drawX, 128 - 14,
                        Graphics.TOP | Graphics.LEFT);
            drawX = (128 / 2 + 6 + (128 / 2 - 4 - buttonLayout[(loopIndex
                                                                 + 3)]
                     >> 1));
            g.setClip(drawX, 128 - 14, buttonLayout[(loopIndex + 3)], 14);
            // The clip keeps only the right image's width, and drawing the sheet shifted left by
            // entry 2 brings that part of it into the clip.
            g.drawImage(buttonImage, drawX - buttonLayout[(loopIndex + 2)],
                        128 - 14, Graphics.TOP
                                       | Graphics.LEFT);
        }
    }

    /**
     * languageIndex -1 marks "not chosen yet", and loadLevelStrings reads it as language 0.
     */
    public static final void resetSettings() {
        resetScores();
        soundMode = (byte) 7;
        vibrationEnabled = true;
        languageIndex = (byte) -1;
        menuSelection = (byte) 0;
        resetContinues();
    }

    public static final void resetScores() {
        for (byte b = (byte) 0; b < 14; b++) {
            names[b].setLength(0);
            names[b].append(defaultScoreTable[b][0]);
            scores[b] = (Integer.parseInt(defaultScoreTable[b][1]));
            ratings[b] = (Integer.parseInt(defaultScoreTable[b][2]));
            flags[b] = (Integer.parseInt(defaultScoreTable[b][3]));
        }
        defaultName.setLength(0);
        defaultName.append(defaultScoreTable[14][0]);
    }

    /**
     * -1 in each field means no value is held.
     */
    public static final void resetContinues() {
        selectedSlot = (byte) -1;
        pendingScore = -1;
        playerSlot = (byte) -1;
        continueCount = -1;
    }

    private static void applySoundMode() {
        soundPlayer.setEnabled(soundMode);
    }

    /**
     * Builds the resource name from the language, so languageIndex 2 reads "l2.bin" and -1 reads
     * "l0.bin".
     */
    public final void loadLevelStrings() {
        if (languageIndex == -1) {
            loopIndex = 0;
        } else {
            loopIndex = languageIndex;
        }
        levelStrings = midlet.loadStringsFromFile(
            new StringBuffer().append("l")
                .append(String.valueOf(loopIndex)).append(".bin")
                .toString(),
            0, 132);
    }

    private void resetMenuSelection() {
        menuSelection = (byte) 0;
    }
}
