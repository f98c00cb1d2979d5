import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game's main menu and the screens it opens, each reached with the keys a user presses. The game
 * is started with a .jad that also sets REDEEM-CODE (so the menu offers the extra page) and with a
 * save in its store; it starts again for each job that leaves the menu for good (exit, new game, continue).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static Class game;

    @BeforeClass
    public static void firstStart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("menu").toString());
        Locale.setDefault(Locale.ENGLISH);
        startWithASave();
    }

    /**
     * Starts the game with a save of hero 1 in store "Q", written while the wrapper shows Play: one
     * record as writeSaveData lays it out, twelve slots (a little-endian length, then the bytes) and the
     * two unit flags, of which only slot 1 (the hero, 40 bytes as a new game keeps it) is filled.
     */
    static void startWithASave() throws Exception {
        Emu.startGame("--rms", "file", "--propertiesjad", "src/test/resources/extra.jad");
        ByteArrayOutputStream save = new ByteArrayOutputStream();
        save.write(new byte[]{40, 0, 0, 0, 1});
        save.write(new byte[39 + 11 * 4 + 2]);
        RecordStore store = RecordStore.openRecordStore("Q", true);
        store.addRecord(save.toByteArray(), 0, save.size());
        store.closeRecordStore();
        game = Emu.mainMenu();
        assertNotNull("main menu", game);
    }

    static boolean saved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains("Q");
    }

    static int get(String field) throws Exception {
        return ((Number) Emu.get(game, field)).intValue();
    }

    static void until(final String field, final int value) throws Exception {
        assertTrue(field + " " + value + ", not " + get(field), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return get(field) == value;
            }
        }, 3000));
    }

    /** Moves the cursor to the main menu's entry of this action with up and down, and selects it. */
    static void choose(int action) throws Exception {
        int[] actions = (int[]) Emu.get(game, "menuItemTypes");
        int entry = 0;
        while (actions[entry] != action) {
            entry++;
        }
        for (int i = 0; i < 8 && get("mainMenuCursor") != entry; i++) {
            Emu.key(get("mainMenuCursor") < entry ? DOWN : UP);
        }
        Emu.key(FIRE);
    }

    @Test
    public void a_helpTurnsItsFivePagesWithLeftAndRight() throws Exception {
        choose(7);
        until("currentScreen", 5);
        assertEquals(1, get("helpPage"));
        for (int i = 0; i < 5; i++) {
            Emu.key(RIGHT);
        }
        assertEquals(5, get("helpPage"));
        Emu.key(LEFT);
        assertEquals(4, get("helpPage"));
        Emu.key(BACK);
        until("currentScreen", 0);
    }

    @Test
    public void b_theExtraPageShowsTheRedeemCode() throws Exception {
        choose(3);
        until("currentScreen", 4);
        assertEquals("4711", Emu.get(game, "menuLabel"));
        Emu.key(BACK);
        until("currentScreen", 0);
    }

    @Test
    public void c_moreGamesOpensThePromotionAndComesBack() throws Exception {
        choose(5);
        assertTrue(Emu.scene(game, 9, 3000));
        Emu.key(FIRE);
        assertTrue(Emu.scene(game, 6, 3000));
        assertEquals(0, get("currentScreen"));
    }

    @Test
    public void d_theSoundRowCyclesOffVariantAndOn() throws Exception {
        choose(6);
        until("currentScreen", 3);
        assertEquals(0, get("highlightedRow"));
        int[] settings = {2, 0, 1};
        for (int i = 0; i < settings.length; i++) {
            Emu.key(FIRE);
            assertEquals(settings[i], get("soundSetting"));
            // what playCue reads
            assertEquals(Boolean.valueOf(settings[i] != 2), Emu.get(game, "soundEnabled"));
        }
    }

    @Test
    public void e_aboutShowsTheMidletVersion() throws Exception {
        // with a save the rows are sound, delete save, language and about
        for (int i = 0; i < 3; i++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        until("currentScreen", 8);
        assertTrue((String) Emu.get(game, "label"), ((String) Emu.get(game, "label")).endsWith("1.0.0"));
        Emu.key(BACK);
        until("currentScreen", 3);
    }

    @Test
    public void f_theLanguageIsChosenInItsSceneAndTheOptionsFollow() throws Exception {
        Emu.key(UP);
        Emu.key(FIRE);
        assertTrue(Emu.scene(game, 14, 3000));
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.scene(game, 6, 3000));
        assertEquals(1, get("languageId"));
        assertEquals(3, get("currentScreen"));
    }

    @Test
    public void g_theSaveIsDeletedFromTheOptionsAfterAConfirmation() throws Exception {
        Emu.key(UP);
        Emu.key(FIRE);
        until("currentScreen", 9);
        // the cursor starts on "no"
        Emu.key(DOWN);
        Emu.key(FIRE);
        until("currentScreen", 3);
        assertEquals(0, get("hasContinue"));
        assertTrue(!saved());
        Emu.key(BACK);
        until("currentScreen", 0);
        // Continue has given way to New game
        assertEquals(2, ((int[]) Emu.get(game, "menuItemTypes"))[1]);
    }

    @Test
    public void h_backFromTheHeroChoiceReturnsToTheMenu() throws Exception {
        choose(2);
        until("currentScreen", 1);
        Emu.key(BACK);
        until("currentScreen", 0);
        assertEquals(6, get("state"));
    }

    @Test
    public void i_exitAsksThenEndsTheMidlet() throws Exception {
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        choose(9);
        until("currentScreen", 7);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 3000));
    }

    @Test
    public void j_startOverwritesTheSaveOnlyAfterAConfirmationThenTheChosenHeroEntersTheGame() throws Exception {
        startWithASave();
        choose(0);
        until("currentScreen", 2);
        assertTrue(saved());
        Emu.key(DOWN);
        Emu.key(FIRE);
        until("currentScreen", 1);
        assertTrue(!saved());
        // the first hero
        Emu.key(FIRE);
        assertTrue(Emu.scene(game, 8, 10000));
        assertEquals(1, get("direction"));
    }

    @Test
    public void k_continueTakesTheSavedHeroTowardTheGame() throws Exception {
        startWithASave();
        choose(1);
        until("targetState", 8);
        assertEquals(1, get("state"));
        assertEquals(1, get("direction"));
        assertEquals(Boolean.FALSE, Emu.get(game, "demoMode"));
    }
}
