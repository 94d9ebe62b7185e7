/*
 * Drives TitleScreen through its numbered states with Harness.choose, tap and step, reading its
 * state, subIndex, stateTime and menu fields by name through Harness.get. Most tests start with
 * launchEnglish and Harness.menu to reach state 100, then check what a menu action leaves behind:
 * MainCanvas statics, the saveRequested flag, pendingAction, or the record store read back with
 * configLoad. In state 101 the rows run help, volume, vibration, language and credits, as the
 * presses below show.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    static final int FIRE = Canvas.FIRE;

    /**
     * The field is a byte, so the boxed Byte is unboxed and widened to int for assertEquals.
     */
    static int state(TitleScreen title) throws Exception {
        return (Byte) Harness.get(title, "state");
    }

    @Test
    public void firstRunListsTheLanguagesAndSavesTheChoice() throws Exception {
        MainCanvas canvas = Harness.launch(true);
        TitleScreen title = (TitleScreen) Harness.screen();
        // launch(true) opens in 112, the language list, whose row 1 reads Deutsch.
        assertEquals(112, state(title));
        assertEquals("Deutsch", Harness.row(title, 1));
        Harness.choose(title, Harness.action(Canvas.DOWN));
        // Key code -7 sets languageIndex at once, but the strings change only after Harness.loop
        // runs the queued work.
        Harness.tap(title, -7);
        assertEquals(1, MainCanvas.languageIndex);
        Harness.loop();
        assertEquals("Fortsetzen", canvas.languageStrings[15]);
        // Zeroing the index first means reading 1 back proves the choice reached the record store.
        MainCanvas.languageIndex = 0;
        assertTrue(TheMIDlet.configLoad());
        assertEquals(1, MainCanvas.languageIndex);
        // every language file gives all 134 strings
        for (byte language = 0; language < 4; language++) {
            MainCanvas.languageIndex = language;
            canvas.loadLanguage();
            assertNotNull(canvas.languageStrings[133]);
        }
    }

    @Test
    public void introRunsSplashSlideAndMenuWithTitleMusic() throws Exception {
        Harness.launchEnglish();
        TitleScreen title = (TitleScreen) Harness.screen();
        assertEquals(0, state(title));
        // the real loop pads every tick to TICK_MS: two seconds of it hold at most 20 updates
        Harness.canvas.startThread();
        Thread.sleep(2000);
        Harness.stopLoop();
        int ticks = ((Number) Harness.get(title, "stateTime")).intValue();
        // The window of 5 to 22 allows for thread start-up and timing slack around the 20 expected
        // updates.
        assertTrue(ticks + " updates", ticks >= 5 && ticks <= 22);
        // Counting from 0, 30 ticks start the title music on player 5, 60 reach state 1, 164 reach
        // state 2, and at most 40 more reach the menu state 100.
        Harness.set(title, "stateTime", (short) 0);
        Harness.step(title, 30);
        assertEquals(Player.STARTED, MainCanvas.music.players[5].getState());
        Harness.step(title, 30);
        assertEquals(1, state(title));
        Harness.step(title, 104);
        assertEquals(2, state(title));
        for (int i = 0; i < 40 && state(title) != 100; i++) Harness.step(title, 1);
        assertEquals(100, state(title));
        assertEquals(2, ((SpriteAnimation) Harness.get(title, "menu")).y);
    }

    @Test
    public void menuOffersContinueOnlyForASavedGame() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        TitleScreen title = Harness.menu();
        assertEquals("New game", Harness.row(title, 0));
        Harness.tap(title, Harness.action(FIRE));
        // FIRE on the new-game row queues action 1; continue queues 0 and the exit confirmation
        // queues 2.
        assertEquals(1, canvas.pendingAction);

        // The canvas is reused, so the queued action is cleared before the next press is checked.
        canvas.pendingAction = -1;
        MainCanvas.savedLevel = 3;
        // The menu is rebuilt after savedLevel is set, since the continue row depends on it.
        title = Harness.menu();
        assertEquals("Cont|i.nue", Harness.row(title, 0));
        // Down then up returns to row 0, so FIRE acts on continue again.
        Harness.choose(title, Harness.action(Canvas.DOWN));
        Harness.choose(title, Harness.action(Canvas.UP));
        Harness.tap(title, Harness.action(FIRE));
        assertEquals(0, canvas.pendingAction);
        canvas.pendingAction = -1;
        // Four ticks pass before key code -7 opens state 101.
        Harness.step(title, 4);
        Harness.choose(title, -7);
        assertEquals(101, state(title));
    }

    @Test
    public void volumeRunsFromOffToTenAndTurnsTheMusicOff() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        TitleScreen title = Harness.menu();
        Harness.choose(title, -7);
        Harness.choose(title, Harness.action(Canvas.DOWN));
        // Presses past the top stay at 10, so five rights reach 10 from the default.
        for (int i = 0; i < 5; i++) Harness.choose(title, Harness.action(Canvas.RIGHT));
        assertEquals("Volume 10", Harness.row(title, 1));
        // Eleven lefts run the volume down to Off, and past it stays at Off.
        for (int i = 0; i < 11; i++) Harness.choose(title, Harness.action(Canvas.LEFT));
        assertEquals("Volume Off", Harness.row(title, 1));
        assertTrue(canvas.saveRequested);
        // back to the menu and into a game: the switch saves and applies the volume
        Harness.choose(title, -7);
        Harness.tap(title, Harness.action(FIRE));
        Harness.loop();
        // Setting 5 before the load means reading 0 proves the saved value came from the switch
        // into the game.
        MainCanvas.volume = 5;
        assertTrue(TheMIDlet.configLoad());
        assertEquals(0, MainCanvas.volume);
        MainCanvas.music.play(6);
        // At volume 0, play leaves the player unstarted.
        assertNotEquals(Player.STARTED, MainCanvas.music.players[6].getState());
    }

    @Test
    public void vibrationAndLanguageChangeAtOnce() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        TitleScreen title = Harness.menu();
        Harness.choose(title, -7);
        Harness.choose(title, Harness.action(Canvas.DOWN));
        Harness.choose(title, Harness.action(Canvas.DOWN));
        // FIRE on row 2 turns vibration off from its default of on and relabels the row.
        Harness.choose(title, Harness.action(FIRE));
        assertFalse(MainCanvas.vibrateOn);
        assertEquals("V|i.brat|i.on Off", Harness.row(title, 2));
        Harness.choose(title, Harness.action(Canvas.DOWN));
        // FIRE on row 3 opens the language list, state 112.
        Harness.choose(title, Harness.action(FIRE));
        assertEquals(112, state(title));
        Harness.choose(title, Harness.action(Canvas.DOWN));
        Harness.choose(title, Harness.action(Canvas.DOWN));
        // Here key code -6 picks index 2 and returns to state 101 with row 0 already in the new
        // language.
        Harness.choose(title, -6);
        assertEquals(2, MainCanvas.languageIndex);
        assertEquals(101, state(title));
        assertEquals("A|i.uto", Harness.row(title, 0));
        assertTrue(canvas.saveRequested);
    }

    @Test
    public void helpHasFourPagesAndCreditsGoBack() throws Exception {
        Harness.launchEnglish();
        TitleScreen title = Harness.menu();
        Harness.choose(title, -7);
        Harness.choose(title, Harness.action(FIRE));
        assertEquals(111, state(title));
        for (int page = 1; page < 4; page++) {
            // Each -6 turns one help page, from subIndex 1 up to 3; a fourth leaves help for state
            // 101.
            Harness.choose(title, -6);
            assertEquals(page, (byte) (Byte) Harness.get(title, "subIndex"));
        }
        Harness.choose(title, -6);
        assertEquals(101, state(title));
        for (int i = 0; i < 4; i++) Harness.choose(title, Harness.action(Canvas.DOWN));
        // Row 4 opens state 113, and -7 closes it.
        Harness.choose(title, Harness.action(FIRE));
        assertEquals(113, state(title));
        Harness.choose(title, -7);
        assertEquals(101, state(title));
    }

    @Test
    public void highScoresHaveTwoPagesAndAPromptThatResetsThem() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        // A changed top score lets the reset below be seen by its return to 150000.
        MainCanvas.scoreValues[0] = 1;
        TitleScreen title = Harness.menu();
        Harness.choose(title, Harness.action(Canvas.DOWN));
        Harness.choose(title, Harness.action(FIRE));
        assertEquals(110, state(title));
        // -7 on the first page goes to page 1, -6 opens the prompt at subIndex 2, and -7 there
        // resets the scores and returns to subIndex 0.
        Harness.choose(title, -7);
        assertEquals(1, (byte) (Byte) Harness.get(title, "subIndex"));
        Harness.choose(title, -6);
        assertEquals(2, (byte) (Byte) Harness.get(title, "subIndex"));
        Harness.choose(title, -7);
        assertEquals(0, (byte) (Byte) Harness.get(title, "subIndex"));
        assertEquals(150000, MainCanvas.scoreValues[0]);
        assertTrue(canvas.saveRequested);
    }

    @Test
    public void exitAsksAndYesSavesAndEndsTheMIDlet() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        TitleScreen title = Harness.menu();
        Harness.choose(title, Harness.action(Canvas.DOWN));
        Harness.choose(title, Harness.action(Canvas.DOWN));
        Harness.choose(title, Harness.action(FIRE));
        assertEquals(105, state(title));
        // -6 on the exit prompt cancels back to the menu, state 100.
        Harness.choose(title, -6);
        assertEquals(100, state(title));
        Harness.choose(title, Harness.action(FIRE));
        // Volume is set just before the confirming key code -7 so that reading 4 back proves the
        // exit saved.
        MainCanvas.volume = 4;
        Harness.tap(title, -7);
        assertEquals(2, canvas.pendingAction);
        Harness.loop();
        // After the loop runs the exit, the emulator no longer reports this MIDlet as current.
        assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
        MainCanvas.volume = 9;
        assertTrue(TheMIDlet.configLoad());
        assertEquals(4, MainCanvas.volume);
    }
}
