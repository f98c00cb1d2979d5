import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in MicroEmulator, as the README's start does, and drives it from the tests. */
final class Emu {
    private Emu() {
    }

    /** Starts the MIDlet and waits until it shows a Displayable. */
    static Object start(String midlet, String... options) throws Exception {
        stopGame();
        final Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = {"--device", "landscape/device.xml", "--propertiesjad", "game.jad", "--appclasspath", "target/classes"};
        // options (such as "--rms", "file" or another "--propertiesjad") come after these and override them
        String[] all = new String[args.length + options.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        all[all.length - 1] = midlet;
        Headless.main(all);
        waitFor(new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != before && current() != null;
            }
        }, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Ends the game an earlier start left running, and waits until its loop has ended the MIDlet:
     * the emulator stops that loop only while the next MIDlet starts, and its notifyDestroyed would end that one.
     */
    static void stopGame() throws Exception {
        final Object old = MIDletBridge.getCurrentMIDlet();
        if (old == null || !old.getClass().getName().equals("GameMidlet")) {
            return;
        }
        final Class game = Class.forName("GameCanvas", true, old.getClass().getClassLoader());
        if (get(game, "instance") == null) {
            return;
        }
        set(game, "runState", Integer.valueOf(-1));
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != old;
            }
        }, 5000);
    }

    /** Starts the MIDlet as start does and waits for the wrapper's menu with Play. */
    static void startGame(String... options) throws Exception {
        start("GameMidlet", options);
        final Class wrapper = app("SmsWrapperCanvas");
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return ((Integer) get(wrapper, "currentMenu")).intValue() == 9;
            }
        }, 10000);
    }

    /**
     * Presses Play in the wrapper that startGame shows, switches the sound on in the game's sound menu
     * and skips its logo: returns GameCanvas once its main menu (scene 6) takes keys, else null.
     * The phone's language must be one the game ships, so that it asks for none.
     */
    static Class mainMenu() throws Exception {
        key(-2);
        key(-5);
        Class game = app("GameCanvas");
        scene(game, 4, 20000);
        key(-5);
        scene(game, 5, 5000);
        key(-5);
        return scene(game, 6, 5000) ? game : null;
    }

    /** Waits until the game is in the scene and takes keys again (a scene's entry holds them back a few frames). */
    static boolean scene(final Class game, final int scene, long millis) throws Exception {
        return waitFor(new Check() {
            public boolean ok() throws Exception {
                return ((Integer) get(game, "state")).intValue() == scene && ((Integer) get(game, "inputDelay")).intValue() == 0;
            }
        }, millis);
    }

    static DisplayAccess display() {
        // none while no MIDlet runs (after one has ended)
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key, then gives the loop time to take it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(100);
        if (display() != null) { // the key may have ended the MIDlet
            display().keyReleased(code);
        }
        Thread.sleep(150);
    }

    /** A field of the object (or, given a Class, a static field), read through reflection: the MIDlet's classes live in MicroEmulator's loader. */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    /** Sets a field, as get reads one. */
    static void set(Object target, String name, Object value) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Touches the screen at (x, y) and lifts the pointer there, then gives the loop time to take it. */
    static void touch(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(100);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    static Class app(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
