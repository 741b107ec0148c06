import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GloftARTW in MicroEmulator's headless host (240x400 touch screen, record store in memory)
 * and drives it as a player does. The game's classes live in the emulator's MIDlet class loader,
 * so their statics are read and written by name. Each test class gets its own JVM (pom.xml).
 */
final class Emu {
    static ClassLoader loader;

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "GloftARTW.jad", "--resizableDevice", "240", "400", "GloftARTW"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = cls(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static int game(String name) {
        return i("GameCanvas", name);
    }

    static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String cls, String name, Object... args) {
        try {
            for (Method m : cls(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + cls + "." + name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A tap at a point of the 400x240 landscape picture, rotated onto the portrait screen. */
    static void tap(int x, int y) {
        display().pointerPressed(240 - y, x);
        sleep(120);
        display().pointerReleased(240 - y, x);
        sleep(120);
    }

    /** The colour (0xRRGGBB) the emulator's screen shows at a point of the 400x240 landscape picture. */
    static int pixel(int x, int y) {
        return pixels(x, y, 1, 1)[0] & 0xFFFFFF;
    }

    /** The screen's colours (0xAARRGGBB) in a w x h box of the landscape picture, read at once. */
    static int[] pixels(int x, int y, int w, int h) {
        try {
            Object screen = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
            Field f = screen.getClass().getDeclaredField("context");
            f.setAccessible(true);
            int[] rgb = new int[w * h];
            ((org.microemu.EmulatorContext) f.get(screen)).getDisplayComponent().getDisplayImage()
                    .getRGB(rgb, 0, h, 240 - y - h, x, h, w);
            return rgb;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void key(int code) {
        display().keyPressed(code);
        sleep(80);
        display().keyReleased(code);
        sleep(120);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(30);
        }
        return condition.getAsBoolean();
    }

    static boolean waitScreen(int screen, long ms) {
        return waitFor(() -> game("screenId") == screen, ms);
    }

    /** Boots through the splash, answers the sound question with No and leaves the title for the main menu. */
    static void toMainMenu() {
        start();
        if (!waitScreen(3, 10000)) {
            throw new AssertionError("no sound question, screen " + game("screenId"));
        }
        waitFor(() -> { tap(242, 141); return game("screenId") != 3; }, 10000);
        if (!waitScreen(5, 20000)) {
            throw new AssertionError("no title, screen " + game("screenId"));
        }
        waitFor(() -> { tap(200, 120); return game("screenId") == 6; }, 10000);
    }
}
