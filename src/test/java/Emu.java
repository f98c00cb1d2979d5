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
    static Object start(String midlet) throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--device", "landscape/device.xml", "--propertiesjad", "game.jad",
                "--appclasspath", "target/classes", midlet});
        waitFor(new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != before && current() != null;
            }
        }, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key, then gives the loop time to take it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(100);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** A field of the object (or, given a Class, a static field), read through reflection: the MIDlet's classes live in MicroEmulator's loader. */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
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
