/*
 * Runs the game's first launch in the emulator in a fixed order of steps. Each test goes on from
 * the screen and scene the previous one left, so the tests depend on the NAME_ASCENDING order. The
 * static game class and the temporary home, whose record stores persist between tests, are shared
 * by all of them. Most checks poll a GameCanvas field until it reaches an expected value within a
 * timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Locale;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game's first start, scene by scene, as a user goes through it: the wrapper's Play hands over to
 * GameCanvas, whose scenes follow each other on keys and timers; each test takes the next step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    static final int DOWN = -2, FIRE = -5;
    static Class game;

    /** Starts the MIDlet (record stores in files of a fresh home) and presses Play in the wrapper. */
    static void play() throws Exception {
        // The file-backed record stores live under user.home, so storedLanguage and the second
        // start in h read what the first start wrote.
        Emu.start("GameMidlet", "--rms", "file");
        final Class wrapper = Emu.app("SmsWrapperCanvas");
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                // Keys are sent only once the wrapper's menu field reaches 9, polled for up to 10
                // s.
                return ((Integer) Emu.get(wrapper, "currentMenu")).intValue() == 9;
            }
        }, 10000));
        Emu.key(DOWN);
        Emu.key(FIRE);
        game = Emu.app("GameCanvas");
    }

    @BeforeClass
    public static void firstStart() throws Exception {
        // A fresh home starts with no stores, which test a relies on when it expects -1.
        System.setProperty("user.home", Files.createTempDirectory("game").toString());
        // a phone language the game does not ship, so that it asks for one
        Locale.setDefault(new Locale("pl"));
        play();
    }

    static int state() throws Exception {
        return ((Integer) Emu.get(game, "state")).intValue();
    }

    static void until(final int state) throws Exception {
        // The failure message reports the scene actually reached when the 7 s wait runs out.
        assertTrue("scene " + state + ", not " + state(), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        }, 7000));
    }

    /** The language the game stored: record 2 of "QTEMP", -1 while there is none. */
    static int storedLanguage() throws Exception {
        // With create set to true, a missing store is created empty, so the result is -1 rather
        // than an exception.
        RecordStore rs = RecordStore.openRecordStore("QTEMP", true);
        try {
            // A store holding fewer than two records would make getRecord(2) throw
            // InvalidRecordIDException.
            return rs.getNumRecords() == 0 ? -1 : rs.getRecord(2)[0];
        } finally {
            // Closing in finally keeps the store's open count balanced even when the read throws.
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_playHandsOverToTheGameWhichBootsAndLoadsTheSplash() throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.current().getClass().getName().equals("GameCanvas");
            }
        }, 2000));
        until(2);
        assertNotNull(Emu.get(game, "spriteIndexA"));
        assertNotNull(Emu.get(game, "textRenderer"));
        assertNotNull(((Object[]) Emu.get(game, "sprites"))[0]);
        assertEquals(-1, storedLanguage());
    }

    @Test
    public void b_withNoLanguageStoredTheSplashLeadsToTheLanguageChoice() throws Exception {
        // No key is pressed here, so the splash has to move on to scene 14 by itself.
        until(14);
    }

    @Test
    public void c_theChosenLanguageIsStoredAndTheBannerFollows() throws Exception {
        Emu.key(DOWN);
        Emu.key(FIRE);
        until(3);
        // One DOWN and FIRE in the language scene is expected to store the value 1.
        assertEquals(1, storedLanguage());
        assertNotNull(Emu.get(game, "bannerImage"));
    }

    @Test
    public void d_theBannerLeadsToTheSoundMenu() throws Exception {
        until(4);
    }

    @Test
    public void e_soundOffIsChosenThenTheLogo() throws Exception {
        Emu.key(DOWN);
        Emu.key(FIRE);
        until(5);
        assertEquals(Boolean.FALSE, Emu.get(game, "soundEnabled"));
    }

    @Test
    public void f_theLogoLeadsToTheMainMenu() throws Exception {
        Emu.key(FIRE);
        until(6);
    }

    @Test
    public void g_anotherScreenPausesTheGameAndItsReturnResumesIt() throws Exception {
        Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
        Displayable canvas = Emu.current();
        display.setCurrent(new Form("call"));
        // Showing a Form hides the canvas, and initialized is expected to turn true while it is
        // hidden.
        paused(true);
        display.setCurrent(canvas);
        paused(false);
        // A stateTime value that grows within 1 s shows the scene's timer runs again.
        final int time = ((Integer) Emu.get(game, "stateTime")).intValue();
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(game, "stateTime")).intValue() > time;
            }
        }, 1000));
    }

    static void paused(final boolean paused) throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.get(game, "initialized").equals(Boolean.valueOf(paused));
            }
        }, 1000));
        // Checking again after 300 ms fails a flag that only flickered to the expected value.
        Thread.sleep(300);
        assertEquals(Boolean.valueOf(paused), Emu.get(game, "initialized"));
    }

    @Test
    public void h_aLaterStartSkipsTheLanguageChoice() throws Exception {
        // The restart keeps the same home, so the stored language is found and scene 14 is never
        // entered.
        play();
        until(2);
        // Scenes 2 and 1 are polled every 20 ms, and the next one seen must be 3.
        while (state() == 2 || state() == 1) {
            Thread.sleep(20);
        }
        assertEquals(3, state());
        assertEquals(Integer.valueOf(1), Emu.get(game, "languageId"));
    }
}
