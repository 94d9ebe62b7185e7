/*
 * Tests LevelScreen through Harness, from the intro and the hops that colour tiles to scoring,
 * bonus, lives, falls, fading and the soft keys. score and lives read private fields by
 * reflection. untilPhase steps the level until its phase byte matches. allDoneBut leaves a board
 * one landing from completion. Most tests start with Harness.play, which begins the player on (5,
 * 4), and Harness.calm, which keeps enemies away so that hop results depend only on the keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {
    static int score(LevelScreen level) throws Exception {
        return (Integer) Harness.get(level, "score");
    }

    static int lives(LevelScreen level) throws Exception {
        return (Byte) Harness.get(level, "lives");
    }

    static void untilPhase(LevelScreen level, int phase) throws Exception {
        // Gives up after 100 frames; the assertion below then reports the phase actually reached.
        for (int i = 0; i < 100 && (Byte) Harness.get(level, "phase") != phase; i++) Harness.step(level, 1);
        // Unboxing to byte makes assertEquals compare numbers; a Byte against the int phase would
        // go to the Object overload and never match.
        assertEquals(phase, (byte) (Byte) Harness.get(level, "phase"));
    }

    /** Every tile done but the one at (col, row), which lacks one landing. */
    static void allDoneBut(LevelScreen level, int col, int row) {
        // Holes carry 16 and stay untouched; every other tile gets the level number, the count at
        // which a tile is done.
        for (int c = 0; c < 6; c++)
            for (int r = 0; r < 5; r++)
                if (level.cells[c][r][0] != 16) level.cells[c][r][0] = MainCanvas.currentLevel;
        level.cells[col][row][0] = (short) (MainCanvas.currentLevel - 1);
        // With one tile left, the next landing on (col, row) finishes the level.
        level.remainingCells = 1;
    }

    @Test
    public void introWaitsForAKey() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        Harness.tap(Harness.menu(), Harness.action(Canvas.FIRE));
        Harness.loop();
        assertEquals(3, canvas.screenState);
        assertEquals(1, MainCanvas.currentLevel);
        LevelScreen level = (LevelScreen) Harness.screen();
        // Level 1's intro starts at text index 44.
        assertEquals(44, Harness.get(level, "textIndex"));
        Harness.tap(level, Harness.action(Canvas.FIRE));
        // A FIRE on the first intro frame is not taken; after five more frames the same key sets
        // pendingAction 0 and the loop switches to play (screenState 0).
        assertEquals(-1, canvas.pendingAction);
        Harness.step(level, 5);
        Harness.tap(level, Harness.action(Canvas.FIRE));
        assertEquals(0, canvas.pendingAction);
        Harness.loop();
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void levelWithoutASceneShowsThePlainTitleAndGoesOn() throws Exception {
        MainCanvas canvas = Harness.launchEnglish();
        MainCanvas.savedLevel = 9;
        Harness.tap(Harness.menu(), Harness.action(Canvas.FIRE));
        Harness.loop();
        LevelScreen level = (LevelScreen) Harness.screen();
        // Level 9 has no scene (index 0), and its title moves on by itself within 80 frames,
        // without a key.
        assertEquals(0, Harness.get(level, "index"));
        for (int i = 0; i < 80 && canvas.pendingAction == -1; i++) Harness.step(level, 1);
        assertEquals(0, canvas.pendingAction);
    }

    @Test
    public void hopsColourTilesAndTheLastOneCompletesTheLevel() throws Exception {
        LevelScreen level = Harness.play(1);
        Harness.calm(level);
        Harness.hop(level, Harness.action(Canvas.UP));
        // UP from (5, 4) lands on (5, 3), steps it to 1, which is done on level 1, and scores 10.
        assertEquals(3, level.gridY);
        assertEquals(1, level.cells[5][3][0]);
        assertEquals(10, score(level));
        allDoneBut(level, 5, 2);
        Harness.hop(level, Harness.action(Canvas.UP));
        assertEquals(0, level.remainingCells);
        untilPhase(level, 1);
        for (int i = 0; i < 60 && Harness.canvas.pendingAction == -1; i++) Harness.step(level, 1);
        Harness.loop();
        // Completing level 1 leads, through phase 1 and the pending switch, to level 2's intro
        // (screenState 3).
        assertEquals(3, Harness.canvas.screenState);
        assertEquals(2, MainCanvas.currentLevel);
    }

    @Test
    public void landingStepsTheTileTowardTheLevelAndJumpsScoreDouble() throws Exception {
        LevelScreen level = Harness.play(2);
        Harness.calm(level);
        // Key 4 jumps two columns, from 5 to 3, and the jump scores 20, double a hop's 10.
        Harness.hop(level, Canvas.KEY_NUM4);
        assertEquals(3, level.gridX);
        assertEquals(20, score(level));
        Harness.hop(level, Harness.action(Canvas.RIGHT));
        assertEquals(30, score(level));
        int remaining = level.remainingCells;
        Harness.hop(level, Harness.action(Canvas.LEFT));
        // The second landing finishes (3, 4) at level 2: 20 points take the score from 30 to 50.
        // The right hop then finishes (4, 4) for 70.
        assertEquals(2, level.cells[3][4][0]);
        assertEquals(50, score(level));
        assertEquals(remaining - 1, level.remainingCells);
        Harness.hop(level, Harness.action(Canvas.RIGHT));
        Harness.hop(level, Harness.action(Canvas.LEFT));
        // a done tile stays and scores 5
        assertEquals(2, level.cells[3][4][0]);
        assertEquals(75, score(level));
    }

    @Test
    public void bonusGivesPowerModeWithDoublePoints() throws Exception {
        LevelScreen level = Harness.play(4);
        Harness.calm(level);
        level.bonusActive = true;
        level.bonusX = 4;
        level.bonusY = 4;
        Harness.hop(level, Harness.action(Canvas.LEFT));
        // Landing on the bonus cell (4, 4) gives 1000 and power mode, and the landing scores 20
        // instead of 10; the next hop also scores 20, for 1040.
        assertEquals(1, level.powerMode);
        assertEquals(1000 + 20, score(level));
        Harness.hop(level, Harness.action(Canvas.LEFT));
        assertEquals(1040, score(level));
    }

    @Test
    public void extraLifeEvery15000AndPointsInsteadAtNineLives() throws Exception {
        LevelScreen level = Harness.play(1);
        Harness.calm(level);
        Harness.set(level, "score", 14995);
        Harness.hop(level, Harness.action(Canvas.UP));
        // 14995 plus the hop's 10 is 15005, past 15000, so a life is added and the next one is due
        // at 30000.
        assertEquals(6, lives(level));
        assertEquals(30000, Harness.get(level, "nextLifeScore"));
        Harness.set(level, "lives", (byte) 9);
        Harness.set(level, "score", 29995);
        Harness.hop(level, Harness.action(Canvas.DOWN));
        // At nine lives, crossing 30000 adds no life.
        assertEquals(9, lives(level));
        // (5, 4) steps to 1: 10 points, then 5000 for the life
        assertEquals(35005, score(level));
    }

    @Test
    public void theEdgeAndTheHolesMakeThePlayerFall() throws Exception {
        LevelScreen level = Harness.play(1);
        Harness.calm(level);
        Harness.hop(level, Harness.action(Canvas.RIGHT));
        // RIGHT from column 5 leaves the board: the player falls (action 4), loses a life in phase
        // 0 and is put back on column 5.
        assertEquals(4, level.player.action);
        untilPhase(level, 0);
        assertEquals(4, lives(level));
        assertEquals(5, level.gridX);
        // Play resumes at phase -1; three UP hops go through (5, 3) and (5, 2) to the hole at (5,
        // 1).
        untilPhase(level, -1);
        // (5, 1) is one of level 1's holes
        Harness.hop(level, Harness.action(Canvas.UP));
        Harness.hop(level, Harness.action(Canvas.UP));
        Harness.hop(level, Harness.action(Canvas.UP));
        assertEquals(4, level.player.action);
        untilPhase(level, 0);
        assertEquals(3, lives(level));
    }

    @Test
    public void fromLevel13AThirdLandingOnADoneTileFadesIt() throws Exception {
        LevelScreen level = Harness.play(13);
        Harness.calm(level);
        // 13 marks (5, 3) done at level 13.
        level.cells[5][3][0] = 13;
        int remaining = level.remainingCells;
        for (int i = 0; i < 2; i++) {
            Harness.hop(level, Harness.action(Canvas.UP));
            Harness.hop(level, Harness.action(Canvas.DOWN));
        }
        // The first two landings on the done tile leave it at 13; the third lowers it and makes it
        // count as remaining again.
        assertEquals(13, level.cells[5][3][0]);
        Harness.hop(level, Harness.action(Canvas.UP));
        assertTrue(level.cells[5][3][0] <= 10);
        assertEquals(remaining + 1, level.remainingCells);
    }

    @Test
    public void leftSoftKeyPausesAndRightQuitsToTheTitleKeepingTheGame() throws Exception {
        LevelScreen level = Harness.play(2);
        Harness.calm(level);
        // -6 is the left soft key and -7 the right one; while paused, holding UP for five frames
        // leaves the player on row 4.
        Harness.tap(level, -6);
        assertTrue(level.paused);
        Harness.press(Harness.action(Canvas.UP));
        Harness.step(level, 5);
        Harness.release();
        assertEquals(4, level.gridY);
        Harness.tap(level, -6);
        assertFalse(level.paused);
        // hideNotify pauses as well, so the game is paused when -7 quits to the title (screenState
        // 1), and savedLevel keeps level 2.
        Harness.canvas.hideNotify();
        assertTrue(level.paused);
        Harness.step(level, 4);
        Harness.tap(level, -7);
        Harness.loop();
        assertEquals(1, Harness.canvas.screenState);
        assertEquals(2, MainCanvas.savedLevel);
    }
}
