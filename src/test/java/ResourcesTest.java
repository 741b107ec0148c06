import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shipped resource files, read by the game's own readers and played through: one boot, tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {
    @BeforeClass
    public static void boot() {
        Emu.toMainMenu();
    }

    static Object text(int id) {
        return Emu.call("GameCanvas", "getText", id);
    }

    static int index(int id) {
        int[] items = (int[]) Emu.get("GameCanvas", "itemValues");
        for (int i = 0; i < items.length; i++) {
            if ((items[i] & 0xFFFFFFF) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a main menu row, scrolling the three-row list to it first with the arrows above and below it. */
    static void menuItem(int id) {
        assertTrue(Emu.waitFor(() -> index(id) >= 0, 5000));
        Emu.sleep(300);  // the list is laid out with offset 0 before its saved scroll is put back
        for (int i = 0; i < 9 && (index(id) < Emu.game("scrollOffset") || index(id) - Emu.game("scrollOffset") > 2); i++) {
            Emu.tap(115, index(id) < Emu.game("scrollOffset") ? 69 : 209);
            Emu.sleep(300);
        }
        Emu.tap(115, 99 + 38 * (index(id) - Emu.game("scrollOffset")));
    }

    /** The player's position in pixels, or moves the player there when x >= 0. */
    static int player(String axis, int to) {
        try {
            Object player = Emu.get("GameCanvas", "player");
            Field f = player.getClass().getDeclaredField(axis);
            f.setAccessible(true);
            if (to >= 0) {
                f.setInt(player, to << 8);
            }
            return f.getInt(player) >> 8;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the chapter card to the map, then into the exit box at (x, y), whose cinematic ends the chapter. */
    static void playToTheExit(int x, int y) {
        Emu.sleep(800);
        Emu.tap(200, 120);
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 101, 5000));
        player("posX", x);
        player("posY", y);
    }

    @Test
    public void a_readersOnTheShippedFiles() {
        assertEquals("New game", text(64));
        assertTrue(((String) text(104)).contains("%s0"));
        assertEquals("...", text(1));
        byte[][] sounds = (byte[][]) Emu.get("SoundPlayer", "sounds");
        for (int i = 0; i < 17; i++) {
            assertEquals("MThd", new String(sounds[i], 0, 4));
            assertEquals("audio/midi", ((String[]) Emu.get("SoundPlayer", "mimeTypes"))[i]);
        }
        Emu.call("GameCanvas", "loadResource", "/12");
        assertEquals(7, Emu.game("packEntryCount"));
        byte[] objects = (byte[]) Emu.call("GameCanvas", "readBlock", 0);
        assertEquals(6, objects[0]);
        assertEquals(55, objects[1]);
        byte[] walkLayer = (byte[]) Emu.call("GameCanvas", "readBlock", 5);
        assertEquals(4 + 26 * 14, walkLayer.length);
        assertEquals(1, ((byte[]) Emu.call("GameCanvas", "readBlock", 1))[0]);
        // sounds asked for while a pack without them is open fail to load, each once
        byte[] requests = (byte[]) Emu.get("GameCanvas", "soundRequests");
        requests[15] = requests[16] = 1;
        sounds[15] = sounds[16] = null;
        assertEquals(true, Emu.call("GameCanvas", "handleSoundRequests"));
        assertEquals(false, Emu.call("GameCanvas", "handleSoundRequests"));
        Emu.call("GameCanvas", "closeAndReset");
    }

    @Test
    public void b_mapSelectLoadsTheLastChapterWhoseCinematicEndsTheGame() {
        for (int key : new int[] {'2', '8', '7', '8', '3', '3'}) {
            Emu.key(key);
        }
        menuItem(97);
        assertTrue(Emu.waitScreen(8, 5000));
        Emu.tap(200, 157);
        assertTrue(Emu.waitScreen(18, 20000));
        assertEquals(3, Emu.game("chapterIndex"));
        playToTheExit(490, 130);
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 106, 10000));
        Emu.sleep(500);
        Emu.tap(200, 120);
        assertTrue(Emu.waitScreen(19, 5000));
        Emu.tap(363, 222);
        assertTrue(Emu.waitScreen(6, 5000));
    }

    @Test
    public void c_newGameReachesTheVillageWhoseGateLeadsToTheForest() {
        menuItem(64);
        if (Emu.waitFor(() -> Emu.get("GameCanvas", "dialogOpen").equals(true), 1500)) {
            Emu.tap(155, 141);
        }
        assertTrue(Emu.waitScreen(18, 20000));
        assertEquals(0, Emu.game("chapterIndex"));
        assertEquals(105, Emu.game("scene"));
        assertEquals("The Village", text(107));
        assertEquals("Game saved", text(3118));
        assertEquals(2, ((int[]) Emu.get("GameCanvas", "slotTables"))[2]);  // the text table that slot 2 holds
        assertEquals(12, Emu.game("actorCount"));
        assertEquals(50, player("posX", -1));
        assertEquals(230, player("posY", -1));
        playToTheExit(490, 90);
        assertTrue(Emu.waitFor(() -> Emu.game("chapterIndex") == 1 && Emu.game("screenId") == 18
                && Emu.game("scene") == 105, 20000));
    }
}
