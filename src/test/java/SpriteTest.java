/*
 * Checks sprite drawing, animation timing, text wrapping and tile layers of the game classes,
 * reaching their private members by reflection. `on` invokes a method by name and argument count,
 * and `make` builds an object from its first declared constructor. `sheet` writes a small sheet
 * block with no image for Sprite2 to load, so the timing and text tests need no resource files.
 * The drawing tests render into a 240x400 image and read it back through `at`, which turns
 * landscape coordinates into portrait ones. The title test and the tests that read
 * GameCanvas.sprites rely on the resources being loaded once the game reaches the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void boot() {
        Emu.toMainMenu();
    }

    /**
     * Matches on name and argument count only, not on parameter types, and searches only the
     * object's own declared methods. Any failure, including an exception thrown by the invoked
     * method, becomes an AssertionError.
     */
    static Object on(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static Object make(String cls, Object... args) throws Exception {
        // Takes the first declared constructor, so args must fit that constructor.
        Constructor<?> c = Emu.cls(cls).getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }

    /** A sheet without image: frames 0..frames-1 each one 6x10 module; anims[a] = frame, ms, frame, ms... */
    static Object sheet(int frames, int[]... anims) throws Exception {
        // The layout, little-endian, is the one Sprites.Sheet.bytes writes: u8 palette count 0 (no
        // image), then one module at (0, 0), 6 wide and 10 high.
        ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 6).putShort((short) 10);
        b.putShort((short) frames);
        for (int f = 0; f < frames; f++) {
            // Each frame has one piece; the eight zero bytes are its four s16 values: module 0, dx
            // 0, dy 0 and 0.
            b.put((byte) 1).putLong(0);
        }
        b.putShort((short) anims.length);
        for (int[] a : anims) {
            // The step count is half the array length, because each step is a frame followed by
            // its milliseconds.
            b.put((byte) (a.length / 2));
            for (int v : a) {
                b.putShort((short) v);
            }
        }
        Object s = make("Sprite2");
        // Passes only the bytes that were written, read from offset 0.
        on(s, "load", Arrays.copyOf(b.array(), b.position()), 0);
        return s;
    }

    @Test
    public void titleAndMenuDrawWhereTheCodePlacesThem() {
        Emu.sleep(500);
        // three rows of sheet 114 frame 0 at x 15, from y 127 - 3 * 14, over backdrop 115; words centred on them
        assertEquals(0x305878, Emu.pixel(20, 95));
        assertEquals(0x305878, Emu.pixel(20, 171));
        assertEquals(0x182838, Emu.pixel(300, 30));
        // Counts pure white pixels in the first row's text area; more than 30 shows that words
        // were drawn there without checking glyph shapes.
        int white = 0;
        for (int x = 60; x < 170; x++) {
            for (int y = 96; y < 112; y++) {
                white += Emu.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(white > 30);
    }

    @Test
    public void animationStepsByDurationsAndEndsAfterItsLoops() throws Exception {
        // Anim 0 shows frame 1 for 100 ms and then frame 2 for 50 ms, so one loop lasts 150 ms.
        // With two loops: at 99 ms frame 1, at 100 frame 2, at 190 the second loop is on frame 1,
        // at 250 frame 2, and at 300 it is finished. It then holds the last frame.
        Object s = make("Sprite", sheet(3, new int[] {1, 100, 2, 50}), 0, 0);
        on(s, "setAnim", 0, 2);
        on(s, "update", 99);
        assertEquals(1, on(s, "getFrameIndex"));
        on(s, "update", 1);
        assertEquals(2, on(s, "getFrameIndex"));
        on(s, "update", 90);
        assertEquals(1, on(s, "getFrameIndex"));
        on(s, "setAnim", 0, 5); // already playing: goes on
        on(s, "update", 60);
        assertEquals(2, on(s, "getFrameIndex"));
        assertFalse((Boolean) on(s, "isFinished"));
        on(s, "update", 50);
        assertTrue((Boolean) on(s, "isFinished"));
        on(s, "update", 1000);
        assertEquals(2, on(s, "getFrameIndex"));
        on(s, "setAnim", 0, -1); // finished: starts again, forever
        assertFalse((Boolean) on(s, "isFinished"));
        on(s, "update", 100000);
        assertFalse((Boolean) on(s, "isFinished"));
        on(s, "update", 40);
        on(s, "playAnim", 0, 1, true); // forced: starts again
        on(s, "update", 100);
        // The forced restart at 40 ms discards the old time, so 100 ms later the anim is at the
        // start of frame 2.
        assertEquals(2, on(s, "getFrameIndex"));
    }

    @Test
    public void textBreaksAtSpacesNewlinesAndKeepsLongWords() throws Exception {
        // Four 6-px frames mapped to 'a', 'b', ' ' and 'c'. wrapText returns the line count
        // followed by start/end pairs: "ab ab" is 30 px and fits a width of 30 (0-5), and "abc"
        // follows (6-9). With a width of 12, "abcabcabc" is 54 px and stays whole on one line.
        Object font = sheet(4);
        on(font, "setCharMap", new short[] {'a', 'b', ' ', 'c'});
        assertArrayEquals(new short[] {2, 0, 5, 6, 9}, lines(on(font, "wrapText", "ab ab abc", 30, 0)));
        assertArrayEquals(new short[] {2, 0, 2, 3, 4}, lines(on(font, "wrapText", "ab\nc", 400, 0)));
        assertArrayEquals(new short[] {2, 0, 9, 10, 12}, lines(on(font, "wrapText", "abcabcabc ab", 12, 0)));
        on(font, "setCharSpacing", 1); // 7 px a glyph: "ab ab" no longer fits 30
        // At 7 px a glyph, "ab ab" is 35 px, so each word gets its own line.
        assertArrayEquals(new short[] {3, 0, 2, 3, 5, 6, 9}, lines(on(font, "wrapText", "ab ab abc", 30, 0)));
        on(font, "setLineSpacing", 3);
        on(font, "measureText", "a\nb\nc");
        // Three lines of 10 px plus two gaps of 3 px give 36.
        assertEquals(36, Emu.call("Sprite2", "getTextHeight"));
    }

    static short[] lines(Object layout) {
        short[] l = (short[]) layout;
        // Keeps the count and its start/end pairs and drops whatever else the returned array
        // holds.
        return Arrays.copyOf(l, 1 + 2 * l[0]);
    }

    @Test
    public void tilesAreReadInTheMapAndMinusOnePastItsEdges() {
        Emu.call("Sprite", "initLayers", 400, 220, 20, 20);
        // Layer bytes: u16 width 3 and u16 height 2, then tiles 1-6 row by row. layerHeight gives
        // 40, two rows of 20 px.
        Emu.call("Sprite", "loadPlainLayer", 2, new byte[] {3, 0, 2, 0, 1, 2, 3, 4, 5, 6}, new byte[0], null, null, false, 16, 1, 1);
        assertEquals(40, Emu.call("Sprite", "layerHeight", 2));
        assertEquals(1, Emu.call("Sprite", "getTile", 2, 0, 0));
        // Column 2 of row 1 is byte index 3 + 2, which holds 6.
        assertEquals(6, Emu.call("Sprite", "getTile", 2, 2, 1));
        for (int[] p : new int[][] {{-1, 0}, {3, 0}, {0, -1}, {0, 2}, {3, 2}}) {
            assertEquals(-1, Emu.call("Sprite", "getTile", 2, p[0], p[1]));
        }
        Emu.call("Sprite", "setTile", 2, 45, 25, 100, -1); // pixel (45, 25) is tile (2, 1)
        assertEquals(100, Emu.call("Sprite", "getTile", 2, 2, 1));
    }

    @Test
    public void framesAreDrawnTurnedOntoThePortraitScreen() throws Exception {
        // sheet 0 frame 187: a 56x28 box 60 px right of the draw point; mirrored it lies 60 px left of it
        Object ui = Array.get(Emu.get("GameCanvas", "sprites"), 0);
        Image plain = draw(ui, 187, 100, 50, 0);
        // The box lies at x 100+60 to 216 and y 50 to 78, so (200, 60) is inside and (150, 60)
        // outside. Mirrored, it spans x -16 to 40.
        assertEquals(0x406080, at(plain, 200, 60));
        assertFalse(at(plain, 150, 60) == 0x406080);
        Image mirrored = draw(ui, 187, 100, 50, 1);
        assertEquals(0x406080, at(mirrored, 20, 60));
        assertFalse(at(mirrored, 50, 60) == 0x406080);
        // glyph 'L' of the big font: its stem on the left (on the right mirrored), its foot at the bottom
        Object font = Array.get(Emu.get("GameCanvas", "sprites"), 118);
        // Element 3 of the module table is the first module's height; font() gives every glyph the
        // same height.
        int f = indexOf((short[]) Emu.field("Sprite2", "map").get(font), 'L');
        int w = (Integer) on(font, "getWidth", f);
        int h = ((short[]) Emu.field("Sprite2", "modules").get(font))[3];
        Image l = draw(font, f, 100, 50, 0);
        Image r = draw(font, f, 100, 50, 1);
        // On the plain glyph the left half is brighter (the stem); the mirrored glyph spans 100-w
        // to 100 and is brighter on its right. The last check finds the bottom half brighter than
        // the top.
        assertTrue(light(l, 100, 50, w / 2, h) > light(l, 100 + w / 2, 50, w / 2, h));
        assertTrue(light(r, 100 - w, 50, w / 2, h) < light(r, 100 - w / 2, 50, w / 2, h));
        assertTrue(light(l, 100, 50 + h / 2, w, h / 2) > light(l, 100, 50, w, h / 2));
    }

    static int indexOf(short[] map, char c) {
        for (int i = 0; i < map.length; i++) {
            if (map[i] == c) {
                return i;
            }
        }
        return -1;
    }

    static Image draw(Object sheet, int frame, int x, int y, int flags) {
        // Portrait canvas cleared to black, so any drawn pixel stands out.
        Image image = Image.createImage(240, 400);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 400);
        on(sheet, "drawFrame", g, frame, x, y, flags);
        return image;
    }

    /** The colour at a point of the landscape picture, on the portrait image. */
    static int at(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Landscape (x, y) is read at portrait (239 - y, x); landscape (200, 60) is portrait pixel
        // (179, 200).
        image.getRGB(rgb, 0, 1, 239 - y, x, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int light(Image image, int x, int y, int w, int h) {
        int sum = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Sums only the blue channel as brightness; against the black background, lighter
                // drawn pixels raise it.
                sum += at(image, i, j) & 0xFF;
            }
        }
        return sum;
    }
}
