import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played as a user plays it, from the main menu into the farm (game scene 8): its
 * tutorial, then the map, the shop, the workers' commands, a unit's menu, gold and experience.
 * Each test takes the next step; the keys drive the game's pointer (GameCanvas.3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6;
    static Class game;

    static int value(String field) throws Exception {
        return ((Number) Emu.get(game, field)).intValue();
    }

    static int value(Object unit, String field) throws Exception {
        return ((Number) Emu.get(unit, field)).intValue();
    }

    static Object unit(int id) throws Exception {
        return ((Object[]) Emu.get(game, "units"))[id];
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) Emu.get(game, field)).booleanValue();
    }

    static void until(final String field, final int value) throws Exception {
        assertTrue(field + " " + value + ", not " + value(field), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return value(field) == value;
            }
        }, 15000));
    }

    static void until(Emu.Check check) throws Exception {
        assertTrue(Emu.waitFor(check, 15000));
    }

    /** Presses a key once the game takes input again (a screen or a message box holds it off a few frames). */
    static void press(int key) throws Exception {
        until("inputDelay", 0);
        Emu.key(key);
    }

    static Object call(Class c, String name, Class[] types, Object[] args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Calls a method of an object (a unit, the game's instance), as call does a static one. */
    static Object on(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Waits until the scene has set itself up and then for n more frames. */
    static void frames(int n) throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return Emu.get(game, "viewBounds") != null;
            }
        }, 5000));
        final int frame = value("frameNumber") + n;
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                return value("frameNumber") >= frame;
            }
        });
    }

    /**
     * Holds a direction key until the pointer's coordinate (cursorScreenX or cursorScreenY, 10 px a frame) is
     * within a step of the goal, or the camera has moved far enough; then lets it go.
     */
    static void hold(int key, Emu.Check done) throws Exception {
        until("inputDelay", 0);
        Emu.display().keyPressed(key);
        Emu.waitFor(done, 3000);
        Emu.display().keyReleased(key);
        until("keyMask", 0);
    }

    /** Moves the pointer to the screen point (10 px steps away, off the edges where keys scroll the view). */
    static void pointer(final int x, final int y) throws Exception {
        for (int i = 0; i < 20 && (value("cursorScreenX") != x || value("cursorScreenY") != y); i++) {
            // a message box that came up meanwhile (a level reached) holds the pointer
            answerBoxes();
            final String axis = value("cursorScreenX") != x ? "cursorScreenX" : "cursorScreenY";
            final int goal = axis.equals("cursorScreenX") ? x : y;
            final int from = value(axis);
            int key = axis.equals("cursorScreenX") ? (goal > from ? RIGHT : LEFT) : (goal > from ? DOWN : UP);
            hold(key, new Emu.Check() {
                public boolean ok() throws Exception {
                    return Math.abs(value(axis) - goal) <= 10 && value(axis) != from;
                }
            });
        }
        assertEquals(x, value("cursorScreenX"));
        assertEquals(y, value("cursorScreenY"));
    }

    /** The point nearest to goal that the pointer's coordinate reaches in 10 px steps. */
    static int near(String axis, int goal) throws Exception {
        int from = value(axis);
        return from + Math.round((goal - from) / 10f) * 10;
    }

    /** Scrolls the view until the map point is well inside it, then puts the pointer on it. */
    static void pointAt(final int worldX, final int worldY) throws Exception {
        settle();
        for (int i = 0; i < 4; i++) {
            final int x = worldX - value("cameraX4");
            final int y = worldY - value("cameraY3");
            // held, a direction key takes the pointer to the screen's edge, where it scrolls the view
            if (x < 30 || x > 290) {
                hold(x < 30 ? LEFT : RIGHT, new Emu.Check() {
                    public boolean ok() throws Exception {
                        int sx = worldX - value("cameraX4");
                        return sx > 100 && sx < 220;
                    }
                });
            } else if (y < 50 || y > 210) {
                hold(y < 50 ? UP : DOWN, new Emu.Check() {
                    public boolean ok() throws Exception {
                        int sy = worldY - value("cameraY3");
                        return sy > 80 && sy < 160;
                    }
                });
            } else {
                // the keys move the pointer 10 px at a time from where it is
                pointer(near("cursorScreenX", x), near("cursorScreenY", y));
                return;
            }
        }
    }

    /** Waits until the view has ended the scroll it was sent on (scrollTo, scrollToCenter). */
    static void settle() throws Exception {
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                return !flag("saveRequested");
            }
        });
    }

    /** Points at a unit (the placeholder art is a 16 px square centred on it) and presses fire. */
    static void tap(int id) throws Exception {
        Object unit = unit(id);
        pointAt(value(unit, "posX"), value(unit, "posY"));
        press(FIRE);
    }

    /** Answers each message box that comes up with its first button. */
    static void answerBoxes() throws Exception {
        frames(3);
        while (flag("dialogActive")) {
            if (value("buttonLayout") != 1 && value("dialogSelection") != 1) {
                press(RIGHT);
            }
            press(FIRE);
            frames(3);
        }
    }

    /** Opens the button bar with the left soft key, steps along it and presses the button. */
    static void button(int key, int steps) throws Exception {
        press(MENU);
        for (int i = 0; i < steps; i++) {
            press(key);
        }
        press(FIRE);
    }

    /** Taps, in the tutorial step, every ally that shows a marker, then waits for the next step. */
    static void tapMarked(int next) throws Exception {
        Object[] allies = (Object[]) Emu.get(game, "allies");
        Object[] markers = (Object[]) Emu.get(game, "dialogs");
        for (int i = 0; i < allies.length; i++) {
            if (allies[i] != null && markers[i] != null) {
                tap(value(allies[i], "id"));
            }
        }
        answerBoxes();
        until("stopThread", next);
    }

    /** Starts the MIDlet, presses the wrapper's Play and goes through the first scenes to the main menu. */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("game").toString());
        Emu.startGame("--rms", "file");
        game = Emu.mainMenu();
        assertNotNull(game);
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

    /** The tutorial a new game starts with, step by step (GameCanvas.12), into free play. */
    @Test
    public void b_theTutorialLeadsIntoFreePlay() throws Exception {
        until("gameState", 13);
        answerBoxes();
        until("stopThread", 0);
        int gold = value("gold");
        // 0: the ripe fields are harvested (crop 0's gold each), 1: ploughed at 10 each
        tapMarked(1);
        tapMarked(2);
        until("pendingGold", 0);
        assertEquals(gold + 2 * ((short[][]) Emu.get(game, "unitStats"))[0][3] - 2 * 10, value("gold"));
        // 2: the field button, 3: a field placed on the cursor's block
        button(RIGHT, 1);
        until("stopThread", 3);
        settle();
        pointer(near("cursorScreenX", value("anchorX") - value("cameraX4") + 30), near("cursorScreenY", value("anchorY") - value("cameraY3")));
        press(FIRE);
        until("stopThread", 5);
        // 5: the shop's button, 6: the first crop bought, 7: sown on the ploughed fields
        button(RIGHT, 3);
        until("stopThread", 6);
        press(FIRE);
        until("stopThread", 7);
        tapMarked(8);
        // 8-9: the farmhand's menu, its fourth action (work); 10-12: its second (sell), confirmed
        Object hand = Emu.get(game, "selectedUnit");
        tap(value(hand, "id"));
        until("stopThread", 9);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        until("stopThread", 10);
        tap(value(hand, "id"));
        until("stopThread", 11);
        press(RIGHT);
        press(FIRE);
        until("stopThread", 12);
        answerBoxes();
        until("stopThread", 15);
        // 15: the inventory's button, 16: the farmhand it holds placed again
        button(LEFT, 1);
        until("stopThread", 16);
        press(FIRE);
        until("gameState", 4);
        // a tap on it picks it up, and puts it down where it is if that is free
        Object hand2 = unit(value("selectedSlot"));
        tap(value("selectedSlot"));
        frames(3);
        if (value("stopThread") == 16) {
            carry(hand2);
        }
        until("stopThread", 17);
        until("gameState", 2);
        assertEquals(Boolean.FALSE, Emu.get(game, "demoMode"));
    }

    /** The colour the screen shows at (x, y). */
    static int screen(int x, int y) throws Exception {
        org.microemu.device.j2se.J2SEMutableImage image = (org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** The first unit of the kind and type. */
    static int find(int kind, int type) throws Exception {
        Object[] units = (Object[]) Emu.get(game, "units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && value(units[i], "kind") == kind && value(units[i], "typeId") == type) {
                return i;
            }
        }
        return -1;
    }

    /** A field whose crop is ripe (stage2 4 or 5), waiting for one to ripen. */
    static int ripeField() throws Exception {
        final int[] found = {-1};
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                Object[] units = (Object[]) Emu.get(game, "units");
                for (int i = 0; i < units.length; i++) {
                    if (units[i] != null && value(units[i], "kind") == 3 && (value(units[i], "stage2") == 4 || value(units[i], "stage2") == 5)) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits until the unit's field has the value. */
    static void until(final Object unit, final String field, final int value) throws Exception {
        assertTrue(field + " " + value + ", not " + value(unit, field), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return value(unit, field) == value;
            }
        }, 20000));
    }

    @Test
    public void c_theMapShowsItsUnitsAndScrollsWithTheKeysUpToItsEdge() throws Exception {
        settle();
        // the farmer (unit 0) stands on the map where the view shows him: the grey placeholder
        final Object farmer = unit(0);
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                return screen(value(farmer, "posX") - value("cameraX4"), value(farmer, "posY") - value("cameraY3")) == 0x808080;
            }
        });
        // the pointer at the right edge scrolls the view, which stops at the map's right edge
        final int start = value("cameraX4");
        final int edge = Math.min(value("mapTilesX") + 120, value("fadeLevel")) - 320;
        // held, the key takes the pointer to the screen's right edge, where it scrolls the view
        until("inputDelay", 0);
        Emu.display().keyPressed(RIGHT);
        until("cameraX4", edge);
        frames(5);
        assertEquals(edge, value("cameraX4"));
        Emu.display().keyReleased(RIGHT);
        assertTrue(start < edge);
        // scrolled down until the farmer is in the view's upper part, he is away from its bottom
        // edge, which the view's redraw test (collectVisible) asks when it moves down
        hold(DOWN, new Emu.Check() {
            public boolean ok() throws Exception {
                return value(farmer, "posY") - value("cameraY3") < 80;
            }
        });
        assertEquals(Boolean.TRUE, on(farmer, "awayFromBottomEdge", new Class[0], new Object[0]));
        // the field button shows the placement cursor, which the keys move a cell at a time
        button(RIGHT, 1);
        until(unit(0), "depth", 1);
        frames(2);
        int x = value("cursorX");
        int y = value("bumpCounter");
        press(DOWN);
        frames(2);
        settle();
        assertEquals(x - 1, value("cursorX"));
        assertEquals(y + 1, value("bumpCounter"));
        call(game, "toScreen", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(x - 1), Integer.valueOf(y + 1)});
        assertEquals(value("pointerX") - value("cameraX4") + 32, value("cursorScreenX"));
        // the left soft key puts the cursor away again (and opens the button bar, which it closes)
        press(MENU);
        until(unit(0), "depth", -1);
        press(MENU);
    }

    @Test
    public void d_goldAndExperienceComeInStepByStepAndALevelBringsItsUnlocks() throws Exception {
        int level = value("playerLevel");
        int field = ripeField();
        int gold = value("gold");
        int crop = ((short[][]) Emu.get(game, "unitStats"))[0][3];
        tap(field);
        // the harvest's gold goes to the pending amount and from there into the total, in steps
        java.util.Set seen = new java.util.HashSet();
        long end = System.currentTimeMillis() + 20000;
        while (value("gold") != gold + crop && System.currentTimeMillis() < end) {
            seen.add(Integer.valueOf(value("gold")));
            Thread.sleep(10);
        }
        assertEquals(gold + crop, value("gold"));
        assertTrue("steps " + seen, seen.size() >= 4);
        // a second harvest passes the level's experience: the next level comes with its unlocks
        short[][] crops = (short[][]) Emu.get(game, "unitStats");
        assertEquals(0, ((byte[]) Emu.get(game, "statLevels"))[6]);
        tap(ripeField());
        answerBoxes();
        until("playerLevel", level + 1);
        for (int row = 0; row < crops.length; row++) {
            assertEquals(crops[row][0] <= level + 1 ? 1 : 0, ((byte[]) Emu.get(game, "statLevels"))[row]);
        }
        // a level message with no unlocks to show, opened after one with them, shows none of theirs
        Class[] types = {byte.class, String.class, String.class, int.class};
        call(game, "openMessage", types, new Object[]{Byte.valueOf((byte) 5), "", "", Integer.valueOf(crops[0][0])});
        assertNotNull(Emu.get(game, "rewardCaption"));
        call(game, "openMessage", types, new Object[]{Byte.valueOf((byte) 5), "", "", Integer.valueOf(((short[][]) Emu.get(game, "armorTable"))[0][0])});
        assertEquals(null, Emu.get(game, "rewardCaption"));
        answerBoxes();
    }

    static int placedField;

    static int count(int kind) throws Exception {
        int n = 0;
        Object[] units = (Object[]) Emu.get(game, "units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && value(units[i], "kind") == kind) {
                n++;
            }
        }
        return n;
    }

    static Object invoke(String name, int a, int b) throws Exception {
        return call(game, name, new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(a), Integer.valueOf(b)});
    }

    /** Gold once what is pending has come in. */
    static int settledGold() throws Exception {
        // a message box (a level reached) holds the game, and its gold with it
        answerBoxes();
        until("pendingGold", 0);
        return value("gold");
    }

    /** Opens the shop (button 5) on its third tab, the animals. */
    static void openAnimals() throws Exception {
        button(RIGHT, 3);
        until("gameState", 3);
        press(UP);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        until("menuTab", 2);
    }

    @Test
    public void e_aFieldAndAnAnimalArePlacedOnFreeBlocksAndPaidAndOneTooDearIsRefused() throws Exception {
        // the field button: a field on the cursor's 4x4 block, once it is free, for 10
        int gold = settledGold();
        int fields = count(3);
        button(RIGHT, 1);
        until(unit(0), "depth", 1);
        frames(2);
        for (int i = 0; i < 10 && flag("placementBlocked"); i++) {
            press(UP);
            frames(2);
        }
        final int x = value("cursorX");
        final int y = value("bumpCounter");
        // (the button's fire, let go, readied the cursor)
        press(FIRE);
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                return (placedField = find3(x, y)) > 0;
            }
        });
        assertEquals(fields + 1, count(3));
        assertEquals(gold - 10, settledGold());
        press(MENU);
        until(unit(0), "depth", -1);
        press(MENU);
        // the shop (button 5), its third tab (animals), the first: carried with the pointer to a
        // free block and put down there, for its price
        short[][] animals = (short[][]) Emu.get(game, "tileMap");
        openAnimals();
        press(FIRE);
        until("gameState", 4);
        Object animal = unit(value("selectedSlot"));
        carry(animal);
        until("gameState", 2);
        assertEquals(Boolean.TRUE, Emu.get(animal, "placed"));
        assertEquals(gold - 10 - animals[0][2], settledGold());
        // the second animal costs more than there is: the shop says so and takes nothing
        answerBoxes();
        openAnimals();
        press(RIGHT);
        press(FIRE);
        frames(3);
        assertEquals(Boolean.TRUE, Emu.get(game, "dialogActive"));
        assertEquals(invoke("getText", 2093, 2), Emu.get(game, "messageText"));
        answerBoxes();
        assertEquals(3, value("gameState"));
        press(-7);
        until("gameState", 2);
        assertEquals(gold - 10 - animals[0][2], settledGold());
    }

    /**
     * Carries the unit that follows the pointer (drag and drop, GameCanvas.6 updateInput) to a
     * block the pointer can reach where it is free, and puts it down there.
     */
    static void carry(Object unit) throws Exception {
        int w = value(unit, "width");
        int h = value(unit, "height");
        int[] free = null;
        for (int sy = 80; free == null && sy <= 200; sy += 20) {
            for (int sx = 60; free == null && sx <= 260; sx += 20) {
                int px = near("cursorScreenX", sx);
                int py = near("cursorScreenY", sy);
                invoke("computeScreenDelta", value("cameraX4") + px, value("cameraY3") + py);
                int tx = value("gridU") + ((Integer) call(game, "computeDeltaX", new Class[]{int.class}, new Object[]{Integer.valueOf(w)})).intValue();
                int ty = value("gridV") + ((Integer) call(game, "computeDeltaY", new Class[]{int.class}, new Object[]{Integer.valueOf(h)})).intValue();
                Boolean blocked = (Boolean) call(game, "isAreaBlocked", new Class[]{int.class, int.class, int.class, int.class},
                        new Object[]{Integer.valueOf(tx), Integer.valueOf(ty), Integer.valueOf(w), Integer.valueOf(h)});
                if (tx >= 0 && ty >= 0 && tx + w <= value("mapSize") && ty + h <= value("mapSize") && !blocked.booleanValue()) {
                    free = new int[]{px, py, tx, ty};
                }
            }
        }
        assertNotNull(free);
        pointer(free[0], free[1]);
        until(unit, "tileX", free[2]);
        until(unit, "tileY", free[3]);
        press(FIRE);
    }

    /** The field whose corner is the tile. */
    static int find3(int x, int y) throws Exception {
        Object[] units = (Object[]) Emu.get(game, "units");
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && value(units[i], "kind") == 3 && value(units[i], "tileX") == x && value(units[i], "tileY") == y) {
                return i;
            }
        }
        return 0;
    }

    @Test
    public void f_theFarmerWalksToTheFieldsHisCommandsAreForAndPloughsSowsAndHarvestsThem() throws Exception {
        final Object field = unit(placedField);
        short[][] crops = (short[][]) Emu.get(game, "unitStats");
        // placing the field queued its ploughing: the farmer walks there (PathFinder) and ploughs
        until(field, "stage2", 1);
        assertEquals(value(field, "tileX") + 3, value(unit(0), "tileX"));
        assertEquals(value(field, "tileY") + 2, value(unit(0), "tileY"));
        // a ploughed field opens the shop's seeds; the crop chosen is sown on it, for its price
        int gold = settledGold();
        tap(placedField);
        until("gameState", 3);
        press(FIRE);
        until("gameState", 2);
        until(unit(0), "depth", 2);
        int crop = value("activeIndex");
        tap(placedField);
        until(field, "stage2", 3);
        assertEquals(crop, value(field, "stage"));
        assertEquals(gold - crops[crop][1], settledGold());
        // it grows ripe, and its harvest pays the crop's gold
        until(field, "stage2", 4);
        tap(placedField);
        until(field, "stage2", 0);
        assertEquals(gold - crops[crop][1] + crops[crop][3], settledGold());
        // a ploughing queued where the ring of commands wraps, with moves in its last slot and its
        // first behind it, is carried out
        Emu.set(game, "paused", Boolean.TRUE);
        int last = ((int[]) Emu.get(game, "commandTarget")).length - 1;
        Emu.set(game, "commandTail", Integer.valueOf(last - 1));
        Emu.set(game, "commandIndex", Integer.valueOf(last - 1));
        Object[][] commands = {{Integer.valueOf(1), Integer.valueOf(placedField)}, {Integer.valueOf(0), Integer.valueOf(-1)}, {Integer.valueOf(0), Integer.valueOf(-1)}};
        for (int i = 0; i < commands.length; i++) {
            on(Emu.get(game, "instance"), "enqueueEvent", new Class[]{int.class, int.class, int.class, int.class},
                    new Object[]{Emu.get(field, "posX"), Emu.get(field, "posY"), commands[i][0], commands[i][1]});
        }
        Emu.set(game, "paused", Boolean.FALSE);
        until(field, "stage2", 1);
    }

    @Test
    public void g_aUnitsMenuOpensOnItAndRunsTheActionChosen() throws Exception {
        final int id = find(2, 12);
        Object hand = unit(id);
        tap(id);
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                return flag("unitMenuOpen") && value("attackMode") == 33 && value("menuUnitIndex") == id;
            }
        });
        // the view has moved so that the farmhand and its menu show
        settle();
        int x = value(hand, "posX") - value("cameraX4");
        assertTrue("at " + x, x >= 40 && x <= 280);
        // its actions: the menu's keys go to the fourth, training (order 5), which the farmer
        // carries out on it
        int[] actions = (int[]) Emu.get(game, "menuActions");
        int at = -1;
        for (int i = 0; i < value("menuActionCount"); i++) {
            if (actions[i] == 9) {
                at = i;
            }
        }
        assertTrue(at >= 0);
        for (int i = 0; i < at; i++) {
            press(RIGHT);
        }
        assertEquals(9, value("hoverPrevX"));
        int experience = value("experience") + value("pendingExperience");
        int level = value("playerLevel");
        press(FIRE);
        until(hand, "flags", value(hand, "flags") | 2);
        until("pendingExperience", 0);
        assertTrue(value("experience") == experience + 10 || value("playerLevel") > level);
        assertEquals(Boolean.FALSE, Emu.get(game, "unitMenuOpen"));
        // a building chosen while it stands low in the view: the view moves down toward the
        // margin below it (as far as the map goes)
        Object building = unit(find(1, 3));
        on(building, "centerCamera", new Class[0], new Object[0]);
        int bottom = value("pointerY") + 53 - ((Integer) on(building, "getZOffset", new Class[0], new Object[0])).intValue();
        Emu.set(game, "cameraY3", Integer.valueOf(bottom - 240 - 20));
        on(Emu.get(game, "instance"), "updateUnit", new Class[]{Emu.app("Unit")}, new Object[]{building});
        settle();
        assertTrue(bottom + " below " + value("cameraY3"), value("cameraY3") > bottom - 260);
    }

    @Test
    public void h_aWorkerBuildingFilledToItsCapacityShowsItsFullFrame() throws Exception {
        // a farmhand stored (the unit menu's action 12) until the building holds its capacity
        final Object building = unit(find(1, 3));
        Object hand = unit(find(2, 12));
        while (Boolean.FALSE.equals(on(building, "isFull", new Class[0], new Object[0]))) {
            on(building, "store", new Class[]{hand.getClass()}, new Object[]{hand});
        }
        until(new Emu.Check() {
            public boolean ok() throws Exception {
                return !((Boolean) Emu.get(building, "dirty")).booleanValue();
            }
        });
        // frames 1, 2 and 3: some, at least half and full
        assertEquals(3, on(building, "getPartAnimation", new Class[]{int.class}, new Object[]{Integer.valueOf(1)}));
    }
}
