import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs in play, each from the main menu back to it: walking, cinematics, pause, checkpoint and Continue. */
public class PlayTest {
    @BeforeClass
    public static void boot() {
        Emu.toMainMenu();
    }

    static int f(Object actor, String name) {
        try {
            return Emu.field("Actor", name).getInt(actor);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object player() {
        return Emu.get("GameCanvas", "player");
    }

    static boolean at(Object actor, int x, int y) {
        return f(actor, "posX") >> 8 == x && f(actor, "posY") >> 8 == y;
    }

    /** Taps the map at world point (x, y). */
    static void tapMap(int x, int y) {
        Emu.tap(x - Emu.game("scrollX"), y - Emu.game("scrollY"));
    }

    static void walkTo(int x, int y) {
        tapMap(x, y);
        assertTrue("walk to " + x + "," + y, Emu.waitFor(() -> at(player(), x, y), 10000));
    }

    /** White text on the dark hedge row at the bottom of the map. */
    static boolean textAtBottom() {
        for (int c : Emu.pixels(150, 214, 100, 16)) {
            if ((c & 0xFFFFFF) == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tapWalksPlayerCompanionAndCamera() {
        MenuTest.newGame();
        MenuTest.nextChapter(1);
        assertTrue(Emu.waitScreen(4, 5000));
        MenuTest.play();
        Object p = player(), marker = Emu.get("GameCanvas", "walkMarker");
        Emu.tap(10, 230);  // the blocked corner tile
        Emu.tap(375, 20);  // the top-right HUD button
        Emu.sleep(500);
        assertTrue(at(p, 50, 250));
        tapMap(390, 250);
        assertTrue(Emu.waitFor(() -> (f(marker, "flags") & 4) == 0 && at(marker, 390, 250), 2000));
        assertTrue(Emu.waitFor(() -> at(p, 390, 250), 10000));
        Object companion = Emu.get("Actor", "companion");
        assertTrue(Emu.waitFor(() -> at(companion, 370, 250) && (f(marker, "flags") & 4) != 0, 2000));
        assertEquals(120, Emu.game("scrollX"));
        walkTo(210, 170);  // round the pond and the well
        MenuTest.quitToMenu();
    }

    @Test
    public void skipRunsTheGateCinematicToItsEnd() {
        MenuTest.newGame();
        walkTo(150, 90);
        walkTo(390, 90);
        tapMap(490, 90);
        assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "letterbox") && Emu.pixel(200, 25) == 0, 5000));
        assertTrue(Emu.waitFor(() -> f(player(), "posX") >> 8 > 500, 5000));
        Emu.tap(339, 226);
        assertTrue(Emu.waitFor(() -> Emu.game("chapterIndex") == 1 && Emu.game("screenId") == 4, 1000));
        MenuTest.play();
        MenuTest.quitToMenu();
    }

    @Test
    public void pauseOptionsAndResumeReturnToTheWalk() {
        MenuTest.newGame();
        tapMap(390, 230);
        Emu.tap(20, 20);
        assertTrue(Emu.waitScreen(15, 5000));
        int x = f(player(), "posX");
        MenuTest.pick(78);
        assertTrue(Emu.waitScreen(16, 5000));
        Emu.sleep(300);
        Emu.tap(30, 220);
        assertTrue(Emu.waitScreen(15, 5000));
        assertEquals(x, f(player(), "posX"));
        MenuTest.pick(96);
        assertTrue(Emu.waitFor(() -> at(player(), 390, 230), 10000));
        MenuTest.quitToMenu();
    }

    /** A mini-game zone starts when the player stands in its box on the map, whatever the scroll. */
    @Test
    public void zoneTestsThePlayerAgainstItsMapPosition() throws Exception {
        MenuTest.newGame();
        assertEquals(40, Emu.game("scrollY"));
        Object zone = Emu.call("GameCanvas", "findActor", 10);
        Emu.field("Actor", "posX").setInt(zone, 30 << 8);  // box 30..70 x 210..250 round the player at 50,230
        Emu.field("Actor", "posY").setInt(zone, 210 << 8);
        assertTrue(Emu.waitFor(() -> Emu.game("scene") == 102, 3000));
        Emu.tap(200, 120);
        MenuTest.quitToMenu();
    }

    /** Removed while paused: zone 10, which trigger 11 waits on (the walk goes on), then the actor first in the id order. */
    @Test
    public void removedActorsLeaveTheListAndTheTriggersGoOn() {
        MenuTest.newGame();
        Emu.tap(20, 20);
        assertTrue(Emu.waitScreen(15, 5000));
        Emu.call("GameCanvas", "removeActor", Emu.call("GameCanvas", "findActor", 10));
        MenuTest.pick(96);
        assertTrue(Emu.waitScreen(18, 5000));
        walkTo(150, 90);
        assertTrue(Emu.call("GameCanvas", "findActor", 11) != null);
        Emu.tap(20, 20);
        assertTrue(Emu.waitScreen(15, 5000));
        int count = Emu.game("actorCount");
        Object first = ((Object[]) Emu.get("GameCanvas", "actors"))[0];
        Emu.call("GameCanvas", "removeActor", first);
        assertEquals(count - 1, Emu.game("actorCount"));
        assertEquals(null, Emu.call("GameCanvas", "findActor", f(first, "id")));
        MenuTest.pick(61);
        MenuTest.yes();
        assertTrue(Emu.waitScreen(6, 20000));
    }

    /** A cinematic whose keys hold actions 35, 36 and 38 before a mode change, and a track of an actor not on the map. */
    @Test
    public void cinematicSkipsEveryActionsArgumentsAndMissingActors() {
        MenuTest.newGame();
        Emu.tap(20, 20);
        assertTrue(Emu.waitScreen(15, 5000));
        int mode = Emu.i("Actor", "globalMode");
        Emu.call("GameCanvas", "loadCinematics", (Object) new byte[] {1, 99, 0, 2, 0, 0,
            1, 0, 1, 0, 0, 0, 4, 35, 0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 38, 0, 0, 0, 0, 104, 5,
            2, 0, (byte) 999, 999 >> 8, 1, 0, 0, 0, 0});
        Emu.call("GameCanvas", "startCinematic", 0);
        Emu.call("GameCanvas", "updateCinematics");
        assertEquals(5, Emu.i("Actor", "globalMode"));
        Emu.set("Actor", "globalMode", mode);
        MenuTest.pick(61);
        MenuTest.yes();
        assertTrue(Emu.waitScreen(6, 20000));
    }

    /** New game, then into the checkpoint: the game is saved and says so for a few frames. */
    static Object checkpoint(Runnable before) {
        MenuTest.newGame();
        before.run();
        Object point = ((Object[]) Emu.get("Actor", "layerHeads"))[4];
        assertEquals(110, f(point, "type"));
        tapMap(250, 230);  // the text shows from the step into the box, before the walk ends
        assertTrue(Emu.waitFor(PlayTest::textAtBottom, 5000));
        assertTrue(Emu.waitFor(() -> !textAtBottom() && f(point, "layer") == -1, 3000));
        assertEquals(1, MenuTest.record()[5]);
        return player();
    }

    @Test
    public void checkpointSavesTheGame() {
        checkpoint(() -> { });
        MenuTest.quitToMenu();
    }

    @Test
    public void continueRestoresTheSavedObjects() {
        Object saved = checkpoint(() -> {
            walkTo(150, 90);
            walkTo(450, 90);
            tapMap(430, 230);  // the coin
            assertTrue(Emu.waitFor(() -> Emu.game("scene") == 103, 5000));
            assertTrue(Emu.waitFor(() -> { Emu.tap(200, 120); return Emu.game("scene") == 101; }, 5000));
        });
        MenuTest.quitToMenu();
        MenuTest.pick(95);
        assertTrue(Emu.waitFor(() -> Emu.game("screenId") == 18 && Emu.game("scene") == 101, 30000));
        assertEquals(0, Emu.game("chapterIndex"));
        // the player where the checkpoint saved it, at the head of the restored trail
        Object p = player();
        int x = ((int[]) Emu.get("Actor", "trailX"))[0], y = ((int[]) Emu.get("Actor", "trailY"))[0];
        assertTrue(p != saved && at(p, x >> 8, y >> 8) && Math.abs((x >> 8) - 250) <= 20 && Math.abs((y >> 8) - 210) <= 20);
        assertEquals(null, Emu.call("GameCanvas", "findActor", 8));
        assertEquals(null, Emu.call("GameCanvas", "findActor", 9));
        MenuTest.quitToMenu();
    }
}
