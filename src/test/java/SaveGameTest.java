import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game left for the main menu is saved in the record stores, and Continue takes it up again, also
 * on a later start of the MIDlet (deleting the save: MainMenuTest). Each test takes the next step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {
    static final int DOWN = -2, FIRE = -5;
    static Class game;

    /** Starts the MIDlet (its record stores in files of the home set below) and goes on to the main menu. */
    static void toMainMenu() throws Exception {
        Emu.startGame("--rms", "file");
        game = PlayTest.game = Emu.mainMenu();
    }

    @BeforeClass
    public static void firstStart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("save").toString());
        Locale.setDefault(Locale.ENGLISH);
        toMainMenu();
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : (target instanceof Class ? (Class) target : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object unit(int slot) throws Exception {
        return ((Object[]) Emu.get(game, "units"))[slot];
    }

    /** the fields of every unit, in slot order */
    static String units(String... fields) throws Exception {
        StringBuilder b = new StringBuilder();
        Object[] units = (Object[]) Emu.get(game, "units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                for (String f : fields) {
                    b.append(Emu.get(units[i], f)).append(' ');
                }
                b.append('|');
            }
        }
        return b.toString();
    }

    /**
     * the achievements, the harvest counts (at the end of the block that holds the objectives) and
     * the crops unlocked and marked new in the shop
     */
    static String tables() throws Exception {
        return Arrays.toString((int[]) Emu.get(game, "achievementProgress")) + Arrays.toString((int[]) Emu.get(game, "hitCounts"))
                + Arrays.toString((byte[]) Emu.get(game, "statLevels")) + Arrays.toString((byte[]) Emu.get(game, "unitCounts"));
    }

    /** kind, type, tile, and for a field its crop, growth stage and step */
    static final String[] GROWN = {"kind", "typeId", "tileX", "tileY", "stage", "stage2", "progress"};
    static String saved, savedTables;
    static long savedTicks;
    static int savedGold, savedExperience;

    @Test
    public void a_aGameLeftForTheMenuIsSavedAndContinuedOnALaterStart() throws Exception {
        PlayTest.press(FIRE);
        PlayTest.until("currentScreen", 1);
        PlayTest.press(FIRE);
        PlayTest.until("state", 8);
        PlayTest.frames(5);
        // the tutorial a new game starts with is over (its last step clears demoMode): the farm
        // is saved as a game in progress
        Emu.set(game, "demoMode", Boolean.FALSE);
        // the farm changes: gold and experience won, an achievement advanced, crop 20 unlocked, a
        // harvest of crop 1 counted, a reward of kind 7 in the item slots, a field placed and sown
        // with crop 1 as the area's records sow theirs (loadLevel), two steps grown, and a second
        // field whose sowing of crop 2 is still queued
        call(game, "addToGold", 123);
        call(game, "gainExperience", 5);
        call(game, "advanceAchievement", 3);
        call(game, "unlock", 0, 20);
        call(game, "incrementHitCount", 1);
        call(game, "pushSlot", 7, 5, 0, 1, 1);
        Class units = Emu.app("Unit");
        int field = ((Integer) call(units, "createAtTile", (byte) 3, 5, 0, 24, 4)).intValue();
        call(unit(field), "setProgress", 2);
        call(unit(field), "updateFieldState", 2);
        call(unit(field), "startCrop", 1, 0, 700L);
        int sown = ((Integer) call(units, "createAtTile", (byte) 3, 5, 0, 28, 4)).intValue();
        call(Emu.get(game, "instance"), "queueTimed", Emu.get(unit(sown), "posX"), Emu.get(unit(sown), "posY"), 2, sown, 2);
        PlayTest.frames(5);
        saved = units(GROWN);
        savedTicks = ((Long) Emu.get(unit(field), "ticks")).longValue();
        // the in-game menu's return to the main menu
        call(game, "scheduleAction", 6, true, true);
        PlayTest.until("state", 6);
        PlayTest.until("hasContinue", 1);
        savedGold = PlayTest.value("gold");
        savedExperience = PlayTest.value("experience");
        savedTables = tables();
        // the queued sowing's seed is paid back as the game is saved
        assertEquals(500 + 123 + 5, savedGold);

        toMainMenu();
        // the second entry is Continue
        assertEquals(1, ((int[]) Emu.get(game, "menuItemTypes"))[1]);
        PlayTest.press(DOWN);
        PlayTest.press(FIRE);
        PlayTest.until("state", 8);
        PlayTest.frames(1);
        assertEquals(1, PlayTest.value("campaignStage"));
        assertEquals(savedGold, PlayTest.value("gold"));
        assertEquals(savedExperience, PlayTest.value("experience"));
        assertEquals(1, PlayTest.value("playerLevel"));
        assertEquals(savedTables, tables());
        assertEquals(saved, units(GROWN));
        // the field grows on from where it was left
        long ticks = ((Long) Emu.get(unit(field), "ticks")).longValue();
        assertTrue(ticks + " after " + savedTicks, ticks >= savedTicks && ticks < savedTicks + 2000);
        assertEquals(7, ((int[]) Emu.get(game, "recordKinds"))[0]);
        assertEquals(5 + 0x48, ((int[]) Emu.get(game, "cellLinks"))[0]);
    }

    @Test
    public void b_leftByMistakeAndContinuedAgainTheFarmHoldsItsUnitsOnce() throws Exception {
        String units = units("kind", "typeId", "tileX", "tileY");
        // the in-game menu's return to the main menu, then Continue
        call(game, "scheduleAction", 6, true, true);
        PlayTest.until("state", 6);
        PlayTest.until("hasContinue", 1);
        PlayTest.press(DOWN);
        PlayTest.press(FIRE);
        PlayTest.until("state", 8);
        PlayTest.frames(1);
        assertEquals(units, units("kind", "typeId", "tileX", "tileY"));
    }
}
