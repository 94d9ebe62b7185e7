/*
 * Tests the NameEntryCanvas screen: reaching it from game over and from clearing level 15, typing
 * a name by multi-tap, and where a score goes in the high score table. state reads the screen's
 * private state byte. The first test checks that the table and name are stored and come back
 * through configLoad.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class NameEntryTest {
    static int state(NameEntryCanvas entry) throws Exception {
        return (Byte) Harness.get(entry, "state");
    }

    @Test
    public void gameOverScoreGetsItsRowAndANameTypedByMultiTap() throws Exception {
        LevelScreen level = Harness.play(1);
        Harness.calm(level);
        // With one life left, the fall off the right edge ends the game, and the level asks for
        // the switch to name entry (pendingAction 1).
        Harness.set(level, "lives", (byte) 1);
        Harness.set(level, "score", 12000);
        Harness.hop(level, Harness.action(Canvas.RIGHT));
        for (int i = 0; i < 100 && Harness.canvas.pendingAction == -1; i++) Harness.step(level, 1);
        assertEquals(1, Harness.canvas.pendingAction);
        Harness.loop();
        NameEntryCanvas entry = (NameEntryCanvas) Harness.screen();
        assertEquals(0, state(entry));
        Harness.step(entry, 3);
        Harness.tap(entry, Harness.action(Canvas.FIRE));
        // After three frames, FIRE moves the screen from state 0 to state 10, where the name is
        // typed.
        assertEquals(10, state(entry));
        Harness.step(entry, 3);
        // 12000 beats LYNX's 10000: row 18
        Harness.tap(entry, Canvas.KEY_NUM2);
        Harness.step(entry, 4);
        // Two presses of 2, four frames apart, cycle to B; waiting 16 frames lets B stand, so 3
        // starts a new letter, D; dots fill the rest of the eight places.
        Harness.tap(entry, Canvas.KEY_NUM2);
        Harness.step(entry, 16);
        Harness.tap(entry, Canvas.KEY_NUM3);
        Harness.step(entry, 4);
        assertEquals("BD......", MainCanvas.playerNames[18].toString());
        // -6 removes the D, and -7 ends the entry and returns to the title (screenState 1).
        Harness.tap(entry, -6);
        Harness.step(entry, 4);
        Harness.tap(entry, -7);
        Harness.loop();
        assertEquals(1, Harness.canvas.screenState);
        assertEquals("B.......", MainCanvas.playerName.toString());
        // Clearing row 18 first proves that configLoad read the name back from the record store.
        MainCanvas.playerNames[18].setLength(0);
        assertTrue(TheMIDlet.configLoad());
        assertEquals("B.......", MainCanvas.playerNames[18].toString());
        assertEquals(12000, MainCanvas.scoreValues[18]);
        assertEquals(0, MainCanvas.stage);
    }

    @Test
    public void aTieGoesBelowAndTheLastRowDropsOff() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        MainCanvas.finalScore = 150000;
        NameEntryCanvas entry = new NameEntryCanvas(canvas);
        entry.start();
        // 150000 takes row 1, below ENIAC's equal score in row 0, and every row after it moves
        // down one, so LYNX goes from 18 to 19.
        assertEquals(1, (byte) (Byte) Harness.get(entry, "selectedRow"));
        assertEquals("ENIAC", MainCanvas.playerNames[0].toString());
        assertEquals("PDP-11", MainCanvas.playerNames[2].toString());
        assertEquals("LYNX", MainCanvas.playerNames[19].toString());

        // A score of 0 gets no row: state stays 0 and -7 answers with pendingAction 0.
        MainCanvas.finalScore = 0;
        entry = new NameEntryCanvas(canvas);
        entry.start();
        Harness.step(entry, 3);
        Harness.tap(entry, -7);
        assertEquals(0, canvas.pendingAction);
        assertEquals(0, state(entry));
    }

    @Test
    public void clearingLevel15ShowsTheCongratulations() throws Exception {
        LevelScreen level = Harness.play(15);
        Harness.calm(level);
        LevelTest.allDoneBut(level, 5, 3);
        Harness.hop(level, Harness.action(Canvas.UP));
        for (int i = 0; i < 100 && Harness.canvas.pendingAction == -1; i++) Harness.step(level, 1);
        Harness.loop();
        NameEntryCanvas entry = (NameEntryCanvas) Harness.screen();
        // Clearing level 15 opens the screen in state 1, and four frames later music player 8 is
        // playing.
        assertEquals(1, state(entry));
        Harness.step(entry, 4);
        assertEquals(Player.STARTED, MainCanvas.music.players[8].getState());
    }
}
