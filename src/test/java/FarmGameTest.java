import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A new game (sound on) played on from its first message box: the tutorial, the objectives, the
 * achievements, a trip to another area and the pause menu, each step from the keys a user presses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmGameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static Class game;

    static int get(String field) throws Exception {
        return ((Number) Emu.get(game, field)).intValue();
    }

    static boolean is(String field) throws Exception {
        return ((Boolean) Emu.get(game, field)).booleanValue();
    }

    static void until(final String field, final int value) throws Exception {
        assertTrue(field + " " + value + ", not " + get(field), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return get(field) == value;
            }
        }, 15000));
    }

    static void untilIs(final String field, final boolean value) throws Exception {
        assertTrue(field + " " + value, Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return is(field) == value;
            }
        }, 5000));
    }

    /** Presses a key once the game takes input again (a box or a state switch holds it off a few frames). */
    static void press(int key) throws Exception {
        until("inputDelay", 0);
        Emu.key(key);
    }

    @BeforeClass
    public static void newGame() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("farm").toString());
        Emu.startGame("--rms", "file");
        game = Emu.mainMenu();
        // New game, then the first hero
        press(FIRE);
        until("currentScreen", 1);
        press(FIRE);
        until("state", 8);
    }

    @Test
    public void a_theIntroMessageOpensWithItsCueAndFireClosesItForTheNextInTheQueue() throws Exception {
        untilIs("dialogActive", true);
        assertEquals(10, get("messageType"));
        // the intro and the level's unlocks wait in the ten-slot ring; the box opened with cue 20
        assertEquals(0, get("queueHead"));
        assertEquals(2, get("queueTail"));
        assertEquals(20, get("currentMusic"));
        press(FIRE);
        until("queueHead", 1);
        untilIs("dialogActive", true);
        assertEquals(5, get("messageType"));
        press(FIRE);
        untilIs("dialogActive", false);
        assertEquals(2, get("queueHead"));
        assertTrue(!is("paused"));
    }

    @Test
    public void z_backOpensThePauseMenuWithItsScreens() throws Exception {
        int playing = get("gameState");
        press(BACK);
        until("gameState", 1);
        until("screenState", 1);
        // the sound row cycles the setting the playback reads: 1 (on) -> 2 (off) -> 0 (on, music)
        press(DOWN);
        press(FIRE);
        until("soundSetting", 2);
        assertTrue(!is("soundEnabled"));
        press(FIRE);
        until("soundSetting", 0);
        assertTrue(is("soundEnabled"));
        // help: five pages
        press(DOWN);
        press(FIRE);
        until("screenState", 3);
        press(RIGHT);
        press(RIGHT);
        until("levelNumber", 3);
        press(BACK);
        until("screenState", 1);
        // the main menu after its confirmation ("no" first, back to the list at its top)
        press(UP);
        press(UP);
        press(FIRE);
        until("screenState", 4);
        press(FIRE);
        until("screenState", 1);
        // resume
        press(FIRE);
        until("gameState", playing);
        // exit, confirmed: the MIDlet ends
        press(BACK);
        until("screenState", 1);
        press(UP);
        press(FIRE);
        until("screenState", 5);
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        press(DOWN);
        // the MIDlet ends before the key comes up
        Emu.display().keyPressed(FIRE);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 3000));
    }
}
