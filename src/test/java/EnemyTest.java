/*
 * Tests EnemyManager on real levels started through Harness. enemyAt writes a type and a target
 * cell into slot 0 by reflection and calls the private land, so an enemy stands on the board at
 * once, while calm keeps every other slot waiting. The tests then step the level one frame at a
 * time in bounded loops and check five things: hopping, hitting the player, power mode, type 7
 * undoing tiles, and falling off the edge.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {
    /** Lands an enemy of the given type in slot 0 on a cell, the others kept free. */
    static EnemyManager enemyAt(LevelScreen level, int type, int col, int row) throws Exception {
        EnemyManager enemies = Harness.calm(level);
        ((byte[]) Harness.get(enemies, "types"))[0] = (byte) type;
        ((int[]) Harness.get(enemies, "targetCols"))[0] = col;
        ((int[]) Harness.get(enemies, "targetRows"))[0] = row;
        // With facing 1, setAnim picks the right-facing stand animation for types below 4.
        enemies.sprites[0].facing = 1;
        // land copies the target into cols and rows, places the sprite, sets state 2 and resets
        // slot 0's timer to hopPause, replacing calm's wait, so this enemy hops after the level's
        // pause.
        Harness.call(enemies, "land", 0);
        return enemies;
    }

    static byte state(EnemyManager enemies, int slot) throws Exception {
        return ((byte[]) Harness.get(enemies, "states"))[slot];
    }

    @Test
    public void enemiesComeInAndHopOverTheBoard() throws Exception {
        LevelScreen level = Harness.play(1);
        EnemyManager enemies = (EnemyManager) Harness.get(level, "enemies");
        boolean moved = false;
        for (int i = 0; i < 300 && !moved; i++) {
            // Level 1 has two slots, so only slots 0 and 1 can be hopping (state 3).
            int slot = state(enemies, 0) == 3 ? 0 : state(enemies, 1) == 3 ? 1 : -1;
            int x = slot < 0 ? 0 : enemies.sprites[slot].x;
            int y = slot < 0 ? 0 : enemies.sprites[slot].y;
            Harness.step(level, 1);
            // Counts as moved only when the same slot's position changed across one step.
            moved = slot >= 0 && (x != enemies.sprites[slot].x || y != enemies.sprites[slot].y);
        }
        assertTrue(moved);
    }

    @Test
    public void anEnemyReachingTheStandingPlayerMakesItFall() throws Exception {
        LevelScreen level = Harness.play(1);
        // The player starts on (5, 4); a type 1 enemy hops right, so from (4, 4) it lands on the
        // player and action 4, the fall, follows.
        enemyAt(level, 1, 4, 4);
        for (int i = 0; i < 30 && level.player.action != 4; i++) Harness.step(level, 1);
        assertEquals(4, level.player.action);
    }

    @Test
    public void inPowerModeTheTouchedEnemyIsKnockedOff() throws Exception {
        LevelScreen level = Harness.play(1);
        EnemyManager enemies = enemyAt(level, 1, 4, 4);
        level.powerMode = 1;
        // With powerMode 1, checkCollision knocks the enemy off (state 4) and returns false, so
        // the player keeps action -1.
        for (int i = 0; i < 30 && state(enemies, 0) != 4; i++) Harness.step(level, 1);
        assertEquals(4, state(enemies, 0));
        assertEquals(-1, level.player.action);
    }

    @Test
    public void typeSevenUndoesADoneTileItLandsOn() throws Exception {
        LevelScreen level = Harness.play(5);
        // At level 5 a count of 5 marks the tile done; type 7 hops right from (0, 2) onto (1, 2)
        // and land calls fadeCell there.
        level.cells[1][2][0] = 5;
        int remaining = level.remainingCells;
        enemyAt(level, 7, 0, 2);
        for (int i = 0; i < 30 && level.cells[1][2][0] == 5; i++) Harness.step(level, 1);
        assertTrue(level.cells[1][2][0] < 5);
        assertEquals(remaining + 1, level.remainingCells);
    }

    @Test
    public void anEnemyHoppingOffTheBoardFallsBehindItAndFreesItsSlot() throws Exception {
        LevelScreen level = Harness.play(1);
        // From column 5 the rightward hop lands on column 6, off the board, so land knocks it off;
        // paint then reports slot 0 in activeFlyer.
        EnemyManager enemies = enemyAt(level, 1, 5, 2);
        for (int i = 0; i < 30 && level.activeFlyer != 0; i++) Harness.step(level, 1);
        assertEquals(0, level.activeFlyer);
        // The fall adds 6 pixels a frame and frees the slot once y reaches 208.
        for (int i = 0; i < 40 && state(enemies, 0) != 0; i++) Harness.step(level, 1);
        assertEquals(0, state(enemies, 0));
        assertTrue(enemies.sprites[0].y >= 208);
        // With no slot in state 4, the next paint resets activeFlyer to -1.
        Harness.step(level, 1);
        assertEquals(-1, level.activeFlyer);
    }
}
