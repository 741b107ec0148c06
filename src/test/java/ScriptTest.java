/*
 * Drives the running game through the Emu harness to check script dialogue. The one-time setup
 * taps from the main menu until the game reports scene 101. Each test then taps world or screen
 * points and polls the game and SaveData fields until the expected line id appears. Tests run in
 * name order and share one map session, so each one ends by waiting for scene 101, which lets the
 * next test start from the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dialogue (sub-state 103, SaveData) on chapter 0's map, scripts from src/main/data/scripts.txt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Selects which spot tap() presses; any value other than SKIP taps the text area.
     */
    static final int TEXT = 0, SKIP = 1;

    @BeforeClass
    public static void toMap() {
        Emu.toMainMenu();
        Emu.tap(100, 99);
        // Polls for up to 20 s, because loading the map after the menu tap takes a while.
        assertTrue(Emu.waitFor(() -> Emu.game("screenId") == 18 && Emu.game("scene") == 105, 20000));
        // The lambda taps on every poll, so the tap is repeated until the scene turns 101 instead
        // of relying on one tap landing at the right moment.
        assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("scene") == 101; }, 10000));
    }

    static void tapWorld(int x, int y) {
        // Subtracts the current scroll to turn world coordinates into screen ones; with scrollX
        // 100, world (130, 60) is tapped at screen (30, 60).
        Emu.tap(x - Emu.game("scrollX"), y - Emu.game("scrollY"));
    }

    static void tap(int where) {
        if (where == SKIP) {
            Emu.tap(337, 152);
        } else {
            Emu.tap(200, 100);
        }
    }

    static void waitLine(int id) {
        // All three conditions must hold at once within 10 s, and the message names the awaited
        // id.
        assertTrue("line " + id, Emu.waitFor(() -> Emu.game("scene") == 103
                && (Boolean) Emu.get("SaveData", "shown") && Emu.i("SaveData", "line") == id, 10000));
    }

    static void waitMap() {
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 101, 5000));
    }

    @Test
    public void dialogueOfTheNpcReadsLineByLineAndSkipsToTheEnd() {
        tapWorld(130, 60);
        waitLine(2090);
        assertTrue(Emu.waitFor(() -> Emu.get("GameCanvas", "currentText")
                .equals("Good morning, you two! Off to look for the lost lantern?"), 2000));
        tap(TEXT);
        waitLine(2091);
        tap(TEXT);
        waitLine(2092);
        tap(TEXT);
        waitMap();
        tapWorld(130, 60);
        waitLine(2090);
        tap(SKIP);
        waitMap();
    }

    @Test
    public void noteStopsTheSkipAndTheSkipBoxThenReadsOn() {
        // Starts script 3 directly and switches to scene 103, so no object on the map has to be
        // tapped.
        Emu.call("SaveData", "startScript", 3, -1, -1);
        Emu.call("GameCanvas", "setScene", 103);
        waitLine(2095);
        tap(SKIP);
        waitLine(2096);
        assertEquals(false, Emu.get("SaveData", "skipping"));
        tap(SKIP);
        waitLine(2097);
        tap(TEXT);
        waitMap();
    }

    @Test
    public void tapObjectAndCollectibleStartTheirScripts() {
        tapWorld(290, 180);
        waitLine(2093);
        tap(TEXT);
        waitMap();
        tapWorld(480, 230);
        // The first tap scrolls the map; the wait and the pause let the scroll settle, since
        // tapWorld reads the scroll at the moment it taps.
        assertTrue(Emu.waitFor(() -> Emu.game("scrollX") >= 100, 10000));
        Emu.sleep(1000);
        tapWorld(430, 230);
        waitLine(2094);
        tap(TEXT);
        waitMap();
    }
}
