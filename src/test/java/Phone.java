import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the game as a user's run does: MicroEmulator (headless, 240x320, records in memory) loads
 * the MIDlet classes from target/classes through its own class loader. Keys go through the
 * emulator's display, and the game's state is read through the MIDlet's class loader.
 */
final class Phone {
    /**
     * Game key codes as this emulator sends them; digit keys such as '0' pass their character
     * code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Game classes must be looked up through the MIDlet's loader. A class loaded another way would
     * be a separate class with its own static fields.
     */
    private static ClassLoader loader;

    /** Starts the game once per test JVM and waits for the title menu. */
    static void start() throws Exception {
        if (loader == null) {
            org.microemu.app.Headless.main(new String[]{"--appclasspath", "target/classes", "--propertiesjad",
                    "src/main/jad/MANIFEST.MF", "--resizableDevice", "240", "320", "GameMIDlet"});
            MIDlet midlet = null;
            // Polls up to 200 times at 50 ms, about 10 s. If no MIDlet appears, midlet stays null
            // and the next line throws.
            for (int i = 0; i < 200 && midlet == null; i++) {
                Thread.sleep(50);
                midlet = MIDletBridge.getCurrentMIDlet();
            }
            loader = midlet.getClass().getClassLoader();
            waitFor("HudState", "screen", 1);
        }
    }

    /** From wherever the game is: back to the title (the script's reset) and a new game on rank 0. */
    static void newGame() throws Exception {
        start();
        // reset is called directly, so this works from any screen.
        call("HudState", "reset");
        waitFor("HudState", "screen", 1);
        key(FIRE);
        waitFor("HudState", "screen", 7);
    }

    /** Dismisses the messages on screen. */
    static void dismiss(int times) throws Exception {
        keys(FIRE, times);
    }

    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // The three frames after the release let the game loop pick up the key before the next one
        // is sent.
        frames(3);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
            frames(4);
        }
    }

    /** Waits about n frames of the game's 45 ms loop. */
    static void frames(int n) throws InterruptedException {
        // 50 ms per frame, slightly longer than the 45 ms loop, so n frames cover at least n
        // passes.
        Thread.sleep(n * 50L);
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** A field of a class, or of an object when owner is not a class name. */
    static Object get(Object owner, String field) throws Exception {
        // A String owner names a class and reads a static field; any other object reads its own
        // field. A String's own fields cannot be reached this way.
        Class c = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = find(c, field);
        return f.get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String field, Object value) throws Exception {
        Class c = owner instanceof String ? type((String) owner) : owner.getClass();
        find(c, field).set(owner instanceof String ? null : owner, value);
    }

    static int num(Object owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    static Object call(Object owner, String method, Object... args) throws Exception {
        Class c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Takes the first declared method with that name and argument count; inherited methods
            // are not searched. Overloads with the same count cannot be told apart.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits up to 10 s for a numeric field to hold the value. */
    static void waitFor(Object owner, String field, int value) throws Exception {
        waitFor(owner, field, value, 10);
    }

    static void waitFor(Object owner, String field, int value, int seconds) throws Exception {
        // seconds * 20 polls of 50 ms.
        for (int i = 0; i < seconds * 20 && num(owner, field) != value; i++) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a value that arrives on the last poll still passes.
        if (num(owner, field) != value) {
            throw new AssertionError(field + " is " + num(owner, field) + ", expected " + value);
        }
    }

    private static Field find(Class c, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited fields are found; setAccessible opens private
        // ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
