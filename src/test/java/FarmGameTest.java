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
        }, 20000));
    }

    /** Presses a key once the game takes input again (a box or a state switch holds it off a few frames). */
    static void press(int key) throws Exception {
        until("inputDelay", 0);
        Emu.key(key);
    }

    /** The screen point of a unit: its position less the camera. */
    static int[] onScreen(Object unit) throws Exception {
        return new int[]{((Number) Emu.get(unit, "posX")).intValue() - get("cameraX4"),
                ((Number) Emu.get(unit, "posY")).intValue() - get("cameraY3")};
    }

    /** Moves the key-driven pointer (10 px a press) onto the unit, as the arrow keys do, and presses fire there. */
    static void tap(Object unit) throws Exception {
        for (int i = 0; i < 80; i++) {
            int[] at = onScreen(unit);
            int dx = at[0] - get("cursorScreenX"), dy = at[1] - get("cursorScreenY");
            if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                break;
            }
            press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
        press(FIRE);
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
        assertEquals(1, get("queueTail"));
        assertEquals(20, get("channel0Sound"));
        press(FIRE);
        untilIs("dialogActive", false);
        assertEquals(1, get("queueHead"));
        assertTrue(!is("paused"));
    }

    @Test
    public void b_theTutorialMarksTheFieldsAndGoesOnOnceEachIsTapped() throws Exception {
        // answered, the intro starts the guided steps: step 0 marks each ripe field and shows its hint
        until("gameState", 9);
        until("stopThread", 0);
        assertEquals(2, get("dialogIndex"));
        assertEquals("T3.1", Emu.get(game, "currentMessage"));
        Object[] marks = (Object[]) Emu.get(game, "dialogs");
        Object[] fields = (Object[]) Emu.get(game, "allies");
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != null) {
                tap(fields[i]);
            }
        }
        until("dialogIndex", 0);
        // the farmer harvests both; the experience makes level 2, whose box is answered
        untilIs("dialogActive", true);
        assertEquals(5, get("messageType"));
        press(FIRE);
        // then step 1 asks for the fields to be ploughed
        until("stopThread", 1);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return "T3.2".equals(Emu.get(game, "currentMessage"));
            }
        }, 3000));
    }

    @Test
    public void c_afterTheTutorialTheFirstObjectiveStartsWithItsReward() throws Exception {
        // The rest of the tutorial is PlayTest's: here it goes on at its last step (17), where the
        // guide walks up to the farmer and free play begins.
        Emu.set(game, "stopThread", Byte.valueOf((byte) 17));
        Method stage = game.getDeclaredMethod("setupStage", new Class[0]);
        stage.setAccessible(true);
        stage.invoke(Emu.get(game, "instance"), new Object[0]);
        untilIs("demoMode", false);
        until("gameState", 2);
        // objective 1 needs nothing: it starts, is taken on (state 4) and gives its reward, a planting of crop 0
        until("currentLevel", 1);
        assertEquals(4, ((int[]) Emu.get(game, "levelStates"))[1]);
        assertEquals(1, get("slotCount"));
        assertEquals(5, ((int[]) Emu.get(game, "recordKinds"))[0]);
    }

    static Object unit(int kind, int type) throws Exception {
        Object[] units = (Object[]) Emu.get(game, "units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && ((Number) Emu.get(units[i], "kind")).intValue() == kind
                    && ((Number) Emu.get(units[i], "typeId")).intValue() == type) {
                return units[i];
            }
        }
        return null;
    }

    static int at(String table, int row) throws Exception {
        return ((int[]) Emu.get(game, table))[row];
    }

    @Test
    public void d_anObjectiveCountsAPloughedFieldTheNextPlaysItsTextsOnceACropIsPlantedThenThePromptStartsAThird()
            throws Exception {
        // objective 1 counts one ploughed field: tapping the harvested field orders it
        Object field = unit(3, 5);
        tap(field);
        until("currentLevel", 2);
        assertEquals(1, at("unitLevels", 1));
        assertEquals(8, at("levelStates", 1));
        assertEquals(1, at("achievementProgress", 15));
        // objective 2 is taken on at once, with its reward, and counts a planting: the ploughed
        // field opens the shop's seeds, the first is bought and planted on it
        assertEquals(4, at("levelStates", 2));
        assertEquals(2, get("slotCount"));
        tap(field);
        until("gameState", 3);
        press(DOWN);
        press(FIRE);
        until("gameState", 2);
        tap(field);
        // met, it plays its text (state 14) in the mission box, which fire moves on after its first second
        until("gameState", 14);
        assertEquals(4147, ((int[]) Emu.get(game, "scriptTextIds"))[0]);
        assertEquals(1, at("unitLevels", 2));
        untilIs("isShowingMessage", false);
        long shown = System.currentTimeMillis();
        press(FIRE);
        until("gameState", 2);
        assertTrue(System.currentTimeMillis() - shown < get("messageDuration"));
        assertEquals(8, at("levelStates", 2));
        assertEquals(-1, get("currentLevel"));
        // the next objective waits for the player: '#' asks, and yes (the first button) starts it
        press('#');
        untilIs("dialogActive", true);
        assertEquals(32, get("messageType"));
        press(FIRE);
        until("currentLevel", 3);
        assertEquals(4, at("levelStates", 3));
    }

    @Test
    public void e_theAchievementOfTheTwoObjectivesIsReachedAndShownFromTheHudButton() throws Exception {
        // two objectives met: achievement 15 has reached its first two goals (1 and 2)
        assertEquals(2, at("achievementProgress", 15));
        // the soft key opens the HUD's buttons on 9, whose screen opens the achievements' list on fire
        press(-6);
        untilIs("altView", true);
        assertEquals(9, get("focusedButton"));
        press(FIRE);
        until("gameState", 16);
        press(FIRE);
        until("gameState", 15);
        assertEquals(1, get("page"));
        assertEquals(8, get("pageCount"));
        // four a page: 15 is on page 4
        press('3');
        press('3');
        press('3');
        until("page", 4);
        press(BACK);
        until("gameState", 2);
        assertTrue(!is("paused"));
    }

    @Test
    public void f_theSignToTheNextAreaTakesTheFarmerThereThroughTheLoadingSceneAndItsSignBack() throws Exception {
        tap(unit(9, 33));
        untilIs("dialogActive", true);
        assertEquals(6, get("messageType"));
        // "no" is preselected
        press(LEFT);
        press(FIRE);
        until("state", 1);
        until("state", 10);
        assertEquals(2, get("campaignStage"));
        // the area's own level: its leader and the sign home, none of the farm's buildings
        assertTrue(unit(4, 30) != null);
        assertTrue(unit(1, 3) == null);
        tap(unit(9, 60));
        untilIs("dialogActive", true);
        assertEquals(11, get("messageType"));
        press(LEFT);
        press(FIRE);
        until("state", 8);
        assertEquals(1, get("campaignStage"));
        assertTrue(unit(1, 3) != null);
        assertTrue(unit(4, 30) == null);
        assertEquals(3, get("currentLevel"));
        // the farm has set itself up again and takes the keys
        final int frame = get("frameNumber") + 10;
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return get("frameNumber") >= frame;
            }
        }, 5000));
    }

    @Test
    public void g_anObjectiveDoneWhileNoneIsCurrentTakesItsOwnFollowUp() throws Exception {
        short[][] rows = (short[][]) Emu.get(game, "statTable");
        int row = 35;
        while (rows[row][57] != -1 || rows[row][42] != -1) {
            row--;
        }
        int current = get("currentLevel"), state = at("levelStates", row);
        // the objective before it ended with no follow-up, so none is current
        Emu.set(game, "paused", Boolean.TRUE);
        Emu.set(game, "currentLevel", Integer.valueOf(-1));
        ((int[]) Emu.get(game, "levelStates"))[row] = 5;
        Method turn = game.getDeclaredMethod("startLevelFollowUp", int.class);
        turn.setAccessible(true);
        turn.invoke(null, Integer.valueOf(row));
        assertEquals(8, at("levelStates", row));
        ((int[]) Emu.get(game, "levelStates"))[row] = state;
        Emu.set(game, "currentLevel", Integer.valueOf(current));
        Emu.set(game, "paused", Boolean.FALSE);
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
        until("helpPage", 3);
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
