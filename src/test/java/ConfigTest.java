/*
 * Boots once to a new game on the map, then runs two mini-game stages of sub-state 102 in name
 * order on that one session, reading the game's statics through Emu. The first test reaches stage
 * 0 from the map and wins it by tapping each point of sprite table 0. It then checks that the
 * stage's status bits come back after a reload from the record. The second test starts stage 5
 * directly and loses it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mini-games of sub-state 102 (Config) on the first chapter's map: stage 0 is its zone's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigTest {
    @BeforeClass
    public static void newGame() {
        Emu.toMainMenu();
        Emu.tap(100, 99);
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 105, 20000));
        // The tap sits inside the poll so each try moves the scene on; the wait ends once map
        // scene 101 shows.
        assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("scene") == 101; }, 10000));
    }

    /**
     * These are one stage's status bits: a won stage reads 4 | 8 = 12 and a lost one reads 8.
     */
    static int info(int stage) {
        return (Integer) Emu.call("Config", "getStageStatus", stage);
    }

    @Test
    public void a_stageOfAZoneIsWonSavedAndLoaded() {
        assertTrue(Emu.waitFor(() -> {
            // The zone is tapped only while scene 102 has not started yet, so a late switch is not
            // tapped a second time.
            if (Emu.game("scene") != 102) {
                PlayTest.tapMap(80, 120);
                Emu.sleep(1500);
            }
            return Emu.game("scene") == 102; }, 20000));
        assertEquals(1, Emu.i("Config", "sceneIndex"));
        Emu.tap(200, 120);
        Emu.tap(10, 230);
        assertEquals(4, Emu.i("Config", "lives"));
        for (int[] t : ((int[][][]) Emu.get("Tables", "spriteTables"))[0]) {
            Emu.tap(t[0], t[1]);
        }
        assertEquals(true, Emu.get("GameCanvas", "miniGameWon"));
        assertEquals(4 | 8, info(0));
        Emu.tap(200, 120);
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 103, 2000));
        assertSame(Emu.call("GameCanvas", "findActor", 5), Emu.get("SaveData", "commandOwner"));
        assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("scene") == 101; }, 10000));
        PlayTest.walkTo(390, 90);  // the east path, past the baker

        ((byte[]) Emu.get("Config", "stageStatus"))[0] = 0;
        Emu.call("GameCanvas", "loadGame", true, true, false);
        assertEquals(4 | 8, info(0));
        assertEquals(2, Emu.call("GameCanvas", "completionPercent"));
    }

    @Test
    public void b_puzzleIsLostByTapsThatMoveNothing() {
        assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("scene") == 101; }, 10000));
        // stage 5: kind 18, pieces {2, 2, 0, 1, 1} in slots at x 100..300
        Emu.call("Config", "startStage", 5, null, null);
        Emu.call("GameCanvas", "setScene", 102);
        Emu.tap(200, 120);
        Emu.tap(100, 140);
        assertArrayEquals(new int[] {0, 2, 2, 1, 1}, (int[]) Emu.get("Config", "pieces"));
        assertEquals(5, Emu.i("Config", "lives"));
        for (int k = 0; k < 5; k++) {
            Emu.tap(300, 140);
        }
        assertEquals(true, Emu.get("GameCanvas", "miniGameLost"));
        assertEquals(8, info(5));
        Emu.tap(200, 120);
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 101, 2000));
    }
}
