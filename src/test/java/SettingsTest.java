/*
 * Checks that game progress and options outlive a MIDlet restart, driving play through the Harness
 * helpers and reading MainCanvas statics. Each restart keeps the same order: destroyApp writes the
 * settings, resetSettings wipes the statics, then Harness.launch(false) reads them back from the
 * CfgDataCP record store. The last test calls configSave and configLoad directly, then feeds
 * configLoad a record cut short.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void continueRestartsTheSavedLevelAfterARestart() throws Exception {
        LevelScreen level = Harness.play(1);
        Harness.calm(level);
        Harness.set(level, "score", 1234);
        Harness.set(level, "lives", (byte) 3);
        LevelTest.allDoneBut(level, 5, 3);
        Harness.hop(level, Harness.action(Canvas.UP));
        // Steps at most 100 ticks, stopping once the level has set pendingAction, so the loop
        // below has a screen switch to carry out.
        for (int i = 0; i < 100 && Harness.canvas.pendingAction == -1; i++) Harness.step(level, 1);
        Harness.loop();
        assertEquals(2, MainCanvas.savedLevel);
        // The 1234 set above plus 10 gained before the level ended gives 1244; the saved values
        // are the ones carried into the next level.
        assertEquals(1244, MainCanvas.savedScore);
        assertEquals(3, MainCanvas.savedLives);
        assertEquals(15000, MainCanvas.savedNextLifeScore);

        Harness.midlet.destroyApp(true);
        // a phone starts the MIDlet in a new VM: nothing but the record store is left
        MainCanvas.resetSettings();
        Harness.launch(false);
        TitleScreen title = Harness.menu();
        // With savedLevel read back as 2, the first menu row is the continue entry rather than the
        // new-game one.
        assertEquals("Cont|i.nue", Harness.row(title, 0));
        Harness.tap(title, Harness.action(Canvas.FIRE));
        Harness.loop();
        // Firing on that row must open level 2 with the score and lives read from the record
        // store, not fresh defaults.
        level = (LevelScreen) Harness.screen();
        assertEquals(2, MainCanvas.currentLevel);
        assertEquals(1244, Harness.get(level, "score"));
        assertEquals(3, (byte) (Byte) Harness.get(level, "lives"));
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        Harness.launchEnglish();
        MainCanvas.volume = 2;
        MainCanvas.vibrateOn = false;
        MainCanvas.languageIndex = 3;
        MainCanvas.scoreValues[5] = 123;
        MainCanvas.playerName.append("ACE");
        Harness.midlet.destroyApp(true);
        MainCanvas.resetSettings();
        MainCanvas canvas = Harness.launch(false);
        assertEquals(2, MainCanvas.volume);
        assertFalse(MainCanvas.vibrateOn);
        // Only languageIndex 3 was saved, so the launch must reload that language file for string
        // 15 to change.
        assertEquals("Cont|i.nuar", canvas.languageStrings[15]);
        assertEquals(123, MainCanvas.scoreValues[5]);
        // ACE was appended to the default eight-dot name, so the saved name keeps both parts.
        assertEquals("........ACE", MainCanvas.playerName.toString());
    }

    @Test
    public void configLoadReadsWhatConfigSaveWroteAndRejectsAShortRecord() throws Exception {
        Harness.launchEnglish();
        MainCanvas.savedLevel = 7;
        MainCanvas.savedScore = 70000;
        MainCanvas.savedLives = 2;
        MainCanvas.savedNextLifeScore = 75000;
        MainCanvas.highScoreFlags[3] = 1;
        assertTrue(TheMIDlet.configSave());
        MainCanvas.resetSettings();
        assertTrue(TheMIDlet.configLoad());
        assertEquals(7, MainCanvas.savedLevel);
        assertEquals(70000, MainCanvas.savedScore);
        assertEquals(2, MainCanvas.savedLives);
        assertEquals(75000, MainCanvas.savedNextLifeScore);
        assertEquals(1, MainCanvas.highScoreFlags[3]);
        // launchEnglish left the index at 0, and the save and load keep it.
        assertEquals(0, MainCanvas.languageIndex);

        RecordStore.deleteRecordStore("CfgDataCP");
        RecordStore store = RecordStore.openRecordStore("CfgDataCP", true);
        // A UTF length of 3 and its three bytes form a readable first name with no score after it,
        // so configLoad must report false rather than throw.
        store.addRecord(new byte[] {0, 3, 'A', 'B', 'C'}, 0, 5);
        store.closeRecordStore();
        assertFalse(TheMIDlet.configLoad());
        // the next start writes the defaults again
        Harness.launch(false);
        // -1 is the value that makes the menu offer a new game, and 150000 is the top default
        // score.
        assertEquals(-1, MainCanvas.savedLevel);
        assertEquals(150000, MainCanvas.scoreValues[0]);
        assertTrue(TheMIDlet.configLoad());
    }
}
