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
        // The 640x360 device matches the frame size screen() returns; the jad supplies the game's
        // properties.
        Headless.main(new String[] {"--resizableDevice", "640", "360", "--propertiesjad", "src/main/jad/rpg.jad", "GMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s; it returns even if no MIDlet came.
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Starts the game and waits for the title menu, answering the music prompt with the left soft
     * key, then for the end of the step that set it (its last load phase runs after state 2).
     */
    static void toTitle() throws Exception {
        start();
        // State -2 is the music prompt; the title is state 2.
        await(-2, 30000);
        press(-6);
        await(2, 30000);
        // State 2 is set before the load step ends, so reading data right after await(2) could see
        // it half loaded.
        waitFor("GameEngine.timerDone", true, 30000);
    }

    static Class<?> type(String name) throws Exception {
        // Loads through the MIDlet's loader; the same name in the test's own loader is a separate
        // class with separate statics.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads "Class.field", or "Class.field.field" through the objects it holds. */
    static Object get(String path) throws Exception {
        // The dot is escaped because split takes a regular expression.
        String[] parts = path.split("\\.");
        Class<?> c = type(parts[0]);
        // The first field is static; each later one is an instance field declared on the held
        // value's own class, not a superclass.
        Object value = field(c, parts[1]).get(null);
        for (int i = 2; i < parts.length; i++) {
            value = field(value.getClass(), parts[i]).get(value);
        }
        return value;
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        // A path like "Class.field" sets a static; a longer one sets the field on the object get()
        // reaches.
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> c = target == null ? type(owner) : target.getClass();
        field(c, path.substring(dot + 1)).set(target, value);
    }

    /** Calls a static method "Class.method" whose parameters are ints, bytes, shorts or booleans. */
    static Object call(String path, Object... args) throws Exception {
        // The first dot ends the class name, so only classes in the default package can be named.
        int dot = path.indexOf('.');
        Class<?> c = type(path.substring(0, dot));
        for (Method m : c.getDeclaredMethods()) {
            // Only the name and argument count pick the method, and getDeclaredMethods has no
            // fixed order, so the name must have one overload of that count.
            if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Class<?>[] p = m.getParameterTypes();
                Object[] a = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Method.invoke unboxes but never narrows, so an Integer for a byte or short
                    // parameter is cast here first; other arguments, arrays included, pass
                    // unchanged.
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
        // The state is read again for the message so it reports the state at failure time.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " never came; state is " + state());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the field "Class.field" reads as the value; fails the test when it never does. */
    static void waitFor(String path, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Compares text forms, so an Integer 26 matches a byte, short or int field holding 26, and
        // true matches a boolean field.
        while (!String.valueOf(get(path)).equals(String.valueOf(value))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " never became " + value);
            }
            Thread.sleep(50);
        }
    }

    /** One press and release of a key, as a player does, then a few frames. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Hold and pause are real time: every press costs about 370 ms.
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

    /** Presses at (x, y), slides to (x2, y2), holds there for ms, then lifts. */
    static void drag(int x, int y, int x2, int y2, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerDragged(x2, y2);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x2, y2);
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
        // Must run before start(); the temp directory is created under target/, which must already
        // exist.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory(new java.io.File("target").toPath(), "home").toString());
    }

    /** An interruption (a call): another screen hides the game's canvas for a while, then it is shown again. */
    static void interrupt() throws Exception {
        // The game's canvas is kept so it can be shown again after the other screen.
        javax.microedition.lcdui.Displayable game = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new javax.microedition.lcdui.Form("call"));
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(game);
        Thread.sleep(300);
    }

    /** A new game on an empty save store: the title's first entry, then the map with its opening messages closed. */
    static void newGame() throws Exception {
        freshSaves();
        toTitle();
        press(-5);
        await(7, 30000);
        settle();
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    /** A number field of an object of the game. */
    static int num(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    /** How many of an item (kind, id) the bag holds. */
    static int count(int kind, int id) throws Exception {
        return ((Number) call("GameEngine.countOf", kind, id)).intValue();
    }

    /** Presses the keys, then waits for the state they lead to. */
    static void keys(int state, int... keys) throws Exception {
        for (int k : keys) {
            press(k);
        }
        await(state, 10000);
    }

    /** Talks to the NPC ahead (OK through its words) and takes the choice it offers. */
    static void talk(int choice) throws Exception {
        press(-5);
        // Up to five more OKs to reach the choice popup, type 4.
        for (int i = 0; i < 5 && num("GameCanvas.currentPopupType") != 4; i++) {
            press(-5);
        }
        for (int i = 0; i < choice; i++) {
            press(-2);
        }
        // A choice past the last option leaves choiceIndex short of it, which is caught here.
        if (num("GameCanvas.choiceIndex") != choice) {
            throw new AssertionError("choice " + choice + " not offered");
        }
        press(-5);
    }

    /** Closes the messages shown (OK) until none comes back for a moment. */
    static void settle() throws Exception {
        // quiet counts 300 ms checks in a row with no popup; three (about 900 ms) end the loop,
        // and any popup starts the count again.
        for (int quiet = 0; quiet < 3; ) {
            if (((Number) get("GameCanvas.currentPopupType")).intValue() != 0) {
                press(-5);
                quiet = 0;
            } else {
                Thread.sleep(300);
                quiet++;
            }
        }
    }

    /**
     * On the SMS pay page (state 99): a paid send, which only a test's own call may make. The
     * stand-in delivers each message of the pay point until it is granted, then refuses again.
     */
    static void sendPaid() throws Exception {
        // Delivery is on only during this loop and switched off after, so sends elsewhere are
        // refused.
        Method delivering = type("wrapper.Connector").getMethod("setDelivering", boolean.class);
        delivering.invoke(null, true);
        int point = num("Config.currentIndex");
        // Each round sends with the left soft key, waits for "sent", then confirms with OK; it
        // stops when the point's remaining count is 0, e.g. two rounds for a count of 2, never
        // more than 10.
        for (int i = 0; i < 10 && ((byte[]) get("Config.remaining"))[point] > 0; i++) {
            press(-6);
            awaitPayState(2);
            press(-5);
        }
        delivering.invoke(null, false);
    }

    /** Waits for the pay page's state (Config.state: 2 sent, 3 failed); fails the test when it never comes. */
    static void awaitPayState(int state) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (num("Config.state") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("pay state " + state + " never came; it is " + num("Config.state"));
            }
            Thread.sleep(20);
        }
    }

    /** Opens the pay page of the pay point the way the mall and the battle do (Config.select), then sends paid. */
    static void pay(int point) throws Exception {
        Object page = get("GameCanvas.instance.introScreen");
        // getMethod finds public methods only, so select must be public.
        page.getClass().getMethod("select", int.class).invoke(page, point);
        sendPaid();
    }

    /** A field of an object the game holds, e.g. of ((Object[]) get("GameEngine.roles"))[0]; with a value, sets it. */
    static Object of(Object target, String name, Object... value) throws Exception {
        Class<?> c = target.getClass();
        // The field may be declared on a superclass, which getDeclaredField alone would not find.
        while (!hasField(c, name)) {
            c = c.getSuperclass();
        }
        Field f = field(c, name);
        // An empty value array reads; one value sets first, so the new value is returned.
        if (value.length > 0) {
            f.set(target, value[0]);
        }
        return f.get(target);
    }

    private static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
