/*
 * Runs the options jobs on a single boot, in name order. a1 starts the emulator itself, each later
 * test begins on the screen the previous one left, and f6 ends the MIDlet. Screens are matched by
 * screenId, labels by comparing currentLabel with getText, and sound by SoundPlayer's current
 * index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, cheats, about, sound, help and exit, in this order on one boot: the exit ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static String text(int id) {
        return (String) Emu.call("GameCanvas", "getText", id);
    }

    static boolean shows(String text) {
        return text.equals(Emu.get("GameCanvas", "currentLabel"));
    }

    /**
     * Returns -1 while no player exists, otherwise the index of the track playing.
     */
    static int sound() {
        return Emu.get("SoundPlayer", "player") == null ? -1 : Emu.i("SoundPlayer", "currentIndex");
    }

    /**
     * Reads the palette field of sprite 117 reflectively; Array.get reaches the element without
     * naming the game's sprite class.
     */
    static int palette() throws Exception {
        return Emu.field("Sprite2", "palette").getInt(Array.get(Emu.get("GameCanvas", "sprites"), 117));
    }

    static void open(int item, int screen) {
        MenuTest.pick(item);
        assertTrue(Emu.waitScreen(screen, 5000));
        Emu.sleep(300);
    }

    static void tap(int x, int y, int screen) {
        Emu.tap(x, y);
        assertTrue(Emu.waitScreen(screen, 5000));
        Emu.sleep(300);
    }

    /** The row of the title screen where text 38 blinks. */
    static int prompt() {
        // Folds 100 pixels of row 138 into one number, multiplying by 31 at each step and letting
        // overflow wrap. Only changes in the value matter, so a blink shows as a different sum.
        int sum = 0;
        for (int x = 150; x < 250; x++) {
            sum = sum * 31 + Emu.pixel(x, 138);
        }
        return sum;
    }

    static boolean hidden() {
        return MenuTest.ready() && MenuTest.index(97) >= 0 && MenuTest.index(122) >= 0;
    }

    @Test
    public void a1StartAsksForSoundAndShowsTheBlinkingTitle() {
        Emu.start();
        assertTrue(Emu.waitScreen(2, 5000));
        long splash = System.currentTimeMillis();
        assertTrue(Emu.waitScreen(3, 10000));
        // The splash must stay for more than 1.5 s before the sound question appears.
        assertTrue(System.currentTimeMillis() - splash > 1500);
        String question = text(28);
        assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "dialogOpen") && shows(question), 5000));
        Emu.sleep(300);
        // 155,141 is the Yes button used by MenuTest.yes, so music index 0 must start on the
        // title.
        tap(155, 141, 4);
        assertTrue(Emu.waitScreen(5, 20000));
        assertTrue(Emu.waitFor(() -> sound() == 0, 5000));
        int prompt = prompt();
        assertTrue(Emu.waitFor(() -> prompt() != prompt, 2000));
        Emu.key('5');
        assertTrue(Emu.waitScreen(6, 5000));
    }

    @Test
    public void b2CheatSequencesShowTheNoticeAndHiddenItems() {
        assertTrue(Emu.waitFor(MenuTest::ready, 5000));
        String notice = text(92);
        // This key sequence shows notice 92 but not the hidden entries; the corner taps that
        // follow reveal them.
        for (int k : new int[] {'6', '2', '4', '4', '2'}) {
            Emu.key(k);
        }
        assertTrue(Emu.waitFor(() -> shows(notice) && MenuTest.ready(), 5000));
        assertEquals(-1, MenuTest.index(97));
        for (int x : new int[] {25, 375, 25, 25, 375}) {
            Emu.tap(x, 25);
        }
        assertTrue(Emu.waitFor(OptionsTest::hidden, 5000));
        // as at boot again, then the key sequence
        Emu.set("GameCanvas", "debugMode", false);
        Emu.set("GameCanvas", "hiddenItemsShown", false);
        open(78, 10);
        tap(30, 220, 6);
        assertTrue(Emu.waitFor(() -> MenuTest.ready() && MenuTest.index(97) < 0, 5000));
        for (int k : new int[] {'2', '8', '7', '8', '3', '3'}) {
            Emu.key(k);
        }
        assertTrue(Emu.waitFor(OptionsTest::hidden, 5000));
    }

    @Test
    public void c3AboutShowsTheVersionAndScrolls() {
        open(78, 10);
        open(81, 19);
        // The about text is text 104 with its %s0 placeholder filled by the version.
        assertEquals(text(104).replace("%s0", "1.0.0"), Emu.get("GameCanvas", "currentText"));
        Emu.tap(370, 120);
        // A tap on the right scrolls the text to 11, and a tap on the left brings it back to 0.
        assertTrue(Emu.waitFor(() -> Emu.game("textScroll") == 11, 3000));
        Emu.tap(30, 120);
        assertTrue(Emu.waitFor(() -> Emu.game("textScroll") == 0, 3000));
        tap(30, 220, 10);
        tap(30, 220, 6);
    }

    @Test
    public void d4SoundOffPlaysNothingAndOnStartsTheMusic() {
        open(78, 10);
        assertTrue((Boolean) Emu.get("GameCanvas", "soundEnabled"));
        MenuTest.pick(29);
        assertTrue(Emu.waitFor(() -> !(Boolean) Emu.get("GameCanvas", "soundEnabled") && sound() == -1, 3000));
        open(79, 20);
        tap(30, 220, 10);
        assertEquals(-1, sound());
        MenuTest.pick(29);
        assertTrue(Emu.waitFor(() -> sound() == 0, 3000));
        tap(30, 220, 6);
        MenuTest.newGame();
        tap(20, 20, 15);
        open(78, 16);
        MenuTest.pick(29);
        assertTrue(Emu.waitFor(() -> !(Boolean) Emu.get("GameCanvas", "soundEnabled") && sound() == -1, 3000));
        MenuTest.pick(29);
        // Turned on during play, the music comes back as index 9 rather than the menu's 0.
        assertTrue(Emu.waitFor(() -> sound() == 9, 3000));
    }

    @Test
    public void e5HelpPagesWrapAndTheFontComesBack() throws Exception {
        int palette = palette();
        assertTrue(Emu.waitFor(MenuTest::ready, 5000));
        tap(200, 140, 20); // the top of the Help row of the in-game options
        // Each step is a tap x (0 for no tap) and the expected text id: page 437, back past the
        // start to 149, then forward to 437 and 438.
        for (int[] step : new int[][] {{0, 437}, {30, 149}, {370, 437}, {370, 438}}) {
            if (step[0] > 0) {
                Emu.tap(step[0], 120);
            }
            String page = text(step[1]);
            assertTrue(Emu.waitFor(() -> shows(page), 3000));
            Emu.sleep(300);
        }
        assertEquals(13, Emu.game("pageCount"));
        tap(30, 220, 16);
        // Leaving help must leave sprite 117's palette as it was before help opened.
        assertEquals(palette, palette());
        tap(30, 220, 15);
    }

    @Test
    public void f6ExitAsksAndYesEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        String question = text(39);
        // The exit question is answered No (242,141) once from the pause menu and once from the
        // main menu, and each time the screen stays put. After the first pass the test quits to
        // the main menu for the second.
        for (int screen : new int[] {15, 6}) {
            MenuTest.pick(83);
            assertTrue(Emu.waitFor(() -> (Boolean) Emu.get("GameCanvas", "dialogOpen") && shows(question), 5000));
            Emu.sleep(300);
            Emu.tap(242, 141);
            assertTrue(Emu.waitFor(MenuTest::ready, 5000));
            assertEquals(screen, Emu.game("screenId"));
            if (screen == 15) {
                MenuTest.pick(61);
                MenuTest.yes();
                assertTrue(Emu.waitScreen(6, 20000));
            }
        }
        MenuTest.pick(83);
        MenuTest.yes();
        // Yes ends the MIDlet, which shows as the current MIDlet changing.
        assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
    }
}
