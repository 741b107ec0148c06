/*
 * Boots to the main menu once and runs menu jobs that each end back on it. The list is driven
 * through the statics itemValues, scrollOffset, rowsShown and rowCount. pick finds an entry by
 * text id, scrolls with the arrows until its row is visible, and taps it at a computed position.
 * yes confirms an open dialog, and newGame and quitToMenu bracket each stretch of play. The saved
 * record is read back through readRecord to check what erasing and chapter changes write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main-menu jobs, each run from the main menu back to it: erase progress, map select, the promotion entries, the unlock. */
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Emu.toMainMenu();
    }

    /**
     * Returns the row whose low 28 bits equal id, or -1; the mask drops flag bits such as the top
     * bit seen after erasing.
     */
    static int index(int id) {
        int[] v = (int[]) Emu.get("GameCanvas", "itemValues");
        for (int k = 0; k < Emu.game("rowCount"); k++) {
            if ((v[k] & 0xfffffff) == id) {
                return k;
            }
        }
        return -1;
    }

    /**
     * A list counts as ready when no dialog is open and more than one button exists.
     */
    static boolean ready() {
        return !(Boolean) Emu.get("GameCanvas", "dialogOpen") && ((Vector<?>) Emu.get("GameCanvas", "buttons")).size() > 1;
    }

    /** Taps list entry id (a text id), scrolling the list with its arrows first. */
    static void pick(int id) {
        assertTrue("no entry " + id, Emu.waitFor(() -> ready() && index(id) >= 0, 5000));
        Emu.sleep(300);  // a list is laid out with offset 0 before its saved scroll is put back
        // The arrow column is x 115 on the main menu (screen 6) and 125 elsewhere; the arrow rows
        // below differ by screen in the same way.
        int s = Emu.game("screenId"), k = index(id), x = s == 6 ? 115 : 125;
        // Scrolls down while row k lies past the visible window, waiting 500 ms after each tap for
        // the list to move.
        while (k >= Emu.game("scrollOffset") + Emu.game("rowsShown")) {
            Emu.tap(x, s == 6 ? 209 : 229);
            Emu.sleep(500);
        }
        while (k < Emu.game("scrollOffset")) {
            Emu.tap(x, s == 6 ? 69 : 49);
            Emu.sleep(500);
        }
        // Rows sit 38 pixels apart below a top that depends on the rows shown. With 5 rows and 3
        // shown on screen 6, top is 127 - 42 = 85, and the second visible row is tapped at 85 + 38
        // + 14 = 137.
        int top = (s >= 15 && s <= 17 ? 129 : 127) - Math.min(Emu.game("rowCount"), Emu.game("rowsShown")) * 14;
        Emu.tap(150, top + (k - Emu.game("scrollOffset")) * 38 + 14);
    }

    static void yes() {
        assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "dialogOpen"), 5000));
        Emu.sleep(300);
        Emu.tap(155, 141);
    }

    static void play() {
        assertTrue(Emu.waitScreen(18, 30000));
        assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("scene") == 101; }, 10000));
    }

    static void newGame() {
        pick(64);
        // A dialog may not appear; when none opens within 1.5 s, the game starts without one.
        if (Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "dialogOpen"), 1500)) {
            yes();
        }
        play();
    }

    static void quitToMenu() {
        Emu.tap(20, 20);
        assertTrue(Emu.waitScreen(15, 5000));
        pick(61);
        yes();
        assertTrue(Emu.waitScreen(6, 20000));
    }

    /** What a chapter's closing cinematic does: sets the chapter, then the chapter change at its end. */
    static void nextChapter(int chapter) {
        Emu.set("GameCanvas", "chapterIndex", chapter);
        Emu.set("GameCanvas", "nextMapPending", true);
        Emu.set("GameCanvas", "mapPhase", 202);
    }

    /** The saved game: byte 5 set while a game is saved, byte 8 its chapter. */
    static byte[] record() {
        return (byte[]) Emu.call("GameCanvas", "readRecord", Emu.get("GameCanvas", "RMS_ID"));
    }

    @Test
    public void eraseProgressRemovesContinue() {
        newGame();
        // Moving to chapter 1 and then quitting leaves a saved game, so Continue (95) shows and
        // byte 8 of the record holds 1.
        nextChapter(1);
        assertTrue(Emu.waitScreen(4, 5000));
        play();
        quitToMenu();
        assertTrue(Emu.waitFor(() -> index(95) >= 0, 5000));
        assertEquals(1, record()[8]);
        pick(78);
        assertTrue(Emu.waitScreen(10, 5000));
        pick(86);
        yes();
        assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "confirmMode"), 5000));
        Emu.tap(200, 120);
        assertTrue(Emu.waitFor(MenuTest::ready, 5000));
        // 0x80000056 is entry 86 with the top bit set, which is why index masks the value.
        assertEquals(0x80000056, ((int[]) Emu.get("GameCanvas", "itemValues"))[index(86)]);
        assertEquals(0, record()[5]);
        assertEquals(0, record()[8]);
        assertEquals(0, Emu.game("chapterIndex"));
        // Leaving this screen rebuilds the main menu, which must then lack Continue.
        Emu.tap(30, 220);
        assertTrue(Emu.waitScreen(6, 5000));
        assertTrue(Emu.waitFor(MenuTest::ready, 5000));
        assertEquals(-1, index(95));
    }

    /** The corner taps that show the hidden items 97 and 122. */
    static void pickHidden(int id) {
        assertTrue(Emu.waitFor(MenuTest::ready, 5000));
        if (index(id) < 0) {
            // Corner taps at y 25, in the order left, right, left, left, right, reveal the hidden
            // entries; they are skipped when the entries already show.
            for (int x : new int[] {25, 375, 25, 25, 375}) {
                Emu.tap(x, 25);
            }
        }
        pick(id);
    }

    @Test
    public void mapSelectReachesChosenMapAndLoadsItAgain() {
        pickHidden(97);
        assertTrue(Emu.waitScreen(8, 5000));
        Emu.sleep(300);
        // This works out to y 127 on the map list.
        Emu.tap(200, 127 - 4 * 14 + 2 * 28);
        play();
        assertEquals(2, Emu.game("chapterIndex"));
        // a cinematic cut short by quitting, after its chapter change action
        Emu.call("GameCanvas", "startCinematic", 0);
        assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "letterbox"), 5000));
        // A pending trigger is forced during the cinematic so the Continue load can be checked to
        // clear it along with the letterbox.
        Emu.set("GameCanvas", "pendingTrigger", true);
        quitToMenu();
        pick(95);
        assertTrue(Emu.waitFor(() -> Emu.game("screenId") == 18 && Emu.game("scene") == 101, 30000));
        assertEquals(2, Emu.game("chapterIndex"));
        assertFalse((Boolean) Emu.get("GameCanvas", "letterbox"));
        assertFalse((Boolean) Emu.get("GameCanvas", "pendingTrigger"));
        quitToMenu();
    }

    @Test
    public void miniGameSelectPlaysAStageToItsEnd() {
        pickHidden(122);
        assertTrue(Emu.waitScreen(11, 5000));
        Emu.sleep(300);
        // tens and units arrows: 1, up a ten to 11, down a unit to 10, and down a ten stays at 10
        Emu.tap(193, 53);
        Emu.tap(238, 103);
        Emu.tap(193, 103);
        Emu.sleep(300);
        assertEquals(10, Emu.game("selectedLevel"));
        Emu.set("GameCanvas", "selectedLevel", 56);
        Emu.tap(193, 53);  // 66 would be past the 65 stages
        Emu.sleep(300);
        assertEquals(56, Emu.game("selectedLevel"));
        Emu.set("GameCanvas", "selectedLevel", 1);
        Emu.tap(366, 220);
        assertTrue(Emu.waitFor(() -> Emu.game("screenId") == 18 && Emu.game("scene") == 102, 30000));
        Emu.tap(200, 120);
        // Column 7 of stage 0's row selects which sprite table holds the stage's tap points.
        int chapter = ((int[][]) Emu.get("Tables", "stageTable"))[0][7];
        for (int[] t : ((int[][][]) Emu.get("Tables", "spriteTables"))[chapter]) {
            Emu.tap(t[0], t[1]);
        }
        assertTrue(Emu.waitScreen(6, 30000));
        assertEquals(4 | 8, ((byte[]) Emu.get("Config", "stageStatus"))[0]);
    }

    @Test
    public void promotionEntriesOpenStateTwentyOneAndLeaveIt() {
        pick(72);
        assertTrue(Emu.waitScreen(21, 5000));
        Emu.sleep(300);
        Emu.tap(200, 120);
        assertTrue(Emu.waitScreen(6, 5000));
        pick(75);
        assertTrue(Emu.waitScreen(21, 5000));
        Emu.sleep(300);
        // The second entry is left by a key press rather than a tap.
        Emu.key(-7);
        assertTrue(Emu.waitScreen(6, 5000));
    }

    @Test
    public void unlockOnTheCreditsIsRefused() {
        newGame();
        nextChapter(7);
        // Chapter 7 leads to scene 106, and the taps advance it to screen 19, where the unlock
        // shows and is then refused.
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 106, 5000));
        assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("screenId") == 19; }, 10000));
        assertTrue((Boolean) Emu.get("GameCanvas", "showUnlock"));
        Emu.sleep(300);
        Emu.tap(360, 220);
        assertTrue(Emu.waitScreen(6, 5000));
        assertFalse((Boolean) Emu.get("GameCanvas", "showUnlock"));
    }
}
