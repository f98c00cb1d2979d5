import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played as a user plays it, from the main menu into the farm (game scene 8); each test
 * takes the next step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int DOWN = -2, FIRE = -5;
    static Class game;

    static int value(String field) throws Exception {
        return ((Number) Emu.get(game, field)).intValue();
    }

    static void until(final String field, final int value) throws Exception {
        assertTrue(field + " " + value + ", not " + value(field), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return value(field) == value;
            }
        }, 15000));
    }

    /** Presses a key once the game takes input again (a screen switch holds it off a few frames). */
    static void press(int key) throws Exception {
        until("inputDelay", 0);
        Emu.key(key);
    }

    /** Waits until the scene has set itself up and then for n more frames. */
    static void frames(int n) throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.get(game, "viewBounds") != null;
            }
        }, 5000));
        final int frame = value("frameCount2") + n;
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return value("frameCount2") >= frame;
            }
        }, 5000));
    }

    static Object call(Class c, String name, Class[] types, Object[] args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Starts the MIDlet, presses the wrapper's Play and goes through the first scenes (sound off) to the main menu. */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("game").toString());
        Emu.start("GameMidlet", "--rms", "file");
        final Class wrapper = Emu.app("SmsWrapperCanvas");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(wrapper, "currentMenu")).intValue() == 9;
            }
        }, 10000));
        Emu.key(DOWN);
        Emu.key(FIRE);
        game = Emu.app("GameCanvas");
        until("state", 4);
        press(DOWN);
        press(FIRE);
        until("state", 5);
        press(FIRE);
        until("state", 6);
    }

    @Test
    public void a_aNewGameLoadsTheFarmAndDrawsItsMap() throws Exception {
        press(FIRE);
        until("currentScreen", 1);
        press(FIRE);
        until("state", 8);
        Class tiles = Emu.app("TileRenderer");
        frames(10);
        // the loop still runs: an exception in a frame would have stopped it
        assertEquals(0, value("runState"));
        assertEquals(Boolean.TRUE, call(tiles, "isReady", new Class[0], new Object[0]));
        Image ground = (Image) call(tiles, "getLayerImage", new Class[]{int.class}, new Object[]{Integer.valueOf(0)});
        int[] pixel = new int[1];
        ground.getRGB(pixel, 0, 1, 40, 40, 1, 1);
        // the tileset of /17 is the green placeholder
        assertEquals(0x306030, pixel[0] & 0xffffff);
    }
}
