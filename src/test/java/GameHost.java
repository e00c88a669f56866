import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts GMIDlet headless in MicroEmulator the way its host does (the game's classes
 * load through the emulator's MIDlet class loader, so its resources are read as on a phone), then
 * drives it like a player through key presses and reads what the game computed. The game's classes
 * live in that loader, so their statics are reached by name.
 */
final class GameHost {

    private GameHost() {
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "640", "360", "GMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Starts the game and waits for the title menu, answering the music prompt with the left soft key. */
    static void toTitle() throws Exception {
        start();
        await(-2, 30000);
        press(-6);
        await(2, 30000);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads "Class.field", or "Class.field.field" through the objects it holds. */
    static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Class<?> c = type(parts[0]);
        Object value = field(c, parts[1]).get(null);
        for (int i = 2; i < parts.length; i++) {
            value = field(value.getClass(), parts[i]).get(value);
        }
        return value;
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> c = target == null ? type(owner) : target.getClass();
        field(c, path.substring(dot + 1)).set(target, value);
    }

    /** Calls a static method "Class.method" whose parameters are ints, bytes, shorts or booleans. */
    static Object call(String path, Object... args) throws Exception {
        int dot = path.indexOf('.');
        Class<?> c = type(path.substring(0, dot));
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Class<?>[] p = m.getParameterTypes();
                Object[] a = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    a[i] = args[i] instanceof Integer ? convert(p[i], (Integer) args[i]) : args[i];
                }
                return m.invoke(null, a);
            }
        }
        throw new NoSuchMethodException(path);
    }

    private static Object convert(Class<?> p, int v) {
        if (p == byte.class) {
            return (byte) v;
        }
        if (p == short.class) {
            return (short) v;
        }
        return v;
    }

    static int state() throws Exception {
        return ((Number) get("GameCanvas.currentState")).intValue();
    }

    /** Waits until GameCanvas.currentState is the state; fails the test when it never comes. */
    static void await(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " never came; state is " + state());
            }
            Thread.sleep(20);
        }
    }

    /** One press and release of a key, as a player does, then a few frames. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(250);
    }

    static void touch(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** The last frame the game drew, 640x360. */
    static BufferedImage screen() throws Exception {
        Field f = field(Common.class, "emulatorContext");
        EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** Before start: an empty RecordStore of this JVM's own under target/, whatever other test classes saved. */
    static void freshSaves() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory(new java.io.File("target").toPath(), "home").toString());
    }

    /** An interruption (a call): another screen hides the game's canvas for a while, then it is shown again. */
    static void interrupt() throws Exception {
        javax.microedition.lcdui.Displayable game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new javax.microedition.lcdui.Form("call"));
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(game);
        Thread.sleep(300);
    }
}
