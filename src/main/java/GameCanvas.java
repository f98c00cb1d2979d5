/*
 * Runs the game's scene state machine: handleEvent switches on the static state and performs the
 * enter, update, paint or leave step for the active scene. Scene 1 is a shared loading scene: on
 * entry it frees the sprites of the scene being left and builds a sprite id list for targetState,
 * loads one sprite per update, then runs level setup and switches to targetState. The splash,
 * banner, sound menu, logo and promo scenes read resources, draw through the static Graphics screenGraphics,
 * and advance through scheduleAction on a timer or a key mask. All state is held in static fields
 * shared across scenes, so a scene's entry code relies on what earlier scenes left in them.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also implements Runnable; handleEvent below keeps every scene's data in static
 * fields rather than instance fields, and only the loadFinished flag is per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen size in pixels, used for full-screen fills, the loading bar width and the placement
     * of text and sprites.
     */
    static final int screenWidth = 320;
    static final int screenHeight = 240;
    private static int splashX;
    private static int splashY;
    private static boolean moreGamesOn;
    /**
     * Gates the player, animation, quest-timer, entity-think and world updates in phase 1, and the
     * world redraw in phase 2 unless fullRedraw is set. Cleared whenever the pause menu returns to
     * the game.
     */
    /**
     * When set, updateState returns at once and the state machine stays exactly where it was.
     */
    /**
     * openMessage sets this while a box is up; closeMessage clears it unless immediateMessages is
     * set.
     */
    /** Set while the game is paused */
    private static boolean paused;
    private static boolean interruptPending;
    /**
     * Index of the active scene that handleEvent switches on; 6 goes to updateMainMenu, 8 and 10
     * to 13 go to updateGame, and 14 goes to updateLanguageSelect.
     */
    public static int state;
    /**
     * Read when the loading scene is entered: a value of 10, 11, 12 or 13 picks the level sprite
     * list whose sprites are released.
     */
    private static int previousScene;
    /**
     * Compared against 4800 by the splash and banner scenes to decide when to move on.
     */
    private static int stateTime;
    /**
     * Scene that the loading scene prepares data for and switches to once every listed sprite is
     * loaded.
     */
    private static int targetState;
    private static boolean exitPending;
    private static boolean soundMenuReset;
    private static Sprite backgroundSprite;
    private static Sprite cursorSprite;
    private static Sprite textRenderer;
    private static boolean soundEnabled;
    private static int soundSetting;
    private static int menuSelection;
    /**
     * Sprite ids that the loading scene loads, one per update; each id is also the slot in sprites
     * that receives the result.
     */
    private static int[] loadList;
    /**
     * When true, the next loading update that shows the loading screen reads the map data from
     * resource "/17", then clears the flag.
     */
    private static boolean commonDataPending;
    /**
     * Indexed by fixed ids: 8 draws the debug text backdrop, and 56 to 59 hold the reward icon
     * framesets for monsters, buildings, decorations and items.
     */
    /**
     * Table indexed by sprite id; the loading scene fills slots and the release loops set them
     * back to null.
     */
    static Sprite[] sprites;
    /**
     * Position in loadList of the next sprite to load; loading is complete when loadIndex plus
     * loadOffset reaches loadCount.
     */
    private static int loadIndex;
    private static int loadOffset;
    private static int loadCount;
    private static int loadCursor;
    private static int currentGoal;
    /**
     * Set for targets 8 and 10 to 13 so the completion step runs level setup; cleared each time
     * the loading scene is entered.
     */
    private static boolean needsLevelInit;
    /**
     * Number of update ticks counted for the progress bar, capped at loadCount minus 25, with a
     * minimum cap of 1.
     */
    private static int loadProgress;
    /**
     * Wall-clock start of the current wait in milliseconds; 0 means it has not been stamped yet
     * and the next update stamps it.
     */
    private static long stateStartTime;
    private static long splashDuration;
    /**
     * Set on each load toward scene 8 so that the map geometry is computed once, in the completion
     * step of that load.
     */
    private static boolean levelSetupPending;
    /**
     * Enables the loading screen clear, the random tip and the progress bar; cleared when the
     * loading scene is left.
     */
    private static boolean showLoadingScreen;
    private static String loadingTip;
    private boolean loadFinished;
    /**
     * Map bytes read from resource "/17": mapData from block 0, mapDimensions holding width at
     * index 0 and height at index 2, and mapLayerData from block 2.
     */
    public static byte[] mapData;
    private static byte[] mapDimensions;
    private static byte[] mapLayerData;
    private static Sprite mapSprite;
    /**
     * Sprite ids loaded for scene 8 the first time it is entered; also walked to release game
     * sprites when the load targets scene 6.
     */
    private static int[] gameSpriteIds;
    /**
     * Sprite lists of scenes 10 to 13, saved when the loading scene is left so a later load from
     * that scene can release them.
     */
    private static int[] level2SpriteIds;
    private static int[] level3SpriteIds;
    private static int[] level4SpriteIds;
    private static int[] level5SpriteIds;
    private static byte splashFrame;
    private static Image bannerImage;
    private static Sprite logoSprite;
    /**
     * In step 7, rows are indexed by activeIndex and column 1 holds the price that is checked with
     * canAfford and then charged.
     */
    public static short[][] unitStats;
    /**
     * Per-type rows located by findUnitRow; column 3 is the price checked and charged for menu
     * action 4.
     */
    /**
     * Rows are found with findUnitRow from a unit's typeId, and column 3 is the price charged in
     * step 9.
     */
    /**
     * Rows are found with findUnitRow(typeId); showUnitInfo reads column 4 as a per-count
     * multiplier.
     */
    public static short[][] unitCosts;
    public static short[][] buildingTemplates;
    /**
     * Rows come from structureRow. Column 2 is charged and column 4 is credited when a kind-6 unit
     * is placed in action mode 2.
     */
    /**
     * Rows located by findEffectRow; column 3 is the amount passed to queueGold when a unit
     * is removed by action 3, and it replaces the token XXX in the kind-6 info text.
     */
    public static short[][] tileMap;
    /**
     * Once true, later loads toward scene 8 use an empty sprite list instead of gameSpriteIds.
     */
    private static boolean gameSpritesLoaded;
    public static boolean resumeLevel;
    private static Dialog activeDialog;
    /**
     * Number of tiles along each map side, read from byte 105 of levelHeader unless in sandbox
     * mode; it drives the world size, origin and mapSize.
     */
    private static byte mapScale;
    private static int worldWidth;
    private static int worldHeight;
    private static int tileWidth;
    private static int tileHeight;
	/**
	 * Four values in the order originX, originY, mapTilesX, originY, rebuilt on each setupLevel
	 * call.
	 */
    /**
     * Two points on the row at originY: the left one at originX and the right one at mapTilesX.
     */
    private static int[] anchorPoints;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Tile x of the placement cursor; bumpCounter holds its tile y. Both are passed through
     * clampPosition every frame in placement mode.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Tile that unit 0 is currently stepping onto; savedCellState holds that tile's earlier value so
     * it can be written back later.
     */
    private static int targetX;
    private static int targetY;
    public static int currentLevel;
    private static byte gameType;
    private static int frameCounter;
    /**
     * Side of the square tile map; a spawn candidate is accepted only when 0 ≤ tileX, tileY <
     * mapSize.
     */
    /**
     * Width and height of the square tile map; cursor tiles count as on the map from 0 to mapSize
     * - 1.
     */
    /**
     * Side length of the square map; inMap accepts 0 to mapSize-1 on both axes.
     */
    /**
     * Four times mapScale, passed to initMap together with originX and originY.
     */
    public static int mapSize;
    private static int streamOffset;
    public static boolean sandboxMode;
    /**
     * In cases 0, 1, 7 and 14 of setupStage, entries share their index with allies, so the array
     * can have gaps and dialogIndex counts only the filled ones.
     */
    /**
     * One marker per slot, kept parallel to allies. A slot is nulled once its task is done.
     */
    private static Dialog[] dialogs;
    private static String[] texts;
    /**
     * Scratch buffer reused by formatTime, which clears it before each use.
     */
    /**
     * Reused scratch buffer for composed strings; drawAchievementPage empties it before each text
     * it builds, so any text built from it must be taken with toString before the next use.
     */
    private static StringBuffer textBuffer;
    /**
     * Fixed 40-byte buffer; byte 0 receives gameType each time a load toward scene 8 is entered.
     */
    private static byte[] saveHeader;
    /**
     * Level header bytes: mapScale at offset 105, three ints at 106, 110 and 114, then
     * animationIds as ints from offset 118 in steps of 4.
     */
    private static byte[] levelHeader;
    private static int level2Goal;
    private static int level3Goal;
    private static int level4Goal;
    private static int level5Goal;
    private static boolean promoOpened;
    /**
     * Language index from setting slot 2; -1 means not yet chosen, and the banner scene maps 0 to
     * 8 to an image block.
     */
    private static int languageId;
    private static boolean languageNotDetected;
    private static String[] languageCodes;
    /**
     * Selected sound menu row: 5 marks the first item and 6 the second.
     */
    private static byte soundMenuChoice;
    /**
     * Screen pixel of tile (0,0); every projection, computeBox and toGrid work relative to it.
     */
    public static int originX;
    public static int originY;
    private static int mapTilesX;
    private static int mapTilesY;
    /**
     * Indexed as [layout][element][value]; values 2 and 3 of an element are read as its centre x
     * and y when icons are drawn.
     */
    /**
     * One array per block of resource "/2" (22 blocks); each entry is a short record whose layout
     * is described where it is parsed.
     */
    private static short[][][] layouts;
    /**
     * Per-entry byte arrays sized to unitStats, unitCosts, buildingTemplates and tileMap, created
     * on the first level setup that finds them null.
     */
    private static byte[] statLevels;
    private static byte[] unitUnlocked;
    private static byte[] buildingLevels;
    private static byte[] heroUnlocked;
    private static byte[] unitCounts;
    private static byte[] unitNew;
    private static byte[] upgradeNew;
    private static byte[] heroNew;
    private static int[] animationIds;
    private static int levelSeed;
    private static int levelOffset;
    /**
     * Id of the highlighted panel button; the input handlers cycle it and the panel draw methods
     * compare it with each button's id.
     */
    private static int focusedButton;
    private static int gridW;
    private static int gridCol;
    /**
     * Held-key bits; bit 0x200 is tested while painting the loading scene.
     */
    private static int keysHeld;
    static GameCanvas instance;
    /**
     * Two int arrays read from objects 0 and 1 of resource "/1" when scene 0 is entered.
     */
    private static int[] spriteIndexA;
    private static int[] spriteIndexB;
    /**
     * The stream that readByte and readFully are expected to read from; loadResources swaps it
     * temporarily.
     */
    /**
     * The resource stream read when the string tables are not unpacked from blocks.
     */
    private static InputStream resourceStream;
    private static short resourceId;

    // phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleEvent(int phase) {
        // Each case handles all four phases of its scene; a break that leaves the outer switch
        // ends the method the same way as a return.
        switch (state) {
            case 0:
                {
                    // Scene 0 entry reads the two index arrays from resource "/1"; any exception
                    // is printed and entry carries on with whatever was assigned.
                    if (phase == 0) {
                        try {
                            setArchiveName("/1");
                            spriteIndexA = (int[]) loadTable(0);
                            spriteIndexB = (int[]) loadTable(1);
                            resetStream();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // initGame runs only while textRenderer is still null, so entering scene 0
                        // again does not reinitialize the game.
                        if (textRenderer == null) {
                            // The tables every scene shares are created once, when the game boots;
                            // input flows from then on, and the first loading screen reads "/17".
                            sprites = new Sprite[133];
                            units = new Unit[160];
                            // collectVisible's buckets, one place for each unit slot
                            updateList = new Unit[160];
                            drawList = new Unit[160];
                            overlayList = new Unit[160];
                            enemyUnits = new Unit[160];
                            // the 50-slot record ring of the inventory (pushSlot, handlePickerKeys)
                            recordKinds = new int[50];
                            cellLinks = new int[50];
                            recordFlags = new int[50];
                            ammoCount = new int[50];
                            recordModes = new int[50];
                            textBuffer = new StringBuffer();
                            trailX = new int[30];
                            trailY = new int[30];
                            cursorTarget = new int[4];
                            spriteBounds = new int[4];
                            queuedTypes = new byte[10];
                            queuedTitles = new String[10];
                            queuedTexts = new String[10];
                            messageValues = new int[10];
                            mapDimensions = new byte[4];
                            languageCodes = new String[]{"EN", "FR", "DE", "ES", "IT"};
                            languageNames = new String[9];
                            splashDuration = 4800;
                            // A map tile is 64x32 px: an area of mapScale tiles a side, four grid
                            // cells to a tile (see setupLevel and initMap).
                            panelWidth = 64;
                            boardHeight = 32;
                            // The game is played in story mode: gold is earned and spent, and
                            // achievements count (queueGold, isModeOne).
                            gameMode = 1;
                            commonDataPending = true;
                            inputEnabled = true;
                            initGame();
                            break;
                        }
                    } else if (phase == 1) {
                        // Scene 0 lasts a single update and then hands over to the splash scene 2.
                        scheduleAction(2, true, false);
                    }
                    return;
                }
            case 1:
                {
                    if (phase == 0) {
                        // Going to scene 6 releases every game sprite except ids 81 and 8, which
                        // stay resident, and then clears Cache; slots are nulled so a later pass
                        // does not release them twice.
                        if (targetState == 6) {
                            for (int k = 0; k < gameSpriteIds.length; k++) {
                                if (gameSpriteIds[k] != 81 && gameSpriteIds[k] != 8 && sprites[gameSpriteIds[k]] != null) {
                                    sprites[gameSpriteIds[k]].release();
                                    sprites[gameSpriteIds[k]] = null;
                                }
                            }
                            Cache.clear();
                            // the next game scene loads them again
                            gameSpritesLoaded = false;
                        }
                        // When the scene being left is a level scene 10 to 13, its saved sprite
                        // list is walked and each sprite still present is released and its slot
                        // nulled.
                        if (previousScene == 10) {
                            for (int k = 0; k < level2SpriteIds.length; k++) {
                                if (sprites[level2SpriteIds[k]] != null) {
                                    sprites[level2SpriteIds[k]].release();
                                    sprites[level2SpriteIds[k]] = null;
                                }
                            }
                        } else if (previousScene == 11) {
                            for (int k = 0; k < level3SpriteIds.length; k++) {
                                if (sprites[level3SpriteIds[k]] != null) {
                                    sprites[level3SpriteIds[k]].release();
                                    sprites[level3SpriteIds[k]] = null;
                                }
                            }
                        } else if (previousScene == 12) {
                            for (int k = 0; k < level4SpriteIds.length; k++) {
                                if (sprites[level4SpriteIds[k]] != null) {
                                    sprites[level4SpriteIds[k]].release();
                                    sprites[level4SpriteIds[k]] = null;
                                }
                            }
                        } else if (previousScene == 13) {
                            for (int k = 0; k < level5SpriteIds.length; k++) {
                                if (sprites[level5SpriteIds[k]] != null) {
                                    sprites[level5SpriteIds[k]].release();
                                    sprites[level5SpriteIds[k]] = null;
                                }
                            }
                        }
                        // These resets let the completion check and level setup run again for this
                        // load; without them a finished earlier load would skip straight to the
                        // transition.
                        this.loadFinished = false;
                        needsLevelInit = false;
                        loadProgress = 0;
                        switch (targetState) {
                            case 2:
                                // Target 2 loads three sprites.
                                loadCount = (loadList = new int[]{0, 78, 113}).length;
                                break;
                            case 4:
                            case 14:
                                // Targets 4 and 14 parse resource "/2" into layouts before loading
                                // their five sprites.
                                setArchiveName("/2");
                                for (int block = 0; block < 22; block++) {
                                    byte[] data = readBlock(block);
                                    int entryCount = 0;
                                    // Counting pass: an entry takes 8 bytes, then a short count n
                                    // at entry offset 8, then n more shorts, so its size is 8 +
                                    // 2(n + 1) bytes; the update adds 8 before reading n. For
                                    // example, n = 3 gives a 16-byte entry.
                                    for (int pos = 0; pos < data.length; pos += 8, pos += readShortAt(data, pos) + 1 << 1) {
                                        entryCount++;
                                    }
                                    int offset = 0;
                                    animationFrames[block] = new short[entryCount][];
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        // Each entry becomes 5 + n shorts, which equals the 8 +
                                        // 2(n + 1) bytes counted above; reading 2 bytes per short
                                        // leaves offset at the start of the next entry.
                                        int length = 5 + readShortAt(data, offset + 8);
                                        animationFrames[block][entry] = new short[length];
                                        short[] values = animationFrames[block][entry];
                                        for (int k = 0; k < length; k++) {
                                            values[k] = readShortAt(data, offset);
                                            offset += 2;
                                        }
                                        int flags;
                                        // For a type 1 entry whose values[7] is non-negative,
                                        // values[6] of -3 or -2 is folded into values[7] as bit
                                        // 0x400 or 0x200, and values[6] is then set to 0 whatever
                                        // it held. For example, values[6] = -2 and values[7] = 5
                                        // become values[6] = 0 and values[7] = 0x205 = 517.
                                        if (values[0] == 1 && (flags = values[7]) >= 0) {
                                            switch (values[6]) {
                                                case -3:
                                                    flags |= 0x400;
                                                    break;
                                                case -2:
                                                    flags |= 0x200;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            values[6] = 0;
                                            values[7] = (short) flags;
                                        }
                                    }
                                }
                                resetStream();
                                loadCount = (loadList = new int[]{102, 73, 8, 85, 15}).length;
                                break;
                            case 6:
                                // Target 6 loads two sprites.
                                loadCount = (loadList = new int[]{85, 8}).length;
                                break;
                            case 8:
                                {
                                    // For target 8, the full gameSpriteIds list is loaded only
                                    // while gameSpritesLoaded is false; afterwards loadList is
                                    // empty, so loadCount is 0 and loading completes on the first
                                    // update.
                                    levelSetupPending = true;
                                    if (!gameSpritesLoaded) {
                                        gameSpriteIds = new int[]{132, 32, 3, 56, 1, 2, 4, 7, 8, 81, 57, 91, 47, 87, 80, 10, 9,
                                                11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 30, 31,
                                                33, 34, 35, 36, 37, 38, 40, 39, 42, 43, 44, 45, 46, 50, 49, 51, 52, 53,
                                                59, 58, 60, 61, 62, 63, 64, 65, 55, 41, 54, 66, 67, 68, 69, 70, 74, 75,
                                                72, 82, 83, 84, 86, 88, 89, 94, 90, 92, 95, 99, 100, 101, 93, 103, 108,
                                                131, 110, 112};
                                        gameSpritesLoaded = true;
                                        loadList = gameSpriteIds;
                                    } else {
                                        loadList = new int[0];
                                    }
                                    loadCount = loadList.length;
                                    currentGoal = 13;
                                    needsLevelInit = true;
                                    // The save header is reallocated only when it is missing or
                                    // not exactly 40 bytes long, so existing contents survive a
                                    // reload.
                                    if (profileBlock == null || profileBlock.length != 40) {
                                        profileBlock = new byte[40];
                                    }
                                    writeNumber(profileBlock, 0, direction);
                                    saveLevelBlock(0);
                                    break;
                                }
                            case 10:
                                {
                                    // Targets 10 to 13 share one pattern: select level pack n,
                                    // load its header, call setupLevel(n), call initMap with the
                                    // current originX, originY and mapSize, then list that level's
                                    // sprites. The list is saved on leave so the next load can
                                    // free it.
                                    selectLevelPack(2);
                                    loadHeader();
                                    setupLevel(2);
                                    initMap(originX, originY, mapSize);
                                    loadCount = (loadList = new int[]{90, 80, 89, 107, 104, 106, 105, 97, 111, 110, 74}).length;
                                    // Each level uses its own goal value; target 8 sets
                                    // currentGoal to 13 directly.
                                    currentGoal = level2Goal;
                                    needsLevelInit = true;
                                    break;
                                }
                            case 11:
                                {
                                    selectLevelPack(3);
                                    loadHeader();
                                    setupLevel(3);
                                    initMap(originX, originY, mapSize);
                                    loadCount = (loadList = new int[]{90, 80, 89, 104, 105, 106, 97, 98, 107, 108, 110, 100, 74}).length;
                                    currentGoal = level3Goal;
                                    needsLevelInit = true;
                                    break;
                                }
                            case 12:
                                {
                                    selectLevelPack(4);
                                    loadHeader();
                                    setupLevel(4);
                                    initMap(originX, originY, mapSize);
                                    loadCount = (loadList = new int[]{90, 80, 89, 104, 105, 106, 98, 107, 110, 101, 74}).length;
                                    currentGoal = level4Goal;
                                    needsLevelInit = true;
                                    break;
                                }
                            case 13:
                                {
                                    selectLevelPack(5);
                                    loadHeader();
                                    setupLevel(5);
                                    initMap(originX, originY, mapSize);
                                    loadCount = (loadList = new int[]{90, 80, 89, 104, 105, 106, 96, 107, 109, 110, 74}).length;
                                    currentGoal = level5Goal;
                                    needsLevelInit = true;
                                    break;
                                }
                            default:
                                break;
                        }
                        // With the loading screen on, the screen is cleared once on entry and a
                        // tip string is picked with randomRange(2140, 2154) from text group 2.
                        if (showLoadingScreen) {
                            loadProgress = 0;
                            screenGraphics.setColor(34816);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            loadingTip = getText(randomRange(2140, 2154), 2);
                        }
                    }
                    if (phase == 1) {
                        if (showLoadingScreen) {
                            // The progress cap is loadCount - 25, raised to 1 when that is zero or
                            // less. For example, 11 sprites give a cap of 1, so the bar is full at
                            // once, and 40 sprites give a cap of 15.
                            loadProgress++;
                            int maxProgress;
                            if ((maxProgress = loadCount - 25) <= 0) {
                                maxProgress = 1;
                            }
                            if (loadProgress > maxProgress) {
                                loadProgress = maxProgress;
                            }
                            // The common map data is read once, inside the loading-screen branch.
                            // Block 1's first two bytes give the width and height, which are
                            // copied to mapDimensions indices 0 and 2 with indices 1 and 3 zeroed.
                            // An exception skips the remaining reads, but the flag is still
                            // cleared, so the read is not retried.
                            if (commonDataPending) {
                                try {
                                    setArchiveName("/17");
                                    mapData = readBlock(0);
                                    byte[] size;
                                    mapWidth = (size = readBlock(1))[0];
                                    mapHeight = size[1];
                                    mapDimensions[0] = (byte) mapWidth;
                                    mapDimensions[1] = 0;
                                    mapDimensions[2] = (byte) mapHeight;
                                    mapDimensions[3] = 0;
                                    mapLayerData = readBlock(2);
                                    byte[] spriteData = readBlock(11);
                                    (mapSprite = new Sprite()).load(spriteData, 0);
                                    // The palette cache is built only when the map sprite has
                                    // palettes; finish runs either way.
                                    if (mapSprite.paletteCount() > 0) {
                                        int palette = mapSprite.getPalette();
                                        mapSprite.buildCache(palette, 0, -1, -1);
                                    }
                                    mapSprite.finish();
                                    resetStream();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                commonDataPending = false;
                            }
                        }
                        // Loads one sprite per update. Resource "/5" is opened before the first id
                        // and closed right after the last, so loadSprite reads from that open
                        // stream. A non-zero loadOffset or an empty list skips this block.
                        if (loadOffset == 0 && loadCount != 0) {
                            if (loadIndex == 0) {
                                setArchiveName("/5");
                            }
                            if (loadIndex < loadList.length) {
                                sprites[loadList[loadIndex]] = loadLayer(loadList[loadIndex]);
                                loadIndex++;
                            }
                            if (loadIndex == loadList.length) {
                                resetStream();
                            }
                        }
                        // The loadFinished flag makes this completion block run once per load, even
                        // though updates continue until the transition.
                        if (loadIndex + loadOffset == loadCount && !this.loadFinished) {
                            if (needsLevelInit) {
                                // Each level starts with an empty command ring.
                                resetQueue();
                                // Target 8 performs first-level setup. The inner check on
                                // levelSetupPending means the geometry below is computed only on
                                // the load that set the flag.
                                if (targetState == 8) {
                                    System.out.println("1111111111111111111111111111111111");
                                    if (targetState == 8 && levelSetupPending) {
                                        // Outside sandbox mode, mapScale comes from byte 105 of
                                        // pack 1's header; in sandbox mode only the string table
                                        // is loaded, and mapScale keeps its previous value.
                                        if (!demoMode) {
                                            selectLevelPack(1);
                                            actionCode = saveBuffer2[105];
                                        } else {
                                            loadStringTable(getLevelSuffix(), 3);
                                            // A new game's farm has the size of every other area.
                                            setupLevel(1);
                                        }
                                        campaignStage = 1;
                                        // There is an 80-pixel margin on every side. For example,
                                        // with tileWidth 32, tileHeight 16 and mapScale 10:
                                        // worldWidth 480, worldHeight 320, originX 80, originY
                                        // 160, mapTilesX 400, mapTilesY 240, mapSize 40.
                                        fadeLevel = 160 + panelWidth * actionCode;
                                        worldLimitY = 160 + boardHeight * actionCode;
                                        originX = 80;
                                        originY = 80 + (actionCode >> 1) * boardHeight;
                                        mapTilesX = 80 + actionCode * panelWidth;
                                        mapTilesY = 80 + actionCode * boardHeight;
                                        mapSize = actionCode << 2;
                                        anchorPoints = new int[]{originX, originY, mapTilesX, originY};
                                        if (!demoMode) {
                                            // Outside sandbox mode, the saved values are restored
                                            // from levelHeader. initCounters runs first when
                                            // animationIds is null, because the loop needs the
                                            // array's length.
                                            loadHeader();
                                            if (achievementProgress == null) {
                                                resetAchievements();
                                            }
                                            unstartedJobBits = readIntAt(saveBuffer2, 106);
                                            offsetB = readIntAt(saveBuffer2, 110);
                                            offsetC = readIntAt(saveBuffer2, 114);
                                            for (int k = 0; k < achievementProgress.length; k++) {
                                                achievementProgress[k] = readIntAt(saveBuffer2, 118 + k * 4);
                                            }
                                        }
                                        initMap(originX, originY, mapSize);
                                        levelSetupPending = false;
                                    }
                                    // Slots 6 and 130 share the same object as slot 132, so the
                                    // data swap below for gameType 1 is seen through all three
                                    // ids.
                                    sprites[6] = sprites[130] = sprites[132];
                                    if (direction == 1) {
                                        setArchiveName("/16");
                                        byte[] data = readBlock(0);
                                        resetStream();
                                        sprites[132].setData(0, data);
                                        sprites[132].setState(0);
                                    }
                                    // The per-table arrays are created only when null, so values
                                    // kept from an earlier level survive a reload.
                                    if (statLevels == null) {
                                        statLevels = new byte[unitStats.length];
                                        unitCounts = new byte[unitStats.length];
                                    }
                                    if (unitUnlocked == null) {
                                        unitUnlocked = new byte[unitCosts.length];
                                        unitNew = new byte[unitCosts.length];
                                    }
                                    if (buildingLevels == null) {
                                        buildingLevels = new byte[buildingTemplates.length];
                                        upgradeNew = new byte[buildingTemplates.length];
                                    }
                                    if (heroUnlocked == null) {
                                        heroUnlocked = new byte[tileMap.length];
                                        heroNew = new byte[tileMap.length];
                                    }
                                    // The save carries the shop's marks as chunk1 to chunk7 (packBuffers,
                                    // splitSections): unlocked for its three tabs, then new (chunk4, 5
                                    // and 7 are the tabs' new marks, as clearChunkFlags clears them).
                                    chunk1 = statLevels;
                                    chunk2 = unitUnlocked;
                                    chunk3 = heroUnlocked;
                                    chunk4 = unitCounts;
                                    chunk5 = unitNew;
                                    chunk6 = upgradeNew;
                                    chunk7 = heroNew;
                                    // The grid counters start at zero for sandbox mode; otherwise
                                    // they are overwritten from tableBlock below.
                                    gridW = 0;
                                    extraB = 0;
                                    gridCol = 0;
                                    hitCounts = new int[unitStats.length];
                                    stateFlagsB = new int[unitCosts.length];
                                    moveMarker = new Dialog(sprites[7], 0, 0);
                                    // Sandbox mode starts the level directly. Otherwise objects
                                    // and tables are loaded first, then the saved counters are
                                    // restored. For example, with 3 units, cx is read from bytes
                                    // 1176 to 1187 and cy starts at 1188.
                                    if (demoMode) {
                                        // A new game has what the player's first level unlocks.
                                        applyLevelUnlocks(playerLevel, false);
                                        startLevel();
                                    } else {
                                        loadObjects();
                                        loadTables();
                                        int pos = 1164;
                                        gridCol = readIntAt(tableBlock, 1164);
                                        pos += 4;
                                        gridW = readIntAt(tableBlock, 1168);
                                        pos += 4;
                                        extraB = readIntAt(tableBlock, 1172);
                                        pos += 4;
                                        for (int k = 0; k < hitCounts.length; k++) {
                                            hitCounts[k] = readIntAt(tableBlock, pos);
                                            pos += 4;
                                        }
                                        for (int k = 0; k < stateFlagsB.length; k++) {
                                            stateFlagsB[k] = readIntAt(tableBlock, pos);
                                            pos += 4;
                                        }
                                        parseLevel();
                                        splitSections();
                                    }
                                    // saveTables writes these two under its own names as well.
                                    extraC = gridCol;
                                    extraA = gridW;
                                } else if (campaignStage == 2) {
                                    if (hasSave) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(2);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                } else if (campaignStage == 3) {
                                    if (hasSave) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(3);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                } else if (campaignStage == 4) {
                                    if (hasSave) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(4);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                } else if (campaignStage == 5) {
                                    if (hasSave) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(5);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                }
                            }
                            // Set even when no level setup ran, so menu targets also pass through
                            // this block only once.
                            this.loadFinished = true;
                        }
                        // The wait timer is stamped on the first update that reaches this point,
                        // and elapsed is measured from it in milliseconds.
                        if (stateStartTime == 0L) {
                            stateStartTime = System.currentTimeMillis();
                        }
                        long elapsed = System.currentTimeMillis() - stateStartTime;
                        // Targets 6, 8 and 10 to 13 switch once loaded, provided key mask 16416 is
                        // pressed or more than 0 ms have passed; any other target switches as soon
                        // as it is loaded. loadIndex and loadOffset are zeroed so the next load
                        // starts at the beginning of its list.
                        if (!isHeld(16416) && elapsed <= 0L || !this.loadFinished
                                || targetState != 8 && targetState != 6 && targetState != 11 && targetState != 12 && targetState != 13 && targetState != 10) {
                            if (this.loadFinished && targetState != 8 && targetState != 6 && targetState != 11 && targetState != 12 && targetState != 13 && targetState != 10) {
                                scheduleAction(targetState, false, false);
                                loadIndex = 0;
                                loadOffset = 0;
                            }
                        } else {
                            scheduleAction(targetState, false, false);
                            loadIndex = 0;
                            loadOffset = 0;
                        }
                    }
                    // The tip box is taken from layouts[14][0]: x is box[2] - 5, y is box[3],
                    // width is box[5] + 10 and height is box[6], with 10-pixel rounded corners.
                    // layouts[14] must therefore be filled before a tip is drawn.
                    if (phase == 2 && showLoadingScreen) {
                        screenGraphics.setColor(34816);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (loadingTip != null) {
                            short[] box = animationFrames[14][0];
                            screenGraphics.setColor(16503988);
                            screenGraphics.fillRoundRect(box[2] - 5, box[3], box[5] + 10, box[6], 10, 10);
                            drawLabelAt(loadingTip, 14, 0);
                        }
                        int maxProgress;
                        if ((maxProgress = loadCount - 25) <= 0) {
                            maxProgress = 1;
                        }
                        if (loadProgress > maxProgress) {
                            loadProgress = maxProgress;
                        }
                        if (loadProgress > maxProgress) {
                            if ((keyMask & 0x200) != 0 && targetState != 6) {
                                sprites[113] = null;
                            }
                        } else {
                            // The bar starts at x 10, y 215 and is 10 pixels high; its width is
                            // (loadProgress + 1) * (screenWidth - 20) / maxProgress. For example,
                            // screenWidth 240, cap 15 and progress 4 give 5 * 220 / 15 = 73
                            // pixels.
                            screenGraphics.setColor(16776960);
                            fillRect(screenGraphics, 10, 215, (loadProgress + 1) * (screenWidth - 20) / maxProgress, 10);
                        }
                    }
                    if (phase == 3) {
                        if (targetState != 8) {
                            // The list of a level target is kept under that level's field, so when
                            // this load's scene is later left, the next load can release exactly
                            // these sprites.
                            if (targetState == 10) {
                                level2SpriteIds = loadList;
                            } else if (targetState == 11) {
                                level3SpriteIds = loadList;
                            } else if (targetState == 12) {
                                level4SpriteIds = loadList;
                            } else if (targetState == 13) {
                                level5SpriteIds = loadList;
                            }
                        }
                        // loadList is dropped here, but a saved level list keeps its own
                        // reference.
                        loadList = null;
                        loadCount = 0;
                        loadCursor = 0;
                        showLoadingScreen = false;
                        loadingTip = null;
                    }
                    return;
                }
            case 2:
                {
                    if (phase == 0) {
                        // Setting slot 2 holds the language; -1 means unset. In that case the
                        // device locale is matched against languageCodes; a match is saved, and no
                        // match sets languageNotDetected.
                        languageId = readTempByte(2);
                        System.out.println(new StringBuffer().append("language before detected: ").append(languageId).toString());
                        if (languageId == -1) {
                            if ((languageId = findLocaleIndex(languageCodes)) != -1) {
                                storeFlag(2, (byte) languageId);
                            } else {
                                languageNotDetected = true;
                            }
                        }
                        System.out.println(new StringBuffer().append("language after detected: ").append(languageId).toString());
                        // The string tables of that language, or of language 0 while none is set, are
                        // read before the first scene that shows text.
                        loadAllStringTables();
                        break;
                    }
                    if (phase == 1) {
                        // splashFrame makes PromoScreen.init run once, on the first update, and it
                        // is skipped when moreGamesOn is already true.
                        if (splashFrame == 0) {
                            if (!moreGamesOn) {
                                PromoScreen.init(GameMidlet.midlet, GameMidlet.display, screenWidth, screenHeight);
                            }
                            splashFrame++;
                        }
                        // Once stateTime passes 4800, an unset language leads to the language
                        // scene 14 and a known one leads to the banner scene 3.
                        if (stateTime > 4800) {
                            if (languageId == -1) {
                                System.out.println("----------- switch to first language state --------------------");
                                // The first choice goes on to the banner, sound menu and logo.
                                inSubmenu = true;
                                scheduleAction(14, true, false);
                                break;
                            }
                            scheduleAction(3, false, false);
                            break;
                        }
                    } else {
                        if (phase == 2) {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            // The splash is sprite 0 drawn at splashX and splashY over a screen
                            // cleared to colour 0.
                            sprites[0].drawFrame(screenGraphics, 0, splashX, splashY, 0);
                            break;
                        }
                        if (phase == 3) {
                            // On leave, sprite 0 is dropped and media and other resources are
                            // freed.
                            sprites[0] = null;
                            releaseMedia();
                            freeResources();
                        }
                    }
                    return;
                }
            case 3:
                {
                    if (phase == 0) {
                        System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
                        // The banner is loaded only when bannerImage is null. languageId selects
                        // the block of resource "/19": 0 uses block 3, 1 to 4 blocks 4 to 7, and 5
                        // to 8 use blocks 8 to 11. Any other value leaves bannerImage null.
                        if (bannerImage == null) {
                            if (languageId == 0) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(3);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            if (languageId == 1) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(4);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_fr Image");
                                    break;
                                }
                            }
                            if (languageId == 2) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(5);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_de Image");
                                    break;
                                }
                            }
                            if (languageId == 3) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(6);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_es Image");
                                    break;
                                }
                            }
                            if (languageId == 4) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(7);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_it Image");
                                    break;
                                }
                            }
                            if (languageId == 5) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(8);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_it Image");
                                    break;
                                }
                            }
                            if (languageId == 6) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(9);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_it Image");
                                    break;
                                }
                            }
                            if (languageId == 7) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(10);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_it Image");
                                    break;
                                }
                            }
                            if (languageId == 8) {
                                try {
                                    setArchiveName("/19");
                                    byte[] data = readBlock(11);
                                    bannerImage = Image.createImage(data, 0, data.length);
                                    resetStream();
                                    break;
                                } catch (Exception e) {
                                    System.out.println("problem in loading banner_it Image");
                                    break;
                                }
                            }
                        }
                    } else if (phase == 1) {
                        // Clears the flag set when no locale matched during the splash scene.
                        if (languageNotDetected) {
                            languageNotDetected = false;
                        }
                        // The banner also lasts until stateTime passes 4800, then the sound menu
                        // scene 4 follows.
                        if (stateTime > 4800) {
                            scheduleAction(4, true, false);
                            break;
                        }
                    } else {
                        if (phase == 2) {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the banner's top-left
                            // corner sits at the screen origin.
                            screenGraphics.drawImage(bannerImage, 0, 0, 20);
                            break;
                        }
                        // On leave, the banner is released and sprite 78 is read from resource
                        // "/5" before media is released.
                        if (phase == 3) {
                            System.out.println("WWWWWWWWWWWWWWWWWWWWWW");
                            bannerImage = null;
                            setArchiveName("/5");
                            loadLayer(78);
                            resetStream();
                            releaseMedia();
                        }
                    }
                    return;
                }
            case 4:
                {
                    if (phase == 0) {
                        String appProperty;
                        // moreGamesOn becomes true only when the application property
                        // "more_games_status" is exactly "on"; when the property is absent, the
                        // flag keeps its value.
                        if ((appProperty = GameMidlet.midlet.getAppProperty("more_games_status")) != null) {
                            moreGamesOn = appProperty.equals("on");
                        }
                        setLabels("Example Studio SA", "Farm Tycoon");
                        // The sounds that this menu switches on are loaded here, for it and every later scene.
                        loadResources();
                        // Opens with the first item (5) highlighted.
                        soundMenuChoice = 5;
                        break;
                    }
                    if (phase == 1) {
                        // soundMenuReset re-highlights the first item on the next update.
                        if (soundMenuReset) {
                            soundMenuChoice = 5;
                            soundMenuReset = false;
                        }
                        // Key mask 49184 confirms and goes to scene 5: choosing item 5 enables
                        // sound with soundSetting 1, and item 6 disables it with soundSetting 2.
                        if (isHeld(49184)) {
                            scheduleAction(5, false, false);
                            if (soundEnabled = soundMenuChoice == 5) {
                                soundSetting = 1;
                                break;
                            }
                            soundSetting = 2;
                            break;
                        }
                        // Key mask 3332 toggles between the two rows, so both directions wrap.
                        if (isHeld(3332)) {
                            soundMenuChoice = (byte) (soundMenuChoice == 5 ? 6 : 5);
                            break;
                        }
                    } else if (phase == 2) {
                        screenGraphics.setColor(34816);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        Sprite sprite;
                        (sprite = sprites[73]).drawFrame(screenGraphics, 2, 2 - sprite.frameLeft(2), screenHeight - 2 - sprite.getFrameHeight(2) - sprite.frameTop(2), 0);
                        // Both items and the title are placed from layout block 5, in rows 0, 1
                        // and 2; the highlighted item is the one matching soundMenuChoice.
                        drawText(getText(1, 0), 5, 0, soundMenuChoice == 5);
                        drawText(getText(2, 0), 5, 1, soundMenuChoice == 6);
                        drawLabelAt(getText(0, 0), 5, 2);
                    }
                    return;
                }
            case 5:
                {
                    if (phase == 0) {
                        // The timer is zeroed on entry so the first update stamps a fresh start
                        // time.
                        stateStartTime = 0L;
                        // The logo sprite is loaded from resource "/19" only once and reused on
                        // later visits.
                        if (logoSprite == null) {
                            try {
                                setArchiveName("/19");
                                logoSprite = loadLayer(0);
                                resetStream();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        resetInput(0);
                        break;
                    }
                    if (phase == 1) {
                        // The logo scene moves to scene 6 when key mask 16416 is pressed or after
                        // splashDuration milliseconds have passed.
                        playCue(1, 1);
                        if (stateStartTime == 0L) {
                            stateStartTime = System.currentTimeMillis();
                        }
                        long elapsed = System.currentTimeMillis() - stateStartTime;
                        System.out.println(new StringBuffer().append("AAAAAAAAAAAAAAAAAA").append(elapsed).toString());
                        if (!isHeld(16416) && elapsed <= splashDuration) {
                            break;
                        }
                        scheduleAction(6, false, false);
                        break;
                    }
                    if (phase == 2) {
                        logoSprite.drawFrame(screenGraphics, 0, 100, 100, 0);
                        String text = "\u00a9 2012 EXAMPLE STUDIO";
                        int old = textRenderer.getPalette();
                        textRenderer.setPalette(3);
                        textRenderer.drawString(screenGraphics, text, screenWidth >> 1, screenHeight - 8, 3);
                        textRenderer.setPalette(old);
                        break;
                    }
                    if (phase == 3) {
                        // Leaving the logo scene calls loadStage.
                        loadStage();
                    }
                    return;
                }
            case 6:
                updateMainMenu(phase);
                return;
            case 8:
                updateGame(phase);
                return;
            case 9:
                {
                    if (phase == 0) {
                        // The promo opens only when it has not been opened before and is enabled
                        // or moreGamesOn is set. The title is text 90 without its last character,
                        // and a negative languageId is replaced by 0. An already opened promo is
                        // resumed once it reports ready.
                        if (!promoOpened && (PromoScreen.isEnabled() || moreGamesOn)) {
                            String title;
                            PromoScreen.open((title = getText(90, 0)).substring(0, title.length() - 1), languageId < 0 ? 0 : languageId);
                            break;
                        }
                        if (promoOpened && PromoScreen.isReady()) {
                            PromoScreen.resume();
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            // Key masks are tested in a fixed order and the first match wins, so
                            // the promo receives only one of codes 21, 32, 23, 24, 26 or 25 per
                            // update, or 0 when none is pressed.
                            int key = 0;
                            if (isHeld(1028)) {
                                key = 21;
                            } else if (isHeld(2304)) {
                                key = 32;
                            } else if (isHeld(4112)) {
                                key = 23;
                            } else if (isHeld(8256)) {
                                key = 24;
                            } else if (isHeld(65536)) {
                                key = 26;
                            } else if (isHeld(49184)) {
                                key = 25;
                            }
                            // Returns to the main menu scene 6 when PromoScreen.handleKey reports
                            // that it is done.
                            if (PromoScreen.handleKey(key)) {
                                scheduleAction(6, false, false);
                            }
                            break;
                        }
                        if (phase == 2) {
                            PromoScreen.paint(screenGraphics);
                        }
                    }
                    return;
                }
            // All four level scenes share updateGame; the per-level differences are set up in the
            // loading scene.
            case 10:
            case 11:
            case 12:
            case 13:
                updateGame(phase);
                return;
            // Language selection is handled entirely by updateLanguageSelect.
            case 14:
                updateLanguageSelect(phase);
                break;
            default:
                break;
        }
    }

    /**
     * Queues the next scene; update() leaves the current one and enters it after this frame. With
     * viaLoading the loading scene 1 comes first: it prepares targetState, with the loading screen
     * when showLoading is set, and then switches to it.
     */
    static void scheduleAction(int scene, boolean viaLoading, boolean showLoading) {
        if (viaLoading) {
            targetState = scene;
            showLoadingScreen = showLoading;
            nextState = 1;
        } else {
            nextState = scene;
        }
        advancePending = true;
    }

    /**
     * Builds the level of campaignStage from its records: stage n reads block n + 2 of "/17",
     * after the map blocks 0 to 2.
     */
    private void startLevel() {
        levelBlock = campaignStage + 2;
        loadLevel();
    }

    /**
     * Stops the sound still playing when the splash or banner scene is left.
     */
    private static void releaseMedia() {
        stopAllChannels();
    }

    /**
     * Lets the heap reclaim what the splash scene dropped before the menus load their sprites.
     */
    private static void freeResources() {
        System.gc();
    }

/*
 * Runs a MIDP canvas game whose state lives entirely in static fields shared by every method. The
 * platform's show and hide callbacks drive resumeGame and pauseGame, and update() latches each
 * frame's key bits before dispatching numbered events through handleEvent. Resources are always
 * read in the same order: openResource, then decodeLzmaBlock or readObject, then resetStream, as
 * loadLayer's callers initGame and loadStage do and loadLevel does directly. loadLevel walks a
 * decoded block of length-prefixed short records and turns them into units, rectangles and
 * coordinate lists. The formatting helpers share one StringBuffer, so each call clears it and only
 * the returned String survives.
 */
    private static boolean menuOpen;
    /**
     * Set by update() when it switches scene; the next update clears it and runs event 0 (entry).
     */
    private static boolean running;
    /**
     * Set by scheduleAction; update() takes it once, fires event 3 and promotes nextState into
     * state.
     */
    private static boolean advancePending;
    public static int score;
    /**
     * Receives the previous state each time update() promotes a pending value, so old and new
     * values can be compared for one transition.
     */
    private static int cameraX2;
    private static int nextState;
    /**
     * Reset to 0 on the frame that fires event 0 and increased by frameDelta every frame after, so
     * it counts time since that event.
     */
    private static int cameraY2;
    /**
     * Guards pauseGame and resumeGame, so repeated hide or show callbacks change nothing until the
     * opposite call arrives.
     */
    private static boolean suspended;
    private static boolean loaded;
    private static Sprite currentMenu;
    private static Sprite activeLayer;
    private static Sprite currentLayer;
    private static Sprite hudFont;
    private static int[] hudFontColors;
   /**
    * Index 0 is read as a special unit whose depth field steers cursor branches; empty slots are
    * null and every scan here skips them.
    */
    /**
     * Every unit by index, with null for empty slots, and a slot becomes null after a merge. The
     * depth of units[0] selects the branch in updatePlaying and handleUnitCommand: 1 runs cursor
     * placement and 2 runs the ammo and actions path.
     */
    /**
     * Indexed by unit id. Slot 0 is the unit that moveSelection walks and that removeUnit checks
     * when it clears a footprint.
     */
    /**
     * Slot 0 is the unit that updateState walks and animates. Other slots are command targets,
     * addressed by the values stored in commandTarget.
     */
    /**
     * Shared unit slots scanned by index, where null marks an empty slot; most helpers scan the
     * whole array but updateUnits stops at 160.
     */
    /**
     * Unit table indexed by the slot numbers that Unit.spawnNoPlacement returns; command targets
     * also index into it.
     */
    /**
     * Indexed by the values that mapCell returns for layer 0; the placement code treats only
     * non-null entries with kind 5 as buildings.
     */
    public static Unit[] units;
    private static boolean audioOn;
    private static int levelBlock;
    private static boolean checkTurnFlags;
    private static long endTime;
    private static String message;
    private static byte[] byteTable;
    private static int[] sceneOrderD;
    private static boolean confirmPending2;
    private static boolean isTextEntry;
    public static boolean canAct;
    /**
     * Held-key bits from the previous frame; update() copies keysHeld here before recomputing
     * keysHeld.
     */
    private static int keysDown;
    private static int heldMask;
    /**
     * Mode of the command state machine in updateState. 0 plans a route, 1 walks it, 2 starts the
     * action and 3 finishes it.
     */
    /**
     * Per frame, update() copies cellSize here and clears cellSize, so the bits removed from
     * keysHeld are the ones gathered since the last frame.
     */
    private static int frameTimer;
    /**
     * While positive, update() counts it down and leaves every key field untouched, freezing input
     * for that many frames.
     */
    private static int buildMenuIndex;
    /**
     * Bits gathered since the last frame and ORed into keysHeld by update(), which then clears it.
     */
    private static int nextPressed;
    private static int cellSize;
    private static boolean inputEnabled;
    private static int isoEndZ;
    private static int clearBuffersCount;
    private static short[] levelShorts;
    /**
     * Up to three rows of two coordinates, allocated on first use by loadLevel; each load refills
     * it from row 0.
     */
    private static int[][] attackPlan;
    private static int attackPlanLength;
    private static boolean actionDone;
    private static boolean confirmDone;
    private static byte buttonRow;
    private static String[] stringTable;
    public static byte[] blockBytes;
    public static int campaignStage;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int[] cellLinks;
    /**
     * Tile the placement cursor hops to after a placement in updatePlaying; it replaces cursorX and
     * bumpCounter when it differs from them.
     */
    public static int nextCursorX;
    /**
     * Partner of nextCursorX, the y of the hop tile; both are written only in the placement hop of
     * updatePlaying.
     */
    public static int nextCursorY;
   /**
    * Tile coordinates of stored cells, read over trailCount entries with advanceWrap; checkLevelGoals
    * resets all 30 entries to -1.
    */
    private static int[] trailX;
    private static int[] trailY;
    private static int trailCount;
    /**
     * Rows of {left, top, right, bottom} built by loadLevel, at most 40, with platformCount giving
     * the filled rows.
     */
    private static int[][] levelMatrix;
    private static int platformCount;
    /**
     * Graphics that the paint phase draws with; it must be non-null whenever a paint phase or the
     * loading scene's entry runs.
     */
    /**
     * Starts null and is passed unchanged to layoutScreen, so it must be set before the
     * achievement screen is laid out.
     */
    public static Graphics screenGraphics = null;
    static boolean initialized;
    private static long frameTime;
	/**
	 * True while a paint is in progress and from construction until run starts, so paint will not
	 * re-enter or run before the thread is up.
	 */
    private static boolean isStarting;
    private long lastFrameMillis;
    /**
     * Frame time handed to every setPartStep call during collection and drawing.
     */
	/**
	 * Milliseconds added to the message and level-unlock timers on each call.
	 */
   /**
    * Milliseconds added to messageDelay per update, used for the initial one-second hold on a
    * message.
    */
    static int frameDelta;
    private static long lastTickMillis;
    
    /**
     * Only the first call after a resume sets buttonRow and resets input, while stopSound runs on
     * every call.
     */
    public final void pauseGame() {
        stopAllChannels();
        if (!suspended) {
            suspended = true;
            buttonRow = 2;
            resetInput(0);
            // initialized makes Dialog.hasPanelAction run once per pause; resumeGame clears it.
            if (!initialized) {
                initialized = true;
                hasPanelAction();
            }
        }
    }
    
    public final void resumeGame() {
        if (suspended) {
            suspended = false;
            // loaded stays true only until the end of the next update(), which clears it, marking
            // the first frame after a resume.
            loaded = true;
            resetInput(0);
            final GameCanvas gameCanvas = this;
            if (initialized) {
                final long now;
                // All three timestamps get the same current time, so intervals measured from them
                // restart at the moment of resuming.
                GameCanvas.frameTime = (now = System.currentTimeMillis());
                GameCanvas.lastTickMillis = now;
                gameCanvas.lastFrameMillis = now;
                GameCanvas.initialized = false;
                // Not made current again here: showNotify runs as the canvas is being shown, and
                // in MicroEmulator (whose getCurrent still names the screen left) a second switch
                // to it hid and paused the game again.
                // Repainting is skipped while isStarting is set, but the canvas is still shown and
                // clearBuffers still runs.
                if (!GameCanvas.isStarting) {
                    gameCanvas.repaint();
                }
                clearBuffers();
            }
        }
    }
    
    /**
     * The platform calls this when the canvas becomes visible; the suspended guard in resumeGame
     * ignores it if no pause came first.
     */
    public final void showNotify() {
        this.resumeGame();
    }
    
    /**
     * The platform calls this when the canvas is hidden, routing into the same pause path used
     * elsewhere.
     */
    public final void hideNotify() {
        this.pauseGame();
    }
    
    /**
     * The caller must already have opened a resource; a null block gives a null result, otherwise
     * every frame is initialised with the same arguments before finishLoad.
     */
    private static Sprite loadLayer(final int index) {
        final byte[] data;
        if ((data = decodeLzmaBlock(index)) == null) {
            return null;
        }
        final Sprite sprite;
        (sprite = new Sprite()).load(data, 0);
        for (int palette = 0; palette < sprite.paletteCount(); ++palette) {
            sprite.buildCache(palette, 0, -1, -1);
        }
        sprite.finish();
        return sprite;
    }
    
    /**
     * Block 0 of the opened resource becomes the sprite and object 1 its short mapping; the stream
     * is reset before the sprite is shared as menu, both layers and text renderer.
     */
    private static void initGame() {
        Sprite.setLoadMode(false);
        setArchiveName("/3");
        currentMenu = loadLayer(0);
        final short[] mapping = (short[])loadTable(1);
        currentMenu.setMapping(mapping);
        resetStream();
        activeLayer = (currentLayer = currentMenu);
        (textRenderer = currentMenu).setPalette(0);
        Sprite.setLineBreakChar('|');
        // The HUD font is built only on the first call, so later calls reuse it with its colours
        // taken from hudFontColors at that time.
        if (hudFont == null) {
            (hudFont = new Sprite()).loadFont("/bmf_SML");
            hudFont.setFirstChar(130);
            hudFont.setLineSpacing(1);
            hudFont.setCharSpacing(1);
            hudFont.setColors(hudFontColors);
            hudFont.setPalette(0);
            Sprite.setLoadMode(true);
        }
    }
    
    /**
     * Styles 0 to 4 pass straight through; any other value, for example 7 or -1, falls back to
     * style 0.
     */
    private static void setFrame(final int style) {
        switch (style) {
            case 0: {
                textRenderer.setPalette(0);
                break;
            }
            case 1: {
                textRenderer.setPalette(1);
                break;
            }
            case 2: {
                textRenderer.setPalette(2);
                break;
            }
            case 3: {
                textRenderer.setPalette(3);
                break;
            }
            case 4: {
                textRenderer.setPalette(4);
                break;
            }
            default: {
                textRenderer.setPalette(0);
                break;
            }
        }
    }
    
    /**
     * Draws with whatever style setFrame last applied to textRenderer, so callers pick the style
     * first.
     */
    private static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        textRenderer.drawString(graphics, text, x, y, 3);
    }
    
    // Replaces the first "YYY" placeholder with the given number.
    private static String formatInt(final String text, final int value) {
        final int index = text.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (index < 0) {
            return textBuffer.toString();
        }
        textBuffer.delete(index, index + 3);
        textBuffer.insert(index, value);
        return textBuffer.toString();
    }
    
    // Replaces the first "YYY" placeholder with the given text.
    private static String formatString(final String text, final String value) {
        final int index = text.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (index < 0) {
            return textBuffer.toString();
        }
        textBuffer.delete(index, index + 3);
        textBuffer.insert(index, value);
        return textBuffer.toString();
    }
    
    /**
     * Three characters are removed where the token starts and the number goes in their place, so
     * "Lv ZZZ" with token "ZZZ" and 5 gives "Lv 5".
     */
    private static String formatAt(String text, final String token, final int value) {
        final int index = text.indexOf(token);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (index >= 0) {
            textBuffer.delete(index, index + 3);
            textBuffer.insert(index, value);
        }
        text = textBuffer.toString();
        return text;
    }
    
    /**
     * Latches input, dispatches events 0 to 3 in a fixed order, then clears the one-frame flags
     * canAct and loaded whatever happened.
     */
    private void update() {
        GameCanvas.actionDone = false;
        GameCanvas.confirmDone = false;
        if (inputDelay > 0) {
            --inputDelay;
        }
        else {
            // Example: keysHeld 01, nextPressed 10, cellSize 01 give keysDown 01, heldMask 10 and
            // keysHeld (01|10)&~01 = 10.
            repeatKeys = keyMask;
            heldMask = pressedKeys;
            releaseMask = releasedKeys;
            pressedKeys = (releasedKeys = 0);
            keyMask = (keyMask |= heldMask) & ~releaseMask;
            // With input disabled every key field is zeroed after latching, so the gathered bits
            // are still consumed and none carry into later frames.
            if (!inputEnabled) {
                repeatKeys = (heldMask = (keyMask = 0));
            }
        }
        try {
            final GameCanvas gameCanvas = this;
            // running is set only when event 3 fires, so event 0 runs once, on the frame after,
            // with the timer restarted from 0.
            if (GameCanvas.running) {
                GameCanvas.running = false;
                GameCanvas.stateTime = 0;
                gameCanvas.handleEvent(0);
            }
            // Events 1 and 2 run every frame, always in this order and always after any event 0.
            gameCanvas.handleEvent(1);
            gameCanvas.handleEvent(2);
            if (GameCanvas.advancePending) {
                gameCanvas.handleEvent(3);
                GameCanvas.advancePending = false;
                GameCanvas.running = true;
                // The current state moves into cameraX2 and the queued nextState becomes
                // state, leaving -1 as the empty marker.
                GameCanvas.previousScene = GameCanvas.state;
                GameCanvas.state = GameCanvas.nextState;
                GameCanvas.nextState = -1;
            }
            GameCanvas.stateTime += GameCanvas.frameDelta;
            Dialog.tick();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.canAct = false;
        GameCanvas.loaded = false;
    }
    
    private static void loadStage() {
        if (cursorSprite == null) {
            cursorSprite = new Sprite();
        }
        final String path;
        // languageId picks the resource; ids outside 0 to 4 use the same resource as id 0.
        switch (languageId) {
            case 0: {
                path = "/6";
                break;
            }
            case 1: {
                path = "/7";
                break;
            }
            case 2: {
                path = "/8";
                break;
            }
            case 3: {
                path = "/9";
                break;
            }
            case 4: {
                path = "/10";
                break;
            }
            default: {
                path = "/6";
                break;
            }
        }
        setArchiveName(path);
        cursorSprite = loadLayer(0);
        resetStream();
    }
    
    private void loadLevel() {
        setArchiveName("/17");
        // levelBlock selects which block of the resource holds the level, and the stream is reset
        // before the bytes are parsed.
        final byte[] data = decodeLzmaBlock(GameCanvas.levelBlock);
        resetStream();
        if (data != null) {
            int pos = 0;
            GameCanvas.attackPlanLength = 0;
            GameCanvas.platformCount = 0;
            if (data.length > 0) {
                // Each record is a length byte followed by that many little-endian shorts.
                while (pos < data.length) {
                    final byte length;
                    // Example: bytes 02 E7 03 05 00 give length 2 and the record {231 + 3*256 =
                    // 999, 5}; the high byte is sign-extended, so the shorts are signed.
                    final short[] record = new short[length = data[pos++]];
                    for (int k = 0; k < length; ++k) {
                        record[k] = (short)((data[pos++] & 0xFF) + (data[pos++] << 8));
                    }
                    // Records whose first value is 999 carry no unit; field 4 chooses whether
                    // fields 2 and 3 set lastTouchX/Y (2 or 4) or are appended to attackPlan (3).
                    if (record[0] == 999) {
                        if (record[4] == 2) {
                            GameCanvas.lastTouchX = record[2];
                            GameCanvas.lastTouchY = record[3];
                        }
                        else if (record[4] == 3) {
                            if (GameCanvas.attackPlan == null) {
                                GameCanvas.attackPlanLength = 0;
                                GameCanvas.attackPlan = new int[3][2];
                            }
                            GameCanvas.attackPlan[GameCanvas.attackPlanLength][0] = record[2];
                            GameCanvas.attackPlan[GameCanvas.attackPlanLength][1] = record[3];
                            ++GameCanvas.attackPlanLength;
                        }
                        else if (record[4] == 4) {
                            GameCanvas.lastTouchX = record[2];
                            GameCanvas.lastTouchY = record[3];
                        }
                    }
                    else if (record[0] == 998) {
                        if (GameCanvas.levelMatrix == null) {
                            GameCanvas.platformCount = 0;
                            GameCanvas.levelMatrix = new int[40][4];
                        }
                        final short x = record[2];
                        final short y = record[3];
                        final short offsetX = record[4];
                        final short offsetY = record[5];
                        final short width = record[6];
                        final short height = record[7];
                        if (GameCanvas.platformCount < 40) {
                            GameCanvas.levelMatrix[GameCanvas.platformCount][0] = x + offsetX;
                            GameCanvas.levelMatrix[GameCanvas.platformCount][1] = y + offsetY;
                            GameCanvas.levelMatrix[GameCanvas.platformCount][2] = x + offsetX + width;
                            GameCanvas.levelMatrix[GameCanvas.platformCount][3] = y + offsetY + height;
                            ++GameCanvas.platformCount;
                        }
                    }
                    else {
                        // Stays -1 unless Unit.create runs and returns, so for campaignStage 0 or
                        // above 5 no unit is built from the record.
                        int unitIndex = -1;
                        if (GameCanvas.campaignStage == 1) {
                            try {
                                resetUnit(unitIndex = Unit.createFromData(record));
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        else if (GameCanvas.campaignStage == 2 || GameCanvas.campaignStage == 3 || GameCanvas.campaignStage == 4 || GameCanvas.campaignStage == 5) {
                            // A record whose field 7 is 0 moves unit 0 to the position
                            // computeScreenDelta leaves in gridU/gridV instead of creating a
                            // unit.
                            if (record[7] == 0) {
                                computeScreenDelta(record[2], record[3]);
                                units[0].setTile(GameCanvas.gridU, GameCanvas.gridV);
                                units[0].updateSprites();
                            }
                            else if (record[7] == 5 && record[11] == 1) {
                                // The x coordinate is shifted by diagonalOffset of fields 12 to 14
                                // plus 8 before conversion, and the converted point is stored only
                                // when advanceWrap of the current size is non-zero.
                                computeScreenDelta(record[2] - squareOffset(record[12], record[13], record[14]) + 8, record[3]);
                                final int tileX = GameCanvas.gridU;
                                final int tileY = GameCanvas.gridV;
                                if (advanceWrap(GameCanvas.trailCount) != 0) {
                                    GameCanvas.trailX[GameCanvas.trailCount] = tileX;
                                    GameCanvas.trailY[GameCanvas.trailCount] = tileY;
                                    GameCanvas.trailCount = advanceWrap(GameCanvas.trailCount);
                                }
                            }
                            else {
                                try {
                                    resetUnit(unitIndex = Unit.createFromData(record));
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        if (record[7] == 5) {
                            // The amount fields are read only when the record has more than nine
                            // values.
                            if (9 < record.length) {
                                final short costId = record[8];
                                final short amount = record[9];
                                if (costId != -1 && unitIndex != -1) {
                                    units[unitIndex].setProgress(amount);
                                    units[unitIndex].updateFieldState(amount);
                                    final long cost = Unit.growTimeOf(costId);
                                    units[unitIndex].startCrop(costId, 0, 0L);
                                    // The product is computed as a long and then cast to int, so
                                    // it keeps only the low 32 bits.
                                    units[unitIndex].counter = (int)(cost * amount);
                                    if (record[15] == 0) {
                                        units[unitIndex].setSelected(true);
                                    }
                                }
                                else if (record[4] == 1 && unitIndex != -1) {
                                    units[unitIndex].mode = 1;
                                }
                            }
                            if (record[16] > 0 && unitIndex != -1) {
                                units[unitIndex].setPatrolX(record[16]);
                                units[unitIndex].setPatrolY(record[19]);
                                units[unitIndex].startPatrol();
                            }
                            if (unitIndex != -1) {
                                units[unitIndex].team = record[10];
                            }
                        }
                        if (record[6] == 6 && record[16] > 0 && unitIndex != -1) {
                            units[unitIndex].setPatrolX(record[20]);
                            units[unitIndex].setPatrolY(record[23]);
                            units[unitIndex].startPatrol();
                        }
                        if (record[6] == 6 && record[16] > 0 && unitIndex != -1) {
                            units[unitIndex].setPatrolX(record[20]);
                            units[unitIndex].setPatrolY(record[23]);
                            units[unitIndex].startPatrol();
                        }
                        // Upgrade and downgrade checks read the created unit's flags and typeId;
                        // the team is set from field 10 for every typeId except 5.
                        if (unitIndex != -1) {
                            if (units[unitIndex].isKind(1) && hasUpgrade(units[unitIndex].typeId)) {
                                rebalanceGroup(unitIndex);
                            }
                            else if (units[unitIndex].isKind(6) && hasDowngrade(units[unitIndex].typeId)) {
                                advanceUnit(units[unitIndex].typeId);
                            }
                            if (units[unitIndex].typeId != 5) {
                                units[unitIndex].team = record[10];
                            }
                            // Units of categories 1, 2 and 7 are drawn once here and marked
                            // registered.
                            if (units[unitIndex].kind == 2 || units[unitIndex].kind == 1 || units[unitIndex].kind == 7) {
                                placeUnit(units[unitIndex]);
                                units[unitIndex].placed = true;
                            }
                            // Category 2 units are locked when field 16 is 0 and take their facing
                            // from field 17.
                            if (units[unitIndex].kind == 2) {
                                if (record[16] == 0) {
                                    units[unitIndex].setSelected(true);
                                }
                                units[unitIndex].facing = record[17];
                                if (length >= 22 && record[18] == 1) {
                                    units[unitIndex].setTaskPending(true);
                                    units[unitIndex].setTargetInfo(record[19], record[20], record[21], record[22], record[2], record[3]);
                                }
                                if (length > 25) {
                                    units[unitIndex].setIdleTimer(record[25]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cleared after every load, including one whose block was missing.
        GameCanvas.checkTurnFlags = false;
    }
    
    /**
     * Opens Cache entry 0 and does nothing else.
     */
    private static void showMenu() {
        Cache.open(0);
    }

/*
 * Runs one game screen as a four-phase routine in updateGame. Phase 0 builds an area: the tile
 * layer, effect slots, the map, tutorial or quest setup, the HUD, music and the camera. Phase 1
 * advances one frame of input, dialogs, quest timers, entities and the tile view; phase 2 draws
 * that frame; phase 3 releases per-area resources. Almost all state sits in static fields shared
 * by the phases, so phase 0 must run before any update or draw. In phase 1 the pause menu and any
 * open dialog take the input first and return early, so the world stands still underneath them.
 */
/**
 * Canvas that also implements Runnable. Apart from running, the frame work in updateGame reads and
 * writes only the static fields below, so every phase sees the same state.
 */
    /**
     * Passed to TileRenderer.init and used as the right-hand limit for the virtual pointer; within
     * 20 px of it the camera scrolls instead of the pointer moving.
     */
    static final int SCREEN_WIDTH = 320;
    /**
     * Passed to TileRenderer.init and used as the bottom limit for the virtual pointer, with the
     * same 20 px edge band as the width.
     */
    static final int SCREEN_HEIGHT = 240;
    private static int frameCount;
    private static boolean exitLinkEnabled;
    private static boolean gameLoaded;
    private static boolean firstFrame;
    public static int gameSpeed;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    /**
     * When set, phase 1 forces a full redraw. In the hudMode 0 branch it opens the pause menu just
     * as the back key does. Inside confirmation submenus it resets the selection to 6 once and is
     * then cleared.
     */
    private static boolean interrupted;
    private static Sprite iconSprite;
    private static Sprite fontSprite;
    private static Sprite buttonSprite;
    private static Sprite frameSprite;
    private static int[] keyStates;
    /**
     * Cycles 0 → 1 → 2 → 0 from pause-menu entry 1. Mode 0 replays musicTrack, mode 1 keeps only
     * sound 8, and mode 2 stops all sound and clears soundOn. Closing the menu plays sound 8 only
     * when the mode is not 0.
     */
    private static int soundMode;
    private static boolean soundToggling;
    /**
     * State restored through setState when the pause menu is left by the back key or by entry 0.
     */
    private static int previousState;
    /**
     * Index 0 is the player entity and is dereferenced without a null check everywhere. Other
     * slots may be null, and every loop over them checks for that.
     */
    public static Unit[] entities;
    private static boolean entitiesLoaded;
    static Sprite[] spriteData;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static boolean messageVisible;
    private static long lastFrameTime;
	/**
	 * While true, updateScroll keeps moving the camera.
	 */
    private static boolean saveRequested;
    private static boolean loadRequested;
    private static String statusText;
    /**
     * Layer 0 is loaded only when both mapTiles and mapLayout are non-null; mapAttributes is
     * passed along as it is.
     */
    private static byte[] mapTiles;
    private static byte[] mapLayout;
    private static byte[] mapAttributes;
    private static Sprite tilesetSprite;
    /**
     * Read back from the layer 0 image right after the layer is loaded, so the value follows the
     * loaded map rather than the screen size.
     */
    static int tileImageWidth;
    static int tileImageHeight;
    private static int[] keyCodes;
    private static int[] keyTimes;
    private static int[] keyRepeat;
    private static Sprite markerSprite;
    private static Unit targetEntity;
    /**
     * Index into entities used by the answers of the state 2 dialogs (types 3 and 15) and by the
     * placement drawing in state 4; it must point at a non-null entity while those run.
     */
    private static int selectedEntity;
    private static int hoveredEntity;
    private static boolean overlayActive;
    public static short[][] creatureTable;
    public static short[][] objectTable;
    private static short[][] questTable;
    private static short[][] rewardTable;
    private static short[][] eventTable;
    private static short[][] timingTable;
    /**
     * Chooses marker 1 over marker 0 for the 4×4 cursor footprint that state 2 draws while the
     * player's state is 1.
     */
    private static boolean placementValid;
    private static boolean placementMoved;
    private static boolean touchHandled;
    private static boolean touchIgnored;
    /**
     * Entity under the press point in state 8. Edge scrolling sets it to -1, so a scroll that
     * starts on an entity never turns into a pick.
     */
    private static int pressedEntity;
    /**
     * Entity found at click time; a pick counts only when it equals pressedEntity and is above 0,
     * so the player in slot 0 can never be picked.
     */
    private static int releasedEntity;
    private static boolean scrollLocked;
    private static boolean scrollPending;
    private static int scrollSpeed;
    /**
     * Allocated with four entries at setup and set back to null at teardown.
     */
    private static int[] viewBounds;
    private static boolean dialogLocked;
    /**
     * Tile position of the placement cursor marker drawn in state 2, together with cursorTileY.
     */
    private static int cursorTileX;
    private static int cursorTileY;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static boolean cursorVisible;
    /**
     * Forces the world layers to be drawn even while paused. It is cleared as soon as they are
     * drawn, and it is set again whenever a dialog or certain tutorial steps are drawn, so the
     * next frame repaints beneath them.
     */
    private static boolean fullRedraw;
    /**
     * Set when a travel dialog is accepted but canTravel or isTravelBlocked prevents the move. It
     * is retried after a later dialog answer in area 2, and setup clears it.
     */
    private static boolean travelPending;
    private static boolean resumePending;
    /**
     * Set at setup for every area other than 1, and at teardown when activeQuest is above 1 and
     * the quest was not restarted.
     */
    public static boolean saveOnExit;
    /**
     * Deferred removal of entities[removalIndex], finished in area 1 on the first frame in which
     * the entity is inactive or not walking.
     */
    private static boolean removalPending;
    private static boolean tutorialReplay;
    private static Dialog cursorAnimation;
    private static int cursorFrame;
    private static int cursorTimer;
    private static int cursorColor;
    private static Unit player;
    private static int playerTargetX;
    private static int playerTargetY;
    private static int playerSpeed;
    private static boolean tutorialResume;
    private static boolean questRestarted;
    /**
     * When it equals 1, state 8 calls refreshWorld on every unpaused frame.
     */
    private static byte refreshMode;
    private static int pickupX;
    private static int pickupY;
    /**
     * Entity chosen by a click in state 8. A dialog of type 2 acts on it only while it is above 0
     * and non-null, and a locked pick sets it back to -1.
     */
    private static int pickedEntity;
    private static byte pickupState;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    /**
     * Virtual pointer driven by the direction keys in 10 px steps, together with screenPointerY; it
     * stays put when a press near an edge scrolls the camera.
     */
    private static int screenPointerX;
    private static int screenPointerY;
    private static int pointerSpeed;
    private static int pointerFrame;
    private static int pointerTimer;
    /**
     * World offset of the view. Screen points plus the camera give world points for entityAt, and
     * TileRenderer.setView receives it every frame.
     */
    public static int cameraX;
    public static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int cameraLimitX;
    private static int cameraLimitY;
    private static boolean pointerMoved;
    private static int[] pointerHistory;
    private static int dragStartX;
    private static int dragStartY;
    private static int overlayTimer;
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * Cleared at the start of every key-driven pointer frame, as are the released, clicked and
     * edge flags; pointerDown instead lasts from a fire press until its release.
     */
    private static boolean pointerPressed;
    private static boolean pointerHeld;
    private static boolean edgeScrolling;
    private static boolean pointerReleased;
    private static boolean pointerClicked;
    private static boolean pointerDown;
    private static int pressOriginX;
    private static int pressOriginY;
    private static int pressX;
    private static int pressY;
    private static int retreatDx;
    private static int retreatDy;
    /**
     * Frames in which key mask 16350 or 16416 was pressed; both counters return to 0 when either
     * mask is released.
     */
    private static int pressFrames;
    private static int scrollFrames;
    /**
     * Public press/release pair that mirrors the pointer; exactly one of the two is true after the
     * first press, and the coordinates are those of the last press or release.
     */
    public static boolean touchDown;
    public static boolean touchUp;
    public static int touchDownX;
    public static int touchDownY;
    public static int touchUpX;
    public static int touchUpY;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudFrame;
    private static int mapIndex;
    private static int flashColor;
    /**
     * Flash updates run only while this is positive, and fades only while fadeState is non-zero.
     */
    private static int flashTimer;
    private static int fadeLevel;
    private static int fadeState;
    private static int fadeSpeed;
    private static byte weather;
    private static int weatherTimer;
    private static boolean bannerVisible;
    private static boolean popupVisible;
    private static int bannerTimer;
    private static int[][] bannerLines;
    private static int popupTimer;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static String popupText;
    private static int endingFrame;
    private static int endingTimer;
    private static int coins;
    private static int gems;
    private static int experience;
    private static int playerLevel;
    private static boolean hudVisible;
    private static boolean skipOnFire;
    /**
     * Set to 8 (together with softkeyFocus) on the frame the back key or an interruption opens the
     * pause menu, otherwise -1. The draw phase highlights softkey 3 when it is 8.
     */
    private static int softkeyPressed;
    private static int softkeyFocus;
    /**
     * Chooses the HUD updater and drawer outside area 1 and outside the active quest's area. Value
     * 2 shows the quest HUD in the quest's area, 0 gives the back softkey, and any other value
     * gives the default HUD.
     */
    private static int hudMode;
    private static Unit[] followers;
    public static int[] statistics;
    public static boolean tutorialMode;
    /**
     * Decides at which layer tutorial overlays are drawn in phase 2: steps 6, 9, 11 and 16 go
     * above the state content, steps 2, 5, 13 and 15 go above the HUD, and the remaining steps go
     * with the world.
     */
    private static byte tutorialStep;
    private static Dialog[] tutorialAnimations;
    private static int tutorialTimer;
    private static int removalIndex;
    private static int spawnX;
    private static int spawnY;
    /**
     * Screen points tried in order through locateTile to find the tutorial spawn tile; the first
     * free one in range wins.
     */
    private static int[][] spawnCandidates;
    private static int spawnCandidateCount;
    private static int musicTrack;
    private static boolean dialogActive;
    private static byte lastDialogResult;
    private static byte dialogType;
    /**
     * A value of 1 means a single confirm button; any other value lets the selection toggle
     * between 1 and 2.
     */
    private static byte dialogButtons;
    private static String dialogTitle;
    private static String dialogText;
    private static String dialogFooter;
    private static int[][] dialogLines;
    /**
     * Answer committed on confirm: always 1 for single-button dialogs, otherwise dialogSelection.
     */
    private static byte dialogResult;
    private static byte selectedButton;
    /**
     * Parallel queues indexed by queuedDialogIndex; the entry at that index is shown once
     * dialogDelay reaches 0 and no dialog is open.
     */
    private static byte[] queuedDialogTypes;
    private static String[] queuedDialogTitles;
    private static String[] queuedDialogTexts;
    private static int[] queuedDialogParams;
    private static int queuedDialogIndex;
    private static int dialogState;
    /**
     * Frames to wait before a queued dialog is shown. It counts down only while no dialog is
     * active, and setup sets it to 2 after tutorial or quest-scene starts.
     */
    private static int dialogDelay;
    /**
     * Arms the auto-close timer. On the first frame it is seen, autoCloseTime is stamped and the
     * flag cleared; the dialog then closes more than 3000 ms later.
     */
    private static boolean autoCloseStart;
    private static boolean autoClose;
    private static long autoCloseTime;
    private static StringBuffer numberBuffer;
    private static byte[] saveData;
    /**
     * Area number. Area 1 gets deferred removal and the home HUD, areas 2–4 centre the camera on
     * the follower, and area 5 can start quest scenes. Quest rows compare their column 21 against
     * it.
     */
    public static int currentArea;
    /**
     * Tile the player walks to after accepting a quest whose column 62 is 1, together with
     * returnY.
     */
    private static int returnX;
    private static int returnY;
    /**
     * One-shot request handled at setup: the quest cursor moves to the first quest from 1 upward
     * whose status is 1, and the flag is then cleared.
     */
    private static boolean selectFirstQuest;
    /**
     * Volume set in pause submenu 3, kept within 1..5 by the key checks.
     */
    private static int volumeLevel;
    /**
     * Passed with the exit link; a negative value is sent as 0.
     */
    private static int linkParam;
    /**
     * One of four parallel 100-slot effect pools; setup fills every slot with -1, which marks it
     * free.
     */
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectType;
    private static int[] effectTimer;

    // phase 0: set up, 1: update, 2: draw, 3: tear down
    private void updateGame(int phase) {
        // Setup. The tile layer is created and loaded before its image size is read, and loadMap
        // and the tutorial or quest branches run before refreshWorld and the HUD and camera steps.
        if (phase == 0) {
            // The player's sprite is loaded only when it is missing, so entering a new area keeps
            // the existing one.
            if (units[0].parts == null) {
                units[0].initSprites();
            }
            // Cleared first so that only an area other than 1 turns it on here; teardown may still
            // set it later.
            hasSave = false;
            if (campaignStage != 1) {
                hasSave = true;
            }
            viewBounds = new int[4];
            scrollLocked = false;
            resetInput(5);
            // The renderer is set up for the full screen with 16×16 px tiles.
            TileRenderer.init(SCREEN_WIDTH, SCREEN_HEIGHT, 16, 16);
            // The units are drawn in depth order each frame (collectVisible).
            showMenu();
            if (mapData != null && mapDimensions != null) {
                TileRenderer.loadLayer(0, mapDimensions, mapData, mapLayerData, mapSprite, true, 16, 1, 1);
            }
            tileImageWidth = TileRenderer.getLayerImage(0).getWidth();
            tileImageHeight = TileRenderer.getLayerImage(0).getHeight();
            // The four pools are reallocated on every setup, so effects never carry over between
            // areas.
            effectX = new int[100];
            effectY = new int[100];
            effectType = new int[100];
            effectTimer = new int[100];
            for (int index = 0; index < 100; index++) {
                effectX[index] = -1;
                effectY[index] = -1;
                effectType[index] = -1;
                effectTimer[index] = -1;
            }
            cursorY = 0;
            focusIndex = 0;
            // Tutorial paging: 8 items per page, rounded up. With 8 items, 8 / 8 = 1 and 8 % 8 =
            // 0, so 1 page; 9 items would give 1 plus a remainder and so 2 pages.
            if (demoMode) {
                gridSize = 8;
                gridBytesPerRow = 1;
                gridStep = 1;
                gridBytesPerRow = gridSize / 8;
                if (gridSize % 8 > 0) {
                    gridBytesPerRow++;
                }
                initLevelTables();
                // Lock masks hold one bit per table row: row r is locked when its chapter column
                // differs from currentChapter(). Structures keep the chapter in column 0,
                // creatures and objects in column 1. Example: chapters 1, 2, 3 in rows 0–2 with
                // chapter 2 set bits 0 and 2, giving mask 5. An int mask separates at most 32
                // rows.
                lockedStructures = 0;
                lockedCreatures = 0;
                lockedObjects = 0;
                int chapter = playerLevel;
                for (int row = 0; row < unitStats.length; row++) {
                    if (unitStats[row][0] != chapter) {
                        lockedStructures |= 1 << row;
                    }
                }
                for (int row = 0; row < unitCosts.length; row++) {
                    if (unitCosts[row][1] != chapter) {
                        lockedCreatures |= 1 << row;
                    }
                }
                for (int row = 0; row < tileMap.length; row++) {
                    if (tileMap[row][1] != chapter) {
                        lockedObjects |= 1 << row;
                    }
                }
            }
            updateUnits();
            touchHandled = false;
            hoveredEntity = -1;
            // Fresh tutorial. The two slot values are saved, sprite 6 is assigned to both slots,
            // and the saved values are written back with -1, so only the sprite changes.
            if (demoMode && !tutorialResume) {
                int firstSlot = units[0].getPartAnimation(0);
                int secondSlot = units[0].getPartAnimation(1);
                units[0].setPartSprite(sprites[6], 0);
                units[0].setPartSprite(sprites[6], 1);
                units[0].assignPart(0, firstSlot, -1);
                units[0].assignPart(1, secondSlot, -1);
                centerOnUnit(units[0]);
                enableControls();
                // Enters state 13 and shows the type 10 dialog before the spawn tile is chosen and
                // the tutorial units appear.
                setState(13);
                queueMessage((byte) 10, getText(2092, 2), getText(3072, 3));
                // The first candidate whose tileX/tileY (read after locateTile) is inside the map
                // and whose layer 0 value is negative becomes the spawn tile. If none qualifies,
                // spawnX and spawnY keep their previous values.
                for (int candidate = 0; candidate < spawnCandidateCount; candidate++) {
                    computeScreenDelta(spawnCandidates[candidate][0], spawnCandidates[candidate][1]);
                    if (gridU >= 0 && gridU < mapSize && gridV >= 0 && gridV < mapSize && getCell(gridU, gridV, 0) < 0) {
                        cursorCol = gridU;
                        cursorRow = gridV;
                        break;
                    }
                }
                setAllSelected(true);
                dialogDelay = 2;
                startTutorial();
            } else if (!tutorialReplay && !tutorialResume) {
                if (questsAvailable()) {
                    boolean noQuestRunning;
                    if (!isNotModeOne()) {
                        noQuestRunning = true;
                        for (int quest = 0; quest < 36; quest++) {
                            if (levelStates[quest] > 3 && levelStates[quest] < 8) {
                                noQuestRunning = false;
                                break;
                            }
                        }
                    } else {
                        noQuestRunning = false;
                    }
                    if (noQuestRunning) {
                        startNextLevel();
                    }
                    refreshShopHasNew();
                } else {
                    finishQuests();
                }
            } else {
                demoMode = true;
                setState(9);
                disableControls();
                if (tutorialResume) {
                    setAllSelected(true);
                    // Only the first entity matching isType(2, 12) is hidden and loses its task;
                    // the break stops the search there.
                    if (units != null) {
                        for (int index = 0; index < units.length; index++) {
                            if (units[index] != null && units[index].isWorker(2, 12)) {
                                units[index].placed = false;
                                units[index].setTaskPending(false);
                                break;
                            }
                        }
                    }
                    // Search for a spawn tile: columns from playerTileX − 15 down to 0, each with
                    // rows from playerTileY − 3 down to playerTileY − 10. The first tile whose
                    // layer 0 value is -1 wins, and column = -1 with break ends both loops.
                    // Example: a player at (20, 12) tries column 5 with rows 9..2, then column 4.
                    // With playerTileX < 15 nothing is searched.
                    int playerTileX = units[0].tileX;
                    int playerTileY = units[0].tileY;
                    for (int column = playerTileX - 15; column >= 0; column--) {
                        for (int row = playerTileY - 3; row >= playerTileY - 10; row--) {
                            if (column >= 0 && row >= 0 && getCell(column, row, 0) == -1) {
                                cursorCol = column;
                                cursorRow = row;
                                column = -1;
                                break;
                            }
                        }
                    }
                }
                // Replay and resume both restart at step 17 with the timer reset and 10 empty
                // animation slots.
                stopThread = 17;
                tutorialTimer = 0;
                tutorialAnimations = new Dialog[10];
                setupStage();
            }
            hudVisible = true;
            cursorAnimation = new Dialog(sprites[8], 0, 0);
            overlayAnimation = new Dialog(sprites[15], 0, 0);
            resetPanel();
            // Popup sprite pool of 40 entries spread over four parallel arrays, recreated at every
            // setup.
            popupSprites = new Sprite[40];
            popupSpriteX = new short[40];
            popupSpriteY = new short[40];
            popupSpriteTimer = new short[40];
            // The tutorial keeps the state its branch chose (13 or 9); every other entry starts in
            // state 2.
            if (!demoMode) {
                setState(2);
            }
            // Track 2 plays during festivals and track 0 otherwise.
            if (isNotModeOne()) {
                playCue(musicTrack = 2, 1);
            } else {
                playCue(musicTrack = 0, 1);
            }
            (player = units[0]).stopWalking();
            travelPending = false;
            // Areas 1 and 5 centre on the player and then clear slot 0. Areas 2–4 clear slot 0 and
            // centre on the entity at followerIndex(). Any other area leaves the camera where it
            // is.
            if (campaignStage != 1 && campaignStage != 5) {
                if (campaignStage == 2 || campaignStage == 3 || campaignStage == 4) {
                    units[0].assignPart(0, 0, -1);
                    centerOnUnit(units[findLeaderIndex()]);
                }
            } else {
                centerOnUnit(units[0]);
                units[0].assignPart(0, 0, -1);
            }
            // In area 5, quests 4, 14, 20 and 24 with status 2 or 3 start their scene, with a
            // 2-frame dialog delay and a forced repaint.
            if (campaignStage == 5) {
                boolean sceneQuest = currentLevel == 4 || currentLevel == 14 || currentLevel == 20 || currentLevel == 24;
                boolean questOffered = currentLevel != -1 && (levelStates[currentLevel] == 3 || levelStates[currentLevel] == 2);
                if (questOffered && sceneQuest) {
                    fullRedraw = true;
                    dialogDelay = 2;
                    beginQuestScene(currentLevel);
                }
            }
            // A resumed tutorial continues as a replay; tutorialResume is cleared right after, so
            // this happens only once.
            if (tutorialResume) {
                demoMode = false;
                tutorialReplay = true;
                demoMode = true;
            }
            tutorialResume = false;
            // Coming back to the active quest's area (column 21) with status 2, 5 or 6: status 2
            // goes back to 1 and the quest is dropped, while 5 or 6 goes back to 4 and the quest
            // is refreshed. Quest 0 is excluded by activeQuest > 0.
            if (currentLevel > 0 && (levelStates[currentLevel] == 2 || levelStates[currentLevel] == 5 || levelStates[currentLevel] == 6)
                    && campaignStage == statTable[currentLevel][21]) {
                if (levelStates[currentLevel] == 2) {
                    levelStates[currentLevel] = 1;
                    currentLevel = -1;
                } else {
                    levelStates[currentLevel] = 4;
                    checkLevelGoals(currentLevel);
                }
            }
            if (selectFirstQuest) {
                for (int quest = 1; quest < 36; quest++) {
                    if (levelStates[quest] == 1) {
                        // The cursor is zero-based and quests start at 1: the first offered quest
                        // 3 gives questCursor 2.
                        questCursor = quest - 1;
                        break;
                    }
                }
                selectFirstQuest = false;
            }
        } else if (phase == 1) {
            // An interruption invalidates whatever was on screen, so the next draw repaints
            // everything.
            if (loaded) {
                fullRedraw = true;
            }
            // The pause menu owns this frame: after its handling the keys, touch and pointer flags
            // are reset and the method returns, so no timers or entities advance.
            if (gameState == 1) {
                // Submenu 1 is a wrapping list of 5 entries, submenu 3 adjusts volume, and
                // submenus 4 and 5 are two-choice confirmations selecting 5 or 6.
                switch (screenState) {
                    case 1:
                        updateMenuAnim();
                        // Key mask 65536 leaves the menu: the previous state comes back, music
                        // resumes unless that state is 14, and sound 8 plays only when soundMode
                        // is not 0.
                        if (isHeld(65536)) {
                            stopAllChannels();
                            setState(dialogStage);
                            if (gameState != 14) {
                                resumeMusic();
                            }
                            paused = false;
                            loaded = false;
                            if (soundSetting != 0) {
                                playCue(8, 1);
                            }
                            break;
                        }
                        // Key mask 49184 activates the highlighted entry. Sound 8 follows every
                        // activation, including those that open a submenu.
                        if (isHeld(49184)) {
                            switch (highlightedRow) {
                                case 0:
                                    // Entry 0 resumes like the back key, except that sound is
                                    // stopped first in mode 0 and keys are reset with mode 1.
                                    if (soundSetting == 0) {
                                        stopAllChannels();
                                    }
                                    setState(dialogStage);
                                    if (gameState != 14) {
                                        resumeMusic();
                                    }
                                    paused = false;
                                    loaded = false;
                                    resetInput(1);
                                    break;
                                case 1:
                                    // soundToggling brackets the sound calls while the mode
                                    // changes. Example: from mode 1, (1 + 1) % 3 = 2, so all sound
                                    // stops and soundOn becomes false.
                                    soundToggling = true;
                                    if ((soundSetting = (soundSetting + 1) % 3) == 2) {
                                        stopAllChannels();
                                        soundEnabled = false;
                                    } else if (soundSetting == 1) {
                                        soundEnabled = true;
                                        stopAllChannels();
                                        playCue(8, 1);
                                    } else if (soundSetting == 0) {
                                        soundEnabled = true;
                                        playCue(musicTrack, 1);
                                    }
                                    soundToggling = false;
                                    break;
                                case 2:
                                    openPauseMenu(3);
                                    break;
                                case 3:
                                    openPauseMenu(4);
                                    break;
                                case 4:
                                    openPauseMenu(5);
                                    break;
                                default:
                                    break;
                            }
                            playCue(8, 1);
                            break;
                        }
                        // Mask 1028 moves up and mask 2304 moves down, wrapping between 0 and 4 in
                        // both directions.
                        if (isHeld(1028)) {
                            highlightedRow = highlightedRow == 0 ? (byte) 4 : (byte) (highlightedRow - 1);
                            playCue(8, 1);
                            break;
                        }
                        if (isHeld(2304)) {
                            highlightedRow = highlightedRow == 4 ? (byte) 0 : (byte) (highlightedRow + 1);
                            playCue(8, 1);
                        }
                        break;
                    case 3:
                        if (isHeld(65536)) {
                            openPauseMenu(1);
                            playCue(8, 1);
                        }
                        // Masks 4112 and 8256 step the volume, with the checks keeping it within
                        // 1..5; at a limit the press does nothing and plays no sound.
                        if (isHeld(4112) && helpPage > 1) {
                            helpPage--;
                            playCue(8, 1);
                        }
                        if (isHeld(8256) && helpPage < 5) {
                            helpPage++;
                            playCue(8, 1);
                        }
                        break;
                    case 4:
                    case 5:
                        // An interruption in a confirmation moves the selection to 6 so the dialog
                        // reopens on that choice.
                        if (loaded) {
                            highlightedRow = 6;
                            loaded = false;
                        }
                        // In both submenus the back key returns to submenu 1 with sound 8.
                        if (isHeld(65536)) {
                            if (screenState == 5) {
                                System.out.println("___BACK KEY PRESSED IN IGM EXIT SUB MENU___");
                                playCue(8, 1);
                                openPauseMenu(1);
                                break;
                            }
                            playCue(8, 1);
                            openPauseMenu(1);
                            break;
                        }
                        if (isHeld(49184)) {
                            playCue(8, 1);
                            // Selection 5 in submenu 4 unpauses and changes to area 6. In submenu
                            // 5 it opens the link only when exitLinkEnabled, using the text from
                            // getText(90, 0) without its last character.
                            if (highlightedRow == 5) {
                                if (screenState == 4) {
                                    paused = false;
                                    scheduleAction(6, true, true);
                                    resumePending = false;
                                    break;
                                }
                                if (menuOpen) {
                                    String linkText = getText(90, 0);
                                    stopAllChannels();
                                    PromoScreen.showOptions(linkText.substring(0, linkText.length() - 1), languageId < 0 ? 0 : languageId);
                                }
                                // Without the exit link the first choice (text 1) is yes: the game ends, as the main menu's exit does.
                                if (!menuOpen) {
                                    GameMidlet.instance.destroyApp(true);
                                }
                                break;
                            }
                            // Selection 6 ends the application only in submenu 5 with the exit
                            // link enabled; every other case goes back to submenu 1.
                            if (screenState == 5 && menuOpen) {
                                GameMidlet.instance.destroyApp(true);
                                break;
                            }
                            openPauseMenu(1);
                            break;
                        }
                        // Mask 3332 toggles the confirmation selection between 5 and 6.
                        if (isHeld(3332)) {
                            highlightedRow = (byte) (highlightedRow == 5 ? 6 : 5);
                            playCue(8, 1);
                        }
                        break;
                    default:
                        break;
                }
                resetInput(0);
                resetTouch();
                touchHandled = false;
                dragStep = false;
                return;
            }
            // Open dialog. Types 8, 13 and 7 are laid out with 20 and all others with 7. Each
            // style has its own single-button and two-button handling.
            if (dialogActive) {
                if (messageType != 8 && messageType != 13 && messageType != 7) {
                    animateWidgets(7);
                    if (buttonLayout == 1) {
                        // A single-button dialog with autoClose confirms itself with answer 1 once
                        // more than 3000 ms have passed since its first frame, and no key press is
                        // needed.
                        if (autoClose) {
                            if (autoCloseStart) {
                                autoCloseStart = false;
                                autoCloseTime = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - autoCloseTime > 3000L) {
                                dialogResult = 1;
                                dialogSelection = 1;
                                hideDialog();
                                applyDialog();
                                playCue(8, 1);
                                autoClose = false;
                            }
                        } else if (isHeld(16416)) {
                            dialogResult = 1;
                            dialogSelection = 1;
                            hideDialog();
                            applyDialog();
                            playCue(8, 1);
                        }
                    } else if (isHeld(16416)) {
                        dialogResult = dialogSelection;
                        hideDialog();
                        applyDialog();
                        playCue(8, 1);
                    } else if (isHeld(12368)) {
                        dialogSelection = dialogSelection == 1 ? (byte) 2 : (byte) 1;
                    }
                } else {
                    animateWidgets(20);
                    if (buttonLayout == 1) {
                        if (isHeld(16416)) {
                            dialogSelection = 1;
                            dialogResult = 1;
                            hideDialog();
                            applyDialog();
                            playCue(8, 1);
                            // Closing a type 8 dialog also grants the reward in quest columns 43
                            // and 44 when column 43 is not -1; this needs a valid activeQuest.
                            if (messageType == 8 && statTable[currentLevel][43] != -1) {
                                addToGold(statTable[currentLevel][43]);
                                gainExperience(statTable[currentLevel][44]);
                            }
                        }
                    } else {
                        // A fresh two-button dialog of this style starts on selection 2.
                        if (dialogSelection == 0) {
                            dialogSelection = 2;
                        }
                        if (isHeld(16416)) {
                            dialogResult = dialogSelection;
                            hideDialog();
                            applyDialog();
                            playCue(8, 1);
                        } else if (isHeld(12368)) {
                            dialogSelection = dialogSelection == 1 ? (byte) 2 : (byte) 1;
                        }
                    }
                }
                // Input is consumed every frame a dialog is open, whether or not it was answered.
                resetInput(0);
                resetTouch();
                touchHandled = false;
                dragStep = false;
                boolean questDialogsOpen = getEntityState(7, 0, 22) > 1 || getEntityState(20, 0, 22) > 1;
                // When dialogState is 1 and either count check passes, the dialog texts are
                // released, the result moves into lastDialogResult, and the working values go back
                // to 0 before getDialogAnswer is consulted.
                if (messageResult == 1 && questDialogsOpen) {
                    messageTitle = null;
                    messageText = null;
                    rewardCaption = null;
                    rewardIcons = null;
                    dialogAnswer = dialogResult;
                    dialogResult = 0;
                    dialogSelection = 0;
                    if (messageType == 5) {
                        if (dialogAnswer != 0) {
                            dismissDialog();
                        }
                    } else if (messageType == 8) {
                        if (dialogAnswer != 0) {
                            dismissDialog();
                            // Quest 35 queues event 4387, switches to state 14 and remembers that
                            // state before the completion check.
                            if (currentLevel == 35) {
                                scriptTextIds = new int[]{4387};
                                initMessageBox();
                                setState(14);
                                rememberState();
                            }
                            // A finished quest runs its reward sequence when column 52 is not -1,
                            // takes status 8 with progress reset, and hands over to the next
                            // available quest.
                            if (isLevelPlayable(currentLevel)) {
                                if (statTable[currentLevel][52] != -1) {
                                    showQuit();
                                }
                                levelStates[currentLevel] = 8;
                                timeProgress = 0;
                                currentLevel = -1;
                                if (questsAvailable()) {
                                    startNextLevel();
                                }
                            }
                        }
                    } else if (messageType == 12) {
                        // Answering a type 12 dialog replays the tutorial from step 17 in state 9.
                        if (dialogAnswer != 0) {
                            tutorialReplay = true;
                            demoMode = false;
                            demoMode = true;
                            stopThread = 17;
                            setupStage();
                            setState(9);
                            dismissDialog();
                        }
                    } else if (messageType == 21) {
                        if (dialogAnswer != 0) {
                            dismissDialog();
                        }
                    } else if (messageType == 7) {
                        if (dialogAnswer != 0) {
                            dismissDialog();
                        }
                        // Answer 1 to type 7 advances the quest when its index is within 0..35.
                        // The setup below runs only if isQuestReady then holds.
                        if (dialogAnswer == 1) {
                            int quest = currentLevel;
                            if (quest >= 0 && quest < 36) {
                                completeLevel(quest);
                            }
                            int acceptedQuest;
                            if (isLevelPlayable(acceptedQuest = currentLevel)) {
                                // Quest 1 in area 2: the first entity of kind 3, type 5, variant 6
                                // becomes guideIndex, and the camera scrolls by that entity's
                                // offset from the current camera.
                                if (acceptedQuest == 1 && campaignStage == 2) {
                                    for (int index = 0; index < units.length; index++) {
                                        if (units[index] != null && units[index].kind == 3 && units[index].typeId == 5
                                                && units[index].variant == 6) {
                                            buildingIndex = index;
                                            scrollToCenter(units[index].posX, units[index].posY);
                                            break;
                                        }
                                    }
                                }
                                // Quest 5 in its own area sets mood 5 on every isType(2, 12)
                                // entity of level 3 or more.
                                if (currentLevel == 5 && campaignStage == statTable[currentLevel][21]) {
                                    for (int index = 0; index < units.length; index++) {
                                        if (units[index] != null && units[index].isWorker(2, 12) && units[index].level >= 3) {
                                            units[index].setAiMode(5);
                                        }
                                    }
                                }
                                // Quest 14 in area 5 gives each kind 6, type 20 entity a random
                                // timer between 0 and timerLimit. The limit is column 7 of that
                                // object row times 60000, so 3 gives 180000 ms.
                                if (campaignStage == 5) {
                                    boolean timerQuest = currentLevel == 14;
                                    int timerLimit = tileMap[findEffectRow(20)][7] * 60000;
                                    if (timerQuest) {
                                        for (int index = 0; index < units.length; index++) {
                                            if (units[index] != null && units[index].kind == 6 && units[index].typeId == 20) {
                                                units[index].setTimer(randomRange(0, timerLimit));
                                            }
                                        }
                                    }
                                }
                                // Column 62 picks the walk target after acceptance: 0 walks to the
                                // player, 1 walks to returnX/returnY, and any other value walks
                                // nowhere.
                                if (statTable[acceptedQuest][62] == 0) {
                                    showCursorAt(units[0]);
                                } else if (statTable[acceptedQuest][62] == 1) {
                                    scrollTo(lastTouchX, lastTouchY);
                                }
                            }
                        } else if (dialogAnswer == 2) {
                        }
                    } else if (messageType == 32) {
                        setState(2);
                    }
                    // A travel blocked earlier is retried after any answer, as long as the player
                    // is in area 2 and canTravel now allows it.
                    if (dialogAnswer != 0 && travelPending && campaignStage == 2 && isQueueEmpty()) {
                        scheduleAction(8, true, true);
                        travelPending = false;
                    }
                }
                // While unanswered, the frame ends here so the world stays frozen; an answered
                // dialog falls through to the normal update.
                if (dialogAnswer == 0) {
                    return;
                }
            }
            // When hasTouchScreen() reports true, the keys drive a virtual pointer. The per-frame
            // flags are cleared first, and mask 16350 counts as a press.
            if (canInteract()) {
                isPointerHeld = false;
                holdPending = false;
                clickPending = false;
                attackQueued = false;
                if (isHeld(16350)) {
                    pressFrames++;
                    clickPending = true;
                }
                // The up key moves the pointer 10 px unless it is above y 37, in which case the
                // camera scrolls with deltaY +10. Example: screenPointerY 30 scrolls; screenPointerY 50 moves
                // to 40. The other directions use a 20 px band at their edge.
                int previousX = cursorScreenX;
                int previousY = cursorScreenY;
                if (isKeyDown(1028)) {
                    if (cursorScreenY < 37) {
                        scrollDeltaX = 0;
                        scrollDeltaY = 10;
                        attackQueued = true;
                    } else {
                        cursorScreenY -= 10;
                    }
                } else if (isKeyDown(2304)) {
                    if (cursorScreenY > SCREEN_HEIGHT - 20) {
                        scrollDeltaX = 0;
                        scrollDeltaY = -10;
                        attackQueued = true;
                    } else {
                        cursorScreenY += 10;
                    }
                } else if (isKeyDown(4112)) {
                    if (cursorScreenX < 20) {
                        scrollDeltaX = 10;
                        scrollDeltaY = 0;
                        attackQueued = true;
                    } else {
                        cursorScreenX -= 10;
                    }
                } else if (isKeyDown(8256)) {
                    if (cursorScreenX > SCREEN_WIDTH - 20) {
                        scrollDeltaX = -10;
                        scrollDeltaY = 0;
                        attackQueued = true;
                    } else {
                        cursorScreenX += 10;
                    }
                } else if (isKeyDown(2)) {
                    if (cursorScreenX < 20 || cursorScreenY < 20) {
                        scrollDeltaX = 10;
                        scrollDeltaY = 10;
                        attackQueued = true;
                    }
                    cursorScreenY -= cursorScreenY < 37 ? 0 : 10;
                    cursorScreenX -= cursorScreenX < 20 ? 0 : 10;
                } else if (isKeyDown(8)) {
                    if (cursorScreenX > SCREEN_WIDTH - 20 || cursorScreenY < 37) {
                        scrollDeltaX = -10;
                        scrollDeltaY = 10;
                        attackQueued = true;
                    }
                    cursorScreenY -= cursorScreenY < 37 ? 0 : 10;
                    cursorScreenX += cursorScreenX > SCREEN_WIDTH - 20 ? 0 : 10;
                } else if (isKeyDown(128)) {
                    if (cursorScreenX < 20 || cursorScreenY > SCREEN_HEIGHT - 20) {
                        scrollDeltaX = 10;
                        scrollDeltaY = -10;
                        attackQueued = true;
                    }
                    cursorScreenY += cursorScreenY > SCREEN_HEIGHT - 20 ? 0 : 10;
                    cursorScreenX -= cursorScreenX < 20 ? 0 : 10;
                } else if (isKeyDown(512)) {
                    if (cursorScreenX > SCREEN_WIDTH - 20 || cursorScreenY > SCREEN_HEIGHT - 20) {
                        scrollDeltaX = -10;
                        scrollDeltaY = -10;
                        attackQueued = true;
                    }
                    cursorScreenY += cursorScreenY > SCREEN_HEIGHT - 20 ? 0 : 10;
                    cursorScreenX += cursorScreenX > SCREEN_WIDTH - 20 ? 0 : 10;
                }
                if (attackQueued) {
                    scrollFrames++;
                }
                // A drag step: the pointer moved, or the view under it scrolled (updateInput's
                // carried unit follows it).
                dragStep = cursorScreenX != previousX || cursorScreenY != previousY || attackQueued;
                // pointerHeld is raised on a frame where earlier presses or scrolls were counted
                // but nothing new happened; this method does not clear it.
                if (pressFrames + scrollFrames > 0 && !clickPending && !attackQueued && !holdPending) {
                    dragHeld = true;
                }
                // A fire press (16416) records the press point twice, once as the click point and
                // once as the origin, and raises touchDown with the same coordinates.
                if (isHeld(16416)) {
                    pressFrames++;
                    touchStartX = cursorScreenX;
                    touchStartY = cursorScreenY;
                    pressOriginX = cursorScreenX;
                    pressOriginY = cursorScreenY;
                    clickPending = true;
                    pointerDown = true;
                    touchDown = true;
                    touchUp = false;
                    touchDownX = cursorScreenX;
                    touchDownY = cursorScreenY;
                }
                if (isReleased(16350)) {
                    pressFrames = 0;
                    scrollFrames = 0;
                }
                // A fire release always sets touchUp at the pointer, but gives a click only when
                // pointerDown was set by a press.
                if (isReleased(16416)) {
                    holdPending = true;
                    if (pointerDown) {
                        pointerDown = false;
                        isPointerHeld = true;
                    }
                    pressFrames = 0;
                    scrollFrames = 0;
                    touchDown = false;
                    touchUp = true;
                    touchUpX = cursorScreenX;
                    touchUpY = cursorScreenY;
                }
            }
            if (demoMode && tutorialAnimations != null) {
                for (int index = 0; index < tutorialAnimations.length; index++) {
                    if (tutorialAnimations[index] != null) {
                        tutorialAnimations[index].update(frameDelta);
                    }
                }
            }
            // The player updates only when not busy, and both animations only when not paused. All
            // three use the same frameDelta.
            if (!paused) {
                if (!player.busy) {
                    player.updatePath();
                }
                if (cursorAnimation != null) {
                    cursorAnimation.update(frameDelta);
                }
                if (overlayAnimation != null) {
                    overlayAnimation.update(frameDelta);
                }
            }
            // Quests 7, 21 and 32 are refreshed on every frame; they are also the ones judged by
            // questCount against column 27 below.
            checkLevelGoals(7);
            checkLevelGoals(21);
            checkLevelGoals(32);
            // Deferred removal in area 1. Once the entity is inactive, its tile is cleared only if
            // it still holds the entity's id or is negative. Then the slot is nulled, the index
            // reset and paths rebuilt.
            if (removalPending && campaignStage == 1) {
                if (!units[removalIndex].isPathActive()) {
                    int removedTileX = units[removalIndex].tileX;
                    int removedTileY = units[removalIndex].tileY;
                    short tile;
                    if ((tile = getCell(removedTileX, removedTileY, 0)) == units[removalIndex].id || tile < 0) {
                        setCell(removedTileX, removedTileY, -1, 0);
                    }
                    units[removalIndex] = null;
                    removalIndex = -1;
                    removalPending = false;
                    rebuildPaths();
                } else if (!units[removalIndex].isPathActive()) {
                    if (units[removalIndex].path != null) {
                        int pathX = toColumn(units[removalIndex].path[units[removalIndex].pathIndex]);
                        int pathY = toRow(units[removalIndex].path[units[removalIndex].pathIndex]);
                        short tile;
                        if ((tile = getCell(pathX, pathY, 0)) == units[removalIndex].id || tile < 0) {
                            setCell(pathX, pathY, -1, 0);
                        }
                    } else if (getCell(units[removalIndex].tileX, units[removalIndex].tileY, 1) != 1) {
                        setCell(units[removalIndex].tileX, units[removalIndex].tileY, -1, 0);
                    }
                    units[removalIndex] = null;
                    removalIndex = -1;
                    removalPending = false;
                    rebuildPaths();
                }
            }
            // The quest clock runs only while the quest has status 4, has a limit in column 41,
            // and the player is in the quest's area (column 21).
            if (!paused && currentLevel != -1 && levelStates[currentLevel] == 4 && statTable[currentLevel][41] != -1
                    && campaignStage == statTable[currentLevel][21]) {
                earnings[currentLevel] += frameDelta;
            }
            // Column 41 holds the limit in minutes: 5 gives 300000 ms. When it is exceeded, a
            // normal quest expires with status 7. Quests 7, 21 and 32 instead fail with status 5
            // if questCount is still below the column 27 target, and expire otherwise.
            if (!paused && currentLevel != -1) {
                int quest = currentLevel;
                if (levelStates[quest] == 4 && statTable[quest][41] != -1) {
                    boolean countedQuest = quest == 4 || quest == 14 || quest == 20 || quest == 24 || quest == 29 || quest == 35;
                    if (earnings[quest] > statTable[quest][41] * 60000 && !countedQuest) {
                        if (quest != 7 && quest != 21 && quest != 32) {
                            levelStates[quest] = 7;
                            showQuestExpired();
                        } else if (unitLevels[quest] < statTable[quest][27]) {
                            levelStates[quest] = 5;
                            if (statTable[quest][12] != -1) {
                                // Orders in states 2 to 5 are removed. The order-- step
                                // re-examines the same position, because removing an order shifts
                                // the next one into it.
                                for (int order = 0; order < getSlotCount(); order++) {
                                    int orderId = wrapSlotIndex(order);
                                    if (recordModes[orderId] == 2 || recordModes[orderId] == 3 || recordModes[orderId] == 4
                                            || recordModes[orderId] == 5) {
                                        removeSlot(orderId);
                                        order--;
                                    }
                                }
                            }
                            startLevelFollowUp(quest);
                        } else {
                            levelStates[quest] = 7;
                            showQuestExpired();
                        }
                    }
                    // Quests 4, 14, 20, 24, 29 and 35 derive progress from elapsed time divided by
                    // a period built from timingTable, with baseTime taken from row 0. Example for
                    // quest 14: row 8 = 10 and base = 5 give (10 + 5 + 4) × 1000 = 19000 ms, so
                    // 57000 ms elapsed gives progress 3.
                    if (countedQuest) {
                        short baseTime = counterLimits[0][1];
                        int elapsed = earnings[quest];
                        if (quest != 4 && quest != 20 && quest != 24) {
                            if (quest == 14) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                timeProgress = elapsed / ((counterLimits[8][1] + baseTime + 4) * 1000);
                            } else if (quest == 29) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                // Quest 29's period adds half the base time and 40000 ms: row 6 =
                                // 6 and base = 4 give 10000 + 2000 + 40000 = 52000 ms.
                                timeProgress = elapsed / ((counterLimits[6][1] + baseTime) * 1000 + (baseTime * 1000 >> 1) + 40000);
                            } else if (quest == 35) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                timeProgress = elapsed / ((counterLimits[4][1] + baseTime + 5) * 1000);
                            }
                        } else {
                            // Quests 4, 20 and 24 first subtract a lead time: rows 1 and 2 per
                            // target unit plus four times column 2 of the quest's structure, in
                            // seconds. Example: 2, 3, target 5 and structure 1 give 10000 + 15000
                            // + 4000 = 29000 ms, clamped at 0 before dividing.
                            int remaining;
                            if ((remaining = earnings[quest] - counterLimits[1][1] * 1000 * statTable[quest][27]
                                    - counterLimits[2][1] * 1000 * statTable[quest][27]
                                    - (unitStats[statTable[quest][26]][2] * 1000 << 2)) < 0) {
                                remaining = 0;
                            }
                            timeProgress = remaining / ((counterLimits[3][1] + baseTime) * 1000);
                        }
                        // Progress beyond the column 27 target expires the quest with status 7.
                        if (timeProgress > statTable[quest][27]) {
                            levelStates[quest] = 7;
                            showQuestExpired();
                        }
                    }
                }
            }
            // Quests 7, 21 and 32 with column 61 equal to 4 end with status 7 as soon as their
            // count reaches the target.
            if (!paused && currentLevel != -1) {
                int quest = currentLevel;
                if (levelStates[quest] == 4 && statTable[quest][61] == 4 && (quest == 7 || quest == 21 || quest == 32)
                        && unitLevels[quest] >= statTable[quest][27]) {
                    levelStates[quest] = 7;
                    showQuestExpired();
                }
            }
            // The countdown runs only while no dialog is open. After it, a queued dialog opens
            // when the game is not paused, no dialog is active, canTravel() is false and the state
            // is not 14.
            if (!dialogActive && dialogDelay > 0) {
                dialogDelay--;
            } else if (!paused && !dialogActive && !isQueueEmpty() && gameState != 14) {
                openMessage(queuedTypes[queueHead], queuedTitles[queueHead],
                        queuedTexts[queueHead], messageValues[queueHead]);
            }
            updateHud();
            if (!paused) {
                // Only entities of kind 4 think, and only on unpaused frames: they walk the path
                // they were sent on (moveTo).
                for (int index = 0; index < units.length; index++) {
                    if (units[index] != null && units[index].kind == 4) {
                        units[index].updatePath();
                    }
                }
                // The guide a scripted text sent off holds the view (isAnimating) until it has
                // arrived, as tutorial step 17 waits for it.
                if (isAnimating && !demoMode && (units[targetIndex] == null || !units[targetIndex].isPathActive())) {
                    isAnimating = false;
                }
            }
            updateScroll();
            updateEffects();
            // This HUD choice matches the one in the draw phase. With hudMode 0, the back key or
            // an interruption remembers the state and opens the pause menu with softkey 8
            // highlighted.
            if (campaignStage == 1) {
                handleMainInput();
            } else if (currentLevel != -1 && statTable[currentLevel][21] == campaignStage && defaultUnit == 2) {
                handleUnitInput();
            } else if (defaultUnit != 1 && defaultUnit == 0 && !paused) {
                softkeyFocus = -1;
                if (!isHeld(65536) && !loaded) {
                    softkeyPressed = -1;
                    softkeyFocus = -1;
                } else {
                    softkeyPressed = 8;
                    softkeyFocus = 8;
                    rememberState();
                    setState(1);
                }
            } else {
                handleBuildInput();
            }
            updateParticles();
            if (!paused) {
                // With skipOnFire set, a fire press also resets touch before the world update.
                if (skipOnFire && isHeld(16416)) {
                    resetTouch();
                }
                if (demoMode) {
                    checkAutoFire();
                } else {
                    updateWorld();
                }
            }
            // The overlay updates only while it is active, its timer is not 0, and the game is not
            // paused.
            if (overlayActive && overlayTimer != 0 && !paused) {
                updateOverlay();
            }
            // State-specific logic; state 2 first settles any answered dialog and runs
            // updatePlaying only when no dialog is open.
            switch (gameState) {
                case 2:
                    if (dialogActive) {
                        dialogLocked = false;
                        int answer;
                        if ((answer = dialogAnswer) == 1) {
                            // Type 3 pays out a price through earn and removes the entity. A
                            // structure (kind 2) pays 5 at max level, or else column 4 times its
                            // level: 20 at level 3 pays 60. Creatures use creaturePrice, and
                            // objects use column 3 of their row.
                            if (messageType == 3) {
                                int price = 0;
                                if (units[selectedSlot].kind == 2) {
                                    if (units[selectedSlot].isDone()) {
                                        price = 5;
                                    } else {
                                        price = unitStat(units[selectedSlot].typeId, 4) * units[selectedSlot].level;
                                    }
                                    advanceAchievement(2);
                                } else if (units[selectedSlot].kind == 1) {
                                    price = unitStat(units[selectedSlot].typeId, 3);
                                    if (hasUpgrade(units[selectedSlot].typeId)) {
                                        shiftRanks(selectedSlot);
                                    } else if (isSpecialKind(units[selectedSlot].typeId)) {
                                        compactRanks(selectedSlot);
                                    }
                                } else if (units[selectedSlot].kind == 6) {
                                    price = tileMap[findEffectRow(units[selectedSlot].typeId)][3];
                                    if (hasDowngrade(units[selectedSlot].typeId)) {
                                        retreatUnit(units[selectedSlot].typeId);
                                    }
                                    advanceAchievement(5);
                                }
                                queueGold(price, units[selectedSlot]);
                                playCue(17, 1);
                                if (units[selectedSlot].kind == 6) {
                                    drawUnitLayers(selectedSlot);
                                } else if (units[selectedSlot].kind == 1) {
                                    drawUnitBody(selectedSlot);
                                }
                                onEvent(11, units[selectedSlot], 15);
                                removeSprite(units[selectedSlot].id);
                            } else if (messageType == 6) {
                                // Accepted travel dialogs map to areas: type 6 → 10, 11 → 8, 23 →
                                // 11, 24 → 12, 25 → 13. All but type 6 set travelPending when
                                // travel is blocked, and type 27 does nothing.
                                if (isQueueEmpty() && !hasPanelAction()) {
                                    scheduleAction(10, true, true);
                                }
                            } else if (messageType == 11) {
                                if (isQueueEmpty() && !hasPanelAction()) {
                                    scheduleAction(8, true, true);
                                    travelPending = false;
                                } else {
                                    travelPending = true;
                                }
                            } else if (messageType == 23) {
                                if (isQueueEmpty() && !hasPanelAction()) {
                                    scheduleAction(11, true, true);
                                    travelPending = false;
                                } else {
                                    travelPending = true;
                                }
                            } else if (messageType == 24) {
                                if (isQueueEmpty() && !hasPanelAction()) {
                                    scheduleAction(12, true, true);
                                    travelPending = false;
                                } else {
                                    travelPending = true;
                                }
                            } else if (messageType != 27) {
                                if (messageType == 25) {
                                    if (isQueueEmpty() && !hasPanelAction()) {
                                        scheduleAction(13, true, true);
                                        travelPending = false;
                                    } else {
                                        travelPending = true;
                                    }
                                } else if (messageType == 15) {
                                    int cost;
                                    // A repair costs half of getValue, through the shift: value
                                    // 150 costs 75. Without enough funds, showCannotAfford runs
                                    // and nothing changes.
                                    if (canAfford(cost = units[selectedSlot].getStoredValue() >> 1)) {
                                        units[selectedSlot].resetState();
                                        spendGold(cost, units[selectedSlot]);
                                        playCue(29, 1);
                                    } else {
                                        showAbout();
                                    }
                                } else if (messageType == 16) {
                                    // Type 16 finishes a ready quest, through its outro when
                                    // column 42 is not -1, or directly with status 8 and the next
                                    // quest assigned.
                                    if (isLevelPlayable(currentLevel)) {
                                        if (statTable[currentLevel][42] != -1) {
                                            flushLog();
                                        } else {
                                            levelStates[currentLevel] = 8;
                                            timeProgress = 0;
                                            currentLevel = -1;
                                            if (questsAvailable()) {
                                                startNextLevel();
                                            }
                                        }
                                    }
                                } else if (messageType == 19) {
                                    // Type 19 restarts the quest: all counters and the clock go to
                                    // 0, the status returns to 4, and areas 2–5 are reset before
                                    // the change to area 8. questRestarted keeps teardown from
                                    // forcing saveOnExit.
                                    questRestarted = true;
                                    unitLevels[currentLevel] = 0;
                                    attackCount[currentLevel] = 0;
                                    defendCount[currentLevel] = 0;
                                    healCount[currentLevel] = 0;
                                    earnings[currentLevel] = 0;
                                    levelStates[currentLevel] = 4;
                                    switch (campaignStage) {
                                        case 2:
                                            clearSaveFlag(2);
                                            scheduleAction(8, true, true);
                                            break;
                                        case 3:
                                            clearSaveFlag(3);
                                            scheduleAction(8, true, true);
                                            break;
                                        case 4:
                                            clearSaveFlag(4);
                                            scheduleAction(8, true, true);
                                            break;
                                        case 5:
                                            clearSaveFlag(5);
                                            scheduleAction(8, true, true);
                                            break;
                                        default:
                                            break;
                                    }
                                    questDirty = false;
                                } else if (messageType == 32) {
                                    // Yes to the prompt for a new objective: startNextLevel may start the next one.
                                    autoAdvance = true;
                                    dismissDialog();
                                    updateHud();
                                    fullRedraw = true;
                                }
                            }
                        } else if (answer == 2 && messageType == 32) {
                            dismissDialog();
                        }
                        if (answer != 0 && messageType != 32) {
                            dismissDialog();
                        }
                        break;
                    }
                    updatePlaying();
                    break;
                case 3:
                    updateShop();
                    break;
                case 4:
                    // Placement clears the player's action every frame. An open dialog is settled
                    // before updatePlacement is allowed to run.
                    units[0].setAction(-1);
                    if (dialogActive) {
                        if (dialogAnswer != 0) {
                            dismissDialog();
                        }
                        break;
                    }
                    updateInput();
                    break;
                case 7:
                    handlePickerKeys();
                    break;
                case 8:
                    // Type 2 confirmation for a picked entity. Answer 1 always shows effect 16.
                    // While quest 17 is active in area 3, it adds effect 17 and keeps the entity;
                    // otherwise the entity is collected and removed.
                    if (dialogActive && messageType == 2 && pickedEntity > 0 && units[pickedEntity] != null) {
                        if (dialogAnswer == 1) {
                            onEvent(16, units[pickedEntity], 18);
                            if (currentLevel == 17 && levelStates[currentLevel] == 4 && campaignStage == 3) {
                                onEvent(17, units[pickedEntity], 18);
                            } else {
                                drawUnitFlag(pickedEntity);
                                removeUnit(pickedEntity);
                            }
                            playCue(12, 1);
                        }
                        if (dialogAnswer != 0) {
                            dismissDialog();
                        }
                        break;
                    }
                    if (!paused) {
                        if (1 == refreshMode) {
                            updateUnits();
                        }
                        updateUnits();
                        // Picks use world coordinates, the press point plus the camera. The click
                        // lookup also uses the press point, so it matches unless the entity at
                        // that spot changed between press and release.
                        if (clickPending) {
                            pressedEntity = findUnitAt(touchStartX + cameraX4, touchStartY + cameraY3);
                        }
                        if (attackQueued) {
                            pressedEntity = -1;
                        }
                        if (isPointerHeld && (releasedEntity = findUnitAt(touchStartX + cameraX4, touchStartY + cameraY3)) == pressedEntity
                                && pressedEntity > 0) {
                            pickedEntity = releasedEntity;
                            if (!isQueued(releasedEntity)) {
                                // During quest 16 in area 3, a valid pick is collected at once
                                // without opening the entity menu.
                                if (currentLevel == 16 && campaignStage == 3) {
                                    onEvent(16, units[pickedEntity], 18);
                                    playCue(12, 1);
                                    drawUnitFlag(pickedEntity);
                                    removeUnit(pickedEntity);
                                    break;
                                }
                                handleUnitCommand(pickedEntity);
                                break;
                            }
                            pickedEntity = -1;
                        }
                    }
                    break;
                case 9:
                    updateGame();
                    break;
                case 13:
                    startBattle();
                    break;
                case 14:
                    updateMessageQueue();
                    break;
                case 15:
                case 16:
                    handleAchievementKeys();
                    break;
                default:
                    break;
            }
            if (flashTimer > 0) {
                updateFlash();
            }
            if (fadeState != 0) {
                updateFade();
            }
            startNextLevel();
            updateAutoPlay();
            updateScrollingText();
            updateTimer();
            // The tile view follows the camera every frame. Once redrawCounter reaches 40 the
            // whole layer is invalidated and the counter restarts, and a view that is not ready
            // after commit is rebuilt and waited on.
            TileRenderer.setView(0, cameraX4, cameraY3);
            if (redrawCounter >= 40) {
                TileRenderer.invalidate(0);
                redrawCounter = 0;
            }
            TileRenderer.update(0);
            TileRenderer.commit();
            if (!TileRenderer.isReady()) {
                TileRenderer.invalidate(0);
                TileRenderer.commit();
            }
        } else if (phase == 2) {
            // The pause menu is drawn alone over the last frame.
            if (gameState == 1) {
                drawScreenState();
                return;
            }
            // The world is drawn only when not paused or when fullRedraw asks for it, so a paused
            // frame keeps its old image under the HUD.
            if (!paused || fullRedraw) {
                fullRedraw = false;
                flushDirty();
                TileRenderer.draw(screenGraphics, 0, 0, 0);
                collectVisible();
                drawSprites();
                // The tutorial steps excluded here are drawn later at higher layers instead.
                if (demoMode && !dialogActive && stopThread != 2 && stopThread != 3 && stopThread != 5 && stopThread != 6
                        && stopThread != 9 && stopThread != 11 && stopThread != 13 && stopThread != 15 && stopThread != 16) {
                    drawState();
                }
                if (expPopupActive) {
                    drawExperiencePopup();
                }
                if (goldPopupActive) {
                    drawGoldPopup();
                }
                if (overlayActive) {
                    drawOverlay();
                }
            }
            switch (gameState) {
                case 2:
                    // The quest 17 trail sits in a ring of 30. A negative trailCount wraps by 30,
                    // so -4 draws 26 markers, each 4×4 at the position trailIndex gives.
                    if (currentLevel == 17 && levelStates[currentLevel] == 4 && campaignStage == 3) {
                        int markerCount;
                        if ((markerCount = trailCount) < 0) {
                            markerCount += 30;
                        }
                        for (int step = 0; step < markerCount; step++) {
                            int trail = historySlot(step);
                            drawDiamond(2, trailX[trail], trailY[trail], 4, 4);
                        }
                    }
                    // While the player's state is 1, the cursor footprint is drawn as marker 1
                    // when placementValid is set and as marker 0 otherwise.
                    if (1 == units[0].depth) {
                        if (placementBlocked) {
                            drawDiamond(1, cursorX, bumpCounter, 4, 4);
                            break;
                        }
                        drawDiamond(0, cursorX, bumpCounter, 4, 4);
                    }
                    break;
                case 3:
                    drawMainMenu();
                    break;
                case 4:
                    // The placement marker reflects canPlace for the entity's own footprint, and
                    // the shadow and entity are drawn over it.
                    if (isAreaBlocked(units[selectedSlot].tileX, units[selectedSlot].tileY, units[selectedSlot].width,
                            units[selectedSlot].height)) {
                        drawDiamond(1, units[selectedSlot].tileX, units[selectedSlot].tileY, units[selectedSlot].width,
                                units[selectedSlot].height);
                    } else {
                        drawDiamond(0, units[selectedSlot].tileX, units[selectedSlot].tileY, units[selectedSlot].width,
                                units[selectedSlot].height);
                    }
                    drawUnitShadow(selectedSlot);
                    units[selectedSlot].draw();
                    break;
                case 7:
                    drawInventoryPage();
                    break;
                case 9:
                    drawOverlay();
                    break;
                case 14:
                    processMessage();
                    break;
                case 15:
                    drawAchievementPage();
                    break;
                default:
                    break;
            }
            if (demoMode && !dialogActive) {
                // Steps 6, 9, 11 and 16 are drawn above the state content and force a repaint next
                // frame. Step 3 is drawn only while dialogLocked is false, which the state 2
                // dialog branch clears.
                if (stopThread == 6 || stopThread == 9 || stopThread == 11 || stopThread == 16) {
                    fullRedraw = true;
                    drawState();
                }
                if (stopThread == 3 && !dialogLocked) {
                    drawState();
                }
                // The hint is skipped at step 6, and at step 16 unless the state is 4.
                if (stopThread != 6 && (stopThread != 16 || gameState == 4)) {
                    showDebugString();
                }
            }
            // Outside the tutorial the same bar shows the idle tips (updateTimer).
            if (!demoMode && !dialogActive) {
                showDebugString();
            }
            // The HUD is hidden while paused, in states 7 and 3, in tutorial steps 6 or 16 outside
            // state 4, and under a type 5 dialog.
            if (!paused && gameState != 7 && gameState != 3 && (!demoMode || gameState == 4 || stopThread != 6 && stopThread != 16)
                    && (!dialogActive || messageType != 5)) {
                drawGold();
                drawBuildingInfo();
            }
            // The buttons are also hidden in state 10 and under any dialog.
            if (!paused && gameState != 7 && gameState != 3 && gameState != 10 && !dialogActive) {
                drawButtons();
            }
            if (!dialogActive) {
                if (campaignStage == 1 && gameState != 3) {
                    drawUnitPanel();
                } else if (currentLevel != -1 && statTable[currentLevel][21] == campaignStage && defaultUnit == 2) {
                    drawSidePanel();
                } else if (defaultUnit != 1 && defaultUnit == 0 && gameState != 3) {
                    drawLabelFlagged(3, 18, softkeyPressed == 8);
                } else {
                    drawBottomPanel();
                }
            }
            if (!paused && gameState != 7 && gameState != 3 && !dialogActive && hudVisible) {
                drawLevel();
            }
            // Steps 2, 5, 13 and 15 are drawn after the HUD and minimap so they sit on top of
            // them.
            if (demoMode && !dialogActive && (stopThread == 2 || stopThread == 5 || stopThread == 13 || stopThread == 15)) {
                drawState();
            }
            // The dialog is drawn near last and sets fullRedraw, so the next frame repaints the
            // world under it even while paused.
            if (dialogActive) {
                fullRedraw = true;
                drawMessage();
            }
            updateMenuAnim();
            if (!dialogActive && gameState != 7 && gameState != 3 && hudVisible) {
                drawOverlay();
            }
        } else if (phase == 3) {
            // Any active quest above 1 forces a save on exit unless it was just restarted through
            // the type 19 dialog.
            if (currentLevel > 1 && !questRestarted) {
                hasSave = true;
            }
            flushCommandsAndSave();
            // The area's units are saved; the next area loads its own (unit 0 is replaced).
            clearUnits();
            // The intro is released once quest 0 has passed status 3.
            if (levelStates[0] > 3) {
                releaseTable(3);
            }
            targetEntity = null;
            viewBounds = null;
            stopBothChannels();
            releaseSprites();
            resetCursor();
            closeMoveMarker();
            resetMenu();
            releaseEvents();
            units[0].depth = -1;
            tutorialResume = false;
        }
    }

    /**
     * Tutorial lock masks, one bit per row of unitStats, unitCosts and tileMap, set at setup.
     */
    private static int lockedStructures;
    private static int lockedCreatures;
    private static int lockedObjects;
    private static int questCursor;
    private static boolean questDirty;
    private static Sprite[] popupSprites;
    private static short[] popupSpriteX;
    private static short[] popupSpriteY;
    private static short[] popupSpriteTimer;
    /**
     * At 40 the tile layer is invalidated and drawn again from the map.
     */
    private static int redrawCounter;
    private static Dialog overlayAnimation;

    // An objective row that is not finished (state 8) can still be started or played.
    private static boolean questsAvailable() {
        for (int row = 0; row < 36; row++) {
            if (levelStates[row] != 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * With every objective finished there is no current one.
     */
    private static void finishQuests() {
        currentLevel = -1;
    }

    // The guided steps wait (100 is no step) until the intro message is answered; startBattle
    // then starts step 0.
    private static void startTutorial() {
        stopThread = 100;
    }

    // A scene objective plays its scripted texts in state 14, as tryStartLevel does.
    private static void beginQuestScene(int row) {
        loadMessages(row);
        setState(14);
    }

    /**
     * Closes the answered message box. Its answer stays in dialogAnswer, where a tutorial step
     * reads it once the box is gone (tutorial step 12), until the next box opens.
     */
    private static void dismissDialog() {
        closeMessage();
    }

    // Drops this frame's pointer events once a menu or a message box has taken the input.
    private static void resetTouch() {
        isPointerHeld = false;
        clickPending = false;
        holdPending = false;
        attackQueued = false;
    }

    private static void resumeMusic() {
        playCue(musicTrack, 1);
    }

    // Hands the map's blocked cells to the path finder again after cells were freed.
    private static void rebuildPaths() {
        pathFinder.setGrid(mapSize, mapSize, cellBlocked, 10, 14, 0, 8);
    }

    // The state setState(dialogStage) goes back to when the pause menu closes.
    private static void rememberState() {
        dialogStage = gameState;
    }

    /**
     * The HUD's per-frame markers: the new-item flag of the shop button, the objective's pointer
     * and the marker of a move order.
     */
    private static void updateHud() {
        refreshShopHasNew();
        updatePointer();
        updateMoveMarker();
    }

    // The farm's own time: the workers' commands and every unit's timers.
    private void updateEffects() {
        updateState();
        updateSpritesRoundRobin();
    }

    // Pending gold and experience move into the totals behind their floating numbers.
    private static void updateParticles() {
        updatePendingGold();
        updatePendingExperience();
    }

    /**
     * Outside the tutorial: the action chosen on the HUD, then the pointer's press and drag,
     * which scroll the camera.
     */
    private void updateWorld() {
        applyAutoFire();
        updateAttackFlag();
        processTurnInput();
    }

    // The radial menu is drawn from initUnitMenu until resetMenu has closed it.
    private static void drawButtons() {
        if (menuIcons != null) {
            drawUnitMenu();
        }
    }

    // Nothing in this game starts a flash, a fade or an overlay: each only runs out.
    private static void updateFlash() {
        flashTimer -= frameDelta;
    }

    private static void updateFade() {
        fadeState = 0;
    }

    private static void updateOverlay() {
        if ((overlayTimer -= frameDelta) <= 0) {
            overlayTimer = 0;
            overlayActive = false;
        }
    }

    // Drops the scripted texts of the area left.
    private static void releaseEvents() {
        scriptTextIds = null;
    }

/*
 * Holds the game's state in static fields of a canvas and offers helpers that read and change it.
 * They count and find entries in the units array, place a menu pointer relative to the camera, and
 * turn pointer input into attack flags. One helper narrows a loaded table to shorts, and another
 * dispatches the action code in autoFireTarget into state changes, menus and queued message pairs.
 * Almost every method reads or writes the same static fields, so call order decides what each one
 * sees; processTurnInput, for instance, acts on the attackAllowed that updateAttackFlag or
 * allowAttack set earlier.
 */
/**
 * Nearly all state below is static, so every instance of this canvas shares it.
 */
   private static Sprite activeFont;
   private static boolean busy2;
   private static boolean inputLocked2;
   private static long lastTickTime;
   private static boolean isScrolling;
   private static boolean animating2;
   private static boolean unitMenuOpen;
    /**
     * Indexed by level. Column 56 holds the unit type the level reacts to, column 27 is the
     * threshold for unitLevels, column 31 is the threshold for attackCount, and column 9 is
     * compared against -1.
     */
	/**
	 * Per-level rows indexed by level number; the columns read below include unlock minutes,
	 * requirements, reward triples and the level's stage.
	 */
   /**
    * Rows are objectives, indexed by kind or spec. Column 21 is a stage and 24 to 27 hold the
    * first counter's event, unit kind, target and required count. Columns 28 to 31, 32 to 35 and
    * 36 to 39 do the same for the other three counters, and 40 is a timer. Columns 42, 51, 52 and
    * 57 to 60 choose what happens after completion, and 62 chooses the camera target.
    */
   /**
    * Rows are indexed by level; column 27 is compared with unitLevels to choose a message, and
    * columns 21 and 61 gate the info dialog.
    */
   private static short[][] statTable;
   private static boolean placementBlocked;
   private static boolean attackAllowed;
   private static boolean attacking;
   private static boolean actionDone2;
    /**
     * When true in depth 2, each stage-1 tap also uses up one entry of ammoCount for the current
     * slot.
     */
   private static boolean busy;
    /**
     * Four values used as two screen points: the first is (50,100) and the second is panelWidth to
     * its right. Only the first, plus the camera offset, is turned back into a tile when the
     * cursor is reset.
     */
    /**
     * Four screen coordinates: left x, top y, right x, and the same y again. The width between
     * them is panelWidth. This is the rectangle passed to isInsideTile to test whether a tap hit
     * the placement cursor.
     */
   private static int[] cursorTarget;
   private static int bumpCounter;
   private static boolean needsRepaint;
   private static Dialog moveMarker;
   private static int moveMarkerX;
   private static int moveMarkerY;
    /**
     * While true, the next placement frame puts the cursor back on the tile under screen point
     * (50,100) plus the camera, then clears this flag and dragActive.
     */
   private static boolean cursorResetPending;
   private static byte cursorType;
    /**
     * Camera offset, with cameraY3 as its y partner; it is added to screen points to get map
     * points and subtracted from the projected cursor point.
     */
    /**
     * Together with cameraY3, this is the map position of the screen's top-left corner. Screen
     * coordinates are map coordinates minus these values.
     */
   public static int cameraX4;
   public static int cameraY3;
	/**
	 * Number of ticks the scroll takes, never below 1; scrollStep counts the ticks from 1.
	 */
   private static int scrollTicks;
   private static int scrollStep;
   public static int menuUnitIndex;
   private static int hoverPrevX;
   private static boolean clickPending;
   private static boolean dragReleased;
   private static boolean attackQueued;
   private static boolean holdPending;
   private static boolean isPointerHeld;
   private static int touchStartX;
   private static int touchStartY;
   public static int cursorMode3;
    /**
     * Number of list entries; drawMainMenu stops at the first overall index that reaches it.
     */
   private static int cursorMode2;
   private static boolean animating;
   private static boolean altView;
    /**
     * Action code from the last handled key, kept across frames; -1 means no action.
     */
   /**
    * A value of -1 means no tick count is running, which updateAttackFlag tests before allowing an
    * attack.
    */
   private static int autoFireTicks;
    /**
     * Same codes as autoFireTicks, but reset to -1 at the start of every input call, so it only
     * carries a value for the call that handled a key.
     */
   /**
    * Holds the action code dispatched by applyAutoFire and checkAutoFire; both ignore -1 and 0.
    */
   private static int autoFireTarget;
   private static int attackRange;
    /**
     * Current step of the guided sequence. The code uses values 0–3, 5–12 and 14–17, uses 4,
     * 16 and 18 for refreshes and drawing, and sets 100 to leave the sequence. No case handles
     * 100.
     */
   private static byte stopThread;
	/**
	 * Per-level state: 1 waits to start, 2 started, 4 completed; 3 and 8 are also tested below.
	 */
   /**
    * State code per objective row. Only rows at 4 take events, and completion moves a row through
    * 5 and 6 to 8; updateMessageQueue also handles rows at 2 and 3.
    */
   public static int[] levelStates;
   /**
    * First progress counter per row, compared with statTable column 27; attackCount, defendCount
    * and healCount below are compared with columns 31, 35 and 39.
    */
   public static int[] unitLevels;
   private static int lastAction;

   /**
    * Counts non-null units with kind 3 and stage2 equal to 1 that isQueued reports as not queued;
    * an array holding only nulls gives 0.
    */
   private static int countActiveUnits() {
      int count = 0;

      for (int index = 0; index < units.length; index++) {
         if (units[index] != null && units[index].kind == 3 && units[index].stage2 == 1 && !isQueued(index)) {
            count++;
         }
      }

      return count;
   }

   /**
    * Both values are map coordinates; updateMoveMarker subtracts the camera from them to get
    * screen offsets.
    */
   private static void placeMoveMarker(int x, int y) {
      moveMarkerX = x;
      moveMarkerY = y;
   }

   /**
    * Clearing needsRepaint first turns updateMoveMarker and closeMoveMarker into no-ops until
    * it is set again; unlike those two, this method needs moveMarker to be non-null.
    */
   private static void hideMoveMarker() {
      needsRepaint = false;
      moveMarker.playAnimation(-1, -1);
   }

   private static void updateMoveMarker() {
      if (true == needsRepaint && moveMarker != null) {
         // Converts the stored map position to screen space, e.g. moveMarkerX 120 with cameraX4 40
         // gives x 80, and moveMarkerY 90 with cameraY3 30 gives y 60.
         moveMarker.moveTo(moveMarkerX - cameraX4, moveMarkerY - cameraY3);
         moveMarker.update(frameDelta);
      }
   }

   private static void closeMoveMarker() {
      if (true == needsRepaint && moveMarker != null) {
         moveMarker.close();
      }
   }

   /**
    * Linear scan from index 0 for a non-null unit of kind 4 with the given typeId; with duplicates
    * the lowest index wins, and -1 means no match.
    */
   private static int findByKind(byte flag, int typeId) {
      for (int index = 0; index < units.length; index++) {
         if (units[index] != null && units[index].kind == 4 && units[index].typeId == typeId) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Order matters here: a cancelling click clears attackAllowed before the queued-attack check,
    * so that check cannot start an attack in the same call. A hold then sets attackAllowed again,
    * but marks the action done only when an attack was already running.
    */
   private static void processTurnInput() {
      if (clickPending) {
         if (unitMenuOpen && hoverPrevX != -1) {
            clearAttackState();
         }

         // Unit 0 at depth 1 cancels the attack when the touch point lies inside the tile held in
         // cursorTarget.
         if (1 == units[0].depth && true == isInsideTile(cursorScreenX, cursorScreenY, cursorTarget)) {
            clearAttackState();
         }
      }

      if (attackQueued && attackAllowed) {
         attacking = true;
      }

      if (holdPending) {
         attackAllowed = true;
         if (attacking) {
            actionDone2 = true;
         }
      }

      if (attacking) {
         updateRetreat();
      }
   }

   private static void allowAttack() {
      attackAllowed = true;
   }

   private static void clearAttackState() {
      attackAllowed = false;
      attacking = false;
   }

   /**
    * The flag written is cursorResetPending, the same one action code 3 sets in applyAutoFire.
    */
   private static void setLockInput(boolean locked) {
      cursorResetPending = locked;
   }

   /**
    * Keeps each row's own length, so ragged rows stay ragged. Values outside -32768..32767 wrap;
    * for example, 40000 becomes -25536.
    */
   private static short[][] loadShortTable(int resourceId) {
      short[][] table = null;

      try {
         int[][] source;
         // A failed read or a result that is not an int[][] lands in the catch below, and null is
         // then returned.
         table = new short[(source = (int[][])loadTable(resourceId)).length][];

         for (int row = 0; row < source.length; row++) {
            table[row] = new short[source[row].length];

            for (int col = 0; col < table[row].length; col++) {
               table[row][col] = (short)source[row][col];
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return table;
   }

   /**
    * Loads tables 0 to 4 under the suffix from getLevelSuffix, which is called again on each pass.
    */
   private static void loadAllStringTables() {
      for (int tableIndex = 0; tableIndex < 5; tableIndex++) {
         loadStringTable(getLevelSuffix(), tableIndex);
      }
   }

   /**
    * Acts on the code in autoFireTarget. For codes other than 8 and 10, shared cleanup runs first:
    * attackRange takes the code, the sub menu is left when the alt view is on and the code is not
    * 2, unit 0's depth returns to -1, battle counters reset and state 4 is finished. The switch
    * then picks the next state.
    */
   private void applyAutoFire() {
      if (autoFireTarget != -1 && autoFireTarget != 8 && autoFireTarget != 0) {
         if (autoFireTarget != 8 && autoFireTarget != 10) {
            attackRange = autoFireTarget;
            if (autoFireTarget != 2 && altView) {
               leaveSubMenu();
            }

            // Code 3 keeps depth 1 here, and case 3 below sets it to 1 anyway after the cleanup.
            if (autoFireTarget != 3 && units[0].depth == 1) {
               units[0].setDepth(-1);
            }

            if (units[0].depth == 2) {
               units[0].setDepth(-1);
            }

            if (true == confirmPending2) {
               confirmPending2 = false;
            }

            if (true == unitMenuOpen) {
               // menuUnitIndex must point at a non-null unit here; a kind 2 unit gets its level
               // flag set before the counters reset.
               if (units[menuUnitIndex].kind == 2) {
                  units[menuUnitIndex].setLevelFlag(true);
               }

               resetCounters();
            }

            if (3 == autoFireTarget) {
               cursorResetPending = true;
            }

            if (gameState == 4) {
               finishAction();
            }
         }

         switch(autoFireTarget) {
         case 2:
            setState(2);
            break;
         case 3:
            units[0].setDepth(1);
            setState(2);
            break;
         case 4:
            setState(8);
            break;
         case 5:
            animating = false;
            paused = true;
            openShop(0);
            setState(3);
            break;
         // Clears every pointer flag so that no pending click, drag, hold or queued attack carries
         // over into state 7.
         case 6:
            paused = true;
            animating = false;
            resetCursor();
            attackQueued = false;
            dragReleased = false;
            clickPending = false;
            isPointerHeld = false;
            setState(7);
            break;
         case 8:
            animating = false;
            setState(1);
            break;
         // Button 9 opens the achievements; there fire lists them (handleAchievementKeys).
         case 9:
            paused = true;
            setState(16);
            refreshAchievementScreen();
            break;
         // Any building type except 6 ends with state 2, depth -1 and attackRange -1, whichever
         // message or dialog was chosen.
         case 10:
            if (!isValidLevel(currentLevel) || levelStates[currentLevel] != 6) {
               if (isValidLevel(currentLevel) && levelStates[currentLevel] == 4) {
                  // Message pair depends on the level and on whether its required count is reached
                  int level;
                  switch(level = currentLevel) {
                  case 0:
                     // When the level's unitLevels count reaches column 27, e.g. 12 against 10,
                     // the second text is the next id up (4131 instead of 4130). Levels 3, 8, 10,
                     // 19, 23, 25, 26, 33 and 34 follow the same pattern.
                     if (currentLevel == 0 && unitLevels[currentLevel] >= statTable[currentLevel][27]) {
                        queueMessage((byte) 13, getText(4125, 4), getText(4131, 4));
                     } else {
                        queueMessage((byte) 13, getText(4125, 4), getText(4130, 4));
                     }
                     break;
                  case 1:
                     queueMessage((byte) 13, getText(4135, 4), getText(4142, 4));
                     break;
                  case 2:
                     queueMessage((byte) 13, getText(4135, 4), getText(4145, 4));
                     break;
                  case 3:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4150, 4), getText(4154, 4));
                     } else {
                        queueMessage((byte) 13, getText(4150, 4), getText(4153, 4));
                     }
                     break;
                  case 4:
                     queueMessage((byte) 13, getText(4159, 4), getText(4163, 4));
                     break;
                  case 5:
                     queueMessage((byte) 13, getText(4165, 4), getText(4172, 4));
                     break;
                  case 6:
                     queueMessage((byte) 13, getText(4176, 4), getText(4182, 4));
                     break;
                  case 7:
                     queueMessage((byte) 13, getText(4185, 4), getText(4191, 4));
                     break;
                  case 8:
                     queueMessage((byte) 13, getText(4194, 4), getText(unitLevels[level] >= statTable[level][27] ? 4198 : 4197, 4));
                     break;
                  case 9:
                     queueMessage((byte) 13, getText(4194, 4), getText(4202, 4));
                     break;
                  case 10:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4207, 4), getText(4211, 4));
                     } else {
                        queueMessage((byte) 13, getText(4207, 4), getText(4210, 4));
                     }
                     break;
                  case 11:
                     queueMessage((byte) 13, getText(4215, 4), getText(4221, 4));
                     break;
                  case 12:
                     queueMessage((byte) 13, getText(4225, 4), getText(4231, 4));
                     break;
                  // Level 13 and any level with no case of its own share this pair.
                  case 13:
                  default:
                     queueMessage((byte) 13, getText(4234, 4), getText(4240, 4));
                     break;
                  case 14:
                     queueMessage((byte) 13, getText(4243, 4), getText(4247, 4));
                     break;
                  case 15:
                     queueMessage((byte) 13, getText(4250, 4), getText(4257, 4));
                     break;
                  case 16:
                     queueMessage((byte) 13, getText(4250, 4), getText(4258, 4));
                     break;
                  case 17:
                     queueMessage((byte) 13, getText(4250, 4), getText(4259, 4));
                     break;
                  case 18:
                     queueMessage((byte) 13, getText(4250, 4), getText(4260, 4));
                     break;
                  case 19:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4264, 4), getText(4268, 4));
                     } else {
                        queueMessage((byte) 13, getText(4264, 4), getText(4267, 4));
                     }
                     break;
                  case 20:
                     queueMessage((byte) 13, getText(4272, 4), getText(4275, 4));
                     break;
                  case 21:
                     queueMessage((byte) 13, getText(4277, 4), getText(4283, 4));
                     break;
                  case 22:
                     queueMessage((byte) 13, getText(4287, 4), getText(4290, 4));
                     break;
                  case 23:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4292, 4), getText(4296, 4));
                     } else {
                        queueMessage((byte) 13, getText(4292, 4), getText(4295, 4));
                     }
                     break;
                  case 24:
                     queueMessage((byte) 13, getText(4300, 4), getText(4304, 4));
                     break;
                  case 25:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4306, 4), getText(4310, 4));
                     } else {
                        queueMessage((byte) 13, getText(4306, 4), getText(4309, 4));
                     }
                     break;
                  case 26:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4314, 4), getText(4318, 4));
                     } else {
                        queueMessage((byte) 13, getText(4314, 4), getText(4317, 4));
                     }
                     break;
                  case 27:
                     queueMessage((byte) 13, getText(4322, 4), getText(4328, 4));
                     break;
                  case 28:
                     queueMessage((byte) 13, getText(4331, 4), getText(4337, 4));
                     break;
                  case 29:
                     queueMessage((byte) 13, getText(4340, 4), getText(4343, 4));
                     break;
                  case 30:
                  // Levels 30 and 31 share one message pair.
                  case 31:
                     queueMessage((byte) 13, getText(4346, 4), getText(4353, 4));
                     break;
                  case 32:
                     queueMessage((byte) 13, getText(4357, 4), getText(4363, 4));
                     break;
                  case 33:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4366, 4), getText(4370, 4));
                     } else {
                        queueMessage((byte) 13, getText(4366, 4), getText(4369, 4));
                     }
                     break;
                  case 34:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4374, 4), getText(4378, 4));
                     } else {
                        queueMessage((byte) 13, getText(4374, 4), getText(4377, 4));
                     }
                     break;
                  case 35:
                     queueMessage((byte) 13, getText(4382, 4), getText(4386, 4));
                  }
               } else if (isValidLevel(currentLevel) && (levelStates[currentLevel] == 3 || levelStates[currentLevel] == 2)) {
                  showHint(currentLevel);
               } else if (isValidLevel(currentLevel) && levelStates[currentLevel] == 2 && statTable[currentLevel][61] == 2 && campaignStage == 5) {
                  showHint(currentLevel);
               } else if (isValidLevel(currentLevel) && levelStates[currentLevel] == 7 && statTable[currentLevel][61] == 2 && campaignStage == 5) {
                  flushLog();
               } else if (isValidLevel(currentLevel) && levelStates[currentLevel] == 7 && statTable[currentLevel][61] == 4 && campaignStage == statTable[currentLevel][21]) {
                  flushLog();
               }

               setState(2);
               units[0].depth = -1;
               attackRange = -1;
            }
            break;
         case 11:
            // Shows help only with no current level and lastAction between 2 and 34, leaving out
            // 8, 15, 16, 17 and 30. For example, 5 shows it and 16 does not.
            if (currentLevel == -1 && lastAction != -1 && lastAction > 1 && lastAction != 8 && lastAction != 15 && lastAction != 16 && lastAction != 17 && lastAction != 30
               && lastAction < 35) {
               showHelpDialog();
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Fires only on certain tick values chosen by stopThread: with 2 on tick 3 or 1, with 5 on tick
    * 5 or 1, and otherwise only on tick 1. For example, stopThread 5 with autoFireTicks 3 returns
    * early.
    */
   private static void checkAutoFire() {
      if (stopThread == 2) {
         if (autoFireTicks != 3 && autoFireTicks != 1) {
            return;
         }
      } else if (stopThread == 5) {
         if (autoFireTicks != 5 && autoFireTicks != 1) {
            return;
         }
      } else if (autoFireTicks != 1) {
         return;
      }

      // On firing, attackRange takes the code, and any code except 2 leaves the sub menu, here
      // without the alt-view test that applyAutoFire makes.
      if (autoFireTarget != -1 && autoFireTarget != 0) {
         attackRange = autoFireTarget;
         if (autoFireTarget != 2) {
            leaveSubMenu();
         }
      }
   }

   /**
    * Runs only for a pending click while not paused. A negative start coordinate gives cursorType
    * -1, and a running tick count gives 0. Only the remaining case, type 1, allows an attack; for
    * example, a touch at (-3, 40) leaves attackAllowed unchanged.
    */
   private static void updateAttackFlag() {
      if (true == clickPending && !paused) {
         if (touchStartX < 0 || touchStartY < 0) {
            cursorType = -1;
            return;
         }

         if (autoFireTicks != -1) {
            cursorType = 0;
            return;
         }

         cursorType = 1;
         attackAllowed = true;
      }
   }

/*
 * Runs one frame of map interaction for the game canvas. updatePlaying reads held key masks and the
 * pointer, moves and clamps a tile cursor, places a new unit on a free 4x4 block when the pointer
 * confirms it, and carries out the action chosen from a unit's menu. All state lives in static
 * fields shared by every method, chiefly the units array, the cursor pair cursorX/bumpCounter and
 * the helper outputs gridU/gridV and pointerX/pointerY, so each output must be read right
 * after the call that writes it. handleUnitCommand runs the command for a tapped unit according to
 * its kind, typeId and stage2, and findUnitAt maps a map point to a unit index.
 */
/**
 * Canvas principal do jogo.
 */
    // ===========================================
    // CAMPOS ESTÁTICOS
    // ===========================================
    private static int dialogStage;
    private static int animFrame;
    private static int animSpeed;
    private static byte[] saveBuffer;
    /**
     * Bytes for tile data; nothing reads them.
     */
    private static byte[] tileData;
    private static int[] healthTable;
    private static byte cursorMode;
    /**
     * Set when a unit's action menu is open; updatePlaying then reads the menu's choice each frame
     * and clears this flag once the confirm mask is held.
     */
    private static Unit selectedUnit;
    /**
     * The highlight is only drawn for 0..5, where slot n selects widget 7+n of panel 1.
     */
    /**
     * Index of the unit a confirmed menu action applies to. It is copied from menuUnitIndex on
     * confirm, and action 8 overwrites it with the index of the newly spawned unit.
     */
    private static int selectedSlot;
    /**
     * Row of unitStats whose column 1 is the cost checked and charged when a stage-1 unit is
     * tapped in depth 2; it is also passed to queueTimed with that order.
     */
    private static int activeIndex;

    // ===========================================
    // DADOS DE CONFIGURAÇÃO
    // ===========================================
    private static short[][] armorTable;

    // ===========================================
    // ESTADO DE INTERAÇÃO
    // ===========================================
    private static int dragMode;
    /**
     * Pending action kind. 1 puts the unit back on originTileX/originTileY, 2 and 3 are charged
     * placements, 5 attaches the unit to currentUnit, and -1 means none.
     */
    private static int actionMode;
    /**
     * Pixel position of the placement cursor, taken from pointerX/pointerY after clampPosition. A
     * value of -1 means no cursor, and drawState then skips the diamond.
     */
    /**
     * Screen point that clampPosition gives for the cursor tile after a reset, a placement or a hop;
     * isTileInsideArea is tested against this point, and the placement order is queued there.
     */
    private static int anchorX;
    private static int anchorY;
    private static boolean dragEnded;
    /**
     * Decremented by stage-1 taps in depth 2. Once it is zero or below and hasAmmo is set,
     * updatePlaying resets the depth of units[0] to -1.
     */
    private static int actionsLeft;
    private static boolean hasAmmo;
    /**
     * Index of the unit under the held pointer for this frame, or -1. It is recomputed every
     * unpaused frame and never set while units[0] is in depth 1.
     */
    private static int hoverUnit;
    private static int chosenAction;
    private static Unit currentUnit;
	/**
	 * Fixed at 12 by setupLevel, which builds every derived coordinate from it; it is also saved
	 * as one byte at offset 105 of the state block.
	 */
    private static byte actionCode;
    private static int panelWidth;
    private static int cursorPxX;
    private static int cursorPxY;
    private static int hoverIndex;
    private static int hoverTimer;
    private static int bonusTimer;
	/**
	 * Action codes offered by the menu; menuActionCount is how many of the eight slots are filled.
	 */
    private static int[] menuActions;
    private static int attackMode;
    private static int buttonState;
    private static int frameTicks;
    private static int animStep;
    public static int activeWeaponSlot;
    public static int langCode;
    private static byte direction;
    /**
     * Maps an overall entry index to its row in currentTable and its sprite frame.
     */
    private static int[] rowBuffer;
    /**
     * Non-alerted kind-6 and kind-7 units seen this frame, counted by edgeCount; only those near
     * the cursor move on to drawList.
     */
    private static Unit[] enemyUnits;
    /**
     * Parallel queue arrays, all indexed by commandIndex. They hold the screen point of each
     * command, its type, and the unit it targets (-1 for none).
     */
    public static int[] eventFlags;
    /**
     * Answer byte read in step 12: 1 confirms and 2 cancels. While dialogActive is set, any
     * nonzero value closes the dialog instead.
     */
    private static byte dialogAnswer;
    /**
     * The four command queue arrays are parallel and always the same length, with -1 marking empty
     * slots. commandIndex is the head and queueTail the next free slot.
     */
    private static int[] commandX;
    private static int[] commandY;
    /**
     * Uses left for each slot, indexed by currentSlotIndex. An entry of -1 is never decremented,
     * and an entry that reaches 0 causes its slot to be removed.
     */
    private static int[] ammoCount;
    /**
     * Written by clampPosition and read straight after it, before the camera offset is removed.
     */
    public static int resultX;
    public static int resultY;
    /**
     * Armed by holdPending while the cursor is not being reset, and cleared by a reset. Placement
     * needs it to be true while the pointer is held.
     */
    private static boolean dragActive;
    /**
     * Result of findMatches: -1 means no match was found near the tested tile, and any other value
     * is passed to getMatchCount.
     */
    private static int bestMatch;

    /**
     * Does nothing while paused. With no menu open, the three hover trackers are set to -1.
     * hoverUnit is looked up only while the pointer is held outside depth 1, so placement mode
     * never hovers units. The method returns early after a confirmed menu action, or when the
     * tapped unit already has a queued order.
     */
    private void updatePlaying() {
        if (paused) {
            return;
        }
        if (unitMenuOpen) {
            handleMenuInput();
        } else {
            hoverPrevX = -1;
            frameTicks = -1;
            animStep = -1;
        }
        hoverUnit = -1;
        if (isPointerHeld && 1 != units[0].depth) {
            hoverUnit = findClosestTarget();
        }
        // Labelled so that a successful placement can skip the rest of the placement work,
        // including key movement and clamping, for this frame.
        placement: {
            if (1 == units[0].depth) {
                if (holdPending) {
                    dragEnded = false;
                }
                if (true == cursorResetPending) {
                    cursorTarget[0] = 50;
                    cursorTarget[1] = 100;
                    cursorTarget[2] = 50 + panelWidth;
                    cursorTarget[3] = 100;

                    // The cursor starts one tile left and two tiles up of the tile under the
                    // point. For example, a point that maps to tile (10,12) gives a start of
                    // (9,10). If clampPosition leaves that start unchanged it is used as is;
                    // otherwise the clamped tile is used and the view is recentred on it.
                    computeScreenDelta(cursorTarget[0] + cameraX4, cursorTarget[1] + cameraY3);
                    cursorX = gridU - 1;
                    bumpCounter = gridV - 2;
                    cursorPxX = 50;
                    cursorPxY = 100;
                    clampPosition(cursorX, bumpCounter);
                    if (cursorX == placeX && bumpCounter == placeY) {
                        toScreen(cursorX, bumpCounter);
                    } else {
                        cursorX = placeX;
                        bumpCounter = placeY;
                        toScreen(cursorX, bumpCounter);
                        scrollToCenter(pointerX, pointerY);
                    }
                    anchorX = pointerX;
                    anchorY = pointerY;
                    cursorResetPending = dragActive = false;
                }
                placementBlocked = false;
                if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4)) {
                    placementBlocked = true;
                }
                // A placement needs all of these: no pending reset, dragActive armed, the pointer
                // held, a free 4x4 area, isTileInsideArea true at the anchor and a cost of 10
                // affordable. If everything holds except the cost, showAbout runs instead.
                if (!cursorResetPending && dragActive && isPointerHeld) {
                    placementBlocked = false;
                    if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4)) {
                        placementBlocked = true;
                    }
                    if (!placementBlocked && isTileInsideArea(anchorX, anchorY)) {
                        if (canAfford(10)) {
                            placementBlocked = true;

                            // Creates a type-3 unit on the cursor tile and queues order 1 for it
                            // at the anchor point; every later call uses the returned index.
                            final int spawned = Unit.createAtTile((byte) 3, 5, 0, cursorX, bumpCounter);
                            toScreen(cursorX, bumpCounter);
                            anchorX = pointerX;
                            anchorY = pointerY;
                            queueIfAbsent(anchorX, anchorY, 1, spawned);
                            drawUnitFlag(spawned);
                            units[spawned].usePlacingPalettes();

                            // After a placement, the cursor hops to a neighbouring 4x4 block so
                            // the next placement can start beside this one. This happens only when
                            // the cursor tile lies on the map.
                            if (cursorX >= 0 && bumpCounter >= 0 && cursorX < mapSize && bumpCounter < mapSize) {
                                final int baseX = cursorX;
                                final int baseY = bumpCounter;
                                boolean leftFree = true;
                                boolean downFree = true;
                                boolean rightFree = true;
                                boolean upFree = true;
                                // move o cursor para um bloco vizinho: primeiro onde há correspondência, senão um bloco 4x4 livre
                                findMatches(baseX, baseY + 4);
                                // Order of preference: first a neighbour whose best match count is
                                // at least 2, tried below (+4 y), right, left, then above. Next, a
                                // block whose cells are all empty, tried below, right, above, then
                                // left. Otherwise the cursor stays where it is. Example: base
                                // (8,8), mapSize 16, no matches, and cells x 8..11, y 12..15 all
                                // equal to -1 give a cursor of (8,12).
                                nudge: {
                                    if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
                                        nextCursorX = baseX;
                                        nextCursorY = baseY + 4;
                                    } else {
                                        findMatches(baseX + 4, baseY);
                                        if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
                                            nextCursorX = baseX + 4;
                                            nextCursorY = baseY;
                                        } else {
                                            findMatches(baseX - 4, baseY);
                                            if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
                                                nextCursorX = baseX - 4;
                                                nextCursorY = baseY;
                                            } else {
                                                findMatches(baseX, baseY - 4);
                                                if (bestCandidate != -1 && candidateCount(bestCandidate) >= 2) {
                                                    nextCursorX = baseX;
                                                    nextCursorY = baseY - 4;
                                                } else {
                                                    // The whole block below must fit inside the map, so
                                                    // baseY + 7 must be less than mapSize. With mapSize
                                                    // 16, a base y of 8 passes and a base y of 9 does
                                                    // not.
                                                    if (baseY + 4 + 4 - 1 < mapSize) {
                                                        for (int dx = 0; dx < 4; dx++) {
                                                            for (int dy = 0; dy < 4; dy++) {
                                                                // Any layer-0 cell value other than -1 marks the
                                                                // block as taken.
                                                                if (getCell(baseX + dx, baseY + 4 + dy, 0) != -1) {
                                                                    downFree = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (downFree) {
                                                            nextCursorX = baseX;
                                                            nextCursorY = baseY + 4;
                                                            break nudge;
                                                        }
                                                    }
                                                    if (baseX + 4 + 4 - 1 < mapSize) {
                                                        for (int dx = 0; dx < 4; dx++) {
                                                            for (int dy = 0; dy < 4; dy++) {
                                                                if (getCell(baseX + 4 + dx, baseY + dy, 0) != -1) {
                                                                    rightFree = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (rightFree) {
                                                            nextCursorX = baseX + 4;
                                                            nextCursorY = baseY;
                                                            break nudge;
                                                        }
                                                    }
                                                    // A block above or to the left only needs its first
                                                    // row or column to be non-negative, because it ends
                                                    // just before the base tile.
                                                    if (baseY - 4 >= 0) {
                                                        for (int dx = 0; dx < 4; dx++) {
                                                            for (int dy = 0; dy < 4; dy++) {
                                                                if (getCell(baseX + dx, baseY - 4 + dy, 0) != -1) {
                                                                    upFree = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (upFree) {
                                                            nextCursorX = baseX;
                                                            nextCursorY = baseY - 4;
                                                            break nudge;
                                                        }
                                                    }
                                                    if (baseX - 4 >= 0) {
                                                        for (int dx = 0; dx < 4; dx++) {
                                                            for (int dy = 0; dy < 4; dy++) {
                                                                if (getCell(baseX - 4 + dx, baseY + dy, 0) != -1) {
                                                                    leftFree = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (leftFree) {
                                                            nextCursorX = baseX - 4;
                                                            nextCursorY = baseY;
                                                        } else {
                                                            nextCursorX = baseX;
                                                            nextCursorY = baseY;
                                                        }
                                                    } else {
                                                        nextCursorX = baseX;
                                                        nextCursorY = baseY;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // When the cursor has hopped, placementBlocked is cleared and the anchor
                                // point is recomputed from the new tile.
                                if (nextCursorX != cursorX || nextCursorY != bumpCounter) {
                                    placementBlocked = false;
                                    cursorX = nextCursorX;
                                    bumpCounter = nextCursorY;
                                    toScreen(cursorX, bumpCounter);
                                    anchorX = pointerX;
                                    anchorY = pointerY;
                                }
                            }
                            units[spawned].state = 4;

                            // In mode one, queueGold gets -10 for the new unit and cue 29
                            // plays. The label break then skips key movement for this frame.
                            if (isModeOne()) {
                                queueGold(-10, units[spawned]);
                                playCue(29, 1);
                            }
                            break placement;
                        }
                        showAbout();
                    }
                }
                if (!cursorResetPending && holdPending) {
                    dragActive = true;
                }
                // movimento do cursor pelas teclas (diagonais primeiro)
                if (isHeld(1028)) {
                    cursorX++;
                    bumpCounter--;
                    resetInput(0);
                } else if (isHeld(2304)) {
                    cursorX--;
                    bumpCounter++;
                    resetInput(0);
                } else if (isHeld(4112)) {
                    cursorX--;
                    bumpCounter--;
                    resetInput(0);
                } else if (isHeld(8256)) {
                    cursorX++;
                    bumpCounter++;
                    resetInput(0);
                } else if (isHeld(2)) {
                    bumpCounter--;
                    resetInput(0);
                } else if (isHeld(8)) {
                    cursorX++;
                    resetInput(0);
                } else if (isHeld(128)) {
                    cursorX--;
                    resetInput(0);
                } else if (isHeld(512)) {
                    bumpCounter++;
                    resetInput(0);
                }
                // The moved cursor is clamped to the map. Its projected point minus the camera
                // becomes both the drawn cursor position and the scroll point, with 32 added on x.
                clampPosition(cursorX, bumpCounter);
                cursorX = placeX;
                bumpCounter = placeY;
                toScreen(cursorX, bumpCounter);
                cursorScreenX = cursorPxX = pointerX - cameraX4 + 32;
                cursorScreenY = cursorPxY = pointerY - cameraY3;
                clampScroll();
            } else if (2 == units[0].depth && hasAmmo) {
                if (actionsLeft <= 0) {
                    units[0].setDepth(-1);
                }
            }
        }
        if (cursorType != 0) {
            resetCursorType();
        }
        // Menu confirmation and tap handling run only when no pending action exists.
        if (false == hasPanelAction()) {
            if (unitMenuOpen) {
                // The menu's current choice is read every frame but acted on only once mask 16416
                // is held.
                chosenAction = getChosenAction();
                if (isHeld(16416)) {
                    buttonState = -6;

                    // The choice is copied, the menu is closed and selectedSlot is fixed to the
                    // menu's unit before any branch runs. A kind-2 unit is first given the level
                    // flag and wait state 2, and is stopped.
                    final int action = chosenAction;
                    unitMenuOpen = false;
                    selectedSlot = menuUnitIndex;
                    if (2 == units[menuUnitIndex].kind) {
                        units[menuUnitIndex].setLevelFlag(true);
                        units[menuUnitIndex].moving = false;
                        units[menuUnitIndex].setAiMode(2);
                    }
                    // Action 0 lifts the unit for moving only in campaign stage 1, for types other
                    // than 0, 3, 5 and 33 to 36, kind not 7 and spriteKind not 86. The old tile is
                    // kept in hoverIndex and hoverTimer, the unit's tiles are cleared, and state 4
                    // with actionMode 1 follows.
                    if (action == 0) {
                        if (1 == campaignStage && units[menuUnitIndex].typeId != 5 && units[menuUnitIndex].typeId != 0 && units[menuUnitIndex].typeId != 3
                                && (units[menuUnitIndex].typeId < 33 || units[menuUnitIndex].typeId > 36) && units[menuUnitIndex].kind != 7 && units[menuUnitIndex].spriteKind != 86) {
                            hoverIndex = units[menuUnitIndex].tileX;
                            hoverTimer = units[menuUnitIndex].tileY;
                            units[menuUnitIndex].usePlacingPalettes();
                            units[menuUnitIndex].setAiMode(2);
                            units[menuUnitIndex].clearTiles();
                            units[menuUnitIndex].placed = false;
                            setState(4);
                            actionMode = 1;
                            if (units[menuUnitIndex].kind == 1) {
                                drawUnitBody(menuUnitIndex);
                            } else if (units[menuUnitIndex].kind == 6) {
                                drawUnitLayers(menuUnitIndex);
                            } else if (7 == units[menuUnitIndex].kind) {
                                drawUnitShadow(menuUnitIndex);
                            }
                        }
                    } else if (action == 1) {
                        units[menuUnitIndex].setAiMode(2);
                    } else if (action == 2) {
                        units[menuUnitIndex].setAiMode(1);
                    } else if (action == 3) {
                        // Action 3 on a kind-6 unit in level 11 at stage 4 removes it. The tileMap
                        // column 3 value for its type goes to queueGold, a downgrade is
                        // retreated first when present, counter 5 is incremented, event 11 fires
                        // and the sprite is removed. selectedSlot equals menuUnitIndex here.
                        if (11 == currentLevel && 4 == campaignStage && 6 == units[menuUnitIndex].kind) {
                            short price = 0;
                            if (6 == units[selectedSlot].kind) {
                                price = tileMap[findEffectRow(units[selectedSlot].typeId)][3];
                                if (hasDowngrade(units[selectedSlot].typeId)) {
                                    retreatUnit(units[selectedSlot].typeId);
                                }
                                advanceAchievement(5);
                            }
                            queueGold(price, units[selectedSlot]);
                            playCue(17, 1);

                            if (6 == units[selectedSlot].kind) {
                                drawUnitLayers(selectedSlot);
                            }

                            onEvent(11, units[selectedSlot], 15);
                            removeSprite(units[selectedSlot].id);
                        } else {
                            selectedSlot = menuUnitIndex;

                            Unit unit;
                            if ((unit = units[selectedSlot]).kind == 2) {
                                showUnitInfo(unit);
                            } else if (1 == unit.kind) {
                                final String displayName = GameCanvas.getText(findSkillRow(unit.typeId) + 1073, 1);
                                final String text = formatString(GameCanvas.getText(2076, 2), displayName);
                                queueMessage((byte) 3, GameCanvas.getText(2091, 2), text);
                            } else if (6 == unit.kind) {
                                final String displayName = Unit.typeName(unit.typeId);
                                final String text = formatAt(formatString(GameCanvas.getText(2076, 2), displayName), "XXX", tileMap[findEffectRow(unit.typeId)][3]);
                                queueMessage((byte) 3, GameCanvas.getText(2091, 2), text);
                            }
                            setState(2);
                            resetMenu();
                        }
                    } else if (action != 15) {
                        // While a dialog is open, action 4 only ends the dialog, and only when
                        // dialogAnswer is non-zero. Otherwise the unitCosts column 3 price is
                        // checked and charged to the unit and order 4 is queued; if the unit
                        // cannot afford it, showAbout runs. The state then returns to dialogStage
                        // unless a dialog is active or dialogStage is 1.
                        if (action == 4) {
                            if (dialogActive) {
                                if (dialogAnswer != 0) {
                                    dismissDialog();
                                }
                            } else {
                                final int costRow = findUnitRow(units[menuUnitIndex].typeId);
                                if (canAfford(unitCosts[costRow][3])) {
                                    playCue(29, 1);
                                    short cost = unitCosts[costRow][3];
                                    queueGold(-cost, units[menuUnitIndex]);
                                    units[menuUnitIndex].setAiMode(2);
                                    queueIfAbsent(units[menuUnitIndex].posX, units[menuUnitIndex].posY, 4, menuUnitIndex);
                                } else {
                                    showAbout();
                                }
                            }
                            if (!dialogActive && dialogStage != 1) {
                                setState(dialogStage);
                            }
                        } else if (action == 10) {
                            queueIfAbsent(units[menuUnitIndex].posX, units[menuUnitIndex].posY, 6, menuUnitIndex);
                            units[menuUnitIndex].setAction(1);
                        } else if (action == 11) {
                            if (1 == units[menuUnitIndex].kind) {
                                queueIfAbsent(units[menuUnitIndex].posX, units[menuUnitIndex].posY, 7, menuUnitIndex);
                            } else if (6 == units[menuUnitIndex].kind) {
                                queueIfAbsent(units[menuUnitIndex].posX, units[menuUnitIndex].posY, 8, menuUnitIndex);
                                units[menuUnitIndex].setAction(1);
                                drawUnitLayers(menuUnitIndex);
                            } else if (2 == units[menuUnitIndex].kind && Unit.isQueueEmpty()) {
                                int count = 0;
                                for (int idx = 0; idx < 160; ++idx) {
                                    if (units[idx] != null && units[idx].placed && units[idx].kind == 6) {
                                        Unit.enqueue(idx);
                                        ++count;
                                        units[idx].setAction(1);
                                        drawUnitLayers(idx);
                                    }
                                }
                                if (count > 0) {
                                    queueGold(count * -10, units[menuUnitIndex]);
                                }
                            }
                        } else if (action == 12) {
                            // Action 12 merges the unit into a unit of the type given by
                            // mapTypeCode that is not full, picking the smallest count. The
                            // comparison is strict, so with counts 3, 1, 1 the first unit with 1
                            // wins. A unit with an upgrade is refused with a message; otherwise
                            // events 5, 13 and 28 fire, its tiles are cleared and its slot becomes
                            // null.
                            int wantedType = mapTypeCode(units[menuUnitIndex].typeId);

                            int bestIndex = -1;
                            for (int idx = 0; idx < units.length; ++idx) {
                                if (units[idx] != null
                                        && units[idx].typeId == wantedType
                                        && !units[idx].isFull()
                                        && (-1 == bestIndex || units[idx].getLevelValue() < units[bestIndex].getLevelValue())) {
                                    bestIndex = idx;
                                }
                            }
                            if (bestIndex > 0) {
                                if (units[menuUnitIndex].isWorking()) {
                                    final String msg = GameCanvas.getText(2264, 2);
                                    queueMessage((byte) 18, GameCanvas.getText(2088, 2), msg);
                                } else {
                                    onEvent(5, units[menuUnitIndex], 11);
                                    onEvent(13, units[menuUnitIndex], 11);
                                    onEvent(28, units[menuUnitIndex], 11);
                                    units[bestIndex].store(units[menuUnitIndex]);
                                    units[menuUnitIndex].clearTiles();
                                    units[menuUnitIndex] = null;
                                }
                            } else {
                                final String msg = GameCanvas.getText(2263, 2);
                                queueMessage((byte) 17, GameCanvas.getText(2088, 2), msg);
                            }
                        } else if (action == 8) {
                            // Action 8 takes out whatever the holder has at its current slot
                            // index, provided the holder is not empty. A type-3 holder spawns type
                            // 12, a type-7 holder spawns type 4, and any other holder uses -1. The
                            // new unit is created at camera + (133,80), attached, removed from the
                            // holder and moved with actionMode 5 in state 4.
                            if (!(currentUnit = units[menuUnitIndex]).isEmpty()) {
                                final int slotIndex = currentUnit.firstStoredSlot();
                                final int unitType = currentUnit.typeId;
                                int spawnType = -1;
                                switch (unitType) {
                                    case 3:
                                        spawnType = 12;
                                        break;
                                    case 7:
                                        spawnType = 4;
                                        break;
                                    default:
                                        break;
                                }

                                selectedSlot = Unit.create((byte) 2, spawnType, 0, cameraX4 + 133, cameraY3 + 80);
                                currentUnit.restore(slotIndex, units[selectedSlot]);
                                currentUnit.removeSlot(slotIndex);

                                if (units[selectedSlot] != null) {
                                    if (12 == units[selectedSlot].typeId) {
                                        units[selectedSlot].parts[0].setPalette(1);
                                    }
                                }

                                units[selectedSlot].usePlacingPalettes();
                                actionMode = 5;
                                setState(4);
                            }
                        } else if (action == 9) {
                            // Action 9 sets wait state 2 and queues order 5 for the unit.
                            units[menuUnitIndex].setAiMode(2);
                            queueIfAbsent(units[menuUnitIndex].posX, units[menuUnitIndex].posY, 5, menuUnitIndex);
                        } else if (action == 14) {
                            // Action 14 shows the unit's range halved by a right shift, so a range
                            // of 7 displays as 3.
                            selectedSlot = menuUnitIndex;

                            final Unit unit = units[selectedSlot];
                            final int range = unit.getRange();
                            String text = formatInt(GameCanvas.getText(2139, 2), range >> 1);

                            queueMessage((byte) 15, GameCanvas.getText(2091, 2), text);
                            setState(2);
                            resetMenu();
                        }
                    }
                    // Every confirmed menu action ends the frame here, so the tap handling and the
                    // ground move order below do not run.
                    resetInput(3);
                    return;
                }
                // With the menu open and the pointer held, tapping a unit runs its command unless
                // it already has a queued order. Tapping empty ground sets buttonState to -6 and
                // gives a selected kind-2 unit the level flag and wait state 2.
                if (isPointerHeld) {
                    if (hoverUnit >= 0) {
                        if (isQueued(hoverUnit)) {
                            return;
                        }
                        // buttonState becomes -6 only when the tapped unit is not the one whose
                        // menu is open.
                        if (hoverUnit != menuUnitIndex) {
                            buttonState = -6;
                        }
                        handleUnitCommand(hoverUnit);
                    } else {
                        if (menuUnitIndex >= 0 && 2 == units[menuUnitIndex].kind) {
                            units[menuUnitIndex].setLevelFlag(true);
                            units[menuUnitIndex].setAiMode(2);
                        }
                        buttonState = -6;
                    }
                }
            } else if (isPointerHeld && hoverUnit >= 0) {
                if (isQueued(hoverUnit)) {
                    return;
                }
                handleUnitCommand(hoverUnit);
            }
            // A held tap on a point with no unit, where isInsideArea is true, nothing is pending and
            // units[0] is not in depth 1, queues order 0 with no unit (-1) at that map point. It
            // then moves the cursor to the point's tile, sets choice 3 of the menu to -1 and
            // switches to state 2.
            if (-1 == hoverUnit && true == isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3) && false == hasPendingAction() && 1 != units[0].depth && isPointerHeld) {
                queueIfAbsent(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0, -1);
                needsRepaint = true;
                computeScreenDelta(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                toScreenCenter(gridU, gridV);
                moveCursorTo(pointerX, pointerY);
                moveMarker.playAnimation(3, -1);
                setState(2);
            }
        }
    }

    /**
     * Returns -1 when isInsideArea rejects the point. Otherwise computeScreenDelta overwrites
     * gridU/gridV with the point's tile, and the layer-0 value there is returned only if it
     * belongs to a typeId-5 unit and no action is pending.
     */
    private static int findUnitAt(final int x, final int y) {
        if (!isInsideArea(x, y)) {
            return -1;
        }
        computeScreenDelta(x, y);

        // A negative cell value means no unit, and the check value >= 0 runs before that value is
        // used as an index into units.
        final short value = getCell(gridU, gridV, 0);
        if (false == hasPanelAction() && value >= 0 && 5 == units[value].typeId) {
            return value;
        }
        return -1;
    }

    /**
     * Runs the command for a tapped unit, with checks in a fixed order. A null slot or a
     * level/stage exception returns first. Ready kind-3 and kind-6 units are handled next, then
     * typeId 5 switches on stage2, and every other unit goes to updateUnit.
     */
    private void handleUnitCommand(final int id) {
        if (units[id] == null) {
            return;
        }

        // In campaign stage 3, on level 15, 6 or 27, a kind-3, type-5 unit ignores taps unless
        // levelStates for the level is 4.
        if (3 == units[id].kind && 5 == units[id].typeId && 3 == campaignStage && (15 == currentLevel || 6 == currentLevel || 27 == currentLevel) && 4 != levelStates[currentLevel]) {
            return;
        }

        if (3 == units[id].kind || 6 == units[id].kind) {
            // A ready unit always returns here, so it never reaches the stage2 switch, even when
            // no action is in progress; with an action in progress it gets order 13, a redraw,
            // frame 1 and a blink.
            if (units[id].isInteractionReady()) {
                if (units[id].isActionActive()) {
                    queueIfAbsent(units[id].posX, units[id].posY, 13, id);
                    if (3 == units[id].kind) {
                        drawUnitMarker(id);
                    } else if (6 == units[id].kind) {
                        drawUnitLayers(id);
                    }
                    units[id].setAction(1);
                    units[id].setPending();
                }
                return;
            }
        }

        if (5 == units[id].typeId) {
            // stage2 selects the command; value 2 and any value outside 0 to 6 fall to the default
            // case and do nothing.
            switch (units[id].stage2) {
                // Stage 0 charges 10 and queues order 1 unless an order is already queued, and
                // showAbout runs when 10 cannot be afforded. State 2 is set either way.
                case 0: {
                    if (!isQueued(id)) {
                        if (canAfford(10)) {
                            playCue(29, 1);
                            drawUnitMarker(id);
                            queueGold(-10, units[id]);
                            queueIfAbsent(units[id].posX, units[id].posY, 1, id);
                            units[id].setAction(1);
                            setState(2);
                            break;
                        }
                        showAbout();
                        setState(2);
                    }
                    break;
                }
                // In depth 2, stage 1 spends ammo and actions and queues timed order 2 at the
                // scroll map point. Outside depth 2 it opens menu 0 only in campaign stage 1 and
                // not in depth 1.
                case 1: {
                    if (units[0].depth == 2) {
                        // An ammo entry of -1 is skipped. When the count reaches 0, depth drops to
                        // -1, busy is cleared and the slot is removed, yet this tap still goes on
                        // to queue its order below.
                        if (true == busy && -1 != ammoCount[currentSlotIndex()]) {
                            ammoCount[currentSlotIndex()]--;
                            drawUnitFlag(id);
                            --actionsLeft;
                            if (0 == ammoCount[currentSlotIndex()]) {
                                units[0].depth = -1;
                                busy = false;
                                removeSlot(currentSlotIndex());
                                setState(2);
                            }
                        }

                        // This reduces to confirmPending2 being set and the activeIndex cost being
                        // unaffordable; canAfford is called only when confirmPending2 is true. In
                        // that case showAbout runs and depth becomes -1 before anything is queued.
                        if (confirmPending2 && (!confirmPending2 || !canAfford(unitStats[activeIndex][1]))) {
                            showAbout();
                            units[0].depth = -1;
                            break;
                        }

                        drawUnitFlag(id);
                        queueTimed(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 2, id, activeIndex);
                        --actionsLeft;
                        units[id].setAction(1);

                        // The unitStats cost is charged and cue 29 plays only in mode one.
                        if (isModeOne()) {
                            final short cost = unitStats[activeIndex][1];
                            queueGold(-cost, units[id]);
                            playCue(29, 1);
                        }
                        break;
                    }
                    if (1 != units[0].depth && 1 == campaignStage) {
                        openShop(0);
                        unitMenuOpen = false;
                        attackMode = 6;
                        setState(3);
                        unitMenuOpen = false;

                        playCue(20, 1);
                    }
                    break;
                }
                case 3: {
                    updateUnit(units[id]);
                    break;
                }
                // Stages 4 and 5 take the same steps: leave depth 1 or 2, queue order 3, set frame
                // 1, set attackRange to 2 and return to state 2.
                case 4: {
                    if (units[0].depth == 2 || 1 == units[0].depth) {
                        units[0].setDepth(-1);
                    }

                    drawUnitMarker(id);
                    queueIfAbsent(units[id].posX, units[id].posY, 3, id);
                    units[id].setAction(1);
                    setState(2);
                    attackRange = 2;
                    break;
                }
                case 5: {
                    if (units[0].depth == 2 || 1 == units[0].depth) {
                        units[0].setDepth(-1);
                    }

                    drawUnitMarker(id);
                    queueIfAbsent(units[id].posX, units[id].posY, 3, id);
                    units[id].setAction(1);
                    setState(2);
                    attackRange = 2;
                    break;
                }
                // Stage 6 does nothing in campaign stage 2 on level 0, or on level 1 unless
                // levelStates is 4. Otherwise it queues order 1, always checking that 10 is
                // affordable but charging it only in mode one.
                case 6: {
                    if (!isQueued(id)) {
                        if (2 == campaignStage && 0 == currentLevel || 2 == campaignStage && 1 == currentLevel && 4 != levelStates[currentLevel]) {
                            break;
                        }
                        if (canAfford(10)) {
                            drawUnitMarker(id);
                            if (isModeOne()) {
                                playCue(29, 1);
                                queueGold(-10, units[id]);
                            }
                            queueIfAbsent(units[id].posX, units[id].posY, 1, id);
                            units[id].setAction(1);
                            break;
                        }
                        showAbout();
                        setState(2);
                    }
                    break;
                }
                default:
                    break;
            }
            // After any type-5 command, an open menu sends the state back to 2.
            if (true == unitMenuOpen) {
                setState(2);
            }
            return;
        }
        // Units that are neither ready kind 3 or 6 nor typeId 5 are passed to updateUnit.
        updateUnit(units[id]);
    }

    /**
     * Forgets the kind of the last tap that updateAttackFlag recorded.
     */
    private static void resetCursorType() {
        cursorType = 0;
    }

    /**
     * Puts the drawn cursor on the map point (x, y), in screen pixels.
     */
    private static void moveCursorTo(int x, int y) {
        cursorPxX = x - cameraX4;
        cursorPxY = y - cameraY3;
    }

/*
 * Holds the game's shared state in static fields and reacts to unit selection, camera fitting,
 * dragging and placing units, and game-state changes. updateUnit runs when a unit is chosen: it
 * scrolls the camera so the unit fits, sets isDragLocked, then either opens the unit menu and
 * enters state 2, or, for certain kind-4 units in campaign stages 2 to 4, picks a message id into
 * scriptTextIds and enters state 14. updateInput moves units[selectedSlot] with the pointer while
 * carryingUnit is set, then charges, rewards and releases it on a valid drop. finishAction ends or
 * undoes a pending action. setState saves the previous state before running per-state setup. Most
 * methods read pointerX and pointerY right after unit.centerCamera().
 */
    private static int stepCount;
    private static int waitTicks;
    private static boolean vibrationOn;
    private static int menuIndex;
    private static boolean pauseMenuOpen;
    private static Sprite flagSprite;
    private static Sprite newMessageIcon;
    private static Sprite statusBarSprite;
    private static Sprite tileSprite;
    private static int[] unitOrder;
    private static int selectionCount;
    private static boolean keyLocked;
    private static long startTime;
    private static byte[] resourcesFlags;
    private static int[] tilePoints;
    private static boolean isDragLocked;
    /**
     * Rows come from workerRow. Column 2 is charged and column 6 is credited when a kind-2 unit is
     * placed in action mode 2.
     */
    public static short[][] workerTable;
    public static short[][] soldierTable;
    private static short[][] itemTable;
    private static boolean menuRequested;
    private static boolean scrolling;
    private static boolean actionPending;
    private static boolean dialogOpen;
    public static boolean hintsEnabled;
    private static boolean firstActionsSeen;
    private static boolean firstUnitActionSeen;
    private static boolean firstSpecialActionSeen;
    private static boolean firstStructureActionSeen;
    private static boolean firstDecorActionSeen;
    /**
     * Scratch array that computeSpriteBounds fills with left, top, right and bottom screen edges,
     * in that index order.
     */
    private static int[] spriteBounds;
    private static byte messageType;
    private static int[] tileMask;
    private static int originTileX;
    private static int originTileY;
    /**
     * The only instance field. It is true while units[selectedSlot] follows the pointer in
     * updateInput.
     */
    private boolean carryingUnit;
    private static int menuActionCount;
    private static int animPhase;
    private static boolean dragHeld;
    private static boolean dragStep;
    private static boolean dragCancel;
    public static boolean levelCleared;
    public static int turnNumber;
    private static byte difficulty;
    private static int[][] tileCosts;
    private static int noticeCount;
    /**
     * Highlighted control in drawMainMenu: 0 to 2 are the top labels, 3 to 5 the entries of the
     * current page, 6 previous page, 7 next page; -1 highlights no top label.
     */
    private static int buildTimer;
    private static int lastCursor;
    public static int[] menuText;
    public static boolean demoMode;
    private static byte sceneId;
    /**
     * Count of markers still open. It is decremented each time a marker slot is nulled, and
     * several steps advance only when it reaches zero.
     */
    private static int dialogIndex;
    private static String currentMessage;
    private static int dialogStage2;
    private static byte eventType;
    private static boolean inMessageMode;
    private static boolean allowDiagonal;
    private static boolean allowRetreat;
    private static boolean allowCapture;
    private static boolean allowRepeat;
    private static int[] attackCount;
   /**
    * Text ids played in order by updateMessageQueue and processMessage; a null or empty queue means
    * no message is running.
    */
    /**
     * A one-element array holding the text id chosen in updateUnit for the current level. When it
     * is null, nothing is queued.
     */
    private static int[] scriptTextIds;
    private static long messageStart;
	/**
	 * Used only for centering in scrollToCenter; the clamps use screenWidth and screenHeight.
	 */
    /**
     * Size of the view area used when fitting a unit on screen. The kind-3 visibility test uses
     * screenWidth and screenHeight instead.
     */
    private static int canvasWidth = 320;
    private static int canvasHeight = 240;

    /**
     * Handles choosing a unit. It scrolls the view so the unit fits, decides between opening its
     * menu and running a level-specific event, and keeps isDragLocked set only while the selection
     * stays active.
     */
    private void updateUnit(Unit unit) {
        // With a selection already locked, choosing the same unit again does nothing. If the
        // previously chosen unit was kind 2, it is released first: level flag on, not moving, wait
        // state 2.
        if (isDragLocked) {
            if (menuUnitIndex == unit.id) {
                return;
            }
            if (units[menuUnitIndex].kind == 2) {
                units[menuUnitIndex].setLevelFlag(true);
                units[menuUnitIndex].moving = false;
                units[menuUnitIndex].setAiMode(2);
            }
        }

        // Kind-3 units are fitted using the bounds of frame 18 of sprites[8] drawn at the unit. If
        // all four edges are already inside the screen, newCameraX stays 1 as a flag and no scrolling
        // happens.
        if (unit.kind == 3) {
            int newCameraX = 0;
            int newCameraY = 0;
            computeSpriteBounds(sprites[8], 18, (unit.posX + (panelWidth >> 1)) - cameraX4, unit.posY + unit.getZOffset() - cameraY3, spriteBounds);
            if (spriteBounds[0] >= 0 && spriteBounds[1] >= 0 && spriteBounds[2] <= screenWidth && spriteBounds[3] <= screenHeight) {
                newCameraX = 1;
            }
            if (newCameraX == 0) {
                computeSpriteBounds(sprites[8], 18, (unit.posX + (panelWidth >> 1)) - cameraX4, unit.posY + unit.getZOffset() - cameraY3, spriteBounds);
                newCameraX = cameraX4;
                newCameraY = cameraY3;
                // Each overhanging edge moves the target camera by the size of the overhang. For
                // example, a right edge at 350 on a 320-wide view adds 30 to x, and a left edge at
                // -12 subtracts 12.
                if (spriteBounds[2] > canvasWidth) {
                    newCameraX += spriteBounds[2] - canvasWidth;
                }
                if (spriteBounds[0] < 0) {
                    newCameraX += spriteBounds[0];
                }
                if (spriteBounds[1] < 0) {
                    newCameraY += spriteBounds[1];
                }
                if (spriteBounds[3] > canvasHeight) {
                    newCameraY += spriteBounds[3] - canvasHeight;
                }
                scrollTo(newCameraX, newCameraY);
            }
        } else if (unit.kind == 8) {
            // Kind-8 units are ignored completely and return before isDragLocked is touched.
            return;
        } else {
            // In campaign stage 1, units of types 33 to 36 whose matching allow flag is already
            // set are ignored.
            if ((unit.typeId == 36 && campaignStage == 1 && allowRepeat) || (unit.typeId == 33 && campaignStage == 1 && allowDiagonal) || (unit.typeId == 34 && campaignStage == 1 && allowRetreat) || (unit.typeId == 35 && campaignStage == 1 && allowCapture)) {
                return;
            }
            // Kind-2 and kind-6 units with tint 0 skip the scroll. Every other unit keeps a
            // 53-pixel margin around the pointer, with an extra 100 pixels of headroom above it.
            if (unit.kind != 2 && unit.kind != 6 || unit.getTint() != 0) {
                unit.centerCamera();
                boolean xRight = pointerX + 53 > cameraX4 + canvasWidth;
                boolean xLeft = pointerX - 53 < cameraX4;
                boolean yDown = pointerY + 53 - unit.getZOffset() > cameraY3 + canvasHeight;
                boolean yUp = pointerY - 53 - 100 - unit.getZOffset() < cameraY3;
                if (xRight || xLeft || yDown || yUp) {
                    int newCameraX = cameraX4;
                    int newCameraY = cameraY3;
                    // Example: with cameraX4 = 0, a 320-wide view and pointerX = 300, the margin
                    // overshoots by 33. The camera moves to 33 + 13 = 46, and the extra 13 leaves
                    // slack past the margin.
                    if (xRight) {
                        newCameraX += pointerX + 53 - (cameraX4 + canvasWidth);
                        newCameraX += 13;
                    }
                    if (xLeft) {
                        newCameraX -= cameraX4 - (pointerX - 53);
                        newCameraX -= 13;
                    }
                    if (yDown) {
                        newCameraY += pointerY + 53 - unit.getZOffset() - (cameraY3 + canvasHeight);
                    }
                    if (yUp) {
                        newCameraY -= cameraY3 - ((pointerY - 53) - 100);
                    }
                    scrollTo(newCameraX, newCameraY);
                }
            }
        }

        // The lock is set before the menu decision. Every path that does not keep the selection
        // clears it again before returning.
        isDragLocked = true;
        // A kind-2 unit with tint 0 ends the selection here. Otherwise its work is stopped, its
        // level flag is cleared and it waits in state 2 while the menu is open.
        if (unit.kind == 2) {
            if (unit.getTint() == 0) {
                isDragLocked = false;
                return;
            }
            unit.stopWalking();
            unit.setLevelFlag(false);
            unit.setAiMode(2);
        }

        // The menu path is taken by every unit except kind-4 units of types 30, 37 or 38, and the
        // single kind-2 type-12 rank-0 unit at level 35 in campaign stage 5.
        boolean opensMenu = false;
        if (unit.kind == 2 && unit.typeId == 12 && currentLevel == 35 && campaignStage == 5 && unit.workStage == 0) {
            opensMenu = false;
        } else {
            int isGuideType = (unit.typeId == 30 || unit.typeId == 37 || unit.typeId == 38) ? 1 : 0;
            opensMenu = unit.kind != 4 || isGuideType == 0;
        }

        // Whatever special case runs below, this path always ends in state 2, even after showQuit
        // or a queued message.
        if (opensMenu) {
            initUnitMenu(unit.id);
            if (unit.typeId == 60 && (campaignStage != 1)) {
                isDragLocked = false;
                showQuit();
            } else if (unit.typeId == 33 && campaignStage == 1 && !allowDiagonal) {
                if (currentLevel == 7 && levelStates[7] == 4) {
                    clearSaveFlag(2);
                }
                isDragLocked = false;
                queueMessage((byte) 6, getText(2079, 2), getText(2081, 2));
            } else if (unit.typeId == 34 && campaignStage == 1 && !allowRetreat) {
                if (currentLevel == 32 && levelStates[32] == 4) {
                    clearSaveFlag(3);
                }
                isDragLocked = false;
                queueMessage((byte) 23, getText(2079, 2), getText(2082, 2));
            } else if (unit.typeId == 35 && campaignStage == 1 && !allowCapture) {
                if (currentLevel == 21 && levelStates[21] == 4) {
                    clearSaveFlag(4);
                }
                isDragLocked = false;
                queueMessage((byte) 24, getText(2079, 2), getText(2083, 2));
            } else if (unit.typeId == 36 && campaignStage == 1 && !allowRepeat) {
                isDragLocked = false;
                queueMessage((byte) 25, getText(2079, 2), getText(2084, 2));
            }
            setState(2);
            return;
        }

        // Only kind-4 units of type 30 in stage 2, type 37 in stage 3 or type 38 in stage 4 get
        // any further handling.
        isDragLocked = false;
        boolean stage2Guide = unit.kind == 4 && unit.typeId == 30 && campaignStage == 2;
        boolean stage3Guide = unit.kind == 4 && unit.typeId == 37 && campaignStage == 3;
        boolean stage4Guide = unit.kind == 4 && unit.typeId == 38 && campaignStage == 4;

        if (stage2Guide || stage3Guide || stage4Guide) {
            if (isValidLevel(currentLevel)) {
                // only the unit type the level expects reacts
                if (statTable[currentLevel][56] != unit.typeId) {
                    return;
                }
                // Levels with levelStates 2 and a set column 9 load their messages, enter state
                // 14 and queue action 9 at the unit's position.
                if (levelStates[currentLevel] == 2 && statTable[currentLevel][9] != -1) {
                    attackAllowed = false;
                    loadMessages(currentLevel);
                    setState(14);
                    queueIfAbsent(unit.posX, unit.posY, 9, unit.id);
                }
                // For levelStates 4, one text id is chosen per level. Many levels pick between
                // two ids depending on whether unitLevels has reached the level's column-27
                // threshold. Levels 25 and 33 also need attackCount to reach column 31.
                if (levelStates[currentLevel] == 4) {
                    int level = currentLevel;
                    messageStart = 0L;
                    switch (level) {
                        case 0:
                            // Example: at level 0 with unitLevels[0] = 5 and statTable[0][27] = 3,
                            // the first id is chosen. With unitLevels[0] = 2, the second one is
                            // chosen.
                            scriptTextIds = new int[1];
                            if (unitLevels[0] >= statTable[0][27]) {
                                scriptTextIds[0] = 4132;
                                break;
                            }
                            scriptTextIds[0] = 4133;
                            break;
                        case 1:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4141;
                            break;
                        case 2:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4144;
                            break;
                        case 3:
                            scriptTextIds = new int[1];
                            if (unitLevels[3] >= statTable[3][27]) {
                                scriptTextIds[0] = 4155;
                                break;
                            }
                            scriptTextIds[0] = 4156;
                            break;
                        // These levels assign nothing, so scriptTextIds keeps whatever value an
                        // earlier call left in it. The null check below depends on that earlier
                        // value.
                        case 4:
                        case 12:
                        case 14:
                        case 20:
                        case 22:
                        case 24:
                        case 31:
                            break;
                        case 5:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4171;
                            break;
                        case 6:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4181;
                            break;
                        case 7:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4190;
                            break;
                        case 8:
                            scriptTextIds = new int[1];
                            if (unitLevels[8] >= statTable[8][27]) {
                                scriptTextIds[0] = 4199;
                                break;
                            }
                            scriptTextIds[0] = 4201;
                            break;
                        case 9:
                            scriptTextIds = new int[1];
                            if (unitLevels[9] >= statTable[9][27]) {
                                scriptTextIds[0] = 4204;
                                break;
                            }
                            scriptTextIds[0] = 4200;
                            break;
                        case 10:
                            scriptTextIds = new int[1];
                            if (unitLevels[10] >= statTable[10][27]) {
                                scriptTextIds[0] = 4212;
                                break;
                            }
                            scriptTextIds[0] = 4213;
                            break;
                        case 11:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4220;
                            break;
                        case 13:
                            // Level 13 always creates the array but fills it only below the
                            // threshold. Otherwise the element stays 0 and the array is not null,
                            // so the queueing below still runs.
                            scriptTextIds = new int[1];
                            if (unitLevels[13] < statTable[13][27]) {
                                scriptTextIds[0] = 4238;
                            }
                            break;
                        case 15:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4256;
                            break;
                        case 19:
                            scriptTextIds = new int[1];
                            if (unitLevels[19] >= statTable[19][27]) {
                                scriptTextIds[0] = 4269;
                                break;
                            }
                            scriptTextIds[0] = 4270;
                            break;
                        case 21:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4282;
                            break;
                        case 23:
                            scriptTextIds = new int[1];
                            if (unitLevels[23] >= statTable[23][27]) {
                                scriptTextIds[0] = 4297;
                                break;
                            }
                            scriptTextIds[0] = 4298;
                            break;
                        case 25:
                            scriptTextIds = new int[1];
                            if (unitLevels[25] >= statTable[25][27] && attackCount[25] >= statTable[25][31]) {
                                scriptTextIds[0] = 4311;
                                break;
                            }
                            scriptTextIds[0] = 4312;
                            break;
                        case 26:
                            scriptTextIds = new int[1];
                            if (unitLevels[26] >= statTable[26][27]) {
                                scriptTextIds[0] = 4319;
                                break;
                            }
                            scriptTextIds[0] = 4320;
                            break;
                        case 27:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4327;
                            break;
                        case 32:
                            scriptTextIds = new int[1];
                            scriptTextIds[0] = 4362;
                            break;
                        case 33:
                            scriptTextIds = new int[1];
                            if (unitLevels[33] >= statTable[33][27] && attackCount[33] >= statTable[33][31]) {
                                scriptTextIds[0] = 4371;
                                break;
                            }
                            scriptTextIds[0] = 4372;
                            break;
                        case 34:
                            scriptTextIds = new int[1];
                            if (unitLevels[34] >= statTable[34][27]) {
                                scriptTextIds[0] = 4379;
                                break;
                            }
                            scriptTextIds[0] = 4380;
                            break;
                        default:
                            scriptTextIds = null;
                            break;
                    }
                    // The message box is set up before the null check, so it is set up even when
                    // nothing is queued.
                    initMessageBox();
                    if (scriptTextIds == null) {
                        return;
                    }
                    attackAllowed = false;
                    setState(14);
                    queueIfAbsent(unit.posX, unit.posY, 9, unit.id);
                }
            }
            // Reached only when neither early return fired.
            animPhase = findLeaderIndex();
        }
    }

    /**
     * Returns 0 for kind-2 units of rank 1 or 2. For kind-6 units it returns 1 when alerted and 2
     * when subState is 3 to 5, with 2 winning over 1. Every other case, including an empty slot,
     * returns -1.
     */
    public static int classifyUnit(int unitIndex) {
        if (units[unitIndex] == null) {
            return -1;
        }
        int result = -1;
        switch (units[unitIndex].kind) {
            case 2:
                if (units[unitIndex].workStage == 1 || units[unitIndex].workStage == 2) {
                    result = 0;
                }
                break;
            case 6:
                if (units[unitIndex].alerted) {
                    result = 1;
                }
                if (units[unitIndex].subState == 3 || units[unitIndex].subState == 4 || units[unitIndex].subState == 5) {
                    result = 2;
                }
                break;
        }
        return result;
    }

    /**
     * Only type-5 units are removed. Every other type is left in place.
     */
    private static void removeUnit(int unitIndex) {
        if (units[unitIndex] == null) {
            return;
        }

        if (units[unitIndex].typeId == 5) {
            boolean dismount = false;
            // Whether units[0] stands on this unit is read before clearing, because clearing layer
            // 0 would erase the cell that shows it.
            if (units[0] != null) {
                dismount = getCell(units[0].tileX, units[0].tileY, 0) == unitIndex;
            }

            // Clears a 4 by 4 tile footprint in layer 0, starting at the unit's tile.
            for (int i = units[unitIndex].tileX; i < units[unitIndex].tileX + 4; i++) {
                for (int j = units[unitIndex].tileY; j < units[unitIndex].tileY + 4; j++) {
                    setCell(i, j, -1, 0);
                }
            }
            // The unit that was standing on the removed one is written back into layer 2 at its
            // own tile.
            if (dismount) {
                setCell(units[0].tileX, units[0].tileY, units[0].id, 2);
            }
            units[unitIndex] = null;
        }
    }

    /**
     * Switches state: it calls setStage(1) and keeps the old state in dialogStage before running
     * setup for the new one. States without a case here get no setup.
     */
    private static void setState(int newState) {
        resetInput(1);
        dialogStage = gameState;
        gameState = newState;
        // Entering state 5 resets anchorX and bumpCounter before the switch, and its case also
        // clears busy.
        if (newState == 5) {
            anchorX = 0;
            bumpCounter = 0;
        }

        switch (gameState) {
            case 1:
                {
                    stopAllChannels();
                    highlightedRow = 0;
                    screenState = 1;
                    pauseMenuOpen = true;
                    return;
                }
            case 2:
                {
                    menuRequested = true;
                    return;
                }
            case 3:
                {
                    buildTimer = 0;
                    lastCursor = 0;
                    drawHeader();
                    return;
                }
            case 4:
                {
                    // Entering state 4 gives a kind-2 unit in selectedSlot its level flag back and
                    // resets attackRange to -1.
                    if (units[selectedSlot] != null && units[selectedSlot].kind == 2) {
                        units[selectedSlot].setLevelFlag(false);
                    }
                    attackRange = -1;
                    return;
                }
            case 5:
                {
                    busy = false;
                    return;
                }

            case 7:
                {
                    dialogOpen = true;
                    boolean flag = true;
                    inMessageMode = true;
                    return;
                }
        }
    }

    /**
     * Draws sprites[131] at the cursor pixel position with a full-screen clip, only when
     * canInteract allows it.
     */
    private static void drawOverlay() {
        if (!canInteract()) {
            return;
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        sprites[131].drawFrame(screenGraphics, 0, cursorScreenX, cursorScreenY, 0);
    }

    private static boolean canInteract() {
        // Interaction is off in alternate view, in states 3 and 7, and while a locked selection is
        // in attack mode 33 with menuActionCount not zero.
        if (altView || (isDragLocked && attackMode == 33 && menuActionCount != 0) || gameState == 3 || gameState == 7) {
            return false;
        }
        return true;
    }

    private static void moveSelection(int direction) {
        // Directions 4 to 7 walk units[0] in directions 0 to 3; for example, direction 6 becomes
        // walk(0, 2, -1). Other values are ignored.
        switch (direction) {
            case 4:
                units[0].assignPart(0, 0, -1);
                break;
            case 5:
                units[0].assignPart(0, 1, -1);
                break;
            case 6:
                units[0].assignPart(0, 2, -1);
                break;
            case 7:
                units[0].assignPart(0, 3, -1);
                break;
            default:
                break;
        }

    }

    /**
     * A point test against the current tileMask.
     */
    private static boolean isInsideArea(int x, int y) {
        return isInsideTile(x, y, anchorPoints);
    }

    /**
     * Runs once per update while the menu is closed. It either picks a kind-3 target under a held
     * pointer, or drags and drops units[selectedSlot], charging and releasing it according to
     * actionMode.
     */
    private void updateInput() {
        if (pauseMenuOpen) {
            return;
        }

        int x;
        // x is assigned only when the earlier conditions pass. A held pointer on a kind-3 unit in
        // stage 4 or 5 queues action 3 on it and returns to state 2, then finishAction ends any
        // pending placement and no drag handling runs.
        if (!demoMode && isPointerHeld && (x = findClosestTarget()) > -1 && units[x].kind == 3 && (units[x].stage2 == 4 || units[x].stage2 == 5)) {
            drawUnitMarker(x);
            queueIfAbsent(units[x].posX, units[x].posY, 3, x);
            units[x].setAction(1);
            setState(2);
            attackRange = 2;
            finishAction();
            return;
        }

        if (carryingUnit) {
            // The unit follows the pointer when a drag step arrives, or on every update once a
            // drag has started and is held. Its tile is the cursor shifted by the footprint
            // offsets from computeDeltaX and computeDeltaY.
            if (dragStep || dragActive && dragHeld) {
                dragActive = true;
                computeScreenDelta(cameraX4 + cursorScreenX, cameraY3 + cursorScreenY);
                gridU += computeDeltaX(units[selectedSlot].width);
                gridV += computeDeltaY(units[selectedSlot].height);
                units[selectedSlot].setTile(gridU, gridV);
                clampScroll();
            }
            // Cancelling ends the drag without placing. The unit stays where it was last moved.
            if (dragCancel) {
                carryingUnit = false;
                dragActive = false;
            }
            // Dropping needs a held pointer and a footprint that isAreaBlocked does not reject.
            // Otherwise the unit keeps following the pointer.
            if (isPointerHeld && !isAreaBlocked(units[selectedSlot].tileX, units[selectedSlot].tileY, units[selectedSlot].width, units[selectedSlot].height)) {
                units[selectedSlot].useNormalPalettes();
                if (units[selectedSlot].kind == 2) {
                    selectedUnit = units[selectedSlot];
                    units[selectedSlot].setLevelFlag(true);
                    selectedUnit.setAiMode(selectedUnit.prevAiMode);
                }
                placeUnit(units[selectedSlot]);
                units[selectedSlot].placed = true;
                playCue(22, 1);
                if (units[selectedSlot].kind == 1) {
                    drawUnitBody(selectedSlot);
                } else if (units[selectedSlot].kind == 6) {
                    drawUnitLayers(selectedSlot);
                } else if (units[selectedSlot].kind == 7) {
                    drawUnitShadow(selectedSlot);
                }
                // Outside demo mode, only the first matching category is marked on each drop.
                if (!demoMode && !firstActionsSeen && (3 == actionMode || 2 == actionMode)) {
                    if (units[selectedSlot].kind == 2 && !firstUnitActionSeen) {
                        firstUnitActionSeen = true;
                    } else if (units[selectedSlot].kind == 6 && !firstStructureActionSeen) {
                        firstStructureActionSeen = true;
                    } else if (units[selectedSlot].kind == 7 && !firstDecorActionSeen) {
                        firstDecorActionSeen = true;
                    } else if (isSpecialKind(units[selectedSlot].typeId) && !firstSpecialActionSeen) {
                        firstSpecialActionSeen = true;
                    }
                }
                // In demo mode the state is not reset here, so the scene switch below decides the
                // next state.
                if (!demoMode) {
                    setState(2);
                }
                // Mode 3 applies the computed reward, releases the unit by category, and posts a
                // notice that depends on its kind when one is pending.
                if (3 == actionMode) {
                    queueExperience(computeReward(), units[selectedSlot]);
                    actionMode = -1;
                    if (hasUpgrade(units[selectedSlot].typeId)) {
                        rebalanceGroup(selectedSlot);
                    } else if (isSpecialKind(units[selectedSlot].typeId)) {
                        rebalanceGroup(selectedSlot);
                    } else if (hasDowngrade(units[selectedSlot].typeId)) {
                        advanceUnit(units[selectedSlot].typeId);
                    }
                    // In demo mode, a mode-3 drop clears the dialog and the message, marks the
                    // first actions as seen, and starts scene 17 in state 9.
                    if (demoMode) {
                        currentMessage = null;
                        dialogs[0] = null;
                        dialogIndex = 0;
                        firstActionsSeen = true;
                        demoMode = true;
                        stopThread = 17;
                        setupStage();
                        setState(9);
                        stateEntered = true;
                    }
                    if (units[selectedSlot].kind == 1) {
                        if (isModeOne()) {
                            advanceAchievement(9);
                        }
                    } else if (units[selectedSlot].kind == 7) {
                        if (isModeOne()) {
                            advanceAchievement(10);
                        }
                    } else if (units[selectedSlot].kind == 2) {
                        if (isModeOne()) {
                            int row = findUnitRow(units[selectedSlot].typeId);
                            clearTrainBit(row);
                        }
                    } else if (units[selectedSlot].kind == 6 && isModeOne()) {
                        int row = findEffectRow(units[selectedSlot].typeId);
                        clearVisitBit(row);
                    }
                } else if (2 == actionMode) {
                    playCue(29, 1);
                    if (units[selectedSlot].kind == 1) {
                        int cost = unitStat(units[selectedSlot].typeId, 2);
                        queueGold(-cost, units[selectedSlot]);
                        queueExperience(unitStat(units[selectedSlot].typeId, 4), units[selectedSlot]);
                        if (hasUpgrade(units[selectedSlot].typeId)) {
                            rebalanceGroup(selectedSlot);
                        } else if (isSpecialKind(units[selectedSlot].typeId)) {
                            rebalanceGroup(selectedSlot);
                        }
                        if (isModeOne()) {
                            advanceAchievement(9);
                        }
                    } else if (units[selectedSlot].kind == 2) {
                        int row = findUnitRow(selectedUnit.typeId);
                        short cost = unitCosts[row][2];
                        queueGold(-cost, units[selectedSlot]);
                        queueExperience(unitCosts[row][6], units[selectedSlot]);
                        if (isModeOne()) {
                            clearTrainBit(row);
                        }
                    } else if (units[selectedSlot].kind == 6) {
                        int row = findEffectRow(units[selectedSlot].typeId);
                        short cost = tileMap[row][2];
                        queueGold(-cost, units[selectedSlot]);
                        queueExperience(tileMap[row][4], units[selectedSlot]);
                        if (hasDowngrade(units[selectedSlot].typeId)) {
                            advanceUnit(units[selectedSlot].typeId);
                        }
                        if (isModeOne()) {
                            clearVisitBit(row);
                        }
                    }
                    // actionPending is cleared only on a mode-2 drop.
                    actionPending = false;
                }
            }
        } else if (!isAnimating) {
            // A click on a unit under the pointer starts a drag. dragActive stays false,
            // so movement waits for a drag step.
            if (clickPending && units[selectedSlot] != null && units[selectedSlot].isUnderPointer()) {
                dragActive = false;
                carryingUnit = true;
            }
            // A held pointer on a unit not under the pointer moves it straight to the map
            // point under the pointer, which is the camera position plus the scroll offset.
            if (isPointerHeld && units[selectedSlot] != null && !units[selectedSlot].isUnderPointer()) {
                int mouseX = cameraX4 + cursorScreenX;
                int mouseY = cameraY3 + cursorScreenY;
                units[selectedSlot].placeAt(mouseX, mouseY);
            }
            if (dragStep) {
                menuRequested = true;
                initUnitMenu(selectedSlot);
            }
        }

        // Runs on every call, dragging or not, while a kind-2 unit has a mode-2 or mode-3 action
        // pending.
        if ((actionMode == 2 || actionMode == 3) && units[selectedSlot] != null && units[selectedSlot].kind == 2) {
            units[selectedSlot].resetTicksOnly();
        }

        // In demo mode, the first dialog follows the selected unit on screen, 10 pixels left of
        // and 20 pixels above its position.
        if (demoMode && dialogs[0] != null && units[selectedSlot] != null && dialogStage2 == 1) {
            units[selectedSlot].centerCamera();
            dialogs[0].moveTo(pointerX - cameraX4 - 10, pointerY - cameraY3 - 20);
        }
    }

    /**
     * Returns -(ceil(n / 2) - 3). For example, n = 4 gives +1 and n = 5 gives 0.
     */
    private static int computeDeltaX(int size) {
        int half = size / 2;
        if (size % 2 != 0) {
            half++;
        }
        half -= 3;
        return -half;
    }

    /**
     * Returns -(ceil(n / 2) + 2). For example, n = 4 gives -4, and n = 3 also gives -4.
     */
    private static int computeDeltaY(int size) {
        int half = size / 2;
        if (size % 2 != 0) {
            half++;
        }
        half += 2;
        return -half;
    }

    /**
     * Ends the pending action for selectedSlot. A negative slot makes this a no-op.
     */
    private static void finishAction() {
        if (selectedSlot < 0) {
            return;
        }
        if (units[selectedSlot] != null && units[selectedSlot].kind == 2) {
            units[selectedSlot].setLevelFlag(true);
        }

        // Modes 3 and 2 discard the slot's unit and reset actionMode. Other modes leave actionMode
        // unchanged.
        if (actionMode == 3) {
            units[selectedSlot] = null;
            actionMode = -1;
            return;
        }
        if (actionMode == 2) {
            units[selectedSlot] = null;
            actionMode = -1;
            return;
        }
        // Mode 1 puts the unit back on its original tile and marks it placed. The redraw that
        // follows uses the kind of units[menuUnitIndex].
        if (actionMode == 1) {
            units[selectedSlot].placeAtTile(hoverIndex, hoverTimer);
            units[selectedSlot].useNormalPalettes();
            units[selectedSlot].placed = true;
            if (units[menuUnitIndex].kind == 1) {
                drawUnitBody(menuUnitIndex);
                return;
            }
            if (units[menuUnitIndex].kind == 6) {
                drawUnitLayers(menuUnitIndex);
                return;
            }
            if (units[menuUnitIndex].kind == 7) {
                drawUnitShadow(menuUnitIndex);
                return;
            }
        } else if (actionMode == 5) {
            currentUnit.store(units[selectedSlot]);
            units[selectedSlot].clearTiles();
            units[selectedSlot] = null;
        }
    }

    /**
     * Clearing isTextEntry lets the three camera helpers below move the camera again.
     */
    private static void clearHold() {
        isTextEntry = false;
    }

    /**
     * Moves the camera at once so the pointer sits at the screen centre, then clamps it. For
     * example, pointerX = 500 with canvasWidth >> 1 = 160 gives cameraX4 = 340 before clamping.
     */
    private static void centerOnUnit(Unit unit) {
        if (isTextEntry) {
            return;
        }
        unit.centerCamera();
        if (!isTextEntry) {
            cameraX4 = pointerX - (canvasWidth >> 1);
            cameraY3 = pointerY - (canvasHeight >> 1);
            clampCamera();
        }
    }

    /**
     * Scrolls to a point 26 pixels above the pointer after centring on the unit. The x and y
     * arguments are not read.
     */
    private static void showHint(Unit unit, int x, int y) {
        if (isTextEntry) {
            return;
        }

        unit.centerCamera();
        scrollToCenter(pointerX, pointerY - 26);
    }

    /**
     * Scrolls to the pointer position itself after centring on the unit. It does nothing while
     * isTextEntry is set.
     */
    private static void showCursorAt(Unit unit) {
        if (isTextEntry) {
            return;
        }

        unit.centerCamera();
        scrollToCenter(pointerX, pointerY);
    }

    /**
     * Experience for placing units[selectedSlot] from the records (action mode 3): the column a
     * bought placement (mode 2) credits for its kind, with nothing to pay.
     */
    private static int computeReward() {
        Unit unit = units[selectedSlot];
        if (unit.kind == 1) {
            return unitStat(unit.typeId, 4);
        } else if (unit.kind == 2) {
            return unitCosts[findUnitRow(unit.typeId)][6];
        } else if (unit.kind == 6) {
            return tileMap[findEffectRow(unit.typeId)][4];
        }
        return 0;
    }

/*
 * Animates the camera toward a target and shows a radial action menu for the selected unit, along
 * with an info panel for that unit. scrollTo or scrollToCenter records a start point, a target, a
 * per-tick step and a step count; updateScroll then moves cameraX4/cameraY3 by that step each
 * tick, and clampCamera keeps the camera inside the map bounds. initUnitMenu fills menuActions
 * with action codes and menuIcons with icon frames, and sets attackMode growing. handleMenuInput
 * moves the cursor and records a pick, updateMenuAnim opens the menu, and getChosenAction reports
 * the pick only once the menu is fully open. resetMenu nulls both arrays, so initUnitMenu must run
 * again before the menu is read or drawn.
 */
	private static int fontSize;
	private static int mapMargin;
	private static boolean lost;
	private static int tileSelectX;
	private static int tileSelectY;
	private static int pointerBaseX;
	private static int pointerBaseY;
	private static int menuDrawY;
	private static boolean scrollNeeded;
	public static boolean hasSave;
	private static int worldLimitY;
	/**
	 * Camera X at the start of the current scroll; scrollFromY holds the matching Y.
	 */
	private static int scrollFromX;
	private static int scrollFromY;
	private static int scrollToX;
	private static int scrollToY;
	/**
	 * Per-tick X step of the scroll; bonusTimer holds the per-tick Y step.
	 */
	private static int scrollStepX;
	private static boolean isAnimating;
	/**
	 * Icon frame per menu slot, parallel to menuActions.
	 */
	private static int[] menuIcons;
	private static int menuAnchorX;
	private static int menuAnchorY;
	private static boolean canWait;
	private static boolean canAttack;
	private static boolean canCapture;
	private static boolean canSupply;
	private static boolean canRepair;
	private static boolean canFire;
	private static boolean canHeal;
	private static boolean canBuild;
	private static boolean canRetreat;
	private static boolean canDeploy;
	/**
	 * Cursor index into menuActions, kept in 0..menuActionCount-1 by handleMenuInput.
	 */
	private static int actionCursor;
	private static int scrollDeltaX;
	private static int scrollDeltaY;
	private static boolean isFollowing;

	/**
	 * Does nothing while isAnimating is set, so a running animation cannot be redirected.
	 */
	private static void scrollToCenter(int x, int y) {
		int speed = 0;
		if (isAnimating) {
			return;
		}
		scrollFromX = cameraX4;
		scrollFromY = cameraY3;
		// Offsets by half the screen so the point ends up centred, e.g. x=500 gives a target of
		// 500-160=340.
		scrollToX = x - (canvasWidth >> 1);
		scrollToY = y - (canvasHeight >> 1);
		if (scrollToX < 0) {
			scrollToX = 0;
		}
		if (scrollToY < 0) {
			scrollToY = 0;
		}
		// Keeps the right edge of the view inside the map plus margin.
		if (scrollToX >= (mapTilesX + mapMargin) - screenWidth) {
			scrollToX = (mapTilesX + mapMargin) - screenWidth;
		}
		if (scrollToY >= (mapTilesY + mapMargin) - screenHeight) {
			scrollToY = (mapTilesY + mapMargin) - screenHeight;
		}
		// Aims for about a tenth of the larger distance in ticks: moving from 0 to 200 in X and 50
		// in Y gives 20 ticks, with steps of 10 and 2.
		int presetSpeed = 10;
		int spX = (scrollToX - scrollFromX) / presetSpeed;
		int spY = (scrollToY - scrollFromY) / presetSpeed;
		if (spX < 0) {
			spX = -spX;
		}
		if (spY < 0) {
			spY = -spY;
		}
		scrollStep = 1;
		if (spX > spY) {
			speed = spX;
		} else {
			speed = spY;
		}
		scrollTicks = speed;
		// Zero distance would give zero ticks and a division by zero below.
		if (scrollTicks <= 0) {
			scrollTicks = 1;
		}
		scrollStepX = (scrollToX - scrollFromX) / scrollTicks;
		bonusTimer = (scrollToY - scrollFromY) / scrollTicks;
		saveRequested = true;
	}

	/**
	 * Works the same way as scrollToCenter, but the target is the top-left corner of the view
	 * rather than a point to centre on.
	 */
	private static void scrollTo(int x, int y) {
		if (isAnimating) {
			return;
		}
		scrollFromX = cameraX4;
		scrollFromY = cameraY3;
		scrollToX = x;
		scrollToY = y;
		if (scrollToX < 0) {
			scrollToX = 0;
		}
		if (scrollToY < 0) {
			scrollToY = 0;
		}
		if (scrollToX >= (mapTilesX + mapMargin) - screenWidth) {
			scrollToX = (mapTilesX + mapMargin) - screenWidth;
		}
		if (scrollToY >= (mapTilesY + mapMargin) - screenHeight) {
			scrollToY = (mapTilesY + mapMargin) - screenHeight;
		}
		int presetSpeed = 10;
		int spX = (scrollToX - scrollFromX) / presetSpeed;
		int spY = (scrollToY - scrollFromY) / presetSpeed;
		if (spX < 0) {
			spX = -spX;
		}
		if (spY < 0) {
			spY = -spY;
		}
		scrollStep = 1;
		if (spX > spY) {
			scrollTicks = spX;
		} else {
			scrollTicks = spY;
		}
		if (scrollTicks <= 0) {
			scrollTicks = 1;
		}
		scrollStepX = (scrollToX - scrollFromX) / scrollTicks;
		bonusTimer = (scrollToY - scrollFromY) / scrollTicks;
		saveRequested = true;
	}

	/**
	 * Advances one tick of the scroll set up by scrollTo or scrollToCenter; a pause freezes it
	 * without losing progress.
	 */
	private static void updateScroll() {
		if (saveRequested && !paused) {
			cameraX4 += scrollStepX;
			cameraY3 += bonusTimer;
			scrollStep++;
			// scrollStep starts at 1, so the scroll stops after scrollTicks moves.
			if (scrollStep > scrollTicks) {
				saveRequested = false;
				if (isFollowing) {
					isFollowing = false;
				}
			}
			// Clamping every tick means a target outside clampCamera's bounds stops at the bound.
			clampCamera();
		}
	}

	/**
	 * While attackQueued is set and nothing is animating, shifts the camera back by
	 * scrollDeltaX/scrollDeltaY on every call.
	 */
	private static void updateRetreat() {
		if (isAnimating) {
			actionDone2 = false;
			attacking = false;
		} else {
			if (attackQueued) {
				cameraX4 -= scrollDeltaX;
				cameraY3 -= scrollDeltaY;
				clampCamera();
			} else if (actionDone2) {
				actionDone2 = false;
				attacking = false;
			}
		}
	}

	/**
	 * The bounds reach 120 pixels past the origin and map extents, capped by fadeLevel/worldLimitY
	 * and floored at 0. For example, originX=200 gives minX=80.
	 */
	private static void clampCamera() {
		int minX = originX - 120;
		if (minX <= 0) {
			minX = 0;
		}
		int maxX = mapTilesX + 120;
		if (maxX >= fadeLevel) {
			maxX = fadeLevel;
		}
		maxX -= screenWidth;
		// Equal to 2*originY-mapTilesY-120; for example, originY=300 and mapTilesY=400 give 80.
		int minY = originY - (mapTilesY - originY) - 120;
		if (minY <= 0) {
			minY = 0;
		}
		int maxY = mapTilesY + 120;
		if (maxY >= worldLimitY) {
			maxY = worldLimitY;
		}
		maxY -= screenHeight;
		// The minimum is applied before the maximum, so when the bounds cross, the maximum wins.
		if (cameraX4 <= minX) {
			cameraX4 = minX;
		}
		if (cameraX4 >= maxX) {
			cameraX4 = maxX;
		}
		if (cameraY3 <= minY) {
			cameraY3 = minY;
		}
		if (cameraY3 >= maxY) {
			cameraY3 = maxY;
		}
	}

	/**
	 * attackMode and buttonState both start at 6, so updateMenuAnim opens the menu over five
	 * ticks: 6, 12, 18, 24, 30, then 36, which is capped at 33.
	 */
	private static void initUnitMenu(int index) {
		hoverPrevX = 0;
		frameTicks = 0;
		animStep = 0;
		actionCursor = 0;
		menuIcons = new int[8];
		menuActions = new int[8];
		menuUnitIndex = index;
		attackMode = 6;
		buttonState = 6;
		menuActionCount = 0;
		// The menu is open (unitMenuOpen) unless one of the cases below clears it again.
		unitMenuOpen = true;
		// A tint of 0 gives no menu: the arrays are allocated but left empty and unitMenuOpen is
		// cleared.
		if (units[menuUnitIndex].getTint() == 0) {
			unitMenuOpen = false;
			return;
		}
		byte type = units[menuUnitIndex].getTint();
		// Every permission starts on, and the tint then removes some. Cases 5, 7 and 8 call
		// resetFlags and then turn one flag back on.
		canWait = true;
		canAttack = true;
		canCapture = true;
		canSupply = true;
		canRepair = true;
		canFire = true;
		canHeal = true;
		canBuild = true;
		canRetreat = true;
		canDeploy = true;
		switch (type) {
		case 2:
			canWait = false;
			canAttack = false;
			break;
		case 3:
			canWait = false;
			canAttack = false;
			break;
		case 4:
			canWait = false;
			canAttack = false;
			canRepair = false;
			break;
		case 5:
			resetFlags();
			canBuild = true;
			break;
		case 6:
			canWait = false;
			break;
		case 7:
			resetFlags();
			canCapture = true;
			break;
		case 8:
			resetFlags();
			canHeal = true;
			break;
		default:
			break;
		}
		if (campaignStage != 1) {
			canWait = false;
		}
		// This replaces whatever the tint switch set for canRepair: it holds only for kind-2 units
		// in stage 1 whose flags have bit 2 clear.
		canRepair = units[menuUnitIndex].kind == 2 && campaignStage == 1 && (units[menuUnitIndex].flags & 2) == 0;
		// Kind-7 units get no actions, so menuActionCount stays 0.
		if (units[menuUnitIndex].kind != 7) {
			// types 4 and 12 take the generic action list below
			boolean unitActions = false;
			switch (units[menuUnitIndex].typeId) {
			case 3:
			case 7:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				currentUnit = units[menuUnitIndex];
				// Action 8 is offered while the unit has something waiting and is not finished,
				// and action 11 once it is finished; the two cannot both appear.
				if (currentUnit.hasWaiting() && !currentUnit.isReady() && canSupply) {
					menuActions[menuActionCount++] = 8;
				}
				if (currentUnit.isReady() && canHeal) {
					menuActions[menuActionCount++] = 11;
				}
				break;
			case 4:
				unitActions = true;
				break;
			case 12:
				// These level/stage pairs close the menu before any action is added.
				if (currentLevel == 8 && campaignStage == 3 || currentLevel == 30 && campaignStage == 2) {
					unitMenuOpen = false;
					return;
				}
				unitActions = true;
				break;
			case 15:
			case 16:
			case 19:
			case 20:
			case 25: {
				Unit unit = units[menuUnitIndex];
				if (canWait) {
					menuActions[menuActionCount++] = 0;
				}
				if (units[menuUnitIndex].mode == -1 && canAttack) {
					menuActions[menuActionCount++] = 3;
				}
				// subState 3 to 5 offer action 11. Action 10 needs subState 2, or subState 1 with
				// the alert set, and subState 1 is excluded on level 14, stage 5.
				if (unit.subState >= 3 && unit.subState <= 5 && canHeal) {
					menuActions[menuActionCount++] = 11;
				}
				if ((unit.subState == 1 && unit.alerted || unit.subState == 2)
						&& (currentLevel != 14 || campaignStage != 5 || unit.subState != 1) && canFire) {
					menuActions[menuActionCount++] = 10;
				}
				break;
			}
			case 30:
				if (canRetreat) {
					menuActions[menuActionCount++] = 13;
				}
				break;
			default:
				break;
			}
			if (unitActions) {
				// A unit whose isDone returns true gets a fixed set: 0, 14 and 3. Otherwise the
				// list below can hold up to six codes, within the eight slots.
				if (units[menuUnitIndex].isDone()) {
					if (canWait) {
						menuActions[menuActionCount++] = 0;
					}
					if (canDeploy) {
						menuActions[menuActionCount++] = 14;
					}
					if (canAttack) {
						menuActions[menuActionCount++] = 3;
					}
				} else {
					if (canWait) {
						menuActions[menuActionCount++] = 0;
					}
					if (units[menuUnitIndex].mode == -1 && canAttack) {
						menuActions[menuActionCount++] = 3;
					}
					selectedUnit = units[menuUnitIndex];
					if (selectedUnit.level >= 3) {
						// action 12 needs a kind-1 unit of the mapped type on the map
						boolean found = false;
						int mappedId;
						// mapTypeCode returning -1 means there is no counterpart type, so action
						// 12 is never offered.
						if ((mappedId = mapTypeCode(selectedUnit.typeId)) != -1 && units != null) {
							for (int i = 0; i < units.length; i++) {
								if (units[i] != null && units[i].kind == 1 && units[i].typeId == mappedId) {
									found = true;
									break;
								}
							}
						}
						if (found && canBuild) {
							menuActions[menuActionCount++] = 12;
						}
					}
					if (selectedUnit.workStage != 0 && canCapture) {
						menuActions[menuActionCount++] = 4;
					}
					if (canRepair) {
						menuActions[menuActionCount++] = 9;
					}
					// spriteKind 86 adds action 11 without checking canHeal.
					if (units[menuUnitIndex].spriteKind == 86) {
						menuActions[menuActionCount++] = 11;
					}
				}
			}
		}
		// icon frame for each offered action
		for (int i = 0; i < menuActionCount; i++) {
			// Codes without a branch keep frame 0 from the fresh array.
			if (menuActions[i] == 0) {
				menuIcons[i] = 0;
			} else if (menuActions[i] == 3) {
				menuIcons[i] = 1;
			} else if (menuActions[i] == 4) {
				menuIcons[i] = 3;
			} else if (menuActions[i] == 5) {
				menuIcons[i] = 5;
			} else if (menuActions[i] == 9) {
				menuIcons[i] = 9;
			} else if (menuActions[i] == 8) {
				menuIcons[i] = 8;
			} else if (menuActions[i] == 10) {
				menuIcons[i] = 10;
			} else if (menuActions[i] == 11) {
				menuIcons[i] = 4;
			} else if (menuActions[i] == 12) {
				menuIcons[i] = 11;
			} else if (menuActions[i] == 13) {
				menuIcons[i] = 12;
			} else if (menuActions[i] == 14) {
				menuIcons[i] = 14;
			} else if (menuActions[i] == 15) {
				menuIcons[i] = 6;
			}
		}
	}

	/**
	 * Reads input only while the unit has a tint. Each call lets the cursor move one slot, then it
	 * records the action under the cursor in frameTicks and hoverPrevX.
	 */
	private static void handleMenuInput() {
		if (units[menuUnitIndex].getTint() == 0) {
			return;
		}
		if (isHeld(8256)) {
			if (attackMode != 33) {
				hoverPrevX = 0;
			}
			// The cursor stops at the ends of the list rather than wrapping.
			if (actionCursor < menuActionCount - 1) {
				actionCursor++;
			}
		}
		if (isHeld(4112)) {
			if (attackMode != 33) {
				hoverPrevX = 0;
			}
			if (actionCursor > 0) {
				actionCursor--;
			}
		}
		// menuActions has a fixed length of eight, so this always refreshes the hovered code from
		// the slot under the cursor.
		if (menuActions.length > actionCursor) {
			frameTicks = hoverPrevX = menuActions[actionCursor];
		}
		// A menu that offers no action has only empty slots under the cursor, so it picks none.
		if (isHeld(16416)) {
			if (frameTicks == hoverPrevX && actionCursor < menuActionCount) {
				try {
					// The cue depends on the unit: typeId 12 plays 9 or 26 depending on whether
					// spriteKind is 39, typeId 4 plays 11, and all others play 8. A failure to
					// play is printed and does not stop the pick.
					if (frameTicks != -1) {
						if (units[menuUnitIndex].typeId == 12 && units[menuUnitIndex].spriteKind != 39)
							playCue(9, 1);
						else if (units[menuUnitIndex].typeId == 4)
							playCue(11, 1);
						else if (units[menuUnitIndex].typeId == 12 && units[menuUnitIndex].spriteKind == 39)
							playCue(26, 1);
						else
							playCue(8, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// animStep holds the picked action code. Setting hoverPrevX to -1 afterwards makes
				// hasPendingAction false.
				animStep = hoverPrevX;
			} else
				animStep = -1;
			hoverPrevX = -1;
		}
	}

	/**
	 * Grows attackMode by buttonState until it reaches 33, where buttonState is zeroed so growth
	 * stops. Any value below 6 tears the menu down through resetMenu.
	 */
	private static void updateMenuAnim() {
		if ((attackMode += buttonState) >= 33) {
			attackMode = 33;
			buttonState = 0;
		}
		if (attackMode < 6) {
			resetMenu();
		}
	}

	/**
	 * Returns -1 until unitMenuOpen is on, the menu is fully open and a pick has been made.
	 */
	private static int getChosenAction() {
		if (unitMenuOpen) {
			if (attackMode == 33) {
				return animStep;
			}
		}
		return -1;
	}

	/**
	 * Nulls menuActions and menuIcons, so handleMenuInput and drawUnitMenu must not run again
	 * before initUnitMenu. A kind-2 unit is put into wait state 2 as the menu closes.
	 */
	private static void resetMenu() {
		attackMode = 0;
		buttonState = 0;
		animStep = -1;
		frameTicks = -1;
		hoverPrevX = -1;
		if (units[menuUnitIndex] != null && units[menuUnitIndex].kind == 2) {
			selectedUnit = units[menuUnitIndex];
			selectedUnit.setAiMode(2);
		}
		unitMenuOpen = false;
		menuIcons = null;
		menuActions = null;
	}

	private static boolean hasPendingAction() {
		if (hoverPrevX != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * typeId 31 is exempt from the tint check, so the kind-8 name panel below can still show for
	 * it.
	 */
	private static void drawUnitMenu() {
		if (units[menuUnitIndex] == null)
			return;
		if (units[menuUnitIndex].getTint() == 0 && units[menuUnitIndex].typeId != 31)
			return;
		// pointerX and pointerY are read right after centerCamera, so the menu's screen anchor
		// depends on that call.
		units[menuUnitIndex].centerCamera();
		menuAnchorX = pointerX - cameraX4;
		menuAnchorY = (pointerY - cameraY3) + units[menuUnitIndex].getZOffset();
		int offset = 0;
		// With zero or one entry, the icons start at offsets row 1 instead of row 0.
		switch (menuActionCount) {
		case 0:
		case 1:
			offset = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			offset = 0;
			break;
		default:
			break;
		}
		if (attackMode != 33) {
			for (int i = 0; i < menuActionCount; i++) {
				// While opening, each icon sits at offset*53/26*attackMode/100 from the anchor.
				// For example, an offset of 26 at attackMode 12 gives 53*12/100=6 pixels.
				sprites[7].drawFrame(screenGraphics, 23,
						offsets[i + offset][0] * 53 / 26 * attackMode / 100 + menuAnchorX,
						offsets[i + offset][1] * 53 / 26 * attackMode / 100 + menuAnchorY,
						0);
				sprites[7].drawFrame(screenGraphics, menuIcons[i],
						offsets[i + offset][0] * 53 / 26 * attackMode / 100 + menuAnchorX,
						offsets[i + offset][1] * 53 / 26 * attackMode / 100 + menuAnchorY,
						0);
			}

		} else {
			// When fully open, the icon whose code matches frameTicks is skipped here and drawn
			// last with background frame 24, so it sits on top. If a code appears twice, the later
			// slot is the one highlighted.
			int selected = -1;
			for (int i = 0; i < menuActionCount; i++) {
				if (frameTicks == menuActions[i]) {
					selected = i;
				} else {
					sprites[7].drawFrame(screenGraphics, 23,
							offsets[i + offset][0] * 53 / 26 + menuAnchorX,
							offsets[i + offset][1] * 53 / 26 + menuAnchorY,
							0);
					sprites[7].drawFrame(screenGraphics, menuIcons[i],
							offsets[i + offset][0] * 53 / 26 + menuAnchorX,
							offsets[i + offset][1] * 53 / 26 + menuAnchorY,
							0);
				}
			}
			if (selected != -1) {
				sprites[7].drawFrame(screenGraphics, 24,
						offsets[selected + offset][0] * 53 / 26 + menuAnchorX,
						offsets[selected + offset][1] * 53 / 26 + menuAnchorY,
						0);
				sprites[7].drawFrame(screenGraphics, menuIcons[selected],
						offsets[selected + offset][0] * 53 / 26 + menuAnchorX,
						offsets[selected + offset][1] * 53 / 26 + menuAnchorY,
						0);
			}
		}
		Graphics g = screenGraphics;
		Unit unit = units[menuUnitIndex];
		unit.centerCamera();
		int cx = pointerX - cameraX4;
		int cy = (pointerY - cameraY3) + unit.getZOffset();
		// kind 2: the panel shows the tooltip with getCount2 out of 10, and below it a countdown
		// or a text chosen by rank. The panel is hidden on three level/stage pairs.
		if (unit.kind == 2) {
			boolean level12Stage2 = (currentLevel == 12) && (campaignStage == 2);
			boolean level5Stage2 = (currentLevel == 5) && (campaignStage == 2);
			boolean level35Stage5 = (currentLevel == 35) && (campaignStage == 5);
			if (level12Stage2 || level5Stage2 || level35Stage5) {
				return;
			}
			sprites[8].drawFrame(g, 18, cx, cy + 20, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset() + 20;
			setFrame(0);
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(unit.getTooltip());
			textBuffer.append("(");
			textBuffer.append(Integer.toString(unit.getLevel()));
			textBuffer.append("/");
			textBuffer.append(Integer.toString(10));
			textBuffer.append(")");
			drawText(g, textBuffer.toString(), h, l - 6, 3);
			if (unit.mode == 1) {
				// Times are in milliseconds. Under 60 seconds the panel shows seconds, from 60
				// minutes up it shows hours, otherwise minutes. For example, 150000 ms left gives
				// 150 s, which is shown as 2 minutes.
				int elapsed = (int) unit.ticks;
				int timeLeft = unit.timeout - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2123, 2) + " " + seconds, h, l + 5, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2122, 2) + " " + hours, h, l + 5, 3);
				} else {
					drawText(g, getText(2124, 2) + " " + minutes, h, l + 5, 3);
				}
			} else if (unit.workStage == 0) {
				int elapsed = (int) unit.ticks;
				int timeLeft = unit.firstStageDuration() - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2123, 2) + " " + seconds, h, l + 5, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2122, 2) + " " + hours, h, l + 5, 3);
				} else {
					drawText(g, getText(2124, 2) + " " + minutes, h, l + 5, 3);
				}
			} else if (unit.workStage == 1) {
				drawText(g, getText(2125, 2), h, l + 5, 3);
			} else if (unit.workStage == 2) {
				drawText(g, getText(2126, 2), h, l + 5, 3);
			}
		} else if (unit.kind == 1) {
			sprites[8].drawFrame(g, 17, cx, cy, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			setFrame(0);
			drawText(g, unit.getTooltip(), h, l - 6, 3);
			// The quantity is shown against column 7 of the building template row that
			// findSkillRow picks.
			if (isSpecialKind(unit.typeId)) {
				drawText(g,
						getText(2127, 2) + " " + unit.quantity + "/"
								+ buildingTemplates[findSkillRow(unit.typeId)][7],
						h, l + 5, 3);
			}
			// The state-1 countdown sits at l+15 because the quantity line may already use l+5.
			if (unit.state == 1) {
				int elapsed = (int) unit.idleTime;
				int timeLeft = unit.getProductionTime() - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2132, 2) + " " + seconds, h, l + 15, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2131, 2) + " " + hours, h, l + 15, 3);
				} else {
					drawText(g, getText(2130, 2) + " " + minutes, h, l + 15, 3);
				}
			} else if (unit.state == 2 || unit.state == 3) {
				drawText(g, getText(2133, 2), h, l + 15, 3);
			}
		} else if (unit.kind == 6) {
			boolean level14Stage5 = (currentLevel == 14) && (campaignStage == 5);
			boolean level11Stage4 = (currentLevel == 11) && (campaignStage == 4);
			if (level14Stage5 || level11Stage4) {
				return;
			}
			sprites[8].drawFrame(g, 18, cx, cy, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			setFrame(0);
			drawText(g, unit.getTooltip(), h, l - 6, 3);
			// kind 6: the countdown uses maxTimer, or timeout when mode is 1. Later subStates show
			// fixed texts, down to DEAD for subState 6.
			if (unit.subState == 1) {
				int elapsed = unit.timer;
				int maxTime = unit.maxTimer;
				if (unit.mode == 1) {
					maxTime = unit.timeout;
				}
				int timeLeft = maxTime - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2132, 2) + " " + seconds, h, l + 5, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2131, 2) + " " + hours, h, l + 5, 3);
				} else {
					drawText(g, getText(2130, 2) + " " + minutes, h, l + 5, 3);
				}
			} else if (unit.subState == 3 || unit.subState == 4) {
				drawText(g, getText(2133, 2), h, l + 5, 3);
			} else if (unit.subState == 5) {
				drawText(g, getText(2135, 2), h, l + 5, 3);
			} else if (unit.subState == 6) {
				drawText(g, "DEAD", h, l + 5, 3);
			}
		} else if (unit.kind == 3) {
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			// kind 3 is only shown at stage2 3; any other stage2 closes the menu from inside the
			// draw.
			if (unit.stage2 == 3) {
				sprites[8].drawFrame(g, 18, h, l, 0);
				setFrame(0);
				drawText(g, Unit.cropName(unit.stage), h, l - 6, 3);
				if (!unit.isSelected()) {
					int elapsed = unit.counter;
					// The total is the unitStats value times 4000 ms. For example, 15 gives 60000
					// ms, and with no time elapsed that is 60 seconds, shown as 1 minute.
					int maxTime = (unitStats[unit.stage][2] * 1000) << 2;
					int timeLeft = maxTime - elapsed;
					int seconds = timeLeft / 1000;
					int minutes = seconds / 60;
					int hours = minutes / 60;
					if (seconds < 60) {
						drawText(g, getText(2132, 2) + " " + seconds, h, l + 5, 3);
					} else if (minutes >= 60) {
						drawText(g, getText(2131, 2) + " " + hours, h, l + 5, 3);
					} else {
						drawText(g, getText(2130, 2) + " " + minutes, h, l + 5, 3);
					}
				}
			} else {
				resetMenu();
			}
		} else if (unit.kind == 8 && unit.typeId == 31) {
			sprites[8].drawFrame(g, 18, cx, cy, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			setFrame(0);
			drawText(g, unit.name, h, l - 6, 3);
		}
	}

	/**
	 * Offers none of the menu's actions; initUnitMenu then turns back on the one a unit allows.
	 */
	private static void resetFlags() {
		canWait = false;
		canAttack = false;
		canCapture = false;
		canSupply = false;
		canRepair = false;
		canFire = false;
		canHeal = false;
		canBuild = false;
		canRetreat = false;
		canDeploy = false;
	}

/*
 * A game canvas whose static state covers map occupancy, unit picking, key input, gold and
 * experience, and a three-tab shop. Key callbacks OR bits into pressedKeys and releasedKeys, while
 * isHeld, isPressed and isReleased test the separate heldMask, keyMask and releaseMask fields.
 * Gold and experience changes first collect in pending fields; updatePendingGold and
 * updatePendingExperience then move them into the real totals a step per call, while a digit popup
 * built by buildNumberPopup floats upward. openShop builds the list of visible rows for a tab, and
 * updateShop moves a cursor over tabs and pages of three rows to start placement or recruiting.
 */
	private static boolean shopOpen;
	/**
	 * Written as 4-byte values from offset 118, so at most 29 entries fit in the 234-byte block
	 * (118 + 29 * 4 = 234).
	 */
	private static int[] counters;
    /**
     * Sound setting cycled 0, 1, 2 on the options screen; 2 means audio off, and 0 and 1 pick
     * which variant of cue 1 plays.
     */
	private static int langIndex;
	private static int offsetX;
	private static int pendingRoll;
	private static boolean scrollAnimating;
	private static Unit focusedUnit;
	private static int placingTypeId;
	private static int placingUnitIndex;
    /**
     * Columns 0 to 2 are the progress thresholds for an achievement's stages; column 3 equal to 1
     * marks an achievement with a single goal, which uses only column 0.
     */
	private static short[][] achievementGoals;
	private static short[][] experienceTable;
	private static boolean placing;
	private static boolean placeConfirmed;
	private static int placeStep;
	private static boolean menuJustOpened;
	private static Unit cursorUnit;
	private static int selectionIndex;
	private static int alertTimer;
	private static int[] buttonActions;
	private static boolean showBuildHint;
	private static boolean showRecruitHint;
	private static boolean showMoveHint;
	private static boolean showAttackHint;
	private static boolean showCaptureHint;
	private static boolean showShopHint;
	private static boolean showLevelHint;
	private static boolean showGoldHint;
	private static boolean showMenuHint;
	private static boolean showEndHint;
	private static boolean inputLocked;
	private static int keyMask;
	private static int releaseMask;
	/**
	 * While positive, the key callbacks drop every event; resetInput can raise it but never lower
	 * it.
	 */
	private static int inputDelay;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int repeatKeys;
	private static boolean keyDown;
	private static int pendingExperience;
	private static int gold;
	/**
	 * Change not yet moved into gold; canAfford counts it, so money already queued to be spent is
	 * not offered twice.
	 */
	private static int pendingGold;
	private static int experienceToNext;
	private static boolean goldPopupActive;
	private static int goldPopupTick;
	/**
	 * Rows of {frame, x, y} in world coordinates from buildNumberPopup; the draw subtracts the
	 * camera each frame.
	 */
	private static int[][] goldPopupDigits;
	private static byte goldPopupSign;
	private static boolean expPopupActive;
	private static int expPopupTick;
	private static int[][] expPopupDigits;
	private static int menuTab;
	private static int menuSlot;
    /**
     * Rows are chosen through rowBuffer; which columns are read depends on the category in
     * frameCounter.
     */
	private static short[][] currentTable;
	/**
	 * Values 0..2 select a tab and 3..5 select the rows of the current page.
	 */
	private static int menuCursor;
	private static int lastTab;
	/**
	 * Number of shop rows counted for paging, including at most one locked row after the listed
	 * ones.
	 */
	private static int pagedRowCount;
	private static int shopPageCount;
	/**
	 * Holds the current 1-based page; shopPageCount holds the page count.
	 */
	private static int shopPage;
	private static String menuTitle;
	/**
	 * Table indexes of the rows that passed openShop's unlock test; only the first rowCount
	 * entries are filled.
	 */
	private static int[] menuRows;
	private static int selectedRow;
	private static int rowCount;
	private static boolean mapActive;
	private static byte pendingScreen;
	private static boolean recruitPending;
	private static int recruitDelay;
	private static byte[] messageTypes;
	private static String[] messageTitles;
	private static String[] messageTexts;
	private static int[] messageValues;
	/**
	 * Next write slot of the message ring that messageTypes, messageTitles, messageTexts and
	 * messageValues share; nextMessageSlot advances it.
	 */
	private static int messageTail;
    /**
     * When true, queueMessage opens messages at once instead of queueing them, and closeMessage
     * leaves the game paused.
     */
	private static boolean immediateMessages;
	public static int gameMode;
	public static int activePlayer;
	public static int tileX;
	public static int tileY;
	private static byte[] chunk4;
	private static byte[] chunk5;
	private static byte[] chunk7;
    /**
     * One progress counter per achievement, 29 in all, reallocated by resetAchievements.
     */
	private static int[] achievementProgress;

	private static void clearHintFlags() {
		showBuildHint = false;
		showRecruitHint = false;
		showMoveHint = false;
		showAttackHint = false;
		showCaptureHint = false;
		showShopHint = false;
		showLevelHint = false;
		showGoldHint = false;
		showMenuHint = false;
		showEndHint = false;
	}

	// diamond-shaped tile test against the corner points in rect
	private static boolean isInsideTile(int x, int y, int[] rect) {
		// rect holds a left corner (rect[0], rect[1]) and a right corner (rect[2], rect[3]); the
		// four half-planes with slope 1/2 reduce to x - rect[0] >= 2|y - rect[1]| and rect[2] - x
		// >= 2|y - rect[3]|, giving a 2:1 diamond that includes its edges. With rect = {0,5,20,5},
		// the point (10,5) passes, but (10,11) fails because 10 < 12.
		if (2 * (y - rect[1]) + (x - rect[0]) >= 0 && 2 * (y - rect[1]) - (x - rect[0]) <= 0
				&& 2 * (y - rect[3]) + (x - rect[2]) <= 0 && 2 * (y - rect[3]) - (x - rect[2]) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isTileInsideArea(int x, int y) {
		// (x, y) is the tile's left corner; the right, top and bottom corners lie a full width and
		// half a height away, and all four must pass isInsideArea.
		if (true == isInsideArea(x, y) && true == isInsideArea(x + panelWidth, y)
				&& true == isInsideArea(x + (panelWidth >> 1), y - (boardHeight >> 1))
				&& true == isInsideArea(x + (panelWidth >> 1), y + (boardHeight >> 1))) {
			return true;
		}
		return false;
	}

	/**
	 * Writes value with last argument 1 into each of the 16 cells from (x, y) to (x+3, y+3), the
	 * same argument isAreaBlocked passes to getCell; no bounds check is made here.
	 */
	public static void markArea(int x, int y, int value) {
		for (int dx = 0; dx < 4; dx++) {
			for (int dy = 0; dy < 4; dy++) {
				setCell(x + dx, y + dy, value, 1);
			}
		}
	}

	public static void placeUnit(Unit unit) {
		// Kind 5 units always take a fixed 4x4 block through markArea whatever their size fields
		// say; other kinds cover widthTiles by heightTiles with argument 2.
		if (unit.kind == 5) {
			markArea(unit.tileX, unit.tileY, unit.id);
			return;
		}
		for (int dx = 0; dx < unit.width; dx++) {
			for (int dy = 0; dy < unit.height; dy++) {
				setCell(unit.tileX + dx, unit.tileY + dy, unit.id, 2);
			}
		}
	}

	private static boolean isAreaBlocked(int x, int y, int width, int height) {
		// The area is free only when its top-left cell is in bounds, its right and bottom edges
		// stay within mapSize, and no cell is cursorUnit's tile or holds a nonzero value in layer
		// 1. With mapSize 20, x = 18 and width 3 gives 21 > 20, so it counts as blocked;
		// cursorUnit must be non-null.
		if (true == inMap(x, y)) {
			if (x + width <= mapSize && y + height <= mapSize) {
				for (int dx = 0; dx < width; dx++) {
					for (int dy = 0; dy < height; dy++) {
						if (units[0].tileX == x + dx && units[0].tileY == y + dy) {
							return true;
						}
						if (getCell(x + dx, y + dy, 1) != 0) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}
		return true;
	}

	// picks the unit under the pointer, preferring units in state 2 and lower ones on screen
	private static int findClosestTarget() {
		int target = -1;
		// The pointer is in screen space, so the camera offset is added before the tile lookup;
		// the map cell's layer-0 value seeds the target before any unit is tested.
		computeScreenDelta(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
		if (inMap(gridU, gridV)) {
			target = getCell(gridU, gridV, 0);
		}
		for (int n = 0; n < 160; n++) {
			// Skips empty slots, units with flag 0x10, kinds 0 and 5, and units not under the
			// pointer.
			if (units[n] != null && (units[n].flags & 0x10) == 0 && 5 != units[n].kind && 0 != units[n].kind
					&& units[n].isUnderPointer()) {
				int y = units[n].posY;
				if (target == -1) {
					target = n;
				} else if (units[target].state == 2) {
					if (units[n].state == 2 && y > units[target].posY) {
						target = n;
					}
				} else if (units[n].state == 2) {
					target = n;
				} else if (units[target].state != 3 && y > units[target].posY) {
					target = n;
				}
			}
		}
		// A state-7 winner cancels the pick completely instead of falling back to the runner-up.
		if (target != -1 && units[target].state == 7) {
			target = -1;
		}
		return target;
	}

	protected final void keyPressed(int keyCode) {
		// Set before the delay test, so it follows the physical key even while events are being
		// dropped.
		keyDown = true;
		int mapped = mapKey(keyCode);
		if (inputDelay > 0) {
			return;
		}
		// Bits accumulate until consumed, so several presses within one frame merge into one mask.
		pressedKeys |= keyToMask(mapped);
	}

	protected final void keyReleased(int keyCode) {
		keyDown = false;
		int mapped = mapKey(keyCode);
		if (inputDelay > 0) {
			return;
		}
		releasedKeys |= keyToMask(mapped);
	}

	/**
	 * Repeats never set any key bits, so holding a key does not re-trigger actions.
	 */
	protected final void keyRepeated(int keyCode) {
		if (inputDelay > 0) {
			return;
		}
	}

	private static void resetInput(int delay) {
		// Keeps the larger delay: resetInput(0) clears the masks but leaves a running delay in
		// place.
		inputDelay = delay > inputDelay ? delay : inputDelay;
		keyMask = 0;
		heldMask = 0;
		pressedKeys = 0;
		releaseMask = 0;
		repeatKeys = 0;
		releasedKeys = 0;
		inputLocked = false;
	}

	private static int keyToMask(int key) {
		// Each key maps to a single bit, and some codes share one: 100 and 20059 both give 32.
		// Unknown codes give 0 and are ignored. The combined masks in updateShop are ORs of these
		// bits: 4112 = 4096|16, 8256 = 8192|64, 16416 = 16384|32.
		switch (key) {
			case -7:
				return 65536;
			case -6:
				return 32768;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 37:
				return 1;
			case 97:
				return 262144;
			case 99:
				return 512;
			case 100:
			case 20059:
				return 32;
			case 101:
			case 20008:
				return 4;
			case 102:
				return 64;
			case 113:
				return 524288;
			case 114:
			case 20031:
				return 8;
			case 115:
			case 20022:
				return 16;
			case 119:
			case 19968:
				return 2;
			case 120:
				return 256;
			case 122:
				return 128;
			default:
				return 0;
		}
	}

	private static boolean isHeld(int mask) {
		// True if any bit of mask is set, so a combined mask matches when any one of its keys is
		// active.
		if ((heldMask & mask) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isReleased(int mask) {
		if ((releaseMask & mask) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isKeyDown(int mask) {
		if ((keyMask & mask) != 0) {
			return true;
		}
		return false;
	}

	public static void queueGold(int amount, Unit unit) {
		// Outside gameMode 1 nothing happens at all, neither gold change nor popup.
		if (gameMode == 1) {
			pendingGold += amount;
			if (amount > 0) {
				int gained = amount;
				// Earnings count toward achievement 12 and spending toward 13, each with three
				// tiers in columns 0..2. A lower tier notifies only when progress started below
				// it, so each tier fires once. Tier 2 needs no such guard, because progress is
				// clamped to its goal and the outer test then stays false.
				if (achievementProgress[12] < achievementGoals[12][2]) {
					int before = achievementProgress[12];
					achievementProgress[12] += gained;
					if (before < achievementGoals[12][0] && goalReached(12, 0)) {
						advanceAchievement(28);
					}
					if (before < achievementGoals[12][1] && goalReached(12, 1)) {
						advanceAchievement(28);
					}
					if (goalReached(12, 2)) {
						advanceAchievement(28);
						achievementProgress[12] = achievementGoals[12][2];
					}
				}
			} else {
				int spent = -amount;
				if (achievementProgress[13] < achievementGoals[13][2]) {
					int before = achievementProgress[13];
					achievementProgress[13] += spent;
					if (before < achievementGoals[13][0] && goalReached(13, 0)) {
						advanceAchievement(28);
					}
					if (before < achievementGoals[13][1] && goalReached(13, 1)) {
						advanceAchievement(28);
					}
					if (goalReached(13, 2)) {
						advanceAchievement(28);
						achievementProgress[13] = achievementGoals[13][2];
					}
				}
			}
			// unit must be non-null; a new popup replaces any popup still floating.
			int x = unit.posX;
			int y = unit.posY;
			if (amount < 0) {
				goldPopupSign = -1;
			} else {
				goldPopupSign = 1;
			}
			goldPopupActive = true;
			goldPopupTick = 0;
			goldPopupDigits = buildNumberPopup(amount, x, y, true, 1);
		}
	}

	// moves the pending gold into the account in decimal steps
	private static void updatePendingGold() {
		// Each call moves one step: 1000 while more than 1111 remains, 100 while more than 111, 10
		// while more than 11, then 1. For example, 1250 goes to 250, 150, 50, 40, 30, 20, 12, 2, 1
		// and 0, so the display rolls fast and then slows. The sign is kept, and zero does
		// nothing.
		int sign = 0;
		int rest = 0;
		if (pendingGold > 0) {
			sign = 1;
			rest = pendingGold;
		} else if (pendingGold < 0) {
			sign = -1;
			rest = -pendingGold;
		}
		if (rest > 1111) {
			rest -= 1000;
			addToGold(sign * 1000);
		} else if (rest > 111) {
			rest -= 100;
			addToGold(sign * 100);
		} else if (rest > 11) {
			rest -= 10;
			addToGold(sign * 10);
		} else if (rest >= 1) {
			rest--;
			addToGold(sign);
		}
		pendingGold = sign * rest;
	}

	private static void addToGold(int amount) {
		// A positive overflow stops at Integer.MAX_VALUE; negative amounts are not clamped.
		if (amount > 0 && gold > Integer.MAX_VALUE - amount) {
			gold = Integer.MAX_VALUE;
			return;
		}
		gold += amount;
	}

	private static void spendGold(int amount, Unit unit) {
		queueGold(-amount, unit);
	}

	private static boolean canAfford(int cost) {
		// Gold 500 with -300 pending and cost 250 gives 200 < 250, so the purchase is refused.
		if (gold + pendingGold >= cost) {
			return true;
		}
		return false;
	}

	private static boolean canLevelUp() {
		if (experience + pendingExperience >= experienceToNext && playerLevel < 30) {
			return true;
		}
		return false;
	}

	// moves the pending experience into the level progress in decimal steps
	private static void updatePendingExperience() {
		// When the whole pending amount would reach the threshold, all of it is applied at once,
		// so a level-up happens in a single call.
		if (experience + pendingExperience >= experienceToNext) {
			gainExperience(pendingExperience);
			pendingExperience = 0;
			return;
		}
		if (pendingExperience > 1111) {
			gainExperience(1000);
			pendingExperience -= 1000;
			return;
		}
		if (pendingExperience > 111) {
			gainExperience(100);
			pendingExperience -= 100;
			return;
		}
		if (pendingExperience > 11) {
			gainExperience(10);
			pendingExperience -= 10;
			return;
		}
		if (pendingExperience >= 1) {
			gainExperience(1);
			pendingExperience--;
		}
	}

	public static void queueExperience(int amount, Unit unit) {
		// At the stage cap of 30, experience is dropped; the popup is drawn 20 px below the gold
		// popup and uses suffix 2.
		if (playerLevel >= 30) {
			return;
		}
		pendingExperience += amount;
		if (amount > 0) {
			int x = unit.posX;
			int y = unit.posY;
			expPopupActive = true;
			expPopupTick = 0;
			expPopupDigits = buildNumberPopup(amount, x, y + 20, true, 2);
		}
	}

	private static void gainExperience(int amount) {
		if (playerLevel >= 30) {
			playerLevel = 30;
			experience = 0;
			pendingExperience = 0;
			experienceToNext = 0;
			return;
		}
		experience += amount;
		// A loop, so one large amount can cross several levels. Each level queues a message, or
		// shows it at once when immediateMessages is set; a full queue drops the message. The next
		// threshold is read after the stage increments.
		while (experience >= experienceToNext) {
			experience -= experienceToNext;
			applyLevelUnlocks(++playerLevel, true);
			int level = playerLevel;
			String text = formatInt(getText(2075, 2), level);
			String title = getText(2089, 2);
			if (immediateMessages) {
				openMessage((byte) 5, title, text, level);
			} else if (!isQueueFull()) {
				queuedTypes[queueTail] = 5;
				queuedTitles[queueTail] = title;
				queuedTexts[queueTail] = text;
				messageValues[queueTail] = level;
				queueTail = nextQueueIndex(queueTail);
			}
			advanceAchievement(14);
			experienceToNext = experienceForLevel(playerLevel);
			// Stage 30 zeroes the counters and returns before the sound, which ends the loop;
			// otherwise a threshold of 0 would keep the loop running.
			if (playerLevel >= 30) {
				playerLevel = 30;
				experience = 0;
				pendingExperience = 0;
				experienceToNext = 0;
				return;
			}
			playCue(30, 1);
		}
	}

	private static int experienceForLevel(int level) {
		// Level 1 reads row 0, column 0; a missing table or an out-of-range level gives 0.
		int row = level - 1;
		if (levelTable != null && row >= 0 && row < levelTable.length) {
			return levelTable[row][0];
		}
		return 0;
	}

	private static void drawGoldPopup() {
		// Frame 0 for losses and 2 for gains; each digit is then drawn with its own frame.
		if (goldPopupSign < 0) {
			sprites[36].setPalette(0);
		} else {
			sprites[36].setPalette(2);
		}
		if (goldPopupDigits != null) {
			for (int n = 0; n < goldPopupDigits.length; n++) {
				// Each tick moves the digits 3 px up; they vanish after 30 ticks, and the
				// experience popup lasts 35.
				sprites[36].drawFrame(screenGraphics, goldPopupDigits[n][0], goldPopupDigits[n][1] - cameraX4,
						goldPopupDigits[n][2] - cameraY3 + -3 * goldPopupTick, 0);
			}
		}
		if (++goldPopupTick >= 30) {
			goldPopupActive = false;
			goldPopupActive = false;
			goldPopupDigits = null;
		}
	}

	private static void drawGold() {
		// Hidden when the level's column 23 equals 3; it shows gold only, so the number climbs as
		// the pending amount drains.
		if (currentLevel != -1 && statTable[currentLevel][23] == 3) {
			return;
		}
		String text = Integer.toString(gold);
		drawElement(3, 10);
		drawLabelAt(text, 3, 16);
	}

	private static void drawExperiencePopup() {
		sprites[36].setPalette(0);
		if (expPopupDigits != null) {
			for (int n = 0; n < expPopupDigits.length; n++) {
				sprites[36].drawFrame(screenGraphics, expPopupDigits[n][0], expPopupDigits[n][1] - cameraX4,
						expPopupDigits[n][2] - cameraY3 + -3 * expPopupTick, 0);
			}
		}
		if (++expPopupTick >= 35) {
			expPopupActive = false;
			expPopupActive = false;
			expPopupDigits = null;
		}
	}

	private static void drawLevel() {
		drawElement(3, 9);
		drawLabelAt(Integer.toString(playerLevel), 3, 17);
		drawLabelAt(new StringBuffer().append(experience).append("/").append(experienceToNext).toString(), 3, 15);
	}

	// builds {frame, x, y} rows for a floating number: sign, digits and an optional suffix frame, centred on x
	private static int[][] buildNumberPopup(int value, int x, int y, boolean animated, int suffix) {
		int sign = 1;
		if (value < 0) {
			value = -value;
			sign = -1;
		}
		// Starts at 2 for the sign slot plus one digit and adds one per extra digit and one for a
		// suffix. For -305 with suffix 1 this gives 5 slots: [0]=13 (minus), [1]=3, [2]=0, [3]=5,
		// [4]=10.
		int count = 1;
		count++;
		int rest = value;
		while (rest >= 10) {
			rest /= 10;
			count++;
		}
		if (suffix != 0) {
			count++;
		}
		int[][] digits = new int[count][3];
		int pos = count - 1;
		if (suffix == 1) {
			digits[pos--][0] = 10;
		} else if (suffix == 2) {
			digits[pos--][0] = 11;
		}
		int remaining = value;
		// Fills from the end, least significant digit first, and stops at slot 0, which is kept
		// for the sign frame (12 plus, 13 minus).
		while (pos > 0) {
			digits[pos--][0] = remaining % 10;
			remaining /= 10;
		}
		if (sign < 0) {
			digits[pos][0] = 13;
		} else {
			digits[pos][0] = 12;
		}
		int width = 0;
		for (int n = 0; n < count; n++) {
			width += sprites[36].getFrameWidth(digits[n][0]);
		}
		int half = width >> 1;
		// x positions add up the frame widths from x - width/2, so the whole number is centred on
		// x.
		for (int n = 0; n < count; n++) {
			digits[n][1] = x - half;
			digits[n][2] = y;
			x += sprites[36].getFrameWidth(digits[n][0]);
		}
		return digits;
	}

	private static void openShop(int tab) {
		resetInput(0);
		mapActive = false;
		placing = false;
		shopOpen = true;
		menuJustOpened = true;
		menuTab = tab;
		immediateMessages = true;
		// Tab 0 lists unitStats, tab 1 unitCosts and tab 2 tileMap; any other value falls back to
		// unitCosts.
		switch (tab) {
			case 0:
				currentTable = unitStats;
				break;
			case 1:
				currentTable = unitCosts;
				break;
			case 2:
				currentTable = tileMap;
				break;
			default:
				currentTable = unitCosts;
				break;
		}
		menuRows = new int[currentTable.length];
		pagedRowCount = currentTable.length;
		short specialGroup = armorTable[0][0];
		short hiddenGroup = armorTable[0][1];
		rowCount = 0;
		// On tab 0, rows in armorTable's hidden group are never listed and are also removed from
		// pagedRowCount; other rows show if unlocked or if their group in column 0 is at most playerLevel
		// + 1.
		if (tab == 0) {
			for (int n = 0; n < unitStats.length; n++) {
				if (unitStats[n][0] == hiddenGroup) {
					pagedRowCount--;
				} else if (isUnlocked(tab, n) || unitStats[n][0] <= playerLevel + 1) {
					menuRows[rowCount++] = n;
				}
			}
		} else {
			// On tabs 1 and 2, rows of the special group are gated by the level history maximum
			// (column 8 or 12) instead of by stage.
			int historyMax = getMaxLevelFromHistory();
			if (tab == 1) {
				for (int n = 0; n < unitCosts.length; n++) {
					if (isUnlocked(tab, n) || unitCosts[n][1] != specialGroup && unitCosts[n][1] <= playerLevel + 1
							|| unitCosts[n][1] == specialGroup && unitCosts[n][8] <= historyMax) {
						menuRows[rowCount++] = n;
					}
				}
			} else if (tab == 2) {
				for (int n = 0; n < tileMap.length; n++) {
					if (isUnlocked(tab, n) || tileMap[n][1] != specialGroup && tileMap[n][1] <= playerLevel + 1
							|| tileMap[n][1] == specialGroup && tileMap[n][12] <= historyMax) {
						menuRows[rowCount++] = n;
					}
				}
			}
		}
		tab0HasNew = hasNewInCategory(0);
		tab1HasNew = hasNewInCategory(1);
		tab2HasNew = hasNewInCategory(2);
		// one locked row is shown after the available ones
		if (pagedRowCount > rowCount) {
			pagedRowCount = rowCount + 1;
		}
		// Ceiling of pagedRowCount/3, at least 1: 7 listed rows in a 12-row table give pagedRowCount 8 and 3 pages.
		shopPageCount = (pagedRowCount + 3 - 1) / 3;
		shopPage = 1;
		if (shopPageCount == 0) {
			shopPageCount = 1;
		}
		menuTitle = getText(2051, 2);
	}

	private static void refreshNewFlag(int tab) {
		// Stores the result in the flag matching the tab, the same flags openShop sets.
		boolean hasNew = hasNewInCategory(tab);
		if (tab == 0) {
			tab0HasNew = hasNew;
			return;
		}
		if (tab == 1) {
			tab1HasNew = hasNew;
			return;
		}
		if (tab == 2) {
			tab2HasNew = hasNew;
		}
	}

	// cursor 0..2 are the tabs, 3..5 the rows of the current page
	private void updateShop() {
		if (dialogActive) {
			if (dialogAnswer != 0) {
				dismissDialog();
			}
			return;
		}
		// In demo mode the cursor is pinned to the first row, and only confirm and back take
		// effect.
		if (demoMode) {
			menuCursor = 3;
		} else {
			if (isHeld(2304) && menuCursor <= 2) {
				menuCursor = 3;
			}
			if (isHeld(1028) && menuCursor > 2 && menuCursor <= 5) {
				menuCursor = lastTab;
			}
			if (isHeld(4112)) {
				// Moving back from the first row of a later page turns to the previous page's last
				// row and clears the "new" marks of the page being left.
				if (shopPage > 1 && menuCursor == 3) {
					clearChunkFlags();
					refreshNewFlag(menuTab);
					shopPage--;
					menuCursor = 5;
				} else if (menuCursor != 0 && menuCursor != 3) {
					menuCursor--;
				}
			} else if (isHeld(8256)) {
				if (shopPage < shopPageCount && menuCursor == 5) {
					clearChunkFlags();
					refreshNewFlag(menuTab);
					shopPage++;
					menuCursor = 3;
				} else if (menuCursor < 2 || menuCursor > 2 && menuCursor < 5
						&& isUnlocked(menuTab, menuSlot = menuCursor - 3 + (shopPage - 1) * 3)) {
					menuCursor++;
				}
			}
			// The mask includes the move bits, so moving among the tabs reopens the newly chosen
			// tab in the same frame.
			if (isHeld(12368) && menuCursor <= 2) {
				clearChunkFlags();
				refreshNewFlag(menuTab);
				menuTab = menuCursor;
				lastTab = menuCursor;
				openShop(menuTab);
			}
		}
		if (isHeld(16416)) {
			// The click sound plays only when confirming on a tab, not on a row.
			if (menuCursor != -1 && (menuCursor < 3 || menuCursor > 5)) {
				playCue(8, 1);
			}
			if (menuCursor < 3) {
				lastTab = menuCursor;
			}
			if (demoMode) {
				if (menuCursor == 3) {
					// Demo recruiting stores the row index itself in activeIndex, whereas
					// normal mode takes unitStats column 6.
					menuSlot = menuCursor - 3 + (shopPage - 1) * 3;
					selectedRow = menuRows[menuSlot];
					if (canAfford(unitStats[selectedRow][1])) {
						clearChunkFlags();
						activeIndex = selectedRow;
						shopOpen = false;
						refreshScreen();
						mapActive = true;
						closeMenuPanel();
						recruitPending = true;
						recruitDelay = 10;
						units[0].setDepth(2);
						return;
					}
					showAbout();
					return;
				}
				if (menuCursor == 8) {
					clearChunkFlags();
					shopOpen = false;
					placing = false;
					mapActive = true;
					pendingScreen = 5;
					setState(pendingScreen);
					refreshScreen();
					playCue(10, 1);
					return;
				}
			} else {
				// Confirming on a tab opens it and puts the cursor on its first row.
				if (menuCursor <= 2) {
					clearChunkFlags();
					refreshNewFlag(menuTab);
					openShop(menuTab = menuCursor);
					menuCursor = 3;
					return;
				}
				// Slot = cursor - 3 + (page - 1) * 3, so cursor 4 on page 2 is slot 4; the
				// trailing locked row (slot rowCount) cannot be chosen.
				if (menuCursor <= 5 && (menuSlot = menuCursor - 3 + (shopPage - 1) * 3) < rowCount && menuSlot >= 0) {
					placeConfirmed = false;
					selectedRow = menuRows[menuSlot];
					if (menuTab == 1 && isUnlocked(1, selectedRow)) {
						// Tab 1 checks cost column 2 and spawns a kind-2 unit of type column 0 at
						// the placement point in world space; kind 12 also sets its first part's
						// phase to 1.
						if (canAfford(currentTable[selectedRow][2])) {
							clearChunkFlags();
							setAllSelected(false);
							shopOpen = false;
							placing = true;
							placingTypeId = currentTable[selectedRow][0];
							placingUnitIndex = Unit.create((byte) 2, placingTypeId, 0, placeX + cameraX4, placeY + cameraY3);
							if (units[placingUnitIndex] != null && units[placingUnitIndex].kind == 12) {
								units[placingUnitIndex].parts[0].setPalette(1);
							}
							units[placingUnitIndex].setSelected(false);
							units[placingUnitIndex].mode = 2;
							linkUnit(placingUnitIndex);
							setState(4);
							closeMenuPanel();
							mapActive = true;
							shopOpen = false;
							placeStep = 2;
							refreshScreen();
						} else {
							showAbout();
						}
					} else {
						// Locked rows on any tab reach a return here without any effect.
						if (menuTab != 0 || !isUnlocked(0, selectedRow)) {
							if (menuTab == 2 && isUnlocked(2, selectedRow)) {
								if (canAfford(currentTable[selectedRow][2])) {
									clearChunkFlags();
									setAllSelected(false);
									shopOpen = false;
									placing = true;
									placingTypeId = currentTable[selectedRow][0];
									placingUnitIndex = Unit.create((byte) 6, placingTypeId, 0, placeX + cameraX4, placeY + cameraY3);
									units[placingUnitIndex].usePlacingPalettes();
									linkUnit(placingUnitIndex);
									setState(4);
									closeMenuPanel();
									mapActive = true;
									placeStep = 2;
									refreshScreen();
									return;
								}
								showAbout();
							}
							return;
						}
						// Tab 0 checks cost column 1 and records how many free slots remain for
						// the recruit.
						if (canAfford(currentTable[selectedRow][1])) {
							clearChunkFlags();
							setAllSelected(false);
							shopOpen = false;
							placing = true;
							activeIndex = unitStats[selectedRow][6];
							setState(2);
							closeMenuPanel();
							mapActive = true;
							shopOpen = false;
							placeStep = 2;
							units[0].setDepth(2);
							if ((actionsLeft = countFreeSlots()) <= 0) {
								hasAmmo = false;
							} else {
								hasAmmo = true;
							}
							refreshScreen();
						} else {
							showAbout();
						}
					}
				}
			}
		} else if (isHeld(65536)) {
			if (demoMode) {
				clearChunkFlags();
				shopOpen = false;
				placing = false;
				mapActive = true;
				pendingScreen = 5;
				setState(pendingScreen);
				refreshScreen();
				playCue(10, 1);
				return;
			}
			clearChunkFlags();
			setAllSelected(false);
			shopOpen = false;
			placing = false;
			setState(2);
			menuTab = 0;
			closeMenuPanel();
			mapActive = true;
			refreshScreen();
			playCue(10, 1);
		}
	}

	// clears the "new" marks of the rows on the current page
	private static void clearChunkFlags() {
		for (int n = 0; n < 3; n++) {
			int row;
			// Rows of the current page run from (page - 1) * 3; the loop stops at rowCount, before
			// the trailing locked row, so a short last page clears fewer marks.
			if ((row = n + (shopPage - 1) * 3) >= rowCount) {
				return;
			}
			int id = menuRows[row];
			// Each tab keeps its own mark array, indexed by table row rather than by position in
			// the list.
			switch (menuTab) {
				case 0:
					unitCounts[id] = 0;
					break;
				case 1:
					unitNew[id] = 0;
					break;
				case 2:
					heroNew[id] = 0;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Turns a device key code into the code keyToMask knows, through the tables the constructor
	 * builds: the key's slot (1-4 the directions, 5 fire, 6 the 0 key, 7, 9, 13 and 15 the corner
	 * digits, 16 '*', 17 '#', 18 and 19 the soft keys) becomes the game action or keypad letter
	 * code. Codes the tables do not hold, such as letters, pass unchanged.
	 */
	private static int mapKey(int keyCode) {
		Object slot = cache.get(new Integer(keyCode));
		if (slot == null) {
			slot = buttonMap.get(new Integer(keyCode));
		}
		if (slot == null) {
			return keyCode;
		}
		switch (((Integer) slot).intValue()) {
			case 1:
				return -1;
			case 2:
				return -2;
			case 3:
				return -3;
			case 4:
				return -4;
			case 5:
				return -5;
			case 6:
				return 37;
			case 7:
				return 119;
			case 9:
				return 114;
			case 13:
				return 122;
			case 15:
				return 99;
			case 16:
				return 97;
			case 17:
				return 113;
			case 18:
				return -6;
			case 19:
				return -7;
			default:
				return keyCode;
		}
	}

	/**
	 * Undoes what opening the shop did (applyAutoFire code 5 and openShop): the game runs again
	 * and messages go back to the queue.
	 */
	private static void closeMenuPanel() {
		immediateMessages = false;
		paused = false;
		animating = true;
	}

	/**
	 * Asks the game scene to draw the whole world again on its next frame.
	 */
	private static void refreshScreen() {
		fullRedraw = true;
	}

	/**
	 * Fields ready for seeds: kind-3 units whose stage2 is 1, the stage that takes a seed order.
	 */
	private static int countFreeSlots() {
		int count = 0;
		for (int n = 0; n < units.length; n++) {
			if (units[n] != null && units[n].kind == 3 && units[n].stage2 == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Hands a bought unit to the drag and drop of updateInput, which charges its price when it is
	 * dropped (action mode 2).
	 */
	private void linkUnit(int index) {
		selectedSlot = index;
		actionMode = 2;
		carryingUnit = true;
	}

	/**
	 * Highest objective row finished so far (levelStates 8), or -1 before the first.
	 */
	private static int getMaxLevelFromHistory() {
		int max = -1;
		for (int n = 0; n < levelStates.length; n++) {
			if (levelStates[n] == 8) {
				max = n;
			}
		}
		return max;
	}

/*
 * Runs a game screen as a Canvas whose state is held entirely in static fields shared by every
 * method. The input handlers read held keys and write action codes into autoFireTicks and
 * autoFireTarget, and the id of the highlighted button into focusedButton. The panel and menu draw
 * methods read those same fields each frame to decide which labels to highlight. A square tile map
 * stores two byte fields per cell, and a matching flat blocked array is kept in step for the path
 * finder. Text comes from numbered tables through getText, and formatTime turns raw durations into
 * short strings.
 */
/**
 * Every field is static, so the draw and input methods exchange data only through these shared
 * fields and never through an instance.
 */
    private static boolean wasPressed;
    private static long lastTime;
    private static int manualWeight;
    private static short[][] unitStatTable;
    private static short[][] damageTable;
    private static int actionX;
    private static int actionY;
    private static int manualMode;
    private static int manualTileX;
    private static int manualTileY;
    private static int scrollWeight;
    private static int currentPhase;
    private static boolean ended;
    private static int closeTicks;
    private static Unit cursor;
    /**
     * Rise and run of the slope used by toGrid: it builds lines of slope plus and minus rise/run
     * through the tapped point, and the isAbove tests compare against that slope by
     * cross-multiplication.
     */
    private static int slopeRun;
    private static int slopeRise;
    private static int actionState;
    /**
     * Current page, counting from 1, shown as "page / pageCount".
     */
    private static int bonusScore;
    /**
     * Entries below this index are open, the entry at it shows a text label and ends drawing, and
     * entries after it are locked.
     */
    private static int selectedIndex;
    private static boolean tab0HasNew;
    private static boolean tab1HasNew;
    private static boolean tab2HasNew;
    private static int hoverX;
    private static int hoverY;
    private static int hoverZ;
    private static int bankOffset;
    private static int isoEndY;
    /**
     * Each row holds two bytes per column, field 0 at col*2 and field 1 at col*2+1, always written
     * through writeCell.
     */
    private static byte[][] mapGrid;
    /**
     * Flat array indexed by mapSize*y+x, -1 where field 1 of the cell is 2 and 0 elsewhere; passed
     * to pathFinder in initMap.
     */
    public static byte[] cellBlocked;
    public static PathFinder pathFinder;
    private static int closeStream;
    /**
     * 4 while the panel is collapsed, 5 while the sub menu is open.
     */
    private static int menuLevel;
    private static int defaultUnit;
    private static boolean shopHasNew;
    private static boolean hasArt;
    private static Image cacheImage;
    public static int originOffsetX;
    public static int originOffsetY;
    private static int fogRadius;
    private static int originY4;
    private static int originZ4;
	/**
	 * Layout entries as [group][frame] rows of shorts; each drawing method reads its own fixed
	 * columns of a row.
	 */
    private static short[][][] animationFrames;
    private static Dialog activeUnit;
    private static Dialog bottomPanel;

    /**
     * Picks the largest unit that divides the value evenly; unit is the starting unit, 1 seconds, 2
     * minutes, 3 hours, 4 days. Example: 7200 with unit 1 becomes 120 minutes, then 2 hours,
     * giving "2H."; 90 with unit 1 stays "90S." because 90 % 60 is 30. Units only move upward, and
     * any unit other than 2, 3 or 4 gets the seconds suffix.
     */
    private static String formatTime(int i, int unit) {
        if (unit == 1 && i >= 60 && i % 60 == 0) {
            i /= 60;
            unit = 2;
        }
        if (unit == 2 && i >= 60 && i % 60 == 0) {
            i /= 60;
            unit = 3;
        }
        if (unit == 3 && i >= 24 && i % 24 == 0) {
            i /= 24;
            unit = 4;
        }
        // The buffer is shared, so it is cleared first; toString hands back a separate String, so
        // later calls do not alter an earlier result.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(i));
        if (unit == 4) {
            textBuffer.append("D.");
        } else if (unit == 3) {
            textBuffer.append("H.");
        } else if (unit == 2) {
            textBuffer.append("M.");
        } else {
            textBuffer.append("S.");
        }
        return textBuffer.toString();
    }

    /**
     * Paints the background tile and fixed labels of dialog 2 together with menuTitle;
     * drawMainMenu calls it first so everything else is drawn on top.
     */
    private static void drawHeader() {
        Graphics g = screenGraphics;
        drawTileRect(g, 2, 0, 0, 0);
        drawLabel(g, 2, 1);
        drawLabel(g, 2, 2);
        drawText(g, menuTitle, 2, 3);
        drawLabel(g, 2, 6);
    }

    /*
     * Draws the labels, buttons and entries of the selection menu.
     * Each entry shows an icon and a name; the stat labels are shown for flagged entries,
     * the cost label otherwise.
     */
    private void drawMainMenu() {
        drawHeader();
        // The previous-page button is hidden on page 1 and the next-page button on the last page;
        // with a single page neither is drawn.
        if (shopPage != 1 && shopPageCount > 1)
            drawLabelFlagged(2, 13, menuCursor == 6);
        if (shopPage != shopPageCount && shopPageCount > 1)
            drawLabelFlagged(2, 14, menuCursor == 7);
        // Shows the page counter, e.g. "2 / 3".
        drawLabelAt(new StringBuffer().append(shopPage).append(" / ").append(shopPageCount).toString(), 2, 4);

        for (int f = 0; f <= 2; f++) {
            drawLabelFlagged(2, (f + 7), (menuCursor != -1 && menuCursor == f));
        }

        // Labels 45 to 47 appear only outside demo mode and before the game has ended; with art
        // loaded, the cursor sprite is drawn at the position stored in columns 2 and 3 of that
        // label's animation entry.
        if (!demoMode && !ended) {
            if (tab0HasNew) {
                drawElement(2, 45);

                if (hasArt) {
                    short[] layout = animationFrames[2][45];
                    cursorSprite.drawFrame(screenGraphics, 2, layout[2], layout[3], 0);
                }
            }

            if (tab1HasNew) {
                drawElement(2, 46);
                if (hasArt) {
                    short[] layout = animationFrames[2][46];
                    cursorSprite.drawFrame(screenGraphics, 2, layout[2], layout[3], 0);
                }
            }

            if (tab2HasNew) {
                drawElement(2, 47);

                if (hasArt) {
                    short[] layout = animationFrames[2][47];
                    cursorSprite.drawFrame(screenGraphics, 2, layout[2], layout[3], 0);
                }
            }
        }

        // buildTimer 3 to 5 selects slot 0 to 2, and the highlight shows only when that slot's
        // overall index is at most selectedIndex. Example: page 2 with buildTimer 4 gives slot 1
        // and index 4, highlighted once selectedIndex is 4 or more.
        for (int f = 0; f <= 2; f++) {
            int dlgId = f + 10, frmId = menuCursor - 3;
            drawLabelFlagged(2, dlgId, (frmId == f && (f + (shopPage - 1) * 3) < rowCount + 1));
        }

        // three entries per page
        for (int i = 0; i < 3; i++) {
            boolean done = false;
            boolean locked = false;
            int spriteFormIdx = 0;
            int unitIndex = -1;
            // Overall index is slot plus (page - 1) * 3, so page 3 slot 2 gives 8; reaching
            // cursorMode2 leaves the rest of the page empty.
            if ((unitIndex = i + (shopPage - 1) * 3) >= pagedRowCount)
                break;

            // The entry at selectedIndex gets a text label instead of its details, and the return
            // also skips every later slot on the page.
            if (unitIndex == rowCount) {
                drawLabelAt(getText(2262, 2), 2, i + 50);
                return;
            }
            // Entries after the selected one are locked and show only the cost lines, with no icon
            // or name.
            if (unitIndex >= rowCount)
                locked = true;
            int slotId = menuRows[unitIndex];

            // frameCounter selects the category; each has its own sprite sheet (56, 57, 58), name
            // text base (1039, 1060, 1068) and set of table columns.
            if (menuTab == 0) {
                if (locked)
                    drawUnitCostSlot(i, currentTable[slotId][0]);
                else {
                    // The icon is placed at states 2 and 3 of entity 30+slot in dialog 2.
                    sprites[56].drawFrame(screenGraphics, slotId, getEntityState(2, (30 + (i)), 2),
                            getEntityState(2, (30 + (i)), 3), 0);
                    drawLabelAt(getText(slotId + 1039, 1), 2, i + 15);
                    // Flagged entries show four stat lines in labels slot+18, +21, +24 and +27 and
                    // skip the cost lines.
                    if (isUnlocked(0, slotId)) {
                        done = true;
                        drawLabelAt(new StringBuffer().append(getText(1024, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][3])).toString(), 2,
                                i + 18);

                        // Column 2 is multiplied by four through the shift and formatted as
                        // seconds, e.g. 15 becomes 60 and prints "1M.".
                        drawLabelAt(new StringBuffer().append(getText(1025, 1)).append(" ")
                                .append(formatTime(currentTable[slotId][2] << 2, 1)).toString(), 2,
                                i + 21);

                        drawLabelAt(new StringBuffer().append(getText(1029, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][4])).toString(), 2,
                                i + 24);

                        drawLabelAt(new StringBuffer().append(getText(1030, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][1])).toString(), 2,
                                i + 27);

                    }
                    if (!done)
                        drawUnitCost(i, currentTable[slotId][0]);

                    // In this category the select icon also requires neither demo mode nor ended;
                    // spriteFormIdx stays 0, so flag group 0 is checked.
                    if (!demoMode && !ended)
                        if (isNew(spriteFormIdx, slotId))
                            drawSelectIcon(i);
                }
            } else if (menuTab == 1) {
                if (locked)
                    drawUnitCostSlot(i, currentTable[slotId][1]);
                else {
                    sprites[57].drawFrame(screenGraphics, slotId, getEntityState(2, (30 + (i)), 2),
                            getEntityState(2, (30 + (i)), 3), 0);
                    drawLabelAt(getText((slotId + 1060), 1), 2, i + 15);
                    if (isUnlocked(1, slotId)) {
                        done = true;
                        drawLabelAt(new StringBuffer().append(getText(1024, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][4])).toString(), 2,
                                i + 18);

                        // This category reads columns 4, 5, 6 and 2, and column 5 is formatted as
                        // minutes without scaling.
                        drawLabelAt(new StringBuffer().append(getText(1026, 1)).append(" ")
                                .append(formatTime(currentTable[slotId][5], 2)).toString(), 2,
                                i + 21);

                        drawLabelAt(new StringBuffer().append(getText(1029, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][6])).toString(), 2,
                                i + 24);

                        drawLabelAt(new StringBuffer().append(getText(1030, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][2])).toString(), 2,
                                i + 27);

                    }
                    if (!done)
                        drawUnitCost(i, currentTable[slotId][1]);

                    // Here the select icon depends only on flag group 1, whatever demoMode or
                    // ended hold.
                    if (isNew(1, slotId))
                        drawSelectIcon(i);
                }
            } else if (menuTab == 2) {
                if (locked)
                    drawUnitCostSlot(i, currentTable[slotId][1]);
                else {
                    sprites[58].drawFrame(screenGraphics, slotId, getEntityState(2, (30 + (i)), 2),
                            getEntityState(2, (30 + (i)), 3), 0);
                    drawLabelAt(getText((slotId + 1068), 1), 2, i + 15);
                    if (isUnlocked(2, slotId)) {
                        done = true;
                        drawLabelAt(new StringBuffer().append(getText(1024, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][3])).toString(), 2,
                                i + 18);

                        // Category 2 reads columns 3, 7, 4 and 2, with column 7 formatted as
                        // minutes.
                        drawLabelAt(new StringBuffer().append(getText(1025, 1)).append(" ")
                                .append(formatTime(currentTable[slotId][7], 2)).toString(), 2,
                                i + 21);

                        drawLabelAt(new StringBuffer().append(getText(1029, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][4])).toString(), 2,
                                i + 24);

                        drawLabelAt(new StringBuffer().append(getText(1030, 1)).append(" ")
                                .append(Integer.toString(currentTable[slotId][2])).toString(), 2,
                                i + 27);

                    }

                    if (!done)
                        drawUnitCost(i, currentTable[slotId][1]);
                    if (isNew(2, slotId))
                        drawSelectIcon(i);
                }
            }
        }
    }

    /**
     * Draws label 42+offset of dialog 2 and, when art is loaded, the cursor sprite at that label's
     * stored position; offset is a page slot from 0 to 2.
     */
    private static void drawSelectIcon(int offset) {
        drawElement(2, offset + 42);
        if (hasArt) {
            short[] layout = animationFrames[2][offset + 42];
            cursorSprite.drawFrame(screenGraphics, 2, layout[2], layout[3], 0);
        }
    }

    /**
     * Draws a tile in label 33+slot and a caption in 36+slot, then in 39+slot either a fixed text
     * when the value equals damageTable[0][0] or a text followed by the number.
     */
    private static void drawUnitCost(int i, int j) {
        drawTileRectDefault(2, i + 33, 0, 0);

        drawLabelAt(getText(1032, 1), 2, i + 36);
        if (j == armorTable[0][0]) {
            drawLabelAt(getText(1035, 1), 2, i + 39);
        } else
            drawLabelAt(new StringBuffer().append((getText(1033, 1))).append(" ")
                    .append(Integer.toString((j))).toString(), 2, i + 39);
    }

    /**
     * Draws the same three labels with the same rule as drawUnitCost; drawMainMenu uses it for
     * locked entries.
     */
    private static void drawUnitCostSlot(int i, int j) {

        drawTileRectDefault(2, i + 33, 0, 0);
        drawLabelAt(getText(1032, 1), 2, i + 36);
        if (j == armorTable[0][0])
            drawLabelAt(getText(1035, 1), 2, i + 39);
        else
            drawLabelAt(
                    new StringBuffer().append(getText(1033, 1)).append(" ").append(Integer.toString(j))
                            .toString(),
                    2, i + 39);
    }

    /**
     * Drops the menu title and table so the next menu has to set them again, leaves message mode
     * and resets input through resetInput(0).
     */
    private static void resetState() {
        menuTitle = null;
        currentTable = null;
        boolean disabled = false;
        inMessageMode = false;
        resetInput(0);
    }

    private static void initMap(int x, int y, int i) {
        // The map's edges have the slope of a tile, and a grid cell is an eighth of a tile's
        // width and height (drawDiamond steps slopeRun >> 3 a cell); computeScreenDelta counts cells along
        // the edges in thousandths of a pixel, with the square roots of distance.
        slopeRun = panelWidth;
        slopeRise = boardHeight;
        tileHalfWidth = slopeRun >> 3;
        tileHalfHeight = slopeRise >> 3;
        tileLength = (int) (Math.sqrt(tileHalfWidth * tileHalfWidth + tileHalfHeight * tileHalfHeight) * 1000);
        sqrtTable = new int[256];
        for (int k = 0; k < 256; k++) {
            sqrtTable[k] = (int) (16 * Math.sqrt(k));
        }
        // setLine leaves its results in lineA, lineB and lineC, so each set is copied
        // right after its call before the second call, made with slopeRise negated, overwrites them.
        setLine(x, y, slopeRise, slopeRun);
        lineA1 = lineA;
        lineB1 = lineB;
        lineC1 = lineC;
        setLine(x, y, -slopeRise, slopeRun);
        lineA2 = lineA;
        lineB2 = lineB;
        lineC2 = lineC;

        int size = i;
        // Two bytes per column, so a size of 32 gives 32 rows of 64 bytes.
        mapGrid = new byte[i][size << 1];
        cellBlocked = new byte[size * size];
        pathFinder = new PathFinder();
        for (int j = 0; j < size; j++) {
            for (int k = 0; k < size; k++) {
                // Field 0 starts at -1 and field 1 at 0, so every cell starts unblocked.
                writeCell(j, k, 0, -1);
                writeCell(j, k, 1, 0);
                // The index uses mapSize, not the size argument, so mapSize is expected to equal i
                // when this runs.
                cellBlocked[mapSize * k + j] = 0;
            }

        }

        pathFinder.setGrid(size, size, cellBlocked, 10, 14, 0, 8);
    }

    /**
     * -1 is stored as -1; any other value keeps only its low byte, e.g. 300 stores 44, and 255
     * lands on the same byte as -1.
     */
    private static void writeCell(int row, int col, int field, int value) {
        mapGrid[row][(col << 1) + field] = (byte) (value == -1 ? -1 : value & 0xff);
    }

    /**
     * A byte of -1 returns -1; any other byte is read as unsigned, so a stored -56 returns 200.
     */
    public static short getCell(int row, int col, int field) {
        return (short) (mapGrid[row][(col << 1) + field] == -1 ? -1 : mapGrid[row][(col << 1) + field] & 0xff);
    }

    /**
     * The blocked flag is derived from the value read back, so the low-byte masking applies: 258
     * reads back as 2 and blocks the cell.
     */
    public static void setCellState(int x, int y, int i) {
        writeCell(x, y, 1, (short) i);
        if (getCell(x, y, 1) == 2)
            cellBlocked[mapSize * y + x] = -1;
        else
            cellBlocked[mapSize * y + x] = 0;
    }

    /**
     * Out-of-range coordinates return without changing anything; otherwise both fields are
     * written, unit 0's id as any other, and the blocked flag recomputed as in setCellState.
     */
    public static void setCell(int x, int y, int i, int j) {
        if (x < 0 || x >= mapSize || y < 0 || y >= mapSize)
            return;
        writeCell(x, y, 0, (short) i);
        writeCell(x, y, 1, (short) j);
        if (getCell(x, y, 1) == 2)
            cellBlocked[mapSize * y + x] = -1;
        else
            cellBlocked[mapSize * y + x] = 0;
    }

    /**
     * Splits a flat index of the form mapSize*row+col; with mapSize 20, index 45 gives column 5
     * here and row 2 from toRow.
     */
    public static int toColumn(int in) {
        return in % mapSize;
    }

    public static int toRow(int in) {
        return in / mapSize;
    }

    private static void resetSpeeds() {
        autoFireTarget = 2;

        int level = 2;

        attackRange = 2;
    }

    /**
     * -1 is the no-action value the input handlers write, so any other code counts as pending.
     */
    private static boolean hasPanelAction() {
        return autoFireTicks != -1;
    }

    /**
     * Colours are RGB values: 2 gives blue, 0 green, 1 red; any other value keeps the current
     * colour.
     */
    private static void drawDiamond(int color, int x, int y, int width, int height) {
        if (color == 2)
            screenGraphics.setColor(255);
        if (color == 0)
            screenGraphics.setColor(65280);
        if (color == 1)
            screenGraphics.setColor(16711680);

        // clampPosition writes pointerX and pointerY; subtracting the camera gives the screen point
        // of the first corner.
        toScreen(x, y);
        int x1 = pointerX - cameraX4;
        int y1 = pointerY - cameraY3;
        // width steps along (slopeRun/8, -slopeRise/8) and height along (slopeRun/8, +slopeRise/8). With
        // slopeRun 64, slopeRise 32 and width = height = 1, the corners sit at offsets (0,0), (8,-4), (16,0)
        // and (8,4).
        int x2 = x1 + width * (slopeRun >> 3);
        int y2 = y1 - width * (slopeRise >> 3);
        int x3 = x2 + height * (slopeRun >> 3);
        int y3 = y2 + height * (slopeRise >> 3);
        int x4 = x1 + height * (slopeRun >> 3);
        int y4 = y1 + height * (slopeRise >> 3);

        screenGraphics.drawLine(x1, y1, x2, y2);
        screenGraphics.drawLine(x2, y2, x3, y3);
        screenGraphics.drawLine(x3, y3, x4, y4);
        screenGraphics.drawLine(x4, y4, x1, y1);
    }

    /**
     * Keeps the scroll point at least 40 pixels inside the screen, moving the camera 10 pixels
     * toward any edge it crosses; with screenHeight 320, a cursorScreenY of 300 becomes 280 and cameraY3
     * grows by 10.
     */
    private static void clampScroll() {
        if (cursorScreenY > screenHeight - 40) {
            cameraY3 += 10;
            cursorScreenY = screenHeight - 40;
        }
        if (cursorScreenY < 40) {
            cameraY3 -= 10;
            cursorScreenY = 40;
        }
        if (cursorScreenX > screenWidth - 40) {
            cameraX4 += 10;
            cursorScreenX = screenWidth - 40;
        } else if (cursorScreenX < 40) {
            cameraX4 -= 10;
            cursorScreenX = 40;
        }
    }

    /**
     * Restores the panel defaults: controls shown, collapsed with menuLevel 4, and no action
     * pending.
     */
    private static void resetPanel() {
        animating = true;

        altView = false;
        unitMenuOpen = false;

        closeStream = 0;
        autoFireTicks = -1;
        autoFireTarget = -1;

        int level = 2;

        attackRange = 2;
        menuLevel = 4;

        // Outside campaign stage 1, defaultUnit is read from column 55 of the current level's row
        // when the level is valid, and -1 falls back to 1.
        if (campaignStage != 1) {
            if (isValidLevel(currentLevel)) {
                defaultUnit = statTable[currentLevel][55];
            }
            if (defaultUnit == -1)
                defaultUnit = 1;
        }
    }

    /**
     * The draw methods use menuLevel 5 to pick the toggle label shown while the sub menu is open.
     */
    private static void enterSubMenu() {
        altView = true;
        menuLevel = 5;
    }

    private static void leaveSubMenu() {
        altView = false;
        menuLevel = 4;
    }

    private static void enableControls() {
        animating = true;
    }

    private static void disableControls() {
        animating = false;
    }

    /**
     * Keys are checked in priority order and only the first match is handled per call. Code 8 sets
     * state 1 and hides the controls, 1 toggles the sub menu, and 10 clears activeUnit.
     */
    private static void handleMainInput() {
        if (paused)
            return;
        autoFireTarget = -1;
        if (isHeld(65536) || loaded) {
            autoFireTicks = 8;
            autoFireTarget = 8;
            animating = false;
            setState(1);
        } else if (isHeld(32768)) {
            if (gameState == 14)
                return;
            autoFireTicks = 1;
            if (altView) {
                leaveSubMenu();
                autoFireTarget = -1;
            } else {
                enterSubMenu();
                focusedButton = 9;
                autoFireTarget = 2;
            }
        } else if (isHeld(524288)) {
            // This is the same condition drawUnitPanel uses for label 8, so the key only acts
            // while that button is shown.
            if (currentLevel == -1 && lastAction != -1 && lastAction > 1 && lastAction != 8 && lastAction != 15
                    && lastAction != 16 && lastAction != 17 && lastAction != 30 && lastAction < 35) {
                showHelpDialog();
            }
        } else if (isHeld(262144)) {
            if (!isLevelPlayable(currentLevel)) {
                return;
            }
            activeUnit = null;
            autoFireTicks = 10;
            autoFireTarget = 10;
        } else if (altView) {

            // Confirm copies the highlighted button id into both action fields; only this handler
            // also sets dialogOpen.
            if ((isHeld(16416))) {
                dialogOpen = true;
                autoFireTarget = (autoFireTicks = focusedButton);
                return;
            }
            // step through the buttons
            if (isHeld(4112)) {
                // Backward order is 9, 5, 4, 3, then back to 9, with 6 ahead of 5 in demo mode;
                // the forward key walks the same ring the other way.
                focusedButton = ((focusedButton == 3) ? 9 : ((focusedButton == 9) ? (demoMode ? 6 : 5) : focusedButton - 1));
            } else if (isHeld(8256)) {
                focusedButton = ((focusedButton == (demoMode ? 6 : 5) ? 9 : (focusedButton == 9) ? 3 : focusedButton + 1));
            }
        } else {
            autoFireTicks = -1;
            autoFireTarget = -1;
        }
    }

    /**
     * Follows handleMainInput without the extra menu or button stepping; the sub menu opens on
     * button 6, the only button drawBottomPanel draws there.
     */
    private static void handleBuildInput() {
        if (paused)
            return;
        autoFireTarget = -1;
        if (isHeld(65536) || loaded) {
            autoFireTicks = 8;
            autoFireTarget = 8;
            animating = false;
            setState(1);
            return;
        }

        if (isHeld(32768)) {

            if (gameState == 14) {
                return;
            }
            autoFireTicks = 1;
            if (altView) {
                leaveSubMenu();
                autoFireTarget = -1;
            } else {
                enterSubMenu();
                focusedButton = 6;
                autoFireTarget = 2;
            }
        } else if (isHeld(262144)) {
            if (!isLevelPlayable(currentLevel)) {
                return;
            }
            activeUnit = null;
            autoFireTicks = 10;
            autoFireTarget = 10;
        } else if (altView) {
            if ((isHeld(16416))) {
                autoFireTarget = (autoFireTicks = focusedButton);
                return;
            }

        } else {
            autoFireTicks = -1;
            autoFireTarget = -1;
        }
    }

    /**
     * Like handleMainInput, except the toggle key works in every gameState and the sub menu opens
     * on button 3.
     */
    private static void handleUnitInput() {
        if (paused)
            return;
        autoFireTarget = -1;
        if (isHeld(65536) || loaded) {
            autoFireTicks = 8;
            autoFireTarget = 8;
            animating = false;
            setState(1);
            return;
        }
        if (isHeld(32768)) {

            autoFireTicks = 1;
            if (altView) {
                leaveSubMenu();
                autoFireTarget = -1;
            } else {
                enterSubMenu();
                focusedButton = 3;
                autoFireTarget = 2;
            }
        } else if (isHeld(262144)) {
            if (!isLevelPlayable(currentLevel)) {
                return;
            }
            activeUnit = null;
            autoFireTicks = 10;
            autoFireTarget = 10;
        } else if (altView) {
            // Level 16 in stage 3 pins focusedButton to 4, the only button drawSidePanel draws in that
            // case.
            if (currentLevel == 16 && campaignStage == 3) {
                focusedButton = 4;
                if ((isHeld(16416))) {
                    autoFireTarget = (autoFireTicks = focusedButton);
                    return;
                }

            } else {
                if ((isHeld(16416))) {
                    autoFireTarget = (autoFireTicks = focusedButton);
                    return;
                }

                // cycle through the buttons 3, 4 and 6
                if (isHeld(3332)) {
                    // One key mask covers both directions, and the narrower mask picks backward.
                    // From 6 forward, (2+1+3)%3 is 0, giving 3; from 3 backward, (0-1+3)%3 is 2,
                    // giving 6. Ids outside the list are left unchanged.
                    int[] ring = { 3, 4, 6 };
                    for (int x = 0; x < ring.length; x++) {
                        if (focusedButton == ring[x]) {
                            int step = isHeld(2304) ? -1 : 1;
                            focusedButton = ring[(x + step + ring.length) % ring.length];
                            return;
                        }
                    }
                }

            }
        } else {
            autoFireTicks = -1;
            autoFireTarget = -1;
        }
    }

    private static void refreshShopHasNew() {
        // shopHasNew is only refreshed here, and drawUnitPanel reads the stored value.
        shopHasNew = (hasNewInCategory(0) || hasNewInCategory(2) || hasNewInCategory(1));
    }

    private static void drawUnitPanel() {
        if (!animating)
            return;
        if (altView) {
            // Horizontal distance between entities 6 and 0 of dialog 3; the expanded buttons are
            // drawn shifted left by it.
            int shiftX = getEntityState(3, 6, 2) - getEntityState(3, 0, 2);
            // Label ids map to focusedButton values 4→6 (demo only), 3→5, 2→4, 1→3 and 21→9, the same
            // ring handleMainInput cycles.
            if (demoMode)
                drawLabelOffset(3, 4, (focusedButton == 6), -shiftX, 0);
            drawLabelOffset(3, 3, (focusedButton == 5), -shiftX, 0);
            drawLabelOffset(3, 2, (focusedButton == 4), -shiftX, 0);
            drawLabelOffset(3, 1, (focusedButton == 3), -shiftX, 0);
            drawLabelOffset(3, 21, (focusedButton == 9), -shiftX, 0);
            int buttonOffsetX = -shiftX;
            System.out.println(new StringBuffer().append("________aaa__________").append(buttonOffsetX).toString());
            if (shopHasNew && !demoMode && !ended && isModeOne()) {
                drawLabelOffset(3, 23, false, buttonOffsetX, 0);
                if (hasArt) {
                    short[] layout = animationFrames[3][23];
                    cursorSprite.drawFrame(screenGraphics, 2, layout[2], layout[3], 0);
                }

            }
        }
        // Label 6 is shown while collapsed and label 5 while expanded.
        if (menuLevel == 4)
            drawLabelOffset(3, 6, false, 0, 0);
        else
            drawLabelOffset(3, 5, false, 0, 0);
        drawLabelFlagged(3, 18, autoFireTicks == 8);

        if (currentLevel == -1 && lastAction != -1 && lastAction > 1 && lastAction != 8 && lastAction != 15
                && lastAction != 16 && lastAction != 17 && lastAction != 30 && lastAction < 35)
            drawLabelFlagged(3, 8, false);

    }

    private static void drawBottomPanel() {
        if (!animating)
            return;
        int shiftX = getEntityState(9, 3, 2) - getEntityState(9, 0, 2);
        // The panel is placed at layout item 3, then moved to item 1 while the sub menu is open,
        // since the second call wins.
        if (bottomPanel != null)
            bottomPanel.moveTo(getLayoutX(9, 3), getLayoutY(9, 3));
        if (altView) {
            if (bottomPanel != null)
                bottomPanel.moveTo(getLayoutX(9, 1), getLayoutY(9, 1));
            drawLabelOffset(9, 1, (focusedButton == 6), -shiftX, 0);
        }
        drawLabelOffset(9, menuLevel == 4 ? 3 : 2, autoFireTicks == 1, -shiftX, 0);
        if (!demoMode)
            drawLabelFlagged(3, 18, autoFireTicks == 8);
        // attackRange 3 and 4 choose frames 12 and 13 of sprite 10, drawn 16 pixels from the left
        // and 70 above the bottom of the view; other ranges draw nothing.
        int rangeFrame = -1;
        if (attackRange == 3)
            rangeFrame = 12;
        else if (attackRange == 4)
            rangeFrame = 13;
        if (rangeFrame != -1)
            sprites[10].drawFrame(screenGraphics, rangeFrame, 16, canvasHeight - 70, 0);
    }

    private static void drawSidePanel() {
        if (!animating)
            return;
        int shiftX = getEntityState(8, 5, 2) - getEntityState(8, 0, 2);
        if (altView) {
            // In this case only button 2 is drawn, moved by the height difference between layout
            // items 1 and 2 so that it takes item 1's place.
            if (currentLevel == 16 && campaignStage == 3)
                drawLabelOffset(8, 2, (focusedButton == 4), -shiftX, getLayoutY(8, 1) - getLayoutY(8, 2));
            else {
                drawLabelOffset(8, 3, (focusedButton == 6), -shiftX, 0);
                drawLabelOffset(8, 2, (focusedButton == 4), -shiftX, 0);
                drawLabelOffset(8, 1, (focusedButton == 3), -shiftX, 0);
            }
        }
        drawLabelOffset(8, menuLevel == 4 ? 5 : 4, (autoFireTicks == 1), -shiftX, 0);
        drawLabelFlagged(3, 18, autoFireTicks == 8);

    }

    public static String getText(int index, int table) {
        // The table goes above the low ten bits of the key, e.g. table 2 with index 5 gives 2048 +
        // 5 = 2053.
        final int key = (table << 10) | index;
        final String text = getString(key);
        final StringBuffer out = new StringBuffer();
        // accented capitals are replaced by their plain letters
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case 0xC0:
            case 0xC2:
                c = 'A';
                break;
            case 0xC7:
                c = 'C';
                break;
            case 0xC8:
            case 0xC9:
            case 0xCA:
            case 0xCB:
                c = 'E';
                break;
            case 0xCE:
            case 0xCF:
                c = 'I';
                break;
            case 0xD4:
                c = 'O';
                break;
            case 0xD9:
            case 0xDB:
                c = 'U';
                break;
            default:
                break;
            }
            // Only the listed codes are replaced; every other character, lower case included, is
            // copied unchanged.
            out.append(c);
        }

        return out.toString();
    }

/*
 * Drives the unit in slot 0 of units through a queue of commands, one step per updateState call,
 * as a four-state machine kept in commandState. State 0 takes the command at commandIndex, works
 * out a destination tile, asks pathFinder for a route and reserves the first cell. State 1 slides
 * the unit toward each path cell and picks its walking animation. State 2 starts the action
 * animation for the command, and state 3 waits for that animation to end before applying the
 * command's effects to the target unit. Helpers such as computeScreenDelta, tileToScreen and
 * findSpawnTile return their results through static fields, so each result is read back at once,
 * before the next helper call overwrites it.
 */
/**
 * All state is static, so every instance and every static helper works on the same unit array,
 * command queue and path.
 */
    private static int routeStep;
    /**
     * Route cells for the current walk, each encoded as y * mapSize + x. For example, with mapSize
     * 40, the value 85 decodes to x 5, y 2.
     */
    private static short[] routeCells;
    /**
     * Index of the next route cell to step onto. It counts down from pathLength - 2 to 0, and -1
     * means the walk is over.
     */
    private static int pathLength;
    private static int commandUnit;
    /**
     * Eight-way direction from unit 0 to the command's screen point, or -1 when the point is on
     * the unit. It is worked out in state 0 and used in state 1 to choose the walking pose.
     */
    private static int commandDirection;
    private static byte commandState;
    private static int savedCellState;
    /**
     * commandType and commandTarget are parallel queue arrays, and commandIndex points at the head
     * entry processed by flushCommandsAndSave.
     */
    private static int[] commandType;
    private static int[] commandTarget;
    private static int commandIndex;
    public static int rangeX;
    /**
     * Horizontal and vertical dead zone around unit 0 used when the direction to a command point
     * is classified.
     */
    public static int rangeY;
    private static int buildingIndex;
    /**
     * Bit mask with one bit per job id. Bits are cleared as jobs of unit type 5 are started, and
     * counter 17 is bumped when the last bit goes.
     */
    private static int unstartedJobBits;

    /**
     * Advances the command state machine by one tick. It is meant to be called once per frame,
     * since each call moves unit 0 at most 3 pixels per axis or moves on by one state.
     */
    private void updateState() {
        if (paused) {
            return;
        }
        // Cancels a move in progress when the current command is a plain move (type 0) and a
        // non-negative command sits in the next slot. The second clause makes the same test across
        // the end of the arrays, between the last slot and slot 0. For example, with commandIndex
        // 2, commandType[2] = 0 and commandType[3] = 5, the reserved target cell and unit 0's own
        // cell are restored, the move is popped, and planning restarts.
        if (((commandIndex <= commandTarget.length - 2) && (0 == commandType[commandIndex]) && (commandType[(commandIndex + 1)] >= 0)) || ((commandIndex == commandTarget.length - 1) && (0 == commandType[(commandTarget.length - 1)]) && (commandType[0] >= 0))) {
            if ((routeCells != null) && (routeCells.length > 0) && (routeStep >= 0)) {
                targetX = (routeCells[routeStep] % mapSize);
                targetY = (routeCells[routeStep] / mapSize);
                setCellState(targetX, targetY, savedCellState);
            }
            setCellState(units[0].tileX, units[0].tileY, savedCellState);

            popQueue();
            commandState = 0;
        }

        switch (commandState) {
            case 0: {
                // Does nothing while the queue is empty, so state 0 simply waits for a command.
                if (!isCommandQueueEmpty()) {
                    // computeScreenDelta turns the command's screen point into a tile, left in
                    // nextCursorX/nextCursorY.
                    computeScreenDelta(commandX[commandIndex], commandY[commandIndex]);
                    int destX = gridU;
                    int destY = gridV;
                    // A destination outside the map leaves both the state and the queue untouched,
                    // so the same command is tried again on the next tick.
                    if ((destX < 0) || (destY < 0) || (destX >= mapSize) || (destY >= mapSize)) {
                        return;
                    }
                    // A command aimed at a unit replaces the tapped tile with one derived from
                    // that unit. Kind 3 targets use a fixed offset of +3, +2 from the unit's tile;
                    // other targets call findSpawnTile and read the result back from
                    // nextCursorX/nextCursorY.
                    commandUnit = commandTarget[commandIndex];
                    if (commandUnit != -1) {
                        if (units[commandUnit].kind == 3) {
                            destX = units[commandUnit].tileX + 3;
                            destY = units[commandUnit].tileY + 2;
                        } else {
                            units[commandUnit].findSpawnTile(commandType[commandIndex]);
                            destX = gridU;
                            destY = gridV;
                        }
                    }
                    int screenX = commandX[commandIndex];
                    int screenY = commandY[commandIndex];
                    // Classifies the command point relative to unit 0, using rangeX/rangeY as a
                    // dead zone. Outside the zone on x, it gives 7, 5 or 3 to the right and 6, 4
                    // or 2 to the left, depending on y. Inside the zone, it gives 1 or 0 by y,
                    // then 2 or 3 by x, and -1 on an exact match. For example, a point 20 pixels
                    // right of and 20 above the unit, with both ranges 8, gives 5.
                    commandDirection = (screenX > units[0].posX + rangeX ? screenY > units[0].posY + rangeY ? 7 : screenY < units[0].posY - rangeY ? 5 : 3 : screenX < units[0].posX - rangeX ? screenY > units[0].posY + rangeY ? 6 : screenY < units[0].posY - rangeY ? 4 : 2 : screenY > units[0].posY ? 1 : screenY < units[0].posY ? 0 : screenX < units[0].posX ? 2 : screenX > units[0].posX ? 3 : -1);
                    if (commandUnit >= 0) {
                        // Bounds hold x1, y1, x2, y2, running from the target's posX to posX +
                        // panelWidth, with both y values equal to posY.
                        int[] bounds = new int[4];
                        bounds[0] = units[commandUnit].posX;
                        bounds[1] = units[commandUnit].posY;
                        bounds[2] = (units[commandUnit].posX + panelWidth);
                        bounds[3] = units[commandUnit].posY;

                        toScreenCenter(units[commandUnit].tileX, units[commandUnit].tileY);
                        int unitScreenX = pointerX;
                        int unitScreenY = pointerY;
                        // For unit type 5, when both the command point and the target's own tile
                        // (converted to screen through pointerX/pointerY) fall inside these
                        // bounds, the destination becomes the +3, +2 tile, the same as for kind 3
                        // targets.
                        if ((5 == units[commandUnit].typeId) && (true == isInsideTile(screenX, screenY, bounds)) && (true == isInsideTile(unitScreenX, unitScreenY, bounds))) {
                            destX = units[commandUnit].tileX + 3;
                            destY = units[commandUnit].tileY + 2;
                        }
                    }
                    int startX = units[0].tileX;
                    int startY = units[0].tileY;
                    // The route starts from unit 0's current tile. The result is copied into
                    // routeCells, and pathLength is set to match.
                    pathFinder.findPath(startX, startY, 1, destX, destY);
                    short[] path = pathFinder.getPath();
                    routeCells = new short[pathLength = pathFinder.getPathLength()];
                    for (int j = 0; j < pathLength; j++) {
                        routeCells[j] = path[j];
                    }
                    // The walk begins at index pathLength - 2, so the route's last entry is never
                    // stepped onto. With pathLength 5, cells 3, 2, 1 and 0 are visited; with
                    // pathLength 1 or 0 the index is already negative and state 1 arrives at once.
                    routeStep = (pathLength - 2);
                    // Only targets above slot 0 are checked. A rejected command restores unit 0's
                    // pose through moveSelection and is popped before any cell is reserved.
                    if ((commandUnit > 0) && (!isCommandAllowed(commandType[commandIndex], units[commandUnit]))) {
                        moveSelection(units[0].getPartAnimation(0));
                        popQueue();
                        commandState = 0;
                        return;
                    }
                    // Reserves the first step. The cell's value from getCell(..., 1) is saved in
                    // savedCellState, then the cell is set to 2, and savedCellState is written back once
                    // unit 0 reaches it or the move is cancelled.
                    if ((routeStep >= 0) && (routeCells != null) && (pathLength > 0)) {
                        // When unit 0 stands on a cell that reads 2, drawHealthBar is called for
                        // that tile with 0 before the walk starts.
                        if (2 == getCell(units[0].tileX, units[0].tileY, 1)) {
                            setCellState(units[0].tileX, units[0].tileY, 0);
                        }
                        targetX = (routeCells[routeStep] % mapSize);
                        targetY = (routeCells[routeStep] / mapSize);
                        savedCellState = getCell(targetX, targetY, 1);
                        setCellState(targetX, targetY, 2);
                    }
                    commandState = 1;
                }
                break;
            }
            case 1: {
                // Walk step. It is skipped when there is no route, so control falls through to the
                // arrival check below.
                if ((routeStep >= 0) && (routeCells != null) && (pathLength > 0)) {
                    toScreenCenter(targetX, targetY);
                    int stepX = pointerX;
                    int stepY = pointerY;
                    // Same eight-way classification as commandDirection, but toward the next cell
                    // and without a dead zone. It gives -1 when the cell lies exactly at the
                    // unit's position on y and x is also equal; a pure horizontal step gives 3 or
                    // 2.
                    int facing = stepX > units[0].posX ? stepY > units[0].posY ? 7 : stepY < units[0].posY ? 5 : 3 : stepX < units[0].posX ? stepY > units[0].posY ? 6 : stepY < units[0].posY ? 4 : 2 : stepY > units[0].posY ? 1 : stepY < units[0].posY ? 0 : -1;

                    units[0].setWalkDirection(facing);
                    // Picks the walking pose from the step direction and the overall direction to
                    // the target. Diagonal steps (4 to 7) always set animations 6, 7, 4 or 5. For
                    // a vertical step (0 or 1) along the target's own axis, the pose comes from
                    // the current frame's parity: even frames map to one animation, odd frames to
                    // the other. Horizontal steps (2 or 3) group frames {0,1,4,5} against
                    // {2,3,6,7} instead. Any other combination keeps the current animation.
                    switch (facing) {
                        case 0:
                            // When the target lies in direction 4, an upward step always takes
                            // animation 6. Direction 5 takes 7, direction 0 decides by frame
                            // parity, and any other direction leaves the pose unchanged.
                            if (4 != commandDirection) {
                                if (5 == commandDirection) {
                                    units[0].assignPart(0, 7, -1);
                                } else if (commandDirection == 0) {
                                    if ((4 == units[0].getPartAnimation(0)) || (0 == units[0].getPartAnimation(0)) || (6 == units[0].getPartAnimation(0)) || (2 == units[0].getPartAnimation(0))) {
                                        units[0].assignPart(0, 6, -1);
                                    } else if ((5 == units[0].getPartAnimation(0)) || (1 == units[0].getPartAnimation(0)) || (7 == units[0].getPartAnimation(0)) || (3 == units[0].getPartAnimation(0))) {
                                        units[0].assignPart(0, 7, -1);
                                    }
                                }
                            } else {
                                units[0].assignPart(0, 6, -1);
                            }
                            break;
                        case 1:
                            if (6 == commandDirection) {
                                units[0].assignPart(0, 4, -1);
                            } else if (7 == commandDirection) {
                                units[0].assignPart(0, 5, -1);
                            } else if (1 == commandDirection) {
                                if ((4 == units[0].getPartAnimation(0)) || (0 == units[0].getPartAnimation(0)) || (6 == units[0].getPartAnimation(0)) || (2 == units[0].getPartAnimation(0))) {
                                    units[0].assignPart(0, 4, -1);
                                } else if ((5 == units[0].getPartAnimation(0)) || (1 == units[0].getPartAnimation(0)) || (7 == units[0].getPartAnimation(0)) || (3 == units[0].getPartAnimation(0))) {
                                    units[0].assignPart(0, 5, -1);
                                }
                            }
                            break;
                        case 2:
                            if (6 == commandDirection) {
                                units[0].assignPart(0, 4, -1);
                            } else if (4 == commandDirection) {
                                units[0].assignPart(0, 6, -1);
                            } else if (2 == commandDirection) {
                                if ((5 == units[0].getPartAnimation(0)) || (1 == units[0].getPartAnimation(0)) || (4 == units[0].getPartAnimation(0)) || (0 == units[0].getPartAnimation(0))) {
                                    units[0].assignPart(0, 4, -1);
                                } else if ((7 == units[0].getPartAnimation(0)) || (3 == units[0].getPartAnimation(0)) || (6 == units[0].getPartAnimation(0)) || (2 == units[0].getPartAnimation(0))) {
                                    units[0].assignPart(0, 6, -1);
                                }
                            }
                            break;
                        case 3:
                            if (7 == commandDirection) {
                                units[0].assignPart(0, 5, -1);
                            } else if (5 == commandDirection) {
                                units[0].assignPart(0, 7, -1);
                            } else if (3 == commandDirection) {
                                if ((5 == units[0].getPartAnimation(0)) || (1 == units[0].getPartAnimation(0)) || (4 == units[0].getPartAnimation(0)) || (0 == units[0].getPartAnimation(0))) {
                                    units[0].assignPart(0, 5, -1);
                                } else if ((7 == units[0].getPartAnimation(0)) || (3 == units[0].getPartAnimation(0)) || (6 == units[0].getPartAnimation(0)) || (2 == units[0].getPartAnimation(0))) {
                                    units[0].assignPart(0, 7, -1);
                                }
                            }
                            break;
                        case 4:
                            units[0].assignPart(0, 6, -1);
                            break;
                        case 5:
                            units[0].assignPart(0, 7, -1);
                            break;
                        case 6:
                            units[0].assignPart(0, 4, -1);
                            break;
                        case 7:
                            units[0].assignPart(0, 5, -1);
                            break;
                    }
                    int dx = stepX - units[0].posX;
                    int dy = stepY - units[0].posY;

                    // move at most 3 pixels per axis towards the next cell
                    int signX = dx < 0 ? -1 : 1;
                    int signY = dy < 0 ? -1 : 1;
                    // A step of 3 pixels or less snaps straight onto the cell, so the unit never
                    // overshoots. For example, with dx = -7 the x position moves by -3, then -3
                    // again, then snaps on the last 1 pixel.
                    if (dx * signX <= 3) {
                        units[0].posX = stepX;
                    } else {
                        units[0].posX += 3 * signX;
                    }
                    if (dy * signY <= 3) {
                        units[0].posY = stepY;
                    } else {
                        units[0].posY += 3 * signY;
                    }
                    // Once both axes reach the cell, unit 0's tile is moved there, and the cell's
                    // saved value is written back before the next cell is reserved.
                    if ((units[0].posX == stepX) && (units[0].posY == stepY)) {
                        units[0].setWalkDirection(-1);

                        units[0].placeAtTile(targetX, targetY);
                        setCellState(targetX, targetY, savedCellState);

                        routeStep--;
                        // The target is checked again after every cell, because it can change
                        // while unit 0 walks. On failure the walk stops where it is, and the path
                        // state is left for the next plan to replace.
                        if ((commandUnit > 0) && (!isCommandAllowed(commandType[commandIndex], units[commandUnit]))) {
                            moveSelection(units[0].getPartAnimation(0));
                            popQueue();
                            commandState = 0;
                            return;
                        }
                        // If cells remain, drawHealthBar is called for the tile just reached with
                        // its saved value, and then the next cell is decoded and reserved the same
                        // way as in state 0.
                        if (routeStep >= 0) {
                            setCellState(units[0].tileX, units[0].tileY, savedCellState);
                            targetX = (routeCells[routeStep] % mapSize);
                            targetY = (routeCells[routeStep] / mapSize);
                            savedCellState = getCell(targetX, targetY, 1);
                            setCellState(targetX, targetY, 2);
                        }
                    }
                }
                // Arrival. A plain move calls onArrival, and a cell under unit 0 that reads 0 is
                // set to 2. The route is cleared so that a later cancel test finds no routeCells
                // to restore.
                if (routeStep < 0) {
                    if (0 == commandType[commandIndex]) {
                        hideMoveMarker();
                    }
                    if (0 == getCell(units[0].tileX, units[0].tileY, 1)) {
                        setCellState(units[0].tileX, units[0].tileY, 2);
                    }
                    routeStep = -1;
                    routeCells = null;
                    pathLength = 0;
                    commandState = 2;
                }
                break;
            }
            // Starts the action for the current command. The animation index comes from the
            // command type: for example, types 2, 4 and 13 share animation 8, and unknown types
            // get -1.
            case 2: {
                int targetIndex = commandTarget[commandIndex];
                int anim;
                switch (commandType[commandIndex]) {
                    case 0:
                        anim = 0;
                        break;
                    case 2:
                    case 4:
                    case 13:
                        anim = 8;
                        break;
                    case 1:
                        anim = 9;
                        break;
                    case 3:
                    case 19:
                        anim = 10;
                        break;
                    case 5:
                        anim = 14;
                        break;
                    case 6:
                        anim = 13;
                        break;
                    case 7:
                        anim = 11;
                        break;
                    case 8:
                        // Type 8 looks at its target only when the index lies in 0 to 159 and the
                        // slot is not null. Animation 12 is used when the target's subState is 3,
                        // and 11 otherwise.
                        boolean inRange = (targetIndex >= 0) && (targetIndex < 160);
                        anim = (inRange) && (units[targetIndex] != null) && (units[targetIndex].subState == 3) ? 12 : 11;
                        break;
                    default:
                        anim = -1;
                }
                // Moves (type 0) and type 9 play no action animation; only moveSelection is called
                // with unit 0's current frame.
                if ((0 == commandType[commandIndex]) || (9 == commandType[commandIndex])) {
                    moveSelection(units[0].getPartAnimation(0));
                } else {
                    if ((commandUnit > 0) && (!isCommandAllowed(commandType[commandIndex], units[commandUnit]))) {
                        moveSelection(units[0].getPartAnimation(0));
                        popQueue();
                        commandState = 0;
                        return;
                    }
                    // The action animation is started with 1 rather than the -1 used for walking
                    // poses, and state 3 waits on parts[0].isAnimDone() for it.
                    units[0].assignPart(0, anim, 1);

                    if (commandUnit >= 0) {
                        int command = commandType[commandIndex];
                        if (command == 6) {
                            playCue(27, 1);
                        }
                        if ((units[commandUnit] != null) && (5 == units[commandUnit].typeId) && (2 == command)) {
                            playCue(25, 1);
                        }
                        // For kind 3 targets, the sound depends on the target's jobState. States
                        // -1, 0 and 6 play the same sound, while states 4 and 5 play one only for
                        // command type 3.
                        if ((units[commandUnit] != null) && (3 == units[commandUnit].kind)) {
                            switch (units[commandUnit].stage2) {
                                case -1:
                                    playCue(23, 1);
                                    break;
                                case 0:
                                    playCue(23, 1);
                                    break;
                                case 4:
                                    if (command == 3) {
                                        playCue(18, 1);
                                    }
                                    break;
                                case 5:
                                    if (command == 3) {
                                        playCue(18, 1);
                                    }
                                    break;
                                case 6:
                                    playCue(23, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                commandState = 3;
                break;
            }
            case 3: {
                // Moves and type 9 have nothing to finish, so they are popped straight away.
                if ((0 == commandType[commandIndex]) || (9 == commandType[commandIndex])) {
                    popQueue();
                    commandState = 0;
                } else {
                    // Effects are applied only once unit 0's action animation has ended. Until
                    // then, state 3 repeats on every tick.
                    if (true == units[0].parts[0].isDone()) {
                        if (commandUnit >= 0) {
                            if (commandType[commandIndex] == 4) {
                                // A target in mode 1 gets prevAction and then 3 pushed and
                                // restarted, with its step and ticks reset to 0. Otherwise, a unit
                                // that classifyUnit puts in class 0 pays a coin. Its count rises
                                // only while it is below 10, so 9 becomes 10 and 10 stays 10.
                                if (units[commandUnit].mode == 1) {
                                    units[commandUnit].setAiMode(units[commandUnit].prevAiMode);
                                    units[commandUnit].setAiMode(3);
                                    units[commandUnit].updateDrawing();
                                    units[commandUnit].setWorkStage(0);
                                    units[commandUnit].ticks = 0L;
                                } else if (classifyUnit(commandUnit) == 0) {
                                    queueExperience(1, units[commandUnit]);
                                    if (units[commandUnit].level < 10) {
                                        units[commandUnit].levelUp();
                                    }
                                    units[commandUnit].resetTicksOnly();
                                    units[commandUnit].setRankAndRedraw(0);
                                    units[commandUnit].setAiMode(units[commandUnit].prevAiMode);
                                    units[commandUnit].setAiMode(3);
                                    units[commandUnit].updateDrawing();
                                }
                                // On levels 12, 9, 31 and 35, the event fires and the target is
                                // marked only when campaignStage equals column 21 of that level's
                                // row in statTable.
                                if (((currentLevel == 12) || (currentLevel == 9) || (currentLevel == 31) || (currentLevel == 35)) && (campaignStage == statTable[currentLevel][21])) {
                                    onEvent(currentLevel, units[commandUnit], 4);
                                    units[commandUnit].setTaskPending(true);
                                }
                                advanceAchievement(3);
                            } else if (commandType[commandIndex] == 5) {
                                queueExperience(10, units[commandUnit]);

                                // Sets bit 1 of the target's flags while keeping its other bits.
                                units[commandUnit].flags |= 2;
                            } else if (commandType[commandIndex] == 2) {
                                queueExperience(1, units[commandUnit]);
                                onEvent(2, units[commandUnit], 2);
                                onEvent(18, units[commandUnit], 2);
                                if ((currentLevel == 2) && (campaignStage == 2)) {
                                    units[commandUnit].setTaskPending(true);

                                    if (currentLevel == 2) {
                                        bottomPanel = null;
                                        buildingIndex = -1;
                                    }
                                }
                                // currentLevel is range-checked to 0 to 35 before levelStates and
                                // statTable are indexed. The target joins group currentLevel only
                                // when that level's building type is 4 and its stage column
                                // matches campaignStage.
                                if ((currentLevel >= 0) && (currentLevel < 36) && (levelStates[currentLevel] == 4) && (statTable[currentLevel][21] == campaignStage)) {
                                    units[commandUnit].setGroup(currentLevel);
                                }
                            } else if (commandType[commandIndex] == 1) {
                                queueExperience(1, units[commandUnit]);
                                onEvent(1, units[commandUnit], 1);
                                onEvent(17, units[commandUnit], 1);
                                if ((currentLevel == 1) && (campaignStage == 2)) {
                                    bottomPanel = null;
                                    buildingIndex = -1;
                                }
                            } else if (commandType[commandIndex] == 6) {
                                onEvent(29, units[commandUnit], 6);
                                queueExperience(1, units[commandUnit]);

                                units[commandUnit].alert();
                                advanceAchievement(6);
                                units[commandUnit].setAction(0);
                            } else if (commandType[commandIndex] == 7) {
                                drawUnitBody(commandUnit);
                                queueExperience(1, units[commandUnit]);
                                playCue(17, 1);
                                currentUnit = units[commandUnit];
                                currentUnit.resetState();
                                // The target's getProduction value is applied through
                                // queueGold after its idle state is set.
                                queueGold(currentUnit.getStoredValue(), currentUnit);
                            } else if (commandType[commandIndex] == 8) {
                                // Type 8 has an effect only on units that classifyUnit puts in
                                // class 2. A delay of 0 or less skips queueGold, but the
                                // step still advances.
                                if (classifyUnit(commandUnit) == 2) {
                                    queueExperience(1, units[commandUnit]);
                                    playCue(17, 1);
                                    Unit unit = units[commandUnit];
                                    int delay = unit.getGoldValue();
                                    if (delay > 0) {
                                        queueGold(delay, unit);
                                    }
                                    unit.calmDown();
                                    drawUnitLayers(commandUnit);
                                    onEvent(11, units[commandUnit], 8);
                                    onEvent(14, units[commandUnit], 8);
                                    advanceAchievement(7);
                                    units[commandUnit].setAction(0);
                                }
                            } else if (commandType[commandIndex] == 13) {
                                // Type 13 sets a cooldown of 2 on the target, and isCommandAllowed
                                // later checks that cooldown for kind 3 and kind 6 units.
                                units[commandUnit].setCooldown(2);
                            }
                            // Starting a job on a type 5 unit resets its counter, sets stage 3,
                            // and gives it a task priced from the static cost tables for its
                            // jobId.
                            if ((units[commandUnit] != null) && (5 == units[commandUnit].typeId) && (2 == commandType[commandIndex])) {
                                int job = units[commandUnit].stage;
                                units[commandUnit].counter = 0;
                                units[commandUnit].setStage2((byte) 3);
                                units[commandUnit].setTimes(Unit.growTimeOf(job), Unit.decayTimeOf(job), 0, 0L);
                                drawUnitFlag(commandUnit);
                                if ((isModeOne()) && (unstartedJobBits != 0)) {
                                    // The shift is done before the XOR, so this clears only bit
                                    // job. For example, with job 2 and unstartedJobBits 4, the mask is ~4,
                                    // unstartedJobBits drops to 0, and counter 17 is bumped. The unstartedJobBits !=
                                    // 0 guard makes that bump happen only on the change to zero.
                                    unstartedJobBits &= (1 << job ^ 0xFFFFFFFF);
                                    if (unstartedJobBits == 0) {
                                        advanceAchievement(17);
                                    }
                                }
                            }
                            // Kind 3 targets move on according to their jobState. States 0, -1 and
                            // 6 start a job with animation 1; states 4 and 5 finish one with
                            // animation 0. States 0, -1 and 6 also raise actionsLeft and set
                            // hasAmmo when unit 0's depth is 2.
                            if ((units[commandUnit] != null) && (3 == units[commandUnit].kind)) {
                                units[commandUnit].setAction(0);
                                switch (units[commandUnit].stage2) {
                                    case 0:
                                        if (units[0].depth == 2) {
                                            actionsLeft += 1;
                                            hasAmmo = true;
                                        }
                                        drawUnitFlag(commandUnit);
                                        units[commandUnit].setStage2((byte) 1);
                                        units[commandUnit].parts[0].setAnimation(1, -1);
                                        units[commandUnit].setProgress(0);
                                        advanceAchievement(0);
                                        break;
                                    case 1:
                                        drawUnitMarker(commandUnit);
                                        units[commandUnit].setStage2((byte) 1);
                                        units[commandUnit].parts[0].setAnimation(1, -1);
                                        units[commandUnit].setProgress(0);
                                        break;
                                    case -1:
                                        drawUnitFlag(commandUnit);
                                        units[commandUnit].parts[0].setAnimation(1, -1);
                                        units[commandUnit].setStage2((byte) 1);
                                        advanceAchievement(0);
                                        if (units[0].depth == 2) {
                                            actionsLeft += 1;
                                            hasAmmo = true;
                                        }
                                        break;
                                    case 4:
                                        drawUnitMarker(commandUnit);
                                        // Only command type 3 pays out. The payout speed change
                                        // applies in campaign stage 1, or when the target is not
                                        // the level objective. The reward is column 4 of unitStats
                                        // for the target's job, doubled by a left shift when
                                        // doubleReward is set; for example, 15 becomes 30.
                                        if (commandType[commandIndex] == 3) {
                                            playCue(17, 1);

                                            if ((campaignStage == 1) || (!isLevelObjective(units[commandUnit], currentLevel))) {
                                                queueGold(units[commandUnit].getPayout(), units[commandUnit]);
                                            }
                                            int reward = unitStats[units[commandUnit].stage][4];
                                            if ((units[commandUnit].flags & 2) != 0) {
                                                reward <<= 1;
                                            }
                                            queueExperience(reward, units[commandUnit]);
                                        }
                                        units[commandUnit].setStage2((byte) 0);
                                        units[commandUnit].setProgress(0);
                                        units[commandUnit].counter = 0;
                                        units[commandUnit].flags &= ~2;
                                        units[commandUnit].parts[0].setAnimation(0, -1);
                                        // finishJob and the reward lookup both read jobId, so
                                        // jobId is cleared to -1 only at the end of the case.
                                        // After that, the target has no job left to pay for again.
                                        incrementHitCount(units[commandUnit].stage);
                                        advanceAchievement(1);
                                        onEvent(0, units[commandUnit], 3);
                                        onEvent(3, units[commandUnit], 3);
                                        onEvent(4, units[commandUnit], 3);
                                        onEvent(6, units[commandUnit], 3);
                                        onEvent(8, units[commandUnit], 3);
                                        onEvent(10, units[commandUnit], 3);
                                        onEvent(12, units[commandUnit], 3);
                                        onEvent(15, units[commandUnit], 3);
                                        onEvent(19, units[commandUnit], 3);
                                        onEvent(20, units[commandUnit], 3);
                                        onEvent(22, units[commandUnit], 3);
                                        onEvent(23, units[commandUnit], 3);
                                        onEvent(24, units[commandUnit], 3);
                                        onEvent(25, units[commandUnit], 3);
                                        onEvent(26, units[commandUnit], 3);
                                        onEvent(27, units[commandUnit], 3);
                                        onEvent(30, units[commandUnit], 3);
                                        onEvent(33, units[commandUnit], 3);
                                        onEvent(34, units[commandUnit], 3);

                                        units[commandUnit].stage = -1;
                                        break;
                                    // Same completion as jobState 4, with the reset calls in a
                                    // slightly different order.
                                    case 5:
                                        drawUnitMarker(commandUnit);
                                        if (commandType[commandIndex] == 3) {
                                            playCue(17, 1);

                                            if ((campaignStage == 1) || (!isLevelObjective(units[commandUnit], currentLevel))) {
                                                queueGold(units[commandUnit].getPayout(), units[commandUnit]);
                                            }
                                            int reward = unitStats[units[commandUnit].stage][4];
                                            if ((units[commandUnit].flags & 2) != 0) {
                                                reward <<= 1;
                                            }
                                            queueExperience(reward, units[commandUnit]);
                                        }
                                        units[commandUnit].setStage2((byte) 0);
                                        units[commandUnit].parts[0].setAnimation(0, -1);
                                        units[commandUnit].setProgress(0);
                                        units[commandUnit].counter = 0;
                                        units[commandUnit].flags &= ~2;
                                        incrementHitCount(units[commandUnit].stage);
                                        advanceAchievement(1);
                                        onEvent(0, units[commandUnit], 3);
                                        onEvent(3, units[commandUnit], 3);
                                        onEvent(4, units[commandUnit], 3);
                                        onEvent(6, units[commandUnit], 3);
                                        onEvent(8, units[commandUnit], 3);
                                        onEvent(10, units[commandUnit], 3);
                                        onEvent(12, units[commandUnit], 3);
                                        onEvent(15, units[commandUnit], 3);
                                        onEvent(19, units[commandUnit], 3);
                                        onEvent(20, units[commandUnit], 3);
                                        onEvent(22, units[commandUnit], 3);
                                        onEvent(23, units[commandUnit], 3);
                                        onEvent(24, units[commandUnit], 3);
                                        onEvent(25, units[commandUnit], 3);
                                        onEvent(26, units[commandUnit], 3);
                                        onEvent(27, units[commandUnit], 3);
                                        onEvent(30, units[commandUnit], 3);
                                        onEvent(33, units[commandUnit], 3);
                                        onEvent(34, units[commandUnit], 3);

                                        units[commandUnit].stage = -1;
                                        break;
                                    case 6:
                                        if (units[0].depth == 2) {
                                            actionsLeft += 1;
                                            hasAmmo = true;
                                        }
                                        drawUnitMarker(commandUnit);
                                        units[commandUnit].setStage2((byte) 1);
                                        units[commandUnit].parts[0].setAnimation(1, -1);
                                        units[commandUnit].setProgress(0);
                                        units[commandUnit].counter = 0;
                                        units[commandUnit].stage = -1;
                                        advanceAchievement(0);
                                        break;
                                }
                            }
                        }
                        // Returns unit 0 to a resting pose. Type 12 keeps its current frame, type
                        // 19 and types up to 8 (and 13) use animation 0, and the other types above
                        // 8 use animation 3.
                        if (commandType[commandIndex] == 12) {
                            int frame = units[0].getPartAnimation(0);
                            units[0].assignPart(0, frame, -1);
                        } else if (commandType[commandIndex] == 19) {
                            units[0].assignPart(0, 0, -1);
                        } else if ((commandType[commandIndex] > 8) && (commandType[commandIndex] != 13)) {
                            units[0].assignPart(0, 3, -1);
                        } else {
                            units[0].assignPart(0, 0, -1);
                        }
                        commandState = 0;
                        popQueue();
                    }
                }
                break;
            }
        }
    }

    /**
     * Resets the first animated part of a type 12 unit to frame 0. Empty slots are skipped, but
     * unitIndex must lie inside the array.
     */
    public static void resetUnit(int unitIndex) {
        if ((units[unitIndex] != null) && (units[unitIndex].typeId == 12)) {
            units[unitIndex].parts[0].setFrame(0);
        }
    }

    /**
     * Decides whether a command may still be carried out on a target. A null target is always
     * rejected, and only the three command/kind pairs below can also return false.
     */
    private static boolean isCommandAllowed(int command, Unit unit) {
        if (unit == null)
            return false;
        // Command 6 on a kind 6 unit is allowed only at subState 2, or at subState 1 with alerted
        // set. For example, subState 1 with alerted false is rejected.
        if ((command == 6) && (unit.kind == 6) && ((unit.subState != 1) || (!unit.alerted)) && (unit.subState != 2)) {
            return false;
        }
        // Command 8 on a kind 6 unit is allowed only for subState 3, 4 or 5.
        if ((command == 8) && (unit.kind == 6) && ((unit.subState < 3) || (unit.subState > 5))) {
            return false;
        }
        // Command 13 on a kind 3 or kind 6 unit needs an active cooldown, such as the one set by
        // setCooldown(2) when a type 13 command finishes.
        if ((command == 13) && ((unit.kind == 3) || (unit.kind == 6)) && (!unit.hasCooldown())) {
            return false;
        }
        return true;
    }

/*
 * Keeps the whole play field in static state: a fixed table of 160 unit slots, the camera
 * position, per-frame draw buckets and a set of dialogs. Each frame, updateSpritesRoundRobin ticks
 * a third of the slots, collectVisible splits the placed, visible units into buckets, sorts them
 * by tile position and draws the cached ones, and drawSprites then updates and draws the rest.
 * setupStage builds and starts the dialogs for the current dialogState, usually placing each one
 * at pointerX/pointerY after centering on a unit, then subtracting the camera to get screen
 * coordinates.
 */
    // Coordinates

    // Game state

    // === Assets ===

    // === Game objects ===
    private static int panelX;
    private static int panelY;

    // === Camera ===
    private static int offsetY;
    private static byte sceneMode;

    // === Scene ===
    private static int[][] moveTable;

    // === Units ===
    private static int updateTick;

    // === Draw buckets and dialogs ===
    private static Unit[] updateList;
    /**
     * Units updated and drawn through drawSprites each frame; filled by collectVisible.
     */
    private static Unit[] drawList;
    private static Unit[] overlayList;
    private static int updateCount;
    private static int drawCount;
    private static int overlayCount;
    private static int edgeCount;
    /**
     * Camera position at the end of the previous collectVisible, used to tell which way the view
     * scrolled since then.
     */
    private static int lastViewX;
    private static int lastViewY;
    private static Unit[] allies;
    private static int targetIndex;
    private static int cursorCol;
    private static int cursorRow;

    // === Pointer position ===

    /**
     * Slot 0 is never handed out, since units[0] is used directly as a fixed unit elsewhere; when
     * slots 1 to 159 are all taken, 1 is returned anyway.
     */
    public static int findFreeSlot() {
        for (short i = 1; i < 160; i++) {
            if (units[i] == null) return i;
        }
        return 1;
    }

    private static void updateSpritesRoundRobin() {
        if (paused) return;

        // The counter advances only while not paused, so each slot is ticked once every three
        // calls; for example, updateTick 4 gives phase 1, which ticks slots 1, 4, 7 and so on.
        int phase = updateTick++ % 3;
        for (int i = 0; i < 160; i++) {
            if (i % 3 != phase) continue;
            if (units[i] != null) {
                units[i].tick();
            }
        }
    }

    private static void removeSprite(int index) {
        Unit u = units[index];

        // Frees every map cell in the unit's width by height footprint before the slot is
        // released.
        for (int x = 0; x < u.width; x++) {
            for (int y = 0; y < u.height; y++) {
                setCell(u.tileX + x, u.tileY + y, -1, 0);
            }
        }

        if (units[index] != null) {
            units[index].parts = null;
            units[index] = null;
        }
    }

    /**
     * Clears the unit's footprint cells like removeSprite does, but leaves its slot and parts in
     * place.
     */
    public static void eraseSprite(Unit u) {
        for (int x = 0; x < u.width; x++) {
            for (int y = 0; y < u.height; y++) {
                setCell(u.tileX + x, u.tileY + y, -1, 0);
            }
        }
    }

    // Always sorts from the first element up to end; start is not used.
    private static void sortSprites(Unit[] list, int start, int end) {
        // Pairwise exchange sort where end is the last index, inclusive; an empty list passes -1,
        // so no pass runs.
        for (int i = 0; i < end; i++) {
            for (int j = i + 1; j <= end; j++) {
                Unit a = list[i];
                Unit b = list[j];
                // Staying at 1 keeps the pair as it is, and 0 swaps it; equal tileX and tileY keep
                // their order.
                int sortCondition = 1;

                // When a is further left, it stays first only if its bottom row ends above b; for
                // example, a at (2,5) with height 2 and b at (4,1) gives 7 < 1 false, so they
                // swap.
                if (a.tileX < b.tileX) {
                    if (a.tileY + a.height < b.tileY) {
                        sortCondition = 1;
                    } else {
                        sortCondition = 0;
                    }
                } else if (a.tileX > b.tileX) {
                    // When a is further right, it stays first only if it starts above b's bottom
                    // row.
                    if (a.tileY < b.tileY + b.height) {
                        sortCondition = 1;
                    } else {
                        sortCondition = 0;
                    }
                } else {
                    if (a.tileY < b.tileY) {
                        sortCondition = 1;
                    } else if (a.tileY > b.tileY) {
                        sortCondition = 0;
                    }
                }

                if (sortCondition == 0) {
                    Unit tmp = list[i];
                    list[i] = list[j];
                    list[j] = tmp;
                }
            }
        }
    }

    private static void collectVisible() {
        // All four counters restart at zero each call, so the buckets are reused arrays and only
        // their counted prefixes are valid.
        updateCount = drawCount = overlayCount = edgeCount = 0;

        // distribute visible sprites into their respective buckets
        for (int i = 0; i < 160; i++) {
            Unit u;
            if ((u = units[i]) == null) continue;
            if (!u.placed) continue;
            if (!u.isVisible()) continue;

            // Kinds 4, 2 and 9 skip every test below and always go straight to drawList.
            if (u.kind != 4 && u.kind != 2 && u.kind != 9) {
                // regular sortable sprites
                if (u.isInteractionReady()) {
                    overlayList[overlayCount++] = u;
                }

                if (u.kind == 6 || u.kind == 7) {
                    if (u.kind != 6 || !u.isAlerted()) {
                        enemyUnits[edgeCount++] = u;
                    } else {
                        // alerted kind-6 units go straight to the draw bucket
                        drawList[drawCount++] = u;
                        continue;
                    }
                }

                // Kind 1 and an invalid cache always need an update; otherwise the unit must be
                // off screen and not on the side the view moved away from. For example, with X
                // unchanged and the camera 8 px lower than before, the test reduces to not
                // isAboveView and not isOnScreen.
                if (u.kind == 1 || !Cache.isValid()
                        || (lastViewX != cameraX4
                                || (lastViewY < cameraY3 ? !u.awayFromBottomEdge() : lastViewY <= cameraY3 || !u.awayFromTopEdge()))
                        && (lastViewY != cameraY3
                                || (lastViewX < cameraX4 ? !u.awayFromRightEdge() : lastViewX <= cameraX4 || !u.awayFromLeftEdge()))
                        && !u.isOnScreen()) {
                    updateList[updateCount++] = u;
                }
            } else {
                drawList[drawCount++] = u;
            }
        }

        // Saved only after the loop, so every unit in this pass is compared against the previous
        // frame's camera.
        lastViewX = cameraX4;
        lastViewY = cameraY3;

        // move relevant enemies over to the draw list
        byte[] flags = new byte[edgeCount];
        boolean nearCursor;

        for (int i = 0; i < edgeCount; i++) {
            if (flags[i] != 0) continue;

            Unit cur = units[0];
            Unit other = enemyUnits[i];
            // An enemy is drawn when it lies left of the cursor by at most 10 tiles and within 10
            // rows either way; for example, the cursor at (20,15) and an enemy at (12,10) give 8,
            // 5 and -5, so it is drawn.
            nearCursor = (cur.tileX > other.tileX)
                    && ((cur.tileX - other.tileX) <= 10)
                    && ((cur.tileY - other.tileY) <= 10)
                    && ((other.tileY - cur.tileY) <= 10);

            if (nearCursor) {
                flags[i] = 1;
                drawList[drawCount++] = enemyUnits[i];
            }
        }

        // Move relevant overlays over to the main draw list
        for (int i = 0; i < overlayCount; i++) {
            drawList[drawCount++] = overlayList[i];
        }

        // sort the update list now
        if (Cache.isEnabled()) {
            sortSprites(updateList, 0, updateCount - 1);
        }

        // sort combined draw list
        sortSprites(drawList, 0, drawCount - 1);

        // update + render the sorted update list
        if (Cache.isEnabled()) {
            Unit[] orderedUpdates = new Unit[updateCount];
            int eligible = 0;
            Unit u;

            // update sprites in sorted order
            for (int i = 0; i < updateCount; i++) {
                u = updateList[i];
                u.setPartStep(frameDelta);
                if (u.kind == 3) {
                    u.drawCrop();
                }

                orderedUpdates[eligible++] = u;
            }

            // render sprites in sorted order
            for (int i = 0; i < eligible; i++) {
                orderedUpdates[i].draw();
            }
        }
    }

    private static void drawSprites() {
        for (int i = 0; i < drawCount; i++) {
            // Kinds 6 and 3 also draw their alert over the update (Unit.drawAlert).
            if (drawList[i] != units[0]) {
                drawList[i].setPartStep(frameDelta);
                drawList[i].update();
                if (drawList[i].kind == 6 || drawList[i].kind == 3) {
                    drawList[i].drawAlert();
                }
            } else {
                // the cursor is updated before its part state is set
                drawList[i].update();
                drawList[i].setPartStep(frameDelta);
            }
        }
    }

    /**
     * Writes left, top, right and bottom into region[0..3]; for example, offset (-4,-10) and size
     * 8x12 at (100,50) give 96, 40, 104, 52. Index -1 leaves region untouched.
     */
    public static void computeSpriteBounds(Sprite sprite, int index, int x, int y, int[] region) {
        if (index == -1) {
            return;
        }

        int width = sprite.getFrameWidth(index);
        int height = sprite.getFrameHeight(index);
        int xOffset = sprite.frameLeft(index);
        int yOffset = sprite.frameTop(index);

        region[0] = xOffset + x;
        region[1] = yOffset + y;
        region[2] = region[0] + width;
        region[3] = region[1] + height;
    }

    private void setupStage() {
        // Each case fills dialogs and sets dialogIndex; the loop at the end then starts whatever
        // entries are non-null.
        switch (stopThread) {
        case 0:
            dialogIndex = 0;
            // Only allies whose stage is still 0 get a dialog, placed at the pointer position left
            // by centerCamera and shifted into screen coordinates.
            for (int i = 0; i < allies.length; i++) {
                if ((allies[i] != null) && (allies[i].stage == 0)) {
                    allies[i].centerCamera();
                    dialogs[i] = new Dialog(sprites[8], pointerX - cameraX4, pointerY - cameraY3);
                    dialogIndex++;
                }
            }
            currentMessage = getText(3073, 3);
            break;
        case 1:
            dialogIndex = 0;
            for (int i = 0; i < allies.length; i++) {
                if ((allies[i] != null) && (allies[i].stage2 == 0)) {
                    allies[i].centerCamera();
                    dialogs[i] = new Dialog(sprites[8], pointerX - cameraX4, pointerY - cameraY3);
                    dialogIndex++;
                }
            }
            break;
        case 2:
            dialogs[0] = new Dialog(sprites[8], 56, hudBottom - 20);
            dialogIndex = 1;
            break;
        case 3:
            int[] rect = new int[] { 50, 100, 50 + panelWidth, 100 };
            int leaderIndex = -1;
            // The leader is the ally with the largest x, comparing pointerX after centering on
            // ally i with the current leader's posX; at least one non-null ally is required, since
            // leaderIndex otherwise stays -1.
            for (int i = 0; i < allies.length; i++) {
                if (allies[i] != null) {
                    allies[i].centerCamera();
                    int pointX = pointerX;
                    if (leaderIndex == -1 || pointX > allies[leaderIndex].posX) {
                        leaderIndex = i;
                    }
                }
            }
            // The cursor tile is set to the leader's column, 4 rows below it, and that tile is
            // projected to get the anchor in pixels.
            cursorX = allies[leaderIndex].tileX;
            bumpCounter = allies[leaderIndex].tileY + 4;
            toScreen(cursorX, bumpCounter);
            anchorX = pointerX;
            anchorY = pointerY;
            // Scrolls so that the point half a panel width right of the anchor is centered, and
            // the dialog is placed at that same point.
            scrollToCenter(anchorX + (panelWidth >> 1), anchorY);
            boolean valid = false;
            cursorResetPending = false;

            dialogs[0] = new Dialog(sprites[8], anchorX + (panelWidth >> 1) - cameraX4, anchorY - cameraY3);

            dialogIndex = 1;
            getText(3087, 3);
            break;
        case 5:
            // The dialog starts 85 px above hudBottom - 20 and, unless altView is set, is moved
            // down to hudBottom - 20.
            dialogs[0] = new Dialog(sprites[8], 16, hudBottom + 20 - 105);
            if (!altView) {
                dialogs[0].moveTo(16, hudBottom - 20);
            }
            dialogIndex = 1;
            break;
        case 6:
            dialogs[0] = new Dialog(sprites[8], 62, 96);
            dialogIndex = 1;
            break;
        case 7:
            dialogIndex = 0;
            for (int i = 0; i < allies.length; i++) {
                if ((allies[i] != null) && (allies[i].stage2 == 1)) {
                    allies[i].centerCamera();
                    dialogs[i] = new Dialog(sprites[8], pointerX - cameraX4, pointerY - cameraY3);
                    dialogIndex++;
                }
            }
            units[0].setDepth(2);
            break;
        case 8:
            dialogIndex = 1;
            selectedUnit.stopWalking();
            selectedUnit.setLevelFlag(false);
            selectedUnit.centerCamera();
            dialogs[0] = new Dialog(sprites[8], pointerX - 10 - cameraX4, pointerY - 20 - cameraY3);
            selectedUnit.setRankAndRedraw(1);
            showHint(selectedUnit, 0, -26);
            break;
        case 9:
            dialogIndex = 1;
            selectedUnit.centerCamera();
            // The offset is scaled by 53/26 and then by attackMode percent, with integer division
            // left to right; for example, an anchor of 26 with attackMode 100 gives 26*53/26 = 53,
            // then 53*100/100 = 53.
            dialogs[0] = new Dialog(sprites[8], (offsets[3][0] * 53 / 26 * attackMode / 100 + pointerX - cameraX4), (offsets[3][1] * 53 / 26 * attackMode / 100 + menuDrawY + pointerY - cameraY3));
            initUnitMenu(selectedUnit.id);
            unitMenuOpen = true;
            break;
        case 10:
            dialogIndex = 1;
            selectedUnit.centerCamera();
            dialogs[0] = new Dialog(sprites[8], pointerX - 10 - cameraX4, pointerY - 20 - cameraY3);
            selectedUnit.setRankAndRedraw(0);
            showHint(selectedUnit, 0, -26);
            break;
        case 11:
            dialogIndex = 1;
            selectedUnit.centerCamera();
            dialogs[0] = new Dialog(sprites[8], pointerX - 10 - cameraX4, pointerY - 20 - cameraY3);
            selectedUnit.setRankAndRedraw(0);
            break;
        case 14:
            dialogIndex = 0;
            int sumX = 0;
            int sumY = 0;
            int count = 0;
            for (int i = 0; i < allies.length; i++) {
                // Allies at stage 1 are reset to progress and stage level 4 with counter 4 *
                // growTimeOf(1), and their pointer positions are summed to find a centroid.
                if ((allies[i] != null) && (allies[i].stage == 1)) {
                    allies[i].setProgress(4);
                    allies[i].updateFieldState(4);
                    allies[i].counter = 4 * Unit.growTimeOf(1);
                    allies[i].resetTicks();
                    drawUnitMarker(allies[i].id);
                    allies[i].centerCamera();
                    sumX += pointerX;
                    sumY += pointerY;
                    count++;
                    allies[i].centerCamera();
                    dialogs[i] = new Dialog(sprites[8], pointerX - cameraX4, pointerY - cameraY3);
                    dialogIndex++;
                }
            }

            // The count guard avoids dividing by zero. The centroid counts as centered when x lies
            // between a quarter and a half of the screen width and y between a quarter and three
            // quarters of the height; on a 240x320 screen at camera (0,0), that is x 60..120 and y
            // 80..240.
            if (count > 0) {
                int avgX = sumX / count;
                int avgY = sumY / count;
                boolean centered = (avgX <= (cameraX4 + (screenWidth >> 1))) && (avgX >= (cameraX4 + (screenWidth >> 2))) && (avgY <= (cameraY3 + ((screenHeight >> 2) * 3))) && (avgY >= cameraY3 + (screenHeight >> 2));
                if (!centered) {
                    scrollToCenter((sumX / count), (sumY / count));
                }
            }

            break;
        case 15:
            compactSlots();
            if (dialogStage2 == 1) {
                pushSlot(2, 12, 1, 0, -1);
            }
            dialogIndex = 1;
            dialogs[0] = new Dialog(sprites[8], 16, hudBottom - 20);
            if (altView) {
                dialogs[0].moveTo(16, hudBottom - 20);
            }
            break;
        case 16:
            resetCursor();
            dialogs[0] = new Dialog(sprites[8], 90, 83);
            dialogIndex = 1;
            break;
        case 17: {
            // The new unit is created unplaced, then given a destination near units[0].
            targetIndex = Unit.createAtTile((byte) 4, 30, 0, cursorCol, cursorRow);
            int unitX = units[0].tileX;
            int unitY = units[0].tileY;
            // The first in-bounds tile whose layer-1 cell is 0 or less wins. Rows unitY-3 and
            // unitY-4 over columns unitX-3..unitX+1 are tried only when cursorRow is not below the
            // unit, then rows unitY+3 and unitY+4 over columns unitX-1..unitX+2.
            search: {
                // look for a free tile above the unit first
                if (cursorRow <= unitY) {
                    for (int x = unitX - 3; x < unitX + 2; x++) {
                        for (int y = unitY - 3; y > unitY - 5; y--) {
                            if (x >= 0 && x < mapSize && y >= 0 && y < mapSize && getCell(x, y, 1) <= 0) {
                                gridU = (byte) x;
                                gridV = (byte) y;
                                break search;
                            }
                        }
                    }
                }
                // then below it
                for (int x = unitX - 1; x < unitX + 3; x++) {
                    for (int y = unitY + 3; y < unitY + 5; y++) {
                        if (x >= 0 && x < mapSize && y >= 0 && y < mapSize && getCell(x, y, 1) <= 0) {
                            gridU = (byte) x;
                            gridV = (byte) y;
                            break search;
                        }
                    }
                }
                // Reached only when neither search found a tile.
                units[0].findSpawnTile(9);
            }
            units[targetIndex].moveTo(gridU, gridV);
            units[targetIndex].assignPart(0, 5, -1);
            centerOnUnit(units[targetIndex]);
            showCursorAt(units[0]);
            isAnimating = true;
            break;
        }
        default:
            break;
        }

        // start all dialogs
        if (dialogs != null) {
            // Entries left null, such as the gaps from the ally-indexed cases, are skipped.
            for (int i = 0; i < dialogs.length; i++) {
                if (dialogs[i] != null) {
                    dialogs[i].playAnimation(2, -1);
                }
            }
        }
    }


    /**
     * Screen row that the tutorial markers on the HUD buttons are placed 20 pixels above.
     */
    private static final int hudBottom = screenHeight;
    /**
     * Radial-menu slot offsets from the menu anchor, one {x, y} row per slot on a ring of radius 26;
     * drawUnitMenu and the tutorial markers scale them by 53/26.
     */
    private static final int[][] offsets = {
        { -17, -20 }, { 0, -26 }, { 17, -20 }, { 26, -5 }, { 23, 13 }, { 9, 24 }, { -9, 24 }, { -23, 13 }, { -26, -5 }
    };
/*
 * Drives a guided sequence on a Canvas. updateGame advances a step machine keyed by stopThread:
 * each step sets its message on its first tick, reacts to taps on units or map tiles, keeps
 * on-screen markers pointing at their targets, and moves to a later step once its condition holds.
 * All state is static and shared by the methods. The dialogs and allies slot arrays run in
 * parallel, dialogIndex counts the markers still open, and stateEntered flags a step's first tick.
 * Every step change sets stopThread and then calls setupStage. drawState paints the overlay for
 * the current step, and releaseSprites hides whatever markers remain.
 */
/**
 * Every piece of step, cursor and marker state below is static, so all instances of this canvas
 * share one sequence position, one placement cursor and one set of markers.
 */
    private boolean dirty;
    private static Sprite tileMap2;
    private static int[] sceneOrderE;
    private static int hoverSlot;
    private static int hoveredUnit;
    private static int boardHeight;
    private static int bonusCount;
    /**
     * True only on the first tick after a step is entered. Steps use it to set their message and
     * timer once.
     */
    private static boolean stateEntered;
    private static boolean exitRequested;
    private static byte choiceCursor;
    /**
     * Parallel per-slot arrays written by saveRecords, always through wrapSlotIndex, so all five
     * must cover the same index range.
     */
    /**
     * The five record arrays are parallel rings of 50 sharing the slotCount index and the nextSlot
     * and prevSlot wrap.
     */
    private static int[] recordKinds;
    /**
     * Result rows from findMatches. Columns 1 and 2 of the row selected by bestMatch hold the tile
     * column and tile row the cursor snaps to.
     */
    private static int[][] matchGroups;

    // Runs the current step of the guided sequence selected by stopThread.
    private void updateGame()
    {
        // The timer rises by 10 per tick and is capped at 100. Steps reset it to 10 on entry, so
        // it goes 10, 20, … and reaches 100 on the ninth tick after entry, then stays there.
        if ((messageTimer += 10) > 100)
            messageTimer = 100;

        // Text lookups per step; the results are not kept.
        switch (stopThread)
        {
            case 0:
                getText(3084, 3);
                break;

            case 1:
                getText(3085, 3);
                break;

            case 2:
                getText(3086, 3);
                break;

            case 3:
                getText(3087, 3);
                break;

            case 5:
                getText(3088, 3);
                break;

            case 7:
                getText(3089, 3);
                break;

            case 8:
                getText(3090, 3);
                break;

            case 10:
                getText(3091, 3);
                break;

            case 14:
                getText(3092, 3);
                break;

            case 15:
                if (dialogStage2 == 1)
                    getText(3093, 3);
                break;
        }

        // While a dialog is open, no step logic runs this tick. A nonzero dialogAnswer closes the
        // dialog, and the step resumes on the next tick.
        if (dialogActive)
        {
            if (dialogAnswer != 0)
                dismissDialog();

            return;
        }

        // The fire target is read before the input handlers below run, so steps 2, 5 and 15
        // compare against the value as it stood at the start of the tick.
        int fireTarget = autoFireTarget;
        // hoveredUnit is cleared every tick so a tap from a previous tick cannot select anything.
        int touchedUnit = -1;
        hoveredUnit = -1;

        // touchedUnit is assigned only while the pointer is held. A result of 0 fails the "> 0"
        // test, so unit 0 never becomes hoveredUnit. Any non -1 result, including 0 or a unit not
        // of type 3, still blocks the empty-tile branches below, which require touchedUnit == -1.
        if (isPointerHeld && (touchedUnit = findClosestTarget()) > 0 && units[touchedUnit].isKind(3))
            hoveredUnit = touchedUnit;

        if (unitMenuOpen)
            handleMenuInput();

        // These steps refresh the selection on every tick, before the per-step code runs.
        if (stopThread == 6 || stopThread == 12 || stopThread == 16 || stopThread == 4)
            clearAttackState();

        if (attacking)
            updateRetreat();

        // This comes before the attackQueued check. A click landing on a fire target, or with an
        // action pending, therefore stops attacking from starting in this same tick.
        if (clickPending && (fireTarget != -1 || hasPendingAction()))
            attackAllowed = false;

        if (attackQueued && attackAllowed)
            attacking = true;

        // A hold re-enables attacks. If an attack was already running, the hold also marks the
        // action as done.
        if (holdPending)
        {
            attackAllowed = true;

            if (attacking)
                actionDone2 = true;
        }

        switch (stopThread)
        {
            // Step 0: each ally with an open marker must be tapped to queue a kind-3 task for it.
            // A tap on an empty tile instead moves the view. Once all markers are gone and
            // everything is idle, the sequence moves to step 1.
            case 0:
                if (isPointerHeld)
                {
                    if (hoveredUnit != -1)
                    {
                        // The loop stops at the first slot whose ally id matches the hovered unit,
                        // whether or not that slot's marker is still open.
                        for (int slot = 0; slot < allies.length; ++slot)
                        {
                            if (allies[slot] != null && allies[slot].id == hoveredUnit)
                            {
                                if (dialogs[slot] != null)
                                {
                                    queueIfAbsent(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 3, hoveredUnit);

                                    // The marker is removed only when isQueued confirms the unit
                                    // was taken. If queueing failed, the marker stays and the
                                    // player can tap again.
                                    if (isQueued(hoveredUnit))
                                    {
                                        drawUnitMarker(hoveredUnit);
                                        units[hoveredUnit].setAction(1);
                                        dialogs[slot] = null;
                                        --dialogIndex;
                                    }
                                }

                                break;
                            }
                        }
                    }
                    else if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                    {
                        // Reached only when nothing was hit, nothing is pending and the tapped
                        // world point passes isInsideArea. World coordinates are the screen point
                        // plus the camera offset.
                        queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                        refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    }
                }

                // Open markers follow their allies each tick. centerCamera runs first, then
                // pointerX/pointerY are read and turned back into screen coordinates by
                // subtracting the camera offset.
                for (int slot = 0; slot < allies.length; ++slot)
                {
                    if (allies[slot] != null && dialogs[slot] != null)
                    {
                        allies[slot].centerCamera();
                        dialogs[slot].moveTo(pointerX - cameraX4, pointerY - cameraY3);
                    }
                }

                // Both conditions are required: dialogIndex counting down to zero and isIdle.
                // stateEntered makes the next step show its message on its first tick.
                if (dialogIndex <= 0 && isIdle())
                {
                    stopThread = 1;
                    setupStage();
                    stateEntered = true;
                }

                return;

            // Step 1 works like step 0, but each tapped ally costs 10. The cost is gated by
            // canAfford, and showAbout is called when the player cannot pay. Success queues a
            // kind-1 task, draws a flag and plays a cue.
            case 1:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3074, 3);
                    stateEntered = false;
                }

                if (isPointerHeld)
                {
                    if (hoveredUnit != -1)
                    {
                        for (int slot = 0; slot < allies.length; ++slot)
                        {
                            if (allies[slot] != null && allies[slot].id == hoveredUnit)
                            {
                                if (dialogs[slot] != null)
                                {
                                    if (canAfford(10))
                                    {
                                        // The 10 is deducted before queueIfAbsent runs, and the
                                        // charge is applied to the tapped unit.
                                        queueGold(-10, units[hoveredUnit]);
                                        queueIfAbsent(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 1, hoveredUnit);

                                        if (isQueued(hoveredUnit))
                                        {
                                            drawUnitFlag(hoveredUnit);
                                            units[hoveredUnit].setAction(1);
                                            dialogs[slot] = null;
                                            --dialogIndex;
                                            playCue(29, 1);
                                        }
                                    }
                                    else
                                        showAbout();
                                }

                                break;
                            }
                        }
                    }
                    else if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                    {
                        queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                        refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    }
                }

                for (int slot = 0; slot < allies.length; ++slot)
                {
                    if (allies[slot] != null && dialogs[slot] != null)
                    {
                        allies[slot].centerCamera();
                        dialogs[slot].moveTo(pointerX - cameraX4, pointerY - cameraY3);
                    }
                }

                if (dialogIndex <= 0 && isIdle())
                {
                    stopThread = 2;
                    setupStage();
                    stateEntered = true;
                }

                return;

            // Step 2: marker slot 0 is pinned near the bottom of the screen, with its x depending
            // on altView. The step waits for a fire target of 3. dialogs[0] is used without a null
            // check, so the step relies on slot 0 holding a marker when it is entered.
            case 2:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3075, 3);
                    stateEntered = false;
                }

                if (altView)
                    dialogs[0].moveTo(91, screenHeight - 20);
                else
                    dialogs[0].moveTo(16, screenHeight - 20);

                // The step advances as soon as fire target 3 is seen, with no idle check. Entering
                // step 3 with stateEntered set shows its message.
                if (fireTarget == 3)
                {
                    dialogs[0] = null;
                    --dialogIndex;
                    stopThread = 3;
                    setupStage();
                    stateEntered = true;
                    return;
                }

                // Empty-tile taps still move the view so the player can look around while the step
                // waits.
                if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3) && isPointerHeld)
                {
                    queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                    refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    return;
                }

                return;

            // Step 3: the player positions a 4x4 placement cursor and taps it to spawn a unit.
            // When isTextEntry is false the cursor moves by taps; when it is true the cursor
            // follows the scroll point. The step ends once the placement uses up the marker.
            case 3:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3076, 3);
                    stateEntered = false;
                }

                // dialogIndex reaches zero only after a successful placement below. The step then
                // waits for idle and jumps to step 5.
                if (dialogIndex == 0)
                {
                    if (isIdle())
                    {
                        stopThread = 5;
                        setupStage();
                        stateEntered = true;
                    }

                    return;
                }

                // The marker is centred horizontally over the cursor rectangle. panelWidth >> 1
                // halves the width, so a width of 40 adds 20.
                if (dialogs[0] != null)
                    dialogs[0].moveTo(anchorX + (panelWidth >> 1) - cameraX4, anchorY - cameraY3);

                // A new hold clears dragEnded, so drag mode needs a fresh confirming click before
                // it starts again.
                if (holdPending)
                    dragEnded = false;

                // Any pending or chosen action cancels drag mode and skips cursor handling for
                // this tick.
                if (hasPanelAction() || hasPendingAction() || getChosenAction() != -1)
                {
                    isTextEntry = false;
                    return;
                }

                if (!isTextEntry)
                {
                    if (isPointerHeld)
                    {
                        // Example: anchor (200,150), camera (50,30) and panelWidth 40 give the
                        // rectangle {150,120,190,120} in screen coordinates.
                        cursorTarget[0] = anchorX - cameraX4;
                        cursorTarget[1] = anchorY - cameraY3;
                        cursorTarget[2] = anchorX - cameraX4 + panelWidth;
                        cursorTarget[3] = anchorY - cameraY3;
                        boolean insideCursor = isInsideTile(touchStartX, touchStartY, cursorTarget);
                        int targetUnit;

                        // Tapping an unqueued unit of typeId 5 moves the cursor onto that unit's
                        // tile. placementBlocked is then set, so this spot cannot be placed on and is drawn
                        // as blocked.
                        if (-1 != (targetUnit = findClosestTarget()) && units[targetUnit].typeId == 5)
                        {
                            if (!isQueued(targetUnit))
                            {
                                cursorX = units[targetUnit].tileX;
                                bumpCounter = units[targetUnit].tileY;
                                toScreen(cursorX, bumpCounter);
                                anchorX = pointerX;
                                anchorY = pointerY;
                                placementBlocked = true;
                            }
                        }
                        else if (0 == (autoFireTicks != -1 ? 1 : 0) && -1 == targetUnit && false == hasPendingAction())
                        {
                            // Reached only when autoFireTicks is -1, no unit was hit and nothing
                            // is pending. A tap inside the cursor rectangle tries to place; a tap
                            // elsewhere moves the cursor.
                            if (insideCursor)
                            {
                                // Placing needs an unblocked area (placementBlocked false), isTileInsideArea to
                                // accept the anchor pixel, and 10 in funds.
                                if (!placementBlocked && isTileInsideArea(anchorX, anchorY))
                                {
                                    if (canAfford(10))
                                    {
                                        placementBlocked = true;
                                        // The new unit is spawned at the cursor tile. The returned
                                        // index is kept in selectedSlot and used for the setup
                                        // calls that follow.
                                        selectedSlot = Unit.createAtTile((byte)3, 5, 0, cursorX, bumpCounter);
                                        units[selectedSlot].usePlacingPalettes();
                                        units[selectedSlot].team = 4;
                                        queueIfAbsent(anchorX, anchorY, 1, selectedSlot);
                                        units[selectedSlot].setSelected(true);

                                        // The spawned unit takes the first empty allies slot. If
                                        // every slot is full, it is not added.
                                        for (int slot = 0; slot < allies.length; ++slot)
                                        {
                                            if (allies[slot] == null)
                                            {
                                                allies[slot] = units[selectedSlot];
                                                break;
                                            }
                                        }

                                        // Resetting the cursor to -1 stops drawState from drawing
                                        // the diamond until a new tap places the cursor again.
                                        anchorX = -1;
                                        anchorY = -1;
                                        cursorX = -1;
                                        bumpCounter = -1;
                                        dialogs[0] = null;
                                        --dialogIndex;
                                        queueGold(-10, units[selectedSlot]);
                                        drawUnitFlag(selectedSlot);
                                        playCue(29, 1);
                                        return;
                                    }
                                    else
                                        showAbout();
                                }
                            }
                            else if (isInsideArea(touchStartX + cameraX4, touchStartY + cameraY3))
                            {
                                // computeScreenDelta turns the tapped world point into a tile in
                                // nextCursorX/nextCursorY. If findMatches finds a group, the cursor
                                // snaps to that group's tile. Otherwise the cursor is offset by
                                // (-1,-2): a tap on tile (10,12) with no match puts the cursor at
                                // (9,10).
                                computeScreenDelta(touchStartX + cameraX4, touchStartY + cameraY3);
                                int tileX = gridU;
                                int tileY = gridV;
                                findMatches(tileX, tileY);

                                if (bestCandidate != -1)
                                {
                                    gridU = candidates[bestCandidate][1];
                                    gridV = candidates[bestCandidate][2];
                                    cursorX = gridU;
                                    bumpCounter = gridV;
                                }
                                else
                                {
                                    cursorX = tileX - 1;
                                    bumpCounter = tileY - 2;
                                }

                                toScreen(cursorX, bumpCounter);
                                anchorX = pointerX;
                                anchorY = pointerY;
                                placementBlocked = false;

                                // placementBlocked marks the 4x4 area starting at the cursor tile as
                                // blocked. drawState then draws diamond variant 1, and the
                                // placement branch refuses to place.
                                if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4))
                                    placementBlocked = true;
                            }
                        }
                    }
                    else if (attackQueued && dragEnded)
                        isTextEntry = true;

                    // When no pointer is held, attackQueued together with dragEnded switches into
                    // drag mode. A click inside the rectangle sets dragEnded, so the next tick
                    // with attackQueued and no pointer enters drag mode.
                    if (clickPending)
                    {
                        cursorTarget[0] = anchorX - cameraX4;
                        cursorTarget[1] = anchorY - cameraY3;
                        cursorTarget[2] = anchorX - cameraX4 + panelWidth;
                        cursorTarget[3] = anchorY - cameraY3;
                        boolean insideCursor;

                        // The rectangle is rebuilt because the branch above may have moved
                        // anchorX/anchorY this tick.
                        if (insideCursor = isInsideTile(touchStartX, touchStartY, cursorTarget))
                        {
                            dragEnded = true;
                            clearAttackState();
                        }
                    }

                    if (dialogs[0] != null)
                        dialogs[0].moveTo(anchorX - cameraX4 + (panelWidth >> 1), anchorY - cameraY3);

                    return;
                }

                // Drag mode: the scroll point is clamped and turned into a tile, then a delta of 4
                // is added and passed to clampPosition. cursorX/bumpCounter are then reloaded from
                // nextCursorX/nextCursorY and reprojected to a new anchor pixel.
                clampScroll();
                computeScreenDelta(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                cursorX = gridU + computeDeltaX(4);
                bumpCounter = gridV + computeDeltaY(4);
                clampPosition(cursorX, bumpCounter);
                cursorX = placeX;
                bumpCounter = placeY;
                toScreen(cursorX, bumpCounter);
                anchorX = pointerX;
                anchorY = pointerY;

                if (dialogs[0] != null)
                    dialogs[0].moveTo(anchorX - cameraX4 + (panelWidth >> 1), anchorY - cameraY3);

                // Blocked state is recomputed from scratch for the new cursor position on each
                // drag tick.
                placementBlocked = false;

                if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4))
                    placementBlocked = true;

                // A hold ends drag mode; the cursor stays where the drag left it.
                if (holdPending)
                {
                    isTextEntry = false;
                    dragEnded = false;
                }

                return;

            // Step 5: the marker is pinned at a different x when altView is set. The step waits
            // for fire target 5. Unlike step 2, it does not decrement dialogIndex when it clears
            // the marker.
            case 5:
                if (dialogs != null && dialogs[0] != null)
                {
                    if (altView)
                        dialogs[0].moveTo(161, screenHeight - 20);
                    else
                        dialogs[0].moveTo(16, screenHeight - 20);
                }

                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3077, 3);
                    stateEntered = false;
                }

                // The step opens menu 0 and draws the header before entering step 6. stateEntered
                // stays true through step 6, so step 7 still shows its message when it starts.
                if (fireTarget == 5)
                {
                    dialogs[0] = null;
                    stopThread = 6;
                    drawHeader();
                    setupStage();
                    openShop(0);
                    playCue(20, 1);
                    stateEntered = true;
                    return;
                }

                if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3) && isPointerHeld)
                {
                    queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                    refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    return;
                }

                return;

            // Step 6: activeIndex is reset to -1 each tick and handleInput may set it. Choosing
            // entry 0 moves on, and activeIndex stays 0 for step 7.
            case 6:
                activeIndex = -1;
                updateShop();

                if (activeIndex == 0)
                {
                    dialogs[0] = null;
                    stopThread = 7;
                    setupStage();
                }

                return;

            // Step 7: each ally with a marker is upgraded to stage activeIndex. The price comes
            // from unitStats row activeIndex, column 1, and is charged only after isQueued
            // confirms the timed task.
            case 7:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3078, 3);
                    stateEntered = false;
                }

                if (isPointerHeld)
                {
                    if (hoveredUnit != -1)
                    {
                        for (int slot = 0; slot < allies.length; ++slot)
                        {
                            if (allies[slot] != null && allies[slot].id == hoveredUnit)
                            {
                                if (dialogs[slot] != null)
                                {
                                    // canAfford gates the upgrade, and showAbout is called when
                                    // the player cannot pay.
                                    if (canAfford(unitStats[activeIndex][1]))
                                    {
                                        allies[slot].stage = activeIndex;
                                        queueTimed(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 2, allies[slot].id, activeIndex);

                                        if (isQueued(hoveredUnit))
                                        {
                                            allies[slot].setAction(1);
                                            playCue(29, 1);
                                            queueGold(-unitStats[activeIndex][1], units[allies[slot].id]);
                                            drawUnitMarker(allies[slot].id);
                                            dialogs[slot] = null;
                                            --dialogIndex;
                                        }
                                    }
                                    else
                                        showAbout();
                                }

                                break;
                            }
                        }
                    }
                    else if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                    {
                        queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                        refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    }
                }

                for (int slot = 0; slot < allies.length; ++slot)
                {
                    if (allies[slot] != null && dialogs[slot] != null)
                    {
                        allies[slot].centerCamera();
                        dialogs[slot].moveTo(pointerX - cameraX4, pointerY - cameraY3);
                    }
                }

                // On leaving, activeIndex is cleared so the unitStats row from step 6 is not
                // reused, and unit 0's depth is reset.
                if (dialogIndex <= 0 && isIdle())
                {
                    activeIndex = -1;
                    units[0].setDepth(-1);
                    stopThread = 8;
                    setupStage();
                    stateEntered = true;
                }

                return;

            // Step 8: a marker hovers 10 px left of and 20 px above selectedUnit's projected
            // point. Tapping that unit opens battle mode with a hint 26 px above it and goes to
            // step 9. selectedUnit must be non-null here.
            case 8:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3079, 3);
                    stateEntered = false;
                }

                selectedUnit.centerCamera();
                dialogs[0].moveTo(pointerX - 10 - cameraX4, pointerY - 20 - cameraY3);

                if (isPointerHeld)
                {
                    if (touchedUnit == selectedUnit.id)
                    {
                        dialogs[0] = null;
                        stopThread = 9;
                        setupStage();
                        initUnitMenu(selectedUnit.id);
                        unitMenuOpen = true;
                        showHint(selectedUnit, 0, -26);
                    }
                    else if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                    {
                        queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                        refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    }
                }

                return;

            // Step 9: the marker is offset by offsets[2] scaled by 53/26 with integer
            // division. An offset of 13 gives 689/26 = 26, and -13 gives -26 because division
            // truncates toward zero.
            case 9:
                if (dialogs[0] != null)
                {
                    selectedUnit.centerCamera();
                    dialogs[0].moveTo(offsets[2][0] * 53 / 26 + pointerX - cameraX4, offsets[2][1] * 53 / 26 + pointerY - cameraY3);
                }
                else if (isIdle())
                {
                    selectedUnit.setAiMode(2);
                    stopThread = 10;
                    setupStage();
                    stateEntered = true;
                }

                int action;

                if (unitMenuOpen)
                {
                    action = getChosenAction();

                    // Holding key mask 16416 with action 4 chosen buys the action. The price row
                    // comes from the unit at menuUnitIndex, column 3, and the charge is applied
                    // to selectedUnit. The rank is reset to 0 and a kind-4 task is queued at
                    // selectedUnit's position.
                    if (isHeld(16416) && action == 4)
                    {
                        int costRow = findBuildingIndex(units[menuUnitIndex].typeId);

                        if (canAfford(unitCosts[costRow][3]))
                        {
                            playCue(29, 1);
                            queueGold(-unitCosts[costRow][3], selectedUnit);
                            selectedUnit.setAiMode(2);
                            selectedUnit.setRankAndRedraw(0);
                            queueIfAbsent(selectedUnit.posX, selectedUnit.posY, 4, selectedUnit.id);
                            // buttonState -6 is set on both paths that end the menu interaction in
                            // this step.
                            buttonState = -6;
                            dialogs[0] = null;
                            --dialogIndex;
                            return;
                        }

                        showAbout();
                        return;
                    }
                }

                // altView while in battle mode backs out to step 8. A kind-2 unit at
                // menuUnitIndex gets its level flag set first. There is no return, so the tap
                // handling below still runs this tick.
                if (altView && unitMenuOpen)
                {
                    if (units[menuUnitIndex].kind == 2)
                        units[menuUnitIndex].setLevelFlag(true);

                    resetCounters();
                    stopThread = 8;
                    setupStage();
                }

                if (isPointerHeld)
                {
                    // An empty-tile tap with no chosen action moves the view. If selectedUnit
                    // ended up unqueued, the cursor returns to it and the step drops back to 8.
                    if ((action = getChosenAction()) == -1 && !hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                    {
                        queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                        refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);

                        if (unitMenuOpen)
                            buttonState = -6;

                        if (selectedUnit != null && !isQueued(selectedUnit.id))
                        {
                            showCursorAt(selectedUnit);
                            stopThread = 8;
                            setupStage();
                        }
                    }
                }

                return;

            // Step 10 mirrors step 8 and also wakes on key mask 16416. With only the key held,
            // touchedUnit stays -1, so only the empty-tile branch can fire.
            case 10:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3080, 3);
                    stateEntered = false;
                }

                if (dialogs[0] != null)
                {
                    selectedUnit.centerCamera();
                    dialogs[0].moveTo(pointerX - 10 - cameraX4, pointerY - 20 - cameraY3);
                }

                if (!isPointerHeld && !isHeld(16416))
                    return;

                if (touchedUnit == selectedUnit.id)
                {
                    dialogs[0] = null;
                    stopThread = 11;
                    setupStage();
                    initUnitMenu(selectedUnit.id);
                    unitMenuOpen = true;
                    showHint(selectedUnit, 0, -26);
                }
                else if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                {
                    queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                    refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    return;
                }

                return;

            // Step 11: the marker uses offsets[1] with the same 53/26 scaling as step 9.
            // When the marker is gone and isCommandQueueEmpty holds, the message is cleared, the
            // submenus close and step 12 begins.
            case 11:
                if (dialogs[0] != null)
                {
                    selectedUnit.centerCamera();
                    dialogs[0].moveTo(offsets[1][0] * 53 / 26 + pointerX - cameraX4, offsets[1][1] * 53 / 26 + pointerY - cameraY3);
                }
                else if (isCommandQueueEmpty())
                {
                    stopThread = 12;
                    setupStage();
                    currentMessage = null;
                    showUnitInfo(selectedUnit);
                    resetMenu();
                }

                if (unitMenuOpen)
                {
                    int chosen;

                    // Action 3 with the key held clears the marker. The next tick can then take
                    // the isCommandQueueEmpty path above.
                    if ((chosen = getChosenAction()) == 3 && isHeld(16416))
                    {
                        buttonState = -6;
                        dialogs[0] = null;
                        --dialogIndex;
                        return;
                    }
                }

                // altView in battle mode backs out to step 10 in the same way step 9 backs out to
                // 8.
                if (altView && unitMenuOpen)
                {
                    if (units[menuUnitIndex].kind == 2)
                        units[menuUnitIndex].setLevelFlag(true);

                    resetCounters();
                    stopThread = 10;
                    setupStage();
                    return;
                }

                return;

            // Step 12 waits on the answer in dialogAnswer; 0 keeps waiting.
            case 12:
                byte answer;

                // A yes answer sells the unit. The refund is the per-unit value times its count,
                // for example 15 × 3 = 45. It is passed to queueGold as a positive amount,
                // whereas purchases pass negative amounts.
                if ((answer = dialogAnswer) == 1)
                {
                    dismissDialog();
                    int unitPrice = getBuildingValue(selectedUnit.typeId, 4);
                    int refund = unitPrice * selectedUnit.level;
                    playCue(17, 1);
                    queueGold(refund, selectedUnit);
                    removeSprite(selectedUnit.id);
                    advanceAchievement(2);
                    stopThread = 14;
                    setupStage();
                    stateEntered = true;
                }
                else if (answer == 2)
                {
                    // A no answer returns to step 10 without setting stateEntered, so step 10's
                    // message and timer are not reset.
                    dismissDialog();
                    selectedUnit.setAiMode(2);
                    stopThread = 10;
                    setupStage();
                }

                return;

            // Step 14 repeats step 0's tap-to-queue flow for the remaining ally markers.
            case 14:
                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3082, 3);
                    stateEntered = false;
                }

                if (isPointerHeld)
                {
                    if (hoveredUnit != -1)
                    {
                        for (int slot = 0; slot < allies.length; ++slot)
                        {
                            if (allies[slot] != null && allies[slot].id == hoveredUnit)
                            {
                                if (dialogs[slot] != null)
                                {
                                    queueIfAbsent(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 3, hoveredUnit);

                                    if (isQueued(hoveredUnit))
                                    {
                                        allies[slot].setAction(1);
                                        drawUnitMarker(hoveredUnit);
                                        dialogs[slot] = null;
                                        --dialogIndex;
                                    }
                                }

                                break;
                            }
                        }
                    }
                    else if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3))
                    {
                        queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                        refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    }
                }

                for (int slot = 0; slot < allies.length; ++slot)
                {
                    if (allies[slot] != null && dialogs[slot] != null)
                    {
                        allies[slot].centerCamera();
                        dialogs[slot].moveTo(pointerX - cameraX4, pointerY - cameraY3);
                    }
                }

                // dialogStage2 = 1 enables the case-15 text lookup at the top of updateGame.
                if (dialogIndex <= 0 && isIdle())
                {
                    stopThread = 15;
                    dialogStage2 = 1;
                    setupStage();
                    stateEntered = true;
                }

                return;

            // Step 15 pins its marker at yet another altView x and waits for fire target 6. It
            // then closes the submenu, stops animating, pauses, and enters step 16.
            case 15:
                if (dialogs != null && dialogs[0] != null)
                {
                    if (altView)
                        dialogs[0].moveTo(196, screenHeight - 20);
                    else
                        dialogs[0].moveTo(16, screenHeight - 20);
                }

                if (stateEntered)
                {
                    messageTimer = 10;
                    currentMessage = getText(3083, 3);
                    stateEntered = false;
                }

                if (fireTarget == 6)
                {
                    leaveSubMenu();
                    animating = false;
                    dialogs[0] = null;
                    stopThread = 16;
                    paused = true;
                    setupStage();
                    return;
                }

                if (!hasPanelAction() && touchedUnit == -1 && isInsideArea(cursorScreenX + cameraX4, cursorScreenY + cameraY3) && isPointerHeld)
                {
                    queueTask(cursorScreenX + cameraX4, cursorScreenY + cameraY3, 0);
                    refreshView(cursorScreenX + cameraX4, cursorScreenY + cameraY3);
                    return;
                }

                return;

            // Step 16 delegates to handlePickerKeys. An exit request sets game state 9, returns to
            // step 15, resumes animating and hides everything. exitRequested is cleared so this
            // fires only once per request.
            case 16:
                handlePickerKeys();

                if (exitRequested)
                {
                    gameState = 9;
                    exitRequested = false;
                    dialogs[0] = null;
                    stopThread = 15;
                    setupStage();
                    animating = true;
                    hideMoveMarker();
                }

                return;

            // Step 17 waits until the target unit stops pathing, then leaves the sequence.
            // stopThread becomes 100, which no case handles. The marker and ally arrays are
            // dropped, table 3 is released, every unit is deselected and state 2 is set.
            case 17:
                if (!units[targetIndex].isPathActive())
                {
                    isAnimating = false;
                    ended = false;
                    demoMode = false;
                    stopThread = 100;
                    // With dialogs set to null, steps 5 and 15 and releaseSprites check for null
                    // before touching markers.
                    dialogs = null;
                    allies = null;
                    stateEntered = false;
                    currentMessage = null;
                    releaseTable(3);
                    setAllSelected(false);
                    setState(2);

                    if (units[targetIndex] != null)
                    {
                        showCursorAt(units[targetIndex]);
                        resetInput(0);
                    }
                }

                return;
        }
    }

    /**
     * Paints the overlay for the current step, matching the step numbers used by updateGame.
     */
    private void drawState()
    {
        switch (stopThread)
        {
            case 3:
            case 4:
                // The 4x4 diamond is drawn only while a cursor exists, using variant 1 when placementBlocked
                // marks the area as blocked and variant 0 otherwise.
                if (anchorX >= 0 && anchorY >= 0)
                {
                    if (placementBlocked)
                        drawDiamond(1, cursorX, bumpCounter, 4, 4);
                    else
                        drawDiamond(0, cursorX, bumpCounter, 4, 4);
                }

                break;

            case 6:
                drawMainMenu();
                break;

            case 12:
                break;

            case 16:
                drawInventoryPage();
                break;

            // Case 18 has no break, so after processMessage it falls into case 17, which only
            // breaks.
            case 18:
                processMessage();

            case 17:
                break;
        }
    }

    /**
     * Hides every marker still held in dialogs without nulling the slots, so dialogIndex is
     * unchanged. It tolerates dialogs being null, which is the case after step 17 ends.
     */
    private static void releaseSprites()
    {
        if (dialogs != null)
        {
            for (int slot = 0; slot < dialogs.length; ++slot)
            {
                if (dialogs[slot] != null)
                    dialogs[slot].close();
            }
        }
    }


    /**
     * Starts closing the radial menu: updateMenuAnim shrinks it by buttonState each tick and calls
     * resetMenu once it is small enough.
     */
    private static void resetCounters() {
        buttonState = -6;
    }
/*
 * Drives the game screen's message boxes, sound playback and table lookups, all through static
 * fields that every method shares. Messages go into a ten-slot ring buffer through queueMessage,
 * or open at once when immediateMessages is set. openMessage loads the message fields, pauses play
 * and picks the buttons and reward icons. drawMessage then renders the box each frame from layout
 * tables 7 and 20, and hideDialog and closeMessage end it. playSound ranks requests by a fixed
 * priority table before passing them to SoundManager, and updateAutoPlay adds ambient sounds
 * during quiet stretches.
 */
/**
 * Every field and helper below is static, so all instances share one game state; the class itself
 * only adds the Canvas and Runnable types.
 */
    // state flags

    // scene and ui
    private static Sprite textSprite;
    private static Sprite activePanel;

    // sound settings
    private static int musicMode;
    private static boolean soundsLoaded;
    /**
     * When this equals 4, openMessage calls closeMenu before showing the box.
     */
    private static int menuState;
    /**
     * Frame 0 marks the confirm button and frame 1 the second button when soft-key icons are
     * shown.
     */
    private static Sprite buttonIcons;
    private static byte[] animationMapA;

    // level data
    private static byte[] animationMapB;
    private static byte[] tileTypes;
    private static Sprite activeFrameset;
    private static int[] frameMap;
    private static int[] spriteMap;
    private static int[] typeFlags;

    private static Unit selectedObject;

    /**
     * Each row is a record whose column 0 holds an id; reward matching in openMessage reads column
     * 0 here but column 1 in the other three tables.
     */
    public static short[][] monsters;
    /**
     * findBuildingIndex searches column 0 of these rows, while openMessage matches rewards against
     * column 1.
     */
    public static short[][] buildings;
    public static short[][] items;
    public static short[][] decorations;
    /**
     * Rows are indexed by currentMission; fixed columns hold reward kinds and ids (57 to 60),
     * progress values (42 to 50), difficulty (21) and a redirect to another row (54).
     */
    private static short[][] missions;
    /**
     * openMessage reads row 0, columns 0 and 1: a reward id equal to either of them yields no
     * reward icons.
     */
    private static short[][] specialIds;

    private static boolean attackPlayer;
    private static boolean canmove;
    private static boolean launching;
    private static boolean redrawBackground;

    private static int viewportWidth;
    private static int viewportHeight;
    private static int scrollStepY;

    private static int[] layerOffsetsX;
    private static int[] layerOffsetsY;

    private static byte playerCharacter;
    /**
     * Counts drawMessage calls since the box opened or was confirmed; it sets when the reward
     * icons appear.
     */
    private static int messageTicks;
    private static boolean messageClosed;
    private static String infoText;

    // sound playback state
    private static boolean channel0Busy;
    private static boolean channel1Busy;
    private static int channel0Sound;
    private static int channel1Sound;
    /**
     * Summed from tickDuration by updateAutoPlay and reset to 0 whenever anything is heard or an
     * ambient sound starts.
     */
    private static int ambientTimer;
    private static int lastAmbientSound;
    private static int lastEffect;

    // message box state
    /**
     * Reset to 0 by openMessage and only read through getMessageAnim here.
     */
    private static byte messageAnim;
    /**
     * 1 means a single confirm button (layout element 23); 2 means a pair (elements 21 and 22)
     * with dialogSelection choosing between them.
     */
    private static byte buttonLayout;
    private static String messageTitle;
    private static String messageText;
    private static String rewardCaption;
    /**
     * One row per icon: [0] sprite index, [1] frame, [2] x offset and [3] y offset from the centre
     * of layout element 20.
     */
    private static int[][] rewardIcons;
    private static byte messageScroll;
    private static byte dialogSelection;

    // ring buffer of pending messages
    private static byte[] queuedTypes;
    private static String[] queuedTitles;
    private static String[] queuedTexts;
    private static int queueHead;
    private static int queueTail;
    /**
     * openMessage sets this to 0 and hideDialog sets it to 1.
     */
    private static int messageResult;
    private static boolean showSoftKeyIcons;
    /**
     * appendMessage collects text here and clears it after posting it as one message.
     */
    private static StringBuffer logBuffer = new StringBuffer();

    public static int gameScreen;
    private static int deviceType;
    public static int viewX;
    public static int viewY;
    /**
     * Screen position of the cursor, bounded by clampScroll. Adding the camera to it gives the map
     * point used for the ground move order and for the timed stage-1 order.
     */
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int currentMission;
    private static byte[] scratchBuffer;
    private static int textWidth = 240;
    /**
     * Amount that updateAutoPlay adds to ambientTimer on each call.
     */
    static int tickDuration;
    /**
     * One byte array per entry of resource "/0", filled once by loadResources.
     */
    private static byte[][] resourceData;

    /**
     * Does nothing unless infoText is set. It draws frame 42 of sprite 8 at (10, 224) as a
     * backdrop, echoes the text to the console, then wraps and draws it through textSprite.
     */
    private static void showDebugString() {
        // The bar shows the tutorial step's hint or the idle tip (currentMessage), in the text font.
        infoText = currentMessage;
        textSprite = textRenderer;
        if (infoText != null) {
            setFrame(102);
            textSprite.resetLayout();
            sprites[8].drawFrame(screenGraphics, 42, 10, 224, 0);
            Graphics graphics = screenGraphics;
            String text = infoText;
            System.out.println(new StringBuffer().append("string **********").append(text).toString());
            short[] lines = textSprite.layoutText(text, 210, textWidth);
            textSprite.drawLayout(graphics, text, lines, 212, 42, 0, 999, 3);
        }
    }

    /**
     * Moves the walk-target marker to the centre of the tapped tile, the way a map tap does in
     * play: computeScreenDelta finds the tile, toScreenCenter its centre, and placeMoveMarker stores it.
     * needsRepaint is set last so updateMoveMarker draws the marker from the next frame on.
     */
    private void refreshView(int x, int y) {
        computeScreenDelta(x, y);
        toScreenCenter(gridU, gridV);
        placeMoveMarker(pointerX, pointerY);
        if (moveMarker != null) {
            moveMarker.playAnimation(3, -1);
        }
        needsRepaint = true;
    }

    // plays a random ambient sound when nothing else has been heard for a while
    private static void updateAutoPlay() {
        // Ambient sounds play only on the farm (area 1) while both bookkeeping flags are clear and neither
        // hardware channel is busy; any other state resets the timer below.
        if (campaignStage == 1 && !channel0Busy && !channel1Busy && !isChannelActive()) {
            // The timer keeps growing across calls until it reaches 15000, so the wait scales with
            // frameDelta.
            if ((ambientTimer += frameDelta) >= 15000) {
                int variation;
                if (lastAmbientSound != -1) {
                    // Avoids repeating the previous ambient id: a repeat is replaced by 7. If 7
                    // was the last one and 7 comes up again, it still plays.
                    if ((variation = randomRange(3, 7)) == lastAmbientSound) {
                        variation = 7;
                    }
                } else {
                    variation = randomRange(3, 7);
                }
                lastAmbientSound = variation;
                // Ids 3 to 7 are below 8, so these go to channel 1 at priority 1.
                playCue(variation, 1);
                ambientTimer = 0;
            }
            return;
        }
        ambientTimer = 0;
    }

    // lower value means higher priority
    private static int getSoundPriority(int soundId) {
        // Ids missing from the switch, such as 28 or anything from 31 up, keep 100, the lowest
        // rank, and so never displace a listed sound.
        int priority = 100;
        switch (soundId) {
            case 0:
            case 1:
            case 2:
                priority = 0;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                priority = 1;
                break;
            case 8:
            case 10:
            case 12:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 30:
                priority = 2;
                break;
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 24:
            case 26:
                priority = 3;
                break;
            default:
                break;
        }
        return priority;
    }

    /**
     * Returns whichever id should win. candidate wins only with a strictly lower priority number,
     * except that 18 always replaces 17 even though both are priority 2. Example: current 8
     * (priority 2), candidate 9 (priority 3) keeps 8; current 9, candidate 8 switches to 8.
     */
    private static int pickHigherPriority(int current, int candidate) {
        if (current == 17 && candidate == 18) {
            return candidate;
        }
        if (getSoundPriority(candidate) < getSoundPriority(current)) {
            return candidate;
        }
        return current;
    }

    /**
     * Requests pass three gates: the sound switch, the music setting, and a priority contest on
     * the channel's bookkeeping and then on the hardware. Only a winner stops everything and
     * starts playing. Any exception from SoundManager is swallowed, so a failed play is silent.
     */
    public static void playCue(int soundId, int loops) {
        if (!soundEnabled) {
            return;
        }
        // While the sounds are not loaded and musicMode is 0, ids from 8 up are dropped entirely;
        // lower ids still play and are remembered in lastEffect.
        if (!soundsLoaded && musicMode == 0) {
            if (soundId >= 8) {
                return;
            }
            lastEffect = soundId;
        }
        // ids from 8 up go to channel 0, the rest to channel 1
        int channel = soundId >= 8 ? 0 : 1;
        int priority = getSoundPriority(soundId);
        // A channel stays taken only while its sound still plays: once it has ended or was
        // stopped (the sound options, a scene change), the next request may start.
        channel0Busy = channel0Busy && isBusy(0);
        channel1Busy = channel1Busy && isBusy(1);
        if (channel == 0) {
            if (channel0Busy) {
                // A busy channel is replaced only by a strictly higher-ranked, different id.
                // Example: with 17 playing, a request for 18 passes, but a second request for 17
                // or one for 9 returns here.
                if (pickHigherPriority(channel0Sound, soundId) != soundId || channel0Sound == soundId) {
                    return;
                }
            } else {
                channel0Busy = true;
                channel0Sound = soundId;
            }
        } else if (channel == 1) {
            if (channel1Busy) {
                if (pickHigherPriority(channel1Sound, soundId) != soundId || channel1Sound == soundId) {
                    return;
                }
            } else {
                channel1Busy = true;
                channel1Sound = soundId;
            }
        }
        int sound = soundId;
        try {
            if (soundEnabled) {
                // Second contest against whatever the hardware reports, channel 0 first, then
                // channel 1; if the playing sound still ranks at least as high, nothing is
                // restarted.
                if (isChannelActive()) {
                    int playing;
                    if ((playing = SoundManager.getPlayingSound(0)) == -1) {
                        playing = SoundManager.getPlayingSound(1);
                    }
                    sound = pickHigherPriority(playing, sound);
                    if (playing == sound) {
                        return;
                    }
                }
                // Stops both channels, not just the target one, so only one sound is ever heard
                // after a successful call.
                stopAllChannels();
                SoundManager.play(channel, sound, loops, 100, priority);
            }
        } catch (Exception e) {
        }
    }

    private static boolean isChannelActive() {
        if (!isBusy(0) && !isBusy(1)) {
            return false;
        }
        return true;
    }

    /**
     * Any exception from SoundManager counts as idle, so isChannelActive never throws.
     */
    private static boolean isBusy(int index) {
        try {
            return SoundManager.isPlaying(index);
        } catch (Exception e) {
            return false;
        }
    }

    private static void stopChannel(int channel) {
        if (soundEnabled) {
            SoundManager.stop(channel);
        }
    }

    public static void stopAllChannels() {
        if (soundEnabled) {
            SoundManager.stopAll();
        }
    }

    private static void stopBothChannels() {
        stopChannel(0);
        stopChannel(1);
    }

    /**
     * Reads resource file "/0" only the first time: a count byte, then for each entry a length
     * byte and that many bytes. The caller's resourceStream is saved and restored, so a stream
     * already in use resumes after this call. It then makes sure all 31 sound slots are loaded
     * from "/4". Failures are printed and otherwise ignored.
     */
    private static void loadResources() {
        try {
            String path = "/0";
            if (resourceData == null) {
                InputStream savedStream = resourceStream;
                resourceStream = openStream(path);
                int resNum;
                resourceData = new byte[resNum = readByte()][];
                for (int b = 0; b < resNum; b++) {
                    int resLen = readByte();
                    resourceData[b] = new byte[resLen];
                    readFully(resourceData[b], 0, resLen);
                }
                try {
                    resourceStream.close();
                } catch (Exception e) {
                }
                resourceStream = savedStream;
            }
            // 31 slots cover ids 0 to 30, which matches the ids ranked in getSoundPriority.
            SoundManager.createSlots(31);
            SoundManager.setVolume(100);
            for (int ins = 0; ins < 31; ins++) {
                if (!SoundManager.isLoaded(ins)) {
                    SoundManager.load("/4", ins);
                }
            }
            // With the sounds loaded the cues from id 8 up (clicks, message boxes, sales) may play.
            soundsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search on column 0. An unknown id falls back to index 0, so callers get row 0 instead
     * of an error. The same holds for the item and decoration lookups below.
     */
    public static int findBuildingIndex(int id) {
        for (int i = 0; i < unitCosts.length; i++) {
            if (unitCosts[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    public static int findItemIndex(int id) {
        for (int i = 0; i < buildingTemplates.length; i++) {
            if (buildingTemplates[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    public static int findDecorationIndex(int id) {
        for (int i = 0; i < tileMap.length; i++) {
            if (tileMap[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads one column of the building row whose id matches; an unmatched id reads row 0.
     */
    public static int getBuildingValue(int id, int column) {
        return unitCosts[findBuildingIndex(id)][column];
    }

    private static int getItemValue(int id, int column) {
        return buildingTemplates[findItemIndex(id)][column];
    }

    /**
     * Wraps indices 0 to 9, so 9 advances to 0.
     */
    private static int nextQueueIndex(int index) {
        if (++index == 10) {
            index = 0;
        }
        return index;
    }

    private static boolean isQueueEmpty() {
        if (queueHead == queueTail) {
            return true;
        }
        return false;
    }

    /**
     * Full means that advancing the tail would land on the head, so one slot is sacrificed to tell
     * a full queue from an empty one.
     */
    private static boolean isQueueFull() {
        if (queueHead == nextQueueIndex(queueTail)) {
            return true;
        }
        return false;
    }

    /**
     * Appends a message at the tail. When the buffer is full the message is dropped without
     * notice. Immediate mode skips both the buffer and the name substitution.
     */
    private static void queueMessage(byte type, String title, String text) {
        if (immediateMessages) {
            openMessage(type, title, text, 0);
            return;
        }
        if (!isQueueFull()) {
            int indexOf;
            // "@" in the text stands for the player's character name
            if (type == 7 && (indexOf = text.indexOf("@")) > -1) {
                StringBuffer buffer;
                (buffer = new StringBuffer("")).append(text.substring(0, indexOf));
                if (direction == 1) {
                    buffer.append("Alex");
                } else if (direction == 0) {
                    buffer.append("Jane");
                }
                buffer.append(text.substring(indexOf + 1));
                text = buffer.toString();
            }
            queuedTypes[queueTail] = type;
            queuedTitles[queueTail] = title;
            queuedTexts[queueTail] = text;
            queueTail = nextQueueIndex(queueTail);
        }
    }

    /**
     * Only moves the head forward. The old slot's strings stay until the tail overwrites them, and
     * an empty queue is left unchanged.
     */
    private static void applyDialog() {
        if (!isQueueEmpty()) {
            queueHead = nextQueueIndex(queueHead);
        }
    }

    /**
     * Shows a message box at once and pauses the game. Types 5 and 16 also build reward icon rows
     * before the button layout is chosen. inputDelay is set to 3 so input is held off briefly
     * after the box appears. Sound 20 plays last.
     */
    private static void openMessage(byte type, String title, String text, int rewardId) {
        if (menuState == 4) {
            resetMenu();
        }
        resetInput(3);
        dialogActive = true;
        paused = true;
        redrawBackground = true;
        messageType = type;
        messageTitle = title;
        messageText = text;
        messageScroll = 0;
        dialogSelection = 0;
        messageAnim = 0;
        // Value 21 of element 0 is set to 1 in both box layouts here; hideDialog later sets it
        // to -1.
        setLayoutValue(7, 0, 22, 1);
        setLayoutValue(7, 0, 21, 1);
        setLayoutValue(20, 0, 22, 1);
        setLayoutValue(20, 0, 21, 1);
        messageTicks = 0;
        messageResult = 0;
        // The box waits for its own answer.
        dialogAnswer = 0;
        // Type 5 builds the icon list in two passes over the same four tables. The first pass
        // counts matches so the array can be sized exactly, and the second fills it in the same
        // table order. The two passes must stay in step or the fill runs past the array.
        // A box without reward icons draws no caption, whatever an earlier box had.
        rewardCaption = null;
        if (type == 5) {
            int count;
            // Reward ids equal to either special id produce no icons. In that case rewardCaption
            // and rewardIcons are not assigned here.
            if (rewardId == armorTable[0][0] || rewardId == armorTable[0][1]) {
                count = 0;
            } else {
                int found = 0;
                if (unitStats != null) {
                    for (int i = 0; i < unitStats.length; i++) {
                        if (unitStats[i][0] == rewardId) {
                            found++;
                        }
                    }
                }
                if (unitCosts != null) {
                    for (int i = 0; i < unitCosts.length; i++) {
                        if (unitCosts[i][1] == rewardId) {
                            found++;
                        }
                    }
                }
                if (buildingTemplates != null) {
                    for (int i = 0; i < buildingTemplates.length; i++) {
                        if (buildingTemplates[i][1] == rewardId) {
                            found++;
                        }
                    }
                }
                if (tileMap != null) {
                    for (int i = 0; i < tileMap.length; i++) {
                        if (tileMap[i][1] == rewardId) {
                            found++;
                        }
                    }
                }
                count = found;
            }
            if (count > 0) {
                rewardCaption = getText(2098, 2);
                rewardIcons = new int[count][4];
                int next = 0;
                if (unitStats != null) {
                    for (int i = 0; i < unitStats.length; i++) {
                        if (unitStats[i][0] == rewardId) {
                            rewardIcons[next][0] = 56;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                if (unitCosts != null) {
                    for (int i = 0; i < unitCosts.length; i++) {
                        if (unitCosts[i][1] == rewardId) {
                            rewardIcons[next][0] = 57;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                if (buildingTemplates != null) {
                    for (int i = 0; i < buildingTemplates.length; i++) {
                        if (buildingTemplates[i][1] == rewardId) {
                            rewardIcons[next][0] = 59;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                if (tileMap != null) {
                    for (int i = 0; i < tileMap.length; i++) {
                        if (tileMap[i][1] == rewardId) {
                            rewardIcons[next][0] = 58;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                layoutRewardIcons();
            }
        } else if (type == 16) {
            // Type 16 reads rewards from the current mission row: kind in column 57 and id in 58,
            // plus an optional second pair in 59/60 when 60 is not -1. Kind 1 uses sprite 57 and
            // kind 2 uses sprite 58; any other kind leaves the row's sprite index at 0.
            boolean hasSecondReward = statTable[currentLevel][60] != -1;
            if (hasSecondReward) {
                rewardIcons = new int[2][4];
            } else {
                rewardIcons = new int[1][4];
            }
            rewardCaption = getText(2098, 2);
            if (statTable[currentLevel][57] == 1) {
                rewardIcons[0][0] = 57;
                rewardIcons[0][1] = statTable[currentLevel][58];
            } else if (statTable[currentLevel][57] == 2) {
                rewardIcons[0][0] = 58;
                rewardIcons[0][1] = statTable[currentLevel][58];
            }
            if (hasSecondReward) {
                if (statTable[currentLevel][59] == 1) {
                    rewardIcons[1][0] = 57;
                    rewardIcons[1][1] = statTable[currentLevel][60];
                } else if (statTable[currentLevel][59] == 2) {
                    rewardIcons[1][0] = 58;
                    rewardIcons[1][1] = statTable[currentLevel][60];
                }
            }
            layoutRewardIcons();
        }
        // The listed types get a single confirm button; every other type gets two buttons. Type 32
        // starts with button 1 selected and the rest with button 2.
        if (messageType != 1 && messageType != 4 && messageType != 5 && messageType != 8 && messageType != 7
                && messageType != 9 && messageType != 12 && messageType != 10 && messageType != 14
                && messageType != 16 && messageType != 17 && messageType != 21 && messageType != 18
                && messageType != 19 && messageType != 26 && messageType != 27 && messageType != 13
                && messageType != 30 && messageType != 31) {
            // two buttons
            buttonLayout = 2;
            dialogSelection = messageType == 32 ? (byte) 1 : (byte) 2;
        } else {
            buttonLayout = 1;
        }
        playCue(20, 1);
    }

    // centres the reward icons horizontally around zero
    private static void layoutRewardIcons() {
        int spacing = 10;
        if (rewardIcons.length > 5) {
            spacing = 5;
        }
        int x = 0;
        for (int i = 0; i < rewardIcons.length; i++) {
            if (sprites[rewardIcons[i][0]] != null
                    && rewardIcons[i][1] < sprites[rewardIcons[i][0]].getFrameCount()) {
                int width = sprites[rewardIcons[i][0]].getFrameWidth(rewardIcons[i][1]);
                rewardIcons[i][2] = x + (width >> 1);
                rewardIcons[i][3] = 0;
                x += width + spacing;
            }
        }
        int offset = -((x - spacing) >> 1);
        for (int i = 0; i < rewardIcons.length; i++) {
            rewardIcons[i][2] += offset;
        }
    }

    private static int getMessageAnim() {
        return messageAnim;
    }

    /**
     * Renders the active box once per frame. Types other than 8, 13 and 7 use the windowed layout
     * 7 and return early; those three use the full layout 20 below. Each call advances
     * messageTicks.
     */
    private static void drawMessage() {
        if (messageType != 8 && messageType != 13 && messageType != 7) {
            drawElement(7, 0);
            for (int i = 0; i <= 11; i++) {
                drawTileRectDefault(7, i + 8, 0, 0);
            }
            if (messageType == 21) {
                drawElement(7, 24);
            }
            drawLabelAt(messageTitle, 7, 2);
            if (messageType == 13) {
                setLayoutValue(7, 3, 9, 0);
            }
            drawLabelAt(messageText, 7, 3);
            if (messageType == 8) {
                drawLabelAt(getText(4099, 4), 7, 5);
                drawMissionProgress();
                drawLabelFlagged(7, 1, dialogSelection != 0);
                if (showSoftKeyIcons) {
                    short[] box = animationFrames[7][1];
                    buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                            box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
                }
            } else if (messageType != 5 && messageType != 16) {
                if (messageType == 13) {
                    boolean rewardHidden = statTable[currentLevel][61] == 2;
                    if (statTable[currentLevel][25] != -1 && !rewardHidden) {
                        if (statTable[currentLevel][24] != 9) {
                            drawLabelAt(getText(4098, 4), 7, 5);
                        }
                        if (statTable[currentLevel][24] != 9) {
                            drawLabelAt(new StringBuffer().append("").append(statTable[currentLevel][27]).toString(), 7, 6);
                        }
                    }
                    if (statTable[currentLevel][29] != -1 && statTable[currentLevel][28] != 9) {
                        drawLabelAt(new StringBuffer().append("").append(statTable[currentLevel][31]).toString(), 7, 7);
                    }
                } else if (messageType == 7) {
                    drawLabelAt(getText(4099, 4), 7, 5);
                    drawMissionProgress();
                }
            } else {
                boolean drawn = false;
                // Reward icons stay hidden until messageTicks reaches value 14 of layout element
                // 20. The caption is drawn only if at least one icon actually drew.
                if (rewardCaption != null && getEntityState(7, 20, 14) <= messageTicks) {
                    for (int i = 0; i < rewardIcons.length; i++) {
                        if (sprites[rewardIcons[i][0]] != null
                                && rewardIcons[i][1] < sprites[rewardIcons[i][0]].getFrameCount()) {
                            sprites[rewardIcons[i][0]]
                                    .drawFrame(screenGraphics, rewardIcons[i][1], animationFrames[7][20][2] + rewardIcons[i][2],
                                    animationFrames[7][20][3] + rewardIcons[i][3], 0);
                            drawn = true;
                        }
                    }
                }
                if (drawn) {
                    drawLabelAt(rewardCaption, 7, 4);
                }
            }
            if (buttonLayout == 1) {
                drawLabelFlagged(7, 23, true);
                if (showSoftKeyIcons) {
                    short[] box = animationFrames[7][23];
                    // On device types 3 and 4 the soft-key icon sits 5 pixels higher on the single
                    // button.
                    if (deviceType != 4 && deviceType != 3) {
                        buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                                box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
                    } else {
                        buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                                box[3] - 5 - (buttonIcons.getFrameHeight(0) >> 1), 0);
                    }
                }
            } else if (buttonLayout == 2) {
                drawLabelFlagged(7, 21, dialogSelection == 1);
                drawLabelFlagged(7, 22, dialogSelection == 2);
                if (showSoftKeyIcons) {
                    short[] box = animationFrames[7][21];
                    buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                            box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
                    short[] box2 = animationFrames[7][22];
                    buttonIcons.drawFrame(screenGraphics, 1, box2[2] - (buttonIcons.getFrameWidth(1) >> 1),
                            box2[3] - (buttonIcons.getFrameHeight(1) >> 1), 0);
                }
            }
            messageTicks++;
            return;
        }
        // Full layout 20, used only for types 8, 13 and 7.
        drawElement(20, 0);
        for (int i = 0; i <= 11; i++) {
            drawTileRectDefault(20, i + 3, 0, 0);
        }
        if (messageType == 13) {
            // Type 13 titles get a difficulty text in brackets, chosen by mission column 21 values
            // 1 to 5.
            String difficulty = null;
            if (statTable[currentLevel][21] == 1) {
                difficulty = getText(4398, 4);
            } else if (statTable[currentLevel][21] == 2) {
                difficulty = getText(4399, 4);
            } else if (statTable[currentLevel][21] == 3) {
                difficulty = getText(4400, 4);
            } else if (statTable[currentLevel][21] == 4) {
                difficulty = getText(4401, 4);
            } else if (statTable[currentLevel][21] == 5) {
                difficulty = getText(4402, 4);
            }
            drawLabelAt(new StringBuffer().append(messageTitle).append(" (").append(difficulty).append(")").toString(), 20, 1);
        } else if (messageType == 7) {
            drawLabelAt(messageTitle, 20, 25);
        }
        if (messageType == 13) {
            setLayoutValue(20, 20, 9, 0);
            drawLabelAt(messageText, 20, 20);
        } else {
            drawLabelAt(messageText, 20, 20);
            drawElement(20, 24);
            if (showSoftKeyIcons) {
                short[] box = animationFrames[20][24];
                buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                        box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
            }
            // Type 8 shows the two progress values from columns 43 and 44 only when column 43 is
            // not -1.
            if (messageType == 8 && statTable[currentLevel][43] != -1) {
                drawLabelAt(getText(4099, 4), 20, 21);
                drawElement(20, 16);
                drawLabelAt(Integer.toString(statTable[currentLevel][43]), 20, 22);
                drawElement(20, 17);
                drawLabelAt(Integer.toString(statTable[currentLevel][44]), 20, 23);
            }
        }
        if (messageType == 8) {
            drawLabelFlagged(20, 24, true);
            if (showSoftKeyIcons) {
                short[] box = animationFrames[20][24];
                buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                        box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
            }
        } else if (messageType == 13) {
            // Column 25 not equal to -1 with column 61 not 2 shows the first reward; a kind of 9
            // in column 24 hides it. Columns 29/28 do the same for the second value in column 31.
            boolean rewardHidden = statTable[currentLevel][61] == 2;
            if (statTable[currentLevel][25] != -1 && !rewardHidden) {
                if (statTable[currentLevel][24] != 9) {
                    drawLabel(getText(4098, 4), 20, 21, 12, 0);
                }
                if (statTable[currentLevel][24] != 9) {
                    drawLabel(new StringBuffer().append("").append(statTable[currentLevel][27]).toString(), 20, 22, 0, 0);
                }
            }
            if (statTable[currentLevel][29] != -1 && statTable[currentLevel][28] != 9) {
                drawLabelAt(new StringBuffer().append("").append(statTable[currentLevel][31]).toString(), 20, 23);
            }
            drawLabelFlagged(20, 24, true);
            if (showSoftKeyIcons) {
                short[] box = animationFrames[20][24];
                buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                        box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
            }
        }
        messageTicks++;
    }

    /**
     * Reads progress from the current mission row, or from the row that column 54 names when it is
     * not -1. Kind 3 in column 42 draws one value (column 47) and moves layout element 1's value
     * 14 down by 10. Kind 4 draws two values (columns 47 and 50).
     */
    private static void drawMissionProgress() {
        int mission = currentLevel;
        if (statTable[mission][54] != -1) {
            mission = statTable[mission][54];
        }
        if (statTable[mission][42] == 3) {
            drawLabelAt(new StringBuffer().append("").append(statTable[mission][47]).toString(), 7, 6);
            setLayoutValue(7, 1, 14, getEntityState(7, 1, 14) - 10);
            return;
        }
        if (statTable[mission][42] == 4) {
            drawLabelAt(new StringBuffer().append("").append(statTable[mission][47]).toString(), 7, 6);
            drawLabelAt(new StringBuffer().append("").append(statTable[mission][50]).toString(), 7, 7);
        }
    }

    /**
     * Marks the box as accepted and sets value 21 of element 0 to -1, undoing what openMessage
     * set: always in layout 7, and also in layout 20 for the full-screen types. messageTicks
     * restarts from 0.
     */
    private static void hideDialog() {
        messageResult = 1;
        setLayoutValue(7, 0, 21, -1);
        if (messageType == 8 || messageType == 13 || messageType == 7) {
            setLayoutValue(20, 0, 21, -1);
        }
        messageTicks = 0;
    }

    /**
     * A type 1 message closed while gameState is 3 does not raise messageClosed. In immediate mode
     * the game stays paused.
     */
    private static void closeMessage() {
        dialogActive = false;
        if (gameState != 3 || messageType != 1) {
            messageClosed = true;
        }
        if (!immediateMessages) {
            paused = false;
        }
    }

    /**
     * Both go through the queue, so they are dropped when it is full. Type 19 gets one button and
     * type 32 gets two with button 1 preselected.
     */
    private static void showQuestExpired() {
        queueMessage((byte) 19, getText(4101, 4), getText(4102, 4));
    }

    private static void showHelpDialog() {
        queueMessage((byte) 32, null,
                     getText(4403, 4));
    }

    /**
     * Adds the text for mId to logBuffer, with unlisted ids getting the same text as 11. It then
     * posts the whole buffer as a type 16 message and empties the buffer. Because type 16 builds
     * reward icons from the current mission row when opened, currentMission must index a valid
     * row.
     */
    private static void appendMessage(int mId) {
        switch (mId) {
            case 5:
                logBuffer.append(getText(4174, 4));
                break;

            case 11:
                logBuffer.append(getText(4223, 4));
                break;

            case 12:
                logBuffer.append(getText(4232, 4));
                break;

            case 14:
                logBuffer.append(getText(4248, 4));
                break;

            case 21:
                logBuffer.append(getText(4285, 4));
                break;

            default:
                logBuffer.append(getText(4223, 4));
                break;
        }
        queueMessage(
                (byte) 16, getText(2090, 2),
                logBuffer.toString());
        logBuffer.delete(0, logBuffer.length());
    }

/*
 * Holds the game's state in static fields and provides the helpers that act on it: message
 * builders, unit type code tables, rank bookkeeping over the shared units array, and the loaders
 * for saved and level data. Message helpers fetch text with getText and pass it to queueMessage
 * tagged with a message kind byte. Rank helpers read and rewrite each unit's count, which acts as
 * its zero-based rank among units of the same typeId. Loading runs in a fixed order: a slot seed
 * is read, then objects, tables, the level, and finally the packed chunks.
 */
    private static Sprite currentSprite;
    private static Sprite overlaySprite;
    private static boolean vibrateOn;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    public static boolean gameOver;
    private static boolean fogEnabled;
    private static boolean hasBuiltFarm;
    private static boolean hasBuiltMine;
    private static boolean hasBuiltPort;
    private static boolean fastMode;
    /**
     * Saved bytes read at fixed offsets: a long at 0, flag bytes at 8, 35 and 44 to 56, ints at 9
     * to 25 and 36 to 69 spaced four apart, and per-slot longs at 73, 81, 89 and 97 spaced eight
     * apart.
     */
    private static int[] waveSizes;
    private static int viewportX;
    private static int viewportY;
    private static int scrollOffset;
    private static int keyState;
    private static int lastKey;
    private static int repeatTimer;
    private static int cursorZ;
    private static int turnCounter;
    private static int bubbleFrames;
    private static int lastBuildIndex;
    private static int[] pathBuffer;
    private static int[] spawnQueue;
    /**
     * Fixed-layout save area: the three counters sit at offsets 9, 13 and 17, the per-stage flag
     * bytes at 53 to 56, and the per-stage timestamps at 73, 81, 89 and 97.
     */
	/**
	 * Holds the 234-byte global state block from packGameState; it is stored in slot 2 of the
	 * table.
	 */
    private static byte[] saveBuffer2;
    /**
     * Level layout: a short end bound at 0, a grid size byte at 2, then 12-byte records from
     * offset 3.
     */
    private static byte[] slotRecords;
    /**
     * Concatenation of chunk1 to chunk7 in that order, which splitSections cuts apart by their
     * current lengths.
     */
    private static byte[] packedBuffer;
    private static long gameSeed;
    private static int groupOffset1;
    private static int groupOffset2;
    private static int groupOffset3;
    private static int groupOffset4;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int gridSize;
    private static int gridStep;
    /**
     * Number of bytes needed for one grid row at one bit per cell, rounded up.
     */
    private static int gridBytesPerRow;
    /**
     * The seven chunks are concatenated in numeric order into packedBuffer by packBuffers.
     */
    private static byte[] chunk1;
    private static byte[] chunk2;
    private static byte[] chunk3;
    private static byte[] chunk6;
    private static Hashtable cache;

    /** Queues the help message for the given topic; topics 0 to 2 show nothing. */
    private static void showHint(int type) {
        // Every queued hint uses message kind 7, and each title and body text id pair is two
        // apart.
        switch (type) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                queueMessage((byte) 7, getText(4149, 4), getText(4151, 4));
                break;
            case 4:
                queueMessage((byte) 7, getText(4158, 4), getText(4160, 4));
                break;
            case 5:
                queueMessage((byte) 7, getText(4164, 4), getText(4166, 4));
                break;
            case 6:
                queueMessage((byte) 7, getText(4175, 4), getText(4177, 4));
                break;
            case 7:
                queueMessage((byte) 7, getText(4184, 4), getText(4186, 4));
                break;
            case 8:
                queueMessage((byte) 7, getText(4193, 4), getText(4195, 4));
                break;
            case 10:
                queueMessage((byte) 7, getText(4206, 4), getText(4208, 4));
                break;
            case 11:
                queueMessage((byte) 7, getText(4214, 4), getText(4216, 4));
                break;
            case 12:
                queueMessage((byte) 7, getText(4224, 4), getText(4226, 4));
                break;
            case 13:
                queueMessage((byte) 7, getText(4233, 4), getText(4235, 4));
                break;
            case 14:
                queueMessage((byte) 7, getText(4242, 4), getText(4244, 4));
                break;
            case 15:
                queueMessage((byte) 7, getText(4249, 4), getText(4251, 4));
                break;
            case 19:
                queueMessage((byte) 7, getText(4263, 4), getText(4265, 4));
                break;
            case 20:
                queueMessage((byte) 7, getText(4271, 4), getText(4273, 4));
                break;
            case 21:
                queueMessage((byte) 7, getText(4276, 4), getText(4278, 4));
                break;
            case 22:
                queueMessage((byte) 7, getText(4286, 4), getText(4288, 4));
                break;
            case 23:
                queueMessage((byte) 7, getText(4291, 4), getText(4293, 4));
                break;
            case 24:
                queueMessage((byte) 7, getText(4299, 4), getText(4301, 4));
                break;
            case 25:
                queueMessage((byte) 7, getText(4305, 4), getText(4307, 4));
                break;
            case 26:
                queueMessage((byte) 7, getText(4313, 4), getText(4315, 4));
                break;
            case 27:
                queueMessage((byte) 7, getText(4321, 4), getText(4323, 4));
                break;
            case 28:
                queueMessage((byte) 7, getText(4330, 4), getText(4332, 4));
                break;
            case 29:
                queueMessage((byte) 7, getText(4339, 4), getText(4341, 4));
                break;
            case 30:
                queueMessage((byte) 7, getText(4345, 4), getText(4347, 4));
                break;
            case 32:
                queueMessage((byte) 7, getText(4356, 4), getText(4358, 4));
                break;
            case 33:
                queueMessage((byte) 7, getText(4365, 4), getText(4367, 4));
                break;
            case 34:
                queueMessage((byte) 7, getText(4373, 4), getText(4375, 4));
                break;
            // Topics with no case of their own, such as 9, 16 to 18, 31, negatives or anything
            // above 34, get this default message rather than nothing.
            default:
                queueMessage((byte) 7, getText(4381, 4), getText(4383, 4));
                break;
        }
    }

    /** Shows the collected log text and clears the buffer. */
    private static void flushLog() {
        // The closing text is appended before toString so it ends the shown message, and the
        // buffer is emptied only after its text has been taken; clearing earlier would queue an
        // empty body.
        logBuffer.append(getText(4100, 4));
        queueMessage((byte) 8, getText(2090, 2), logBuffer.toString());
        logBuffer.delete(0, logBuffer.length());
    }

    /** Shows the quit prompt. */
    private static void showQuit() {
        queueMessage((byte) 11, getText(2079, 2), getText(2080, 2));
    }

    /** Shows the about message. */
    private static void showAbout() {
        queueMessage((byte) 1, getText(2088, 2), getText(2093, 2));
    }

    /** Shows the info message for a unit. */
    private static void showUnitInfo(Unit unit) {
        // The unit's table row plus 1060 selects its name text.
        int row = findBuildingIndex(unit.typeId) + 1060;
        String name = getText(row, 1);
        name = formatString(getText(2076, 2), name);
        // The number shown is column 4 of the unit's cost row times getCount2, so a value of 3
        // with a count of 2 shows 6, and a finished unit always shows 5 instead.
        int stage = unitCosts[findBuildingIndex(unit.typeId)][4] * unit.getLevel();
        if (unit.isDone()) {
            stage = 5;
        }
        // The number is handed to formatAt together with the literal marker "XXX".
        name = formatAt(name, "XXX", stage);
        queueMessage((byte) 3, getText(2091, 2), name);
    }

    /**
     * Shows the version message.
     */
    private static void showVersion() {
        String describe = formatString(getText(2077, 2), getText(1091, 1));
        queueMessage((byte) 2, getText(2091, 2), describe);
    }

    /**
     * Updates the sprites of the first 160 unit slots unless paused.
     */
    private static void updateUnits() {
        if (paused) {
            return;
        }
        // The bound is fixed at 160, not units.length, so slots past 160 are never updated here.
        for (int i = 0; i < 160; i++) {
            if (units[i] != null) {
                units[i].updateSprites();
            }
        }
    }

    /**
     * Maps a type code to its paired code.
     * @param type type code
     * @return paired code or -1 if none
     */
    private static int mapTypeCode(int type) {
        // Only 4 and 12 have a pair, and their results 7 and 3 are exactly the kinds isSpecialKind
        // accepts.
        int out = -1;
        switch (type) {
            case 4: {
                out = 7;
                break;
            }
            case 12: {
                out = 3;
                break;
            }
            default:
                break;
        }
        return out;
    }

    /**
     * Checks for a special kind.
     * @param type kind
     * @return true if special
     */
    public static boolean isSpecialKind(int type) {
        switch (type) {
            case 3:
            case 7: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Checks whether a unit type has an upgrade.
     * @param type unit type
     * @return true when an upgrade exists
     */
    public static boolean hasUpgrade(int type) {
        // Relies on getUpgradeCode returning -1 for every type outside its four base types.
        if (getUpgradeCode(type) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a unit type has a downgrade.
     * @param type unit type
     * @return true when a downgrade exists
     */
    private static boolean hasDowngrade(int type) {
        if (getDowngradeCode(type) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Stat offset for a unit type.
     * @param type unit type
     * @return stat offset
     */
    public static int getStatOffset(int type) {
        // Covers the same four base types as getUpgradeCode, and any other type gets 0, the same
        // offset as type 41.
        switch (type) {
            case 41: {
                return 0;
            }
            case 43: {
                return 12;
            }
            case 44: {
                return 18;
            }
            case 47: {
                return 36;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Get upgrade type for a base type.
     * @param type base type
     * @return next type or -1 when none
     */
    private static int getUpgradeCode(int type) {
        // Base to upgrade pairs are 41 to 15, 43 to 20, 44 to 19 and 47 to 16; getDowngradeCode
        // holds the exact inverse, so both tables must change together.
        int out = -1;
        switch (type) {
            case 41: {
                out = 15;
                break;
            }
            case 43: {
                out = 20;
                break;
            }
            case 44: {
                out = 19;
                break;
            }
            case 47: {
                out = 16;
                break;
            }
            default:
                break;
        }
        return out;
    }

    /**
     * Get base type for an upgrade type.
     * @param type upgrade type
     * @return base type or -1 when none
     */
    private static int getDowngradeCode(int type) {
        int out = -1;
        switch (type) {
            case 15: {
                out = 41;
                break;
            }
            case 16: {
                out = 47;
                break;
            }
            case 19: {
                out = 44;
                break;
            }
            case 20: {
                out = 43;
                break;
            }
            default:
                break;
        }
        return out;
    }

    /**
     * Count units of the same type.
     * @param type unit type
     * @return count
     */
    private static int countUnitsOfType(int type) {
        int count = 0;
        // Linear scan of every slot that skips nulls, so the cost grows with the array length, not
        // with the number of live units.
        for (int i = 0; i < units.length; i++) {
            if ((units[i] != null) && (units[i].typeId == type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Grows the base unit with the lowest count for the given upgrade type.
     * @param type upgrade type
     */
    private static void advanceUnit(int type) {
        // The argument is an upgrade type and is turned into its base type, so a base type or
        // unknown code gives -1 and the guard returns without changes.
        int baseType = getDowngradeCode(type);
        if (baseType <= 0) {
            return;
        }
        int targetType = baseType;
        int selectedIndex = -1;
        int minCount = -1;
        // Among base units not at max stage, the one with the lowest count wins, and the strict
        // comparison keeps the earliest slot on ties; counts 2, 0, 1 pick the unit with 0.
        for (int i = 0; i < units.length; i++) {
            if ((units[i] == null) || (units[i].typeId != targetType) || units[i].isStockFull()) {
                continue;
            }
            int count = units[i].getLevelValue();
            if ((selectedIndex < 0) || (count < minCount)) {
                minCount = count;
                selectedIndex = i;
            }
        }
        if (selectedIndex > 0) {
            units[selectedIndex].addStock();
        }
    }

    /**
     * Shrinks the base unit with the highest count for the given upgrade type.
     * @param type upgrade type
     */
    private static void retreatUnit(int type) {
        // Mirror of advanceUnit: the base unit with the highest count that is not at its minimum
        // stage shrinks.
        int downgradeType = getDowngradeCode(type);
        if (downgradeType <= 0) {
            return;
        }
        int targetType = downgradeType;
        int selectedIndex = -1;
        int maxCount = -1;
        for (int i = 0; i < units.length; i++) {
            if ((units[i] == null) || (units[i].typeId != targetType) || units[i].isStockEmpty()) {
                continue;
            }
            int count = units[i].getLevelValue();
            // Strict greater-than keeps the earliest slot on ties; counts 1, 3, 3 pick the first
            // unit with 3.
            if ((selectedIndex < 0) || (count > maxCount)) {
                maxCount = count;
                selectedIndex = i;
            }
        }
        if (selectedIndex > 0) {
            units[selectedIndex].removeStock();
        }
    }

    /**
     * Update rank count for same subtype.
     * @param i unit index
     */
    private static void rebalanceGroup(int i) {
        // The count includes this unit, so its rank becomes count minus 1, the last position of
        // its type.
        int count = countUnitsOfType(units[i].typeId);
        units[i].setLevelValue(count - 1);
        int upgradeCode = getUpgradeCode(units[i].typeId);
        // With an upgrade, the unit grows by the upgrade count minus three per lower rank; with 3
        // base units and 7 upgrades that is 7 - 6 = 1, and with only 2 upgrades the argument is
        // -4.
        if (upgradeCode > 0) {
            int upgradeCount = countUnitsOfType(upgradeCode);
            units[i].addStock(upgradeCount - ((count - 1) * 3));
        }
    }

    /**
     * Shifts the ranks of same-type units above the given unit and hands its stage on.
     * @param i unit index
     */
    private static void shiftRanks(int i) {
        // The unit's rank is read before the loop because the loop lowers only ranks strictly
        // above it, so the unit itself is never changed.
        int rank = units[i].getLevelValue();
        int count = countUnitsOfType(units[i].typeId);
        // A unit alone in its type has no higher ranks to shift.
        if (count <= 1) {
            return;
        }
        int maxIndex = -1;
        int minIndex = -1;
        int target = units[i].getStage();
        for (int j = 0; j < units.length; j++) {
            // Each same-type unit ranked above the given unit drops one rank, even if it is then
            // skipped as being at max stage.
            if ((units[j] == null) || (units[j].typeId != units[i].typeId) || (units[j].getLevelValue() <= rank)) {
                continue;
            }
            units[j].setLevelValue(units[j].getLevelValue() - 1);
            if (units[j].isStockFull()) {
                continue;
            }
            // The first eligible unit takes maxIndex, and a later one replaces it if its rank is
            // lower. A unit whose rank is at least maxIndex's becomes minIndex when it has the
            // lowest rank seen so far.
            if ((maxIndex >= 0) && (units[j].getLevelValue() >= units[maxIndex].getLevelValue())) {
                if ((minIndex < 0) || (units[j].getLevelValue() < units[minIndex].getLevelValue())) {
                    minIndex = j;
                }
            } else {
                maxIndex = j;
            }
        }
        // The minIndex growth is computed from maxIndex's stage before maxIndex grows, so these
        // two steps must keep this order.
        if (minIndex > 0) {
            units[minIndex].addStock(target - (3 - units[maxIndex].getStage()));
        }
        if (maxIndex > 0) {
            units[maxIndex].addStock(target);
        }
    }

    /** Sets a unit's rank from its index. */
    private static void setRank(int i) {
        // The rank comes from the array position, so slot 5 gets rank 4.
        units[i].setLevelValue(i - 1);
    }

    /**
     * Lowers the rank of same-type units above the given unit.
     * @param i unit index
     */
    private static void compactRanks(int i) {
        // Same rank shift as shiftRanks without handing on stage: ranks 0, 1, 2, 3 with the given
        // unit at 1 become 0, 1, 1, 2, leaving the given unit sharing its rank until it leaves.
        int rank = units[i].getLevelValue();
        int count = countUnitsOfType(units[i].typeId);
        if (count <= 1) {
            return;
        }
        for (int j = 0; j < units.length; j++) {
            if ((units[j] == null) || (units[j].typeId != units[i].typeId) || (units[j].getLevelValue() <= rank)) {
                continue;
            }
            units[j].setLevelValue(units[j].getLevelValue() - 1);
        }
    }

    /**
     * Reads the seed for the given slot and loads the game data.
     * @param state slot selection
     */
    private void setDifficulty(int state) {
        // States 2 to 5 pick the slot seed eight bytes apart from offset 73; any other state keeps
        // the current gameSeed.
        if (state == 2) {
            gameSeed = readLongAt(saveBuffer2, 73);
        } else if (state == 3) {
            gameSeed = readLongAt(saveBuffer2, 81);
        } else if (state == 4) {
            gameSeed = readLongAt(saveBuffer2, 89);
        } else if (state == 5) {
            gameSeed = readLongAt(saveBuffer2, 97);
        }
        // The loaders run in a fixed order, and splitSections copies out of packedBuffer into the
        // chunk arrays, so both must exist when it runs last.
        loadObjects();
        loadTables();
        parseLevel();
        splitSections();
    }

    /**
     * Removes kind 3 units and the sprites of all units except kind 8.
     */
    private static void updateAllUnits() {
        // Kind 3 units are removed outright, kind 8 units are untouched, and every other unit
        // loses only its sprite.
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                if (units[i].kind == 3) {
                    removeUnit(i);
                } else if (units[i].kind != 8) {
                    removeSprite(i);
                }
            }
        }
    }

    /**
     * Checks the saved flag for the given slot.
     * @param state slot selection
     */
    private static boolean isFlagSet(int state) {
        // Slot flags sit at bytes 53 to 56 for states 2 to 5, the same order as the slot seeds; an
        // unknown state, a missing buffer or a short buffer all give false.
        int index = -1;
        if (state == 2) {
            index = 53;
        } else if (state == 3) {
            index = 54;
        } else if (state == 4) {
            index = 55;
        } else if (state == 5) {
            index = 56;
        }
        if ((index != -1) && (saveBuffer2 != null) && (index < saveBuffer2.length)) {
            if (saveBuffer2[index] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Load saved header into runtime variables.
     */
    private static void loadHeader() {
        // Only a null or empty buffer is refused; every other read uses fixed offsets up to byte
        // 72.
        if ((saveBuffer2 == null) || (saveBuffer2.length < 1)) {
            return;
        }
        gameSeed = readLongAt(saveBuffer2, 0);
        demoMode = (saveBuffer2[8] == 1);
        gold = readIntAt(saveBuffer2, 17);
        // playerLevel must be read before experienceToNext, which is derived from it through
        // experienceForLevel.
        playerLevel = readIntAt(saveBuffer2, 9);
        experience = readIntAt(saveBuffer2, 13);
        actionState = readIntAt(saveBuffer2, 21);
        actionX = readIntAt(saveBuffer2, 25);
        experienceToNext = experienceForLevel(playerLevel);
        // These two are reset to zero rather than restored from the save.
        bubbleFrames = 0;
        cursorZ = 0;
        fogEnabled = (saveBuffer2[44] == 1);
        hasBuiltFarm = (saveBuffer2[47] == 1);
        fastMode = (saveBuffer2[48] == 1);
        hasBuiltMine = (saveBuffer2[45] == 1);
        hasBuiltPort = (saveBuffer2[46] == 1);
        // The assignment inside the condition stores the flag, and the cursor position is loaded
        // only when it is set; otherwise cursorCol and cursorRow keep their earlier values.
        if (ended = (saveBuffer2[35] == 1)) {
            cursorCol = readIntAt(saveBuffer2, 36);
            cursorRow = readIntAt(saveBuffer2, 40);
        }
        allowDiagonal = (saveBuffer2[49] == 1);
        allowRetreat = (saveBuffer2[50] == 1);
        allowCapture = (saveBuffer2[51] == 1);
        allowRepeat = (saveBuffer2[52] == 1);
        groupOffset1 = readIntAt(saveBuffer2, 57);
        groupOffset2 = readIntAt(saveBuffer2, 61);
        groupOffset3 = readIntAt(saveBuffer2, 65);
        groupOffset4 = readIntAt(saveBuffer2, 69);
    }

    /**
     * Split packed data into its chunks.
     */
    private static void splitSections() {
        // Each chunk starts where the previous one ended; with lengths 10 and 20 chunk2 starts at
        // 10 and chunk3 at 30. A packedBuffer shorter than the total makes System.arraycopy throw
        // IndexOutOfBoundsException.
        int pos = 0;
        System.arraycopy(packedBuffer, pos, chunk1, 0, chunk1.length);
        pos += chunk1.length;
        System.arraycopy(packedBuffer, pos, chunk2, 0, chunk2.length);
        pos += chunk2.length;
        System.arraycopy(packedBuffer, pos, chunk3, 0, chunk3.length);
        pos += chunk3.length;
        System.arraycopy(packedBuffer, pos, chunk4, 0, chunk4.length);
        pos += chunk4.length;
        System.arraycopy(packedBuffer, pos, chunk5, 0, chunk5.length);
        pos += chunk5.length;
        System.arraycopy(packedBuffer, pos, chunk6, 0, chunk6.length);
        pos += chunk6.length;
        System.arraycopy(packedBuffer, pos, chunk7, 0, chunk7.length);
    }

    /**
     * Parse the grid size and the 12-byte slot records of the level data.
     */
    private static void parseLevel() {
        // The short at offset 0 is the end bound of the record loop below.
        short recordsEnd = readShortAt(slotRecords, 0);
        byte size = slotRecords[2];
        // A negative size byte leaves gridSize, gridStep and gridBytesPerRow as they were.
        if (size >= 0) {
            gridSize = size;
            gridStep = 1;
            // The division rounds up, so a size of 10 gives 10 / 8 = 1 plus 1 for the remainder 2,
            // which is 2 bytes per row.
            gridBytesPerRow = gridSize / 8;
            int rem = gridSize % 8;
            if (rem > 0) {
                gridBytesPerRow++;
            }
        }
        int offset = 3;
        // Each 12-byte record holds bytes at +0, +1 and +3 and ints at +4 and +8. A record is read
        // whole whenever it starts before the end bound, even if it runs past it.
        while (offset < recordsEnd) {
            byte kind = slotRecords[offset];
            byte link = slotRecords[offset + 1];
            byte flags = slotRecords[offset + 3];
            int uses = readIntAt(slotRecords, offset + 4);
            int mode = readIntAt(slotRecords, offset + 8);
            pushSlot(kind, link, flags, uses, mode);
            offset += 12;
        }
    }

/*
 * Rebuilds game objects from a serialized record stream and saves the game's counters, tables and
 * per-slot records back into static byte buffers. loadObjects walks levelData and respawns each
 * record through Unit.spawnNoPlacement, and loadTables reads the int tables back out of
 * tableBlock. flushCommandsAndSave first drains the queued commands into turnCounter, then
 * picks a save path from campaignStage; that path fills saveBuffer2, slotRecords and
 * tableBlock and ends in packBuffers. All state lives in static fields shared by these
 * methods. saveTables and loadTables must walk the tables in the same order at four bytes per
 * element, or every value after the first mismatch shifts.
 */
    private static int currentScene;
    static int canvasWidthPx;
    private static int[] levelTypes;
	/**
	 * Holds the unit block built by packUnits; it is stored in slot 5 for blockId 1 and in slots
	 * 9–12 for blockIds 2–5.
	 */
    /**
     * Record stream read by loadObjects; its leading short is the byte bound that the record loop
     * checks against.
     */
    private static byte[] levelData;
    /**
     * Saved level bytes: gridCol, gridW and extraB are ints at 1164, 1168 and 1172, followed by
     * every hitCounts value and then every stateFlagsB value, 4 bytes each.
     */
    public static byte[] tableBlock;
    private static int[] recordFlags;
    private static int[] recordModes;
    private static int[] menuOrder;
    private static int[] defendCount;
    private static int[] healCount;
    private static int[] levelTimes;
    private static int[] earnings;
    private static int extraA;
    private static int extraB;
    private static int extraC;
    /**
     * hitCounts holds one int per unitStats row (crops harvested) and stateFlagsB one per unitCosts
     * row, restored from tableBlock unless in sandbox mode.
     */
    private static int[] hitCounts;
    private static int[] stateFlagsB;

    // Rebuilds the units from the serialized object records in levelData.
    private static void loadObjects() {
        // Each record has a 16-byte header (kind at +0, ref short at +1, tint at +3, then flags,
        // mode and group ints at +4, +8 and +12) followed by a payload whose length depends on the
        // kind.
        short count = readShortAt(levelData, 0);
        int i = 2;
        // A record is decoded only while its header starts early enough to end before offset
        // count; reading resumes at offset 2, just past the short holding count.
        while (i + 16 < count) {
            byte kind = levelData[i];
            short ref = readShortAt(levelData, i + 1);
            byte tint = levelData[i + 3];
            int flags = readIntAt(levelData, i + 4);
            int mode = readIntAt(levelData, i + 8);
            int group = readIntAt(levelData, i + 12);
            int payload = i + 16;
            // Kind 4 carries a 2-byte payload holding only the two spawn bytes, so the record is
            // 18 bytes long.
            if (kind == 4) {
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload], levelData[payload + 1]);
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                units[idx].tint = tint;
                i = payload + 2;
            } else if (kind == 3) {
                // Kind 3 keeps its two spawn bytes at the end of a 14-byte payload, at +12 and
                // +13, after the stage bytes and an 8-byte long.
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload + 12], levelData[payload + 12 + 1]);
                units[idx].setFlags(flags);
                units[idx].setGroup(group);
                units[idx].mode = mode;
                byte stage = levelData[payload];
                units[idx].setStage2(levelData[payload + 1]);
                units[idx].setProgress(levelData[payload + 2]);
                units[idx].busy = levelData[payload + 3] == 1;
                // A stage byte of -1 skips the tick restore, leaving counter as spawned.
                if (stage != -1) {
                    units[idx].startCrop(stage, 0, readLongAt(levelData, payload + 4));
                    if (!units[idx].isSelected()) {
                        units[idx].addTicks(0L);
                    }
                    units[idx].setStage2(levelData[payload + 1]);
                    units[idx].advanceProgress();
                    // Rebuilds the accumulated counter from whole progress steps plus leftover
                    // ticks, capped at seven steps; for example with growTimeOf 100, progress 3 and
                    // ticks 40 give 340, while progress 8 gives 800, clamped to 700.
                    long full = (units[idx].progress * Unit.growTimeOf(stage)) + units[idx].ticks;
                    if (full > 7 * Unit.growTimeOf(stage)) {
                        full = 7 * Unit.growTimeOf(stage);
                    }
                    units[idx].counter = (int) full;
                }
                units[idx].setGrowthFrame(units[idx].stage2);
                units[idx].team = 4;
                units[idx].tint = tint;
                i = payload + 14;
            } else if (kind == 2) {
                // Kind 2 reads its spawn bytes at +11 and +12; +1 and +2 hold count and rank, +3
                // to +10 a long, +13 to +16 timeout and +17 skipTick, and the byte at +0 is not
                // read.
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload + 11], levelData[payload + 12]);
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                units[idx].setLevel(levelData[payload + 1]);
                units[idx].setRankAndRedraw(levelData[payload + 2]);
                units[idx].addTicks(readLongAt(levelData, payload + 3));
                units[idx].timeout = readIntAt(levelData, payload + 13);
                units[idx].skipTick = 1 == levelData[payload + 17];
                if (!units[idx].isSelected()) {
                    units[idx].addTicks(0L);
                }
                placeUnit(units[idx]);
                units[idx].placed = true;
                units[idx].tint = tint;
                // Highlighted units carry six extra ints after the base 18 payload bytes, so the
                // payload grows to 42 bytes.
                if (units[idx].isTaskPending()) {
                    units[idx].setTargetInfo(readIntAt(levelData, payload + 18), readIntAt(levelData, payload + 22), readIntAt(levelData, payload + 26), readIntAt(levelData, payload + 30), readIntAt(levelData, payload + 34), readIntAt(levelData, payload + 38));
                    i = payload + 42;
                } else {
                    i = payload + 18;
                }
                // resetUnit runs last, after placement and the optional bounds, so it sees the
                // fully restored unit.
                resetUnit(idx);
            } else if (kind == 1) {
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload], levelData[payload + 1]);
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                // A variant that differs from the spawned one swaps width and height, so the
                // footprint matches the saved variant before placeUnit runs.
                if (units[idx].variant != levelData[payload + 2]) {
                    units[idx].variant = levelData[payload + 2];
                    int temp = units[idx].height;
                    units[idx].height = units[idx].width;
                    units[idx].width = temp;
                }
                units[idx].quantity = levelData[payload + 3];
                units[idx].idleTime = readLongAt(levelData, payload + 4);
                if (!units[idx].isSelected()) {
                    units[idx].idleTime = units[idx].idleTime;
                }
                units[idx].hp = levelData[payload + 12];
                units[idx].state = levelData[payload + 13];
                units[idx].setLevelValue(readIntAt(levelData, payload + 14));
                // placeUnit runs after the dimensions and state are restored but before the
                // variable-length tail is read.
                placeUnit(units[idx]);
                units[idx].placed = true;
                units[idx].tint = tint;
                // The base kind-1 payload is 18 bytes; what follows depends on the type and is
                // either queue entries, two upgrade bytes or nothing.
                int pos = payload + 18;
                if (isSpecialKind(units[idx].typeId)) {
                    if (units[idx].hasWaiting()) {
                        // Each waiting queue entry takes 17 bytes (an int, a byte, an int and an
                        // 8-byte long), so three entries add 51 bytes; slot 0 of each entry is
                        // always set to 1.
                        for (int j = 0; j < units[idx].getQuantity(); j++) {
                            units[idx].queue[j][0] = 1;
                            units[idx].queue[j][1] = readIntAt(levelData, pos);
                            units[idx].queue[j][2] = levelData[pos + 4];
                            units[idx].queue[j][3] = readIntAt(levelData, pos + 5);
                            units[idx].queueTimes[j] = readLongAt(levelData, pos + 9);
                            pos += 17;
                        }
                    }
                    // State 2 starts part 2 on animation 9, and any other state clears it to -1.
                    if (units[idx].state == 2) {
                        units[idx].assignPart(2, 9, -1);
                        i = pos;
                    } else {
                        units[idx].assignPart(2, -1, -1);
                        i = pos;
                    }
                } else {
                    if (hasUpgrade(units[idx].typeId)) {
                        units[idx].setStage(levelData[pos]);
                        units[idx].setReadyCount(levelData[pos + 1]);
                        pos += 2;
                    }
                    i = pos;
                }
            } else if (kind == 6) {
                // Kind 6 uses the full 18-byte payload: the timer int sits at +3, the six flag
                // bytes at +8 to +13, and the timeout int at +14 to +17.
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload], levelData[payload + 1]);
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                units[idx].subState = levelData[payload + 2];
                units[idx].timer = readIntAt(levelData, payload + 3);
                units[idx].timeout = readIntAt(levelData, payload + 14);
                units[idx].stepCounter = levelData[payload + 7];
                units[idx].done = 1 == levelData[payload + 8];
                units[idx].alerted = 1 == levelData[payload + 9];
                units[idx].fast = 1 == levelData[payload + 10];
                units[idx].slow = 1 == levelData[payload + 11];
                units[idx].enraged = 1 == levelData[payload + 12];
                units[idx].skipTick = 1 == levelData[payload + 13];
                placeUnit(units[idx]);
                units[idx].placed = true;
                units[idx].tint = tint;
                i = payload + 18;
            } else if (kind == 9) {
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload], levelData[payload + 1]);
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                placeUnit(units[idx]);
                units[idx].placed = true;
                units[idx].tint = tint;
                // Only type 60 gets a frame chosen from campaignStage: stages 2 and 3 use frame 0,
                // stage 4 uses frame 2, stage 5 uses frame 1, and any other stage keeps the
                // spawned frame.
                if (units[idx] != null && units[idx].parts != null && units[idx].typeId == 60) {
                    if (campaignStage == 2 || campaignStage == 3) {
                        units[idx].parts[0].setFrame(0);
                    }
                    if (campaignStage == 4) {
                        units[idx].parts[0].setFrame(2);
                    }
                    if (campaignStage == 5) {
                        units[idx].parts[0].setFrame(1);
                    }
                }
                i = payload + 2;
            } else if (kind == 7) {
                // Kind 7 carries a 3-byte payload, and here the variant swap happens before the
                // flags are applied.
                int idx = Unit.createAtTile(kind, ref, 0, levelData[payload], levelData[payload + 1]);
                if (units[idx].variant != levelData[payload + 2]) {
                    units[idx].variant = levelData[payload + 2];
                    int temp = units[idx].height;
                    units[idx].height = units[idx].width;
                    units[idx].width = temp;
                }
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                placeUnit(units[idx]);
                units[idx].placed = true;
                units[idx].tint = tint;
                i = payload + 3;
            } else {
                // An unknown kind skips only the 16-byte header, so any payload bytes it has are
                // read as the next record's header.
                i = payload;
            }
        }
    }

    private void loadTables() {
        // The tables must already exist, because their lengths decide how many ints are read and
        // where each table starts.
        initLevelTables();
        byte[] data = tableBlock;
        currentLevel = readIntAt(data, 0);
        // The tables follow currentLevel back to back; for example, with 10 building types,
        // menuOrder starts at byte 44.
        int off2 = 0 + 4;
        for (int i = 0; i < levelStates.length; i++) {
            levelStates[i] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i2 = 0; i2 < menuOrder.length; i2++) {
            menuOrder[i2] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i3 = 0; i3 < unitLevels.length; i3++) {
            unitLevels[i3] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i4 = 0; i4 < attackCount.length; i4++) {
            attackCount[i4] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i5 = 0; i5 < defendCount.length; i5++) {
            defendCount[i5] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i6 = 0; i6 < healCount.length; i6++) {
            healCount[i6] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i7 = 0; i7 < levelTimes.length; i7++) {
            levelTimes[i7] = readIntAt(data, off2);
            off2 += 4;
        }
        // Reading stops after earnings, so the extra values and the two trailing arrays that
        // saveTables appends are not restored here.
        for (int i8 = 0; i8 < earnings.length; i8++) {
            earnings[i8] = readIntAt(data, off2);
            off2 += 4;
        }
    }

    public final void flushCommandsAndSave() {
        // Pending actions are finished before the queue is drained, so their effects are in place
        // before saving.
        if (gameState == 4 || (gameState == 1 && dialogStage == 4)) {
            finishAction();
        }
        // Loops until the queue is empty, consuming one head entry per pass, and only then saves
        // according to campaignStage.
        while (true) {
            if (!isCommandQueueEmpty()) {
                switch (commandType[commandIndex]) {
                    case 1:
                        commandUnit = commandTarget[commandIndex];
                        if (commandUnit != -1) {
                            // A type-1 target whose stage2 is still -1 is removed, and the target
                            // always adds 10 to turnCounter.
                            if (units[commandUnit].stage2 == -1) {
                                removeUnit(commandUnit);
                            }
                            gold += 10;
                            break;
                        }
                        break;
                    case 2:
                        commandUnit = commandTarget[commandIndex];
                        if (commandUnit != -1) {
                            // The refund is the price of the stage that queueTimed stored in
                            // the targeted unit.
                            gold += unitStats[units[commandUnit].stage][1];
                            break;
                        }
                        break;
                    case 4:
                        commandUnit = commandTarget[commandIndex];
                        if (commandUnit != -1) {
                            Unit unit = units[commandUnit];
                            if (unit != null) {
                                // Only type 12 (adds 30) and type 4 (adds 90) change turnCounter;
                                // other types, null units and a -1 target add nothing.
                                if (unit.typeId == 12) {
                                    gold += 30;
                                    break;
                                } else if (unit.typeId == 4) {
                                    gold += 90;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                popQueue();
            } else if (campaignStage == 1) {
                // Stage 1 alone calls saveStage and skips the per-stage flag and timestamp writes;
                // stages 2 to 5 go through saveStageState.
                packUnits();
                saveRecords();
                packGameState();
                saveTables();
                packBuffers();
                finishStage(1);
                return;
            } else if (campaignStage == 2) {
                saveStageState(2);
                finishStage(2);
                return;
            } else if (campaignStage == 3) {
                saveStageState(3);
                finishStage(3);
                return;
            } else if (campaignStage == 4) {
                saveStageState(4);
                finishStage(4);
                return;
            } else if (campaignStage == 5) {
                saveStageState(5);
                finishStage(5);
                return;
            } else {
                return;
            }
        }
    }

    private void saveStageState(int stage) {
        // The three counters take four bytes each at 9, 13 and 17; a stage outside 2 to 5 writes
        // only these before the shared save steps.
        writeNumber(saveBuffer2, 9, playerLevel);
        writeNumber(saveBuffer2, 13, experience);
        writeNumber(saveBuffer2, 17, gold);
        if (stage == 2) {
            // Each later stage moves the flag byte up by one and the timestamp up by eight, so
            // stage 5 uses 56 and 97.
            writeNumber(saveBuffer2, 53, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 73, System.currentTimeMillis());
        } else if (stage == 3) {
            writeNumber(saveBuffer2, 54, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 81, System.currentTimeMillis());
        } else if (stage == 4) {
            writeNumber(saveBuffer2, 55, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 89, System.currentTimeMillis());
        } else if (stage == 5) {
            writeNumber(saveBuffer2, 56, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 97, System.currentTimeMillis());
        }
        packUnits();
        saveRecords();
        packGameState();
        saveTables();
        packBuffers();
    }

    private static void packBuffers() {
        int total = chunk1.length + chunk2.length + chunk3.length + chunk4.length + chunk5.length + chunk6.length + chunk7.length;
        // The buffer is only ever grown, so it can be longer than total and keep stale bytes past
        // the end of the concatenation.
        if (packedBuffer == null || packedBuffer.length < total) {
            packedBuffer = new byte[total];
        }
        // Each chunk starts at the sum of the lengths before it; for example, with chunk1 of 10
        // bytes and chunk2 of 20, chunk3 starts at offset 30.
        int off = 0 + chunk1.length;
        System.arraycopy(chunk1, 0, packedBuffer, 0, chunk1.length);
        int off2 = off + chunk2.length;
        System.arraycopy(chunk2, 0, packedBuffer, off, chunk2.length);
        int off3 = off2 + chunk3.length;
        System.arraycopy(chunk3, 0, packedBuffer, off2, chunk3.length);
        int off4 = off3 + chunk4.length;
        System.arraycopy(chunk4, 0, packedBuffer, off3, chunk4.length);
        int off5 = off4 + chunk5.length;
        System.arraycopy(chunk5, 0, packedBuffer, off4, chunk5.length);
        int off6 = off5 + chunk6.length;
        System.arraycopy(chunk6, 0, packedBuffer, off5, chunk6.length);
        System.arraycopy(chunk7, 0, packedBuffer, off6, chunk7.length);
    }

    private static void saveTables() {
        // The size is four bytes for each of three fixed values and each row of unitStats and
        // unitCosts, plus 1164; for example, 20 and 20 rows give 172 + 1164 = 1336.
        int total = ((3 + unitStats.length + unitCosts.length) << 2) + 1164;
        // An existing block that is at least total bytes long is reused as is.
        if (tableBlock == null || total > tableBlock.length || total > tableBlock.length + 100) {
            tableBlock = new byte[total];
        }
        byte[] data = tableBlock;
        // The writes follow loadTables field for field, so changing the order or size of any table
        // here means changing loadTables too.
        writeNumber(data, 0, currentLevel);
        int off2 = 0 + 4;
        for (int i = 0; i < levelStates.length; i++) {
            writeNumber(data, off2, levelStates[i]);
            off2 += 4;
        }
        for (int i2 = 0; i2 < menuOrder.length; i2++) {
            writeNumber(data, off2, menuOrder[i2]);
            off2 += 4;
        }
        for (int i3 = 0; i3 < unitLevels.length; i3++) {
            writeNumber(data, off2, unitLevels[i3]);
            off2 += 4;
        }
        for (int i4 = 0; i4 < attackCount.length; i4++) {
            writeNumber(data, off2, attackCount[i4]);
            off2 += 4;
        }
        for (int i5 = 0; i5 < defendCount.length; i5++) {
            writeNumber(data, off2, defendCount[i5]);
            off2 += 4;
        }
        for (int i6 = 0; i6 < healCount.length; i6++) {
            writeNumber(data, off2, healCount[i6]);
            off2 += 4;
        }
        for (int i7 = 0; i7 < levelTimes.length; i7++) {
            writeNumber(data, off2, levelTimes[i7]);
            off2 += 4;
        }
        for (int i8 = 0; i8 < earnings.length; i8++) {
            writeNumber(data, off2, earnings[i8]);
            off2 += 4;
        }
        // These values and the two arrays after them are written after earnings, at the tail of
        // the block, which starts at byte 1164 where the farm's load reads it.
        off2 = 1164;
        writeNumber(data, off2, extraC);
        int off3 = off2 + 4;
        writeNumber(data, off3, extraA);
        int off4 = off3 + 4;
        writeNumber(data, off4, extraB);
        int i9 = off4 + 4;
        for (int i10 = 0; i10 < hitCounts.length; i10++) {
            writeNumber(data, i9, hitCounts[i10]);
            i9 += 4;
        }
        for (int i11 = 0; i11 < stateFlagsB.length; i11++) {
            writeNumber(data, i9, stateFlagsB[i11]);
            i9 += 4;
        }
    }

    // Layout: total length (short), grid size (byte), then 12 bytes per slot.
    private static void saveRecords() {
        // Holds 12 bytes for each slot plus the 3-byte header; for example, 5 slots need 63 bytes.
        int total = getSlotCount() * 12 + 3;
        // Reallocates when the buffer is missing, too small, or more than 100 bytes larger than
        // needed, keeping its length between total and total + 100.
        if (slotRecords == null || slotRecords.length < total || slotRecords.length > total + 100) {
            slotRecords = new byte[total];
        }
        byte[] data = slotRecords;
        // The stored length is total, not the array length, so a reader can ignore any slack bytes
        // at the end.
        writeShort(data, 0, (short) total);
        writeNumber(data, 2, (byte) gridSize);
        int pos = 3;
        for (int i = 0; i < getSlotCount(); i++) {
            // Each slot is stored as kind byte, cellLinks short, flags byte, then the two ints at
            // +4 and +8; the casts truncate values that do not fit in a byte or short.
            writeNumber(data, pos, (byte) recordKinds[wrapSlotIndex(i)]);
            // Kind 7 links are stored without the 0x48 that pushSlot adds back when parseLevel loads them.
            writeShort(data, pos + 1, (short) (cellLinks[wrapSlotIndex(i)] - (recordKinds[wrapSlotIndex(i)] != 7 ? 0 : 0x48)));
            writeNumber(data, pos + 3, (byte) recordFlags[wrapSlotIndex(i)]);
            writeNumber(data, pos + 4, ammoCount[wrapSlotIndex(i)]);
            writeNumber(data, pos + 8, recordModes[wrapSlotIndex(i)]);
            pos += 12;
        }
    }

    private static void clearSaveFlag(int stage) {
        // Maps stages 2 to 5 to the same flag bytes 53 to 56 that saveStageState sets; any other
        // stage writes nothing.
        int off = stage == 2 ? 53 : stage == 3 ? 54 : stage == 4 ? 55 : stage == 5 ? 56 : -1;
        if (off != -1) {
            writeNumber(saveBuffer2, off, (byte) 0);
        }
        // This tests campaignStage, not the argument, so hasSave stays set whenever the campaign
        // is at stage 1, whatever stage was cleared.
        if (campaignStage != 1) {
            hasSave = false;
        }
    }


    /**
     * Ends a save: the packed blocks go into the slot table for the stage, and the table is written
     * to store "Q".
     */
    private static void finishStage(int stage) {
        saveLevelBlock(stage);
        writeSaveData();
    }
/*
 * Keeps the game's global state in static fields and persists it through MIDP record stores.
 * packGameState and packUnits flatten the globals and the unit array into byte blocks.
 * saveLevelBlock copies those blocks into the twelve-slot table slotBlocks through storeLevelBlock,
 * and writeSaveData joins that table and unitFlags into the single record of store "Q".
 * loadSaveData rebuilds the table from that record, and selectLevelPack points the working buffers
 * back at the stored slots. clearRecords must run before any slot is touched, because slotBlocks
 * starts out null.
 */
	static int canvasHeightPx;
	private static short[][] costTable;
	private static boolean cameraMoved;
	private static int holdFrames;
	public static int pointerStartY;
	private static byte[] profileBlock;
	/**
	 * The twelve persisted blocks, indexed by slot number minus one; a null entry is an empty slot
	 * and is written as a zero length.
	 */
	private static byte[][] slotBlocks;
	/**
	 * Set by clearRecords; selectLevelPack refuses to restore anything until the table has been
	 * created.
	 */
	private static boolean saveTableReady;
	/**
	 * True once a save or load has filled the table; writeSaveData deletes the store first when it
	 * is false.
	 */
	private static boolean isContinueAvailable;
    /**
     * Flags for the extra entry: [0] is set when that entry is chosen, which hides its marker, and
     * [1] is set on leaving its page.
     */
	/**
	 * Raw bytes appended after the twelve blocks in the saved record; the load and the write must
	 * agree on its length.
	 */
	private static byte[] unitFlags = new byte[2];
	private static String menuLabel;
	private static int offsetB;
	private static int offsetC;

    // Packs the global game state into the fixed-size 234-byte block.
    private static void packGameState()
    {
        // Reallocates only when the existing block is missing or has a different size. Bytes the
        // code below does not write (29–34, 53–56, 73–104) therefore keep whatever the previous
        // pack or a loaded block left there.
        if(saveBuffer2 == null || saveBuffer2.length != 234)
            saveBuffer2 = new byte[234];
        // The long timestamp takes bytes 0–7, which is why the demo flag goes at byte 8 and the
        // 4-byte ints start at 9.
        writeLong(saveBuffer2, 0, System.currentTimeMillis());
        if(demoMode)
            writeNumber(saveBuffer2, 8, (byte)1);
        else
            writeNumber(saveBuffer2, 8, (byte)0);
        writeNumber(saveBuffer2, 9, playerLevel);
        writeNumber(saveBuffer2, 13, experience);
        writeNumber(saveBuffer2, 17, gold);
        writeNumber(saveBuffer2, 21, actionState);
        writeNumber(saveBuffer2, 25, actionX);
        // The four group offsets take bytes 57–72, four bytes each.
        writeNumber(saveBuffer2, 57, groupOffset1);
        writeNumber(saveBuffer2, 61, groupOffset2);
        writeNumber(saveBuffer2, 65, groupOffset3);
        writeNumber(saveBuffer2, 69, groupOffset4);
        writeNumber(saveBuffer2, 35, ended ? (byte)1 : (byte)0);
        // Cursor bytes 36–43 are refreshed only when ended is set; otherwise they keep their
        // previous content.
        if(ended)
        {
            writeNumber(saveBuffer2, 36, cursorCol);
            writeNumber(saveBuffer2, 40, cursorRow);
        }
        // One byte per boolean in bytes 44–52. The write order differs from the offset order, so
        // keep the offsets, not the order, when changing the layout.
        writeNumber(saveBuffer2, 44, fogEnabled ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 47, hasBuiltFarm ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 48, fastMode ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 45, hasBuiltMine ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 46, hasBuiltPort ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 49, allowDiagonal ? (byte)1 : (byte)0);
        if(allowRetreat)
            writeNumber(saveBuffer2, 50, (byte)1);
        else
            writeNumber(saveBuffer2, 50, (byte)0);
        if(allowCapture)
            writeNumber(saveBuffer2, 51, (byte)1);
        else
            writeNumber(saveBuffer2, 51, (byte)0);
        if(allowRepeat)
            writeNumber(saveBuffer2, 52, (byte)1);
        else
            writeNumber(saveBuffer2, 52, (byte)0);
        // actionCode takes one byte at 105, then unstartedJobBits, offsetB and offsetC take 4 bytes each at
        // 106–117, and the counters follow.
        writeNumber(saveBuffer2, 105, actionCode);
        writeNumber(saveBuffer2, 106, unstartedJobBits);
        writeNumber(saveBuffer2, 110, offsetB);
        writeNumber(saveBuffer2, 114, offsetC);
        for(int index = 0; index < achievementProgress.length; index++)
            writeNumber(saveBuffer2, 118 + index * 4, achievementProgress[index]);

    }

    // Serializes all units: first computes the buffer size, then writes each unit's record.
    private static void packUnits()
    {
        // The first pass only sizes the buffer, starting with the 2-byte length header.
        int length = 2;
        if(units != null)
        {
            for(int i = 0; i < units.length; i++)
            {
                if(units[i] == null)
                    continue;
                // This skip rule must match the one in the writing pass exactly; if the two passes
                // disagree, the offsets overrun or undershoot the allocated array.
                if(campaignStage == 1 && units[i].typeId == 30 && cameraMoved)
                    continue;
                // Every counted unit adds 16 bytes for the common header, and its kind adds a tail
                // on top. For example, one kind-4 unit and one kind-2 unit without timers give 2 +
                // 18 + 34 = 54 bytes.
                length += 16;
                if(units[i].kind == 4)
                    length += 2;
                else
                if(units[i].kind == 3)
                    length += 14;
                else
                if(units[i].kind == 2)
                {
                    // Kind 2 uses an 18-byte tail, plus 24 bytes for six 4-byte timers when they
                    // exist.
                    if(units[i].isTaskPending())
                        length += 42;
                    else
                        length += 18;
                }
                else if(units[i].kind == 1)
                {
                    length += 18;
                    // Special kind-1 units reserve 17 bytes per queued order, counted by quantity.
                    // The writing pass emits one entry per queue slot whose flag is 1, so the two
                    // counts must be equal. For example, quantity 2 gives 16 + 18 + 34 = 68 bytes.
                    if(isSpecialKind(units[i].typeId) && units[i].hasWaiting())
                        length += units[i].quantity * 17;
                    else
                    if(hasUpgrade(units[i].typeId))
                        length += 2;
                } else
                if(units[i].kind == 6)
                    length += 18;
                else
                if(units[i].kind == 9)
                    length += 2;
                else
                if(units[i].kind == 7)
                    length += 3;
            }

        }
        levelData = new byte[length];
        // The header holds the total length as a short, so the (short) cast keeps only the low 16
        // bits of larger totals.
        writeShort(levelData, 0, (short) levelData.length);
        int offset = 2;
        if(units != null)
        {
            for(int i = 0; i < units.length; i++)
            {
                if(units[i] == null)
                    continue;
                if(campaignStage == 1 && units[i].typeId == 30 && cameraMoved)
                    continue;
                if(units[i].kind == 4 || units[i].kind == 3 || units[i].kind == 2 || units[i].kind == 1 || units[i].kind == 6 || units[i].kind == 9 || units[i].kind == 7)
                {
                    // Header layout: kind at byte 0, typeId as a short at 1–2, tint at 3, flags at
                    // 4–7, mode at 8–11 and group at 12–15.
                    writeNumber(levelData, offset, units[i].kind);
                    writeShort(levelData, offset + 1, (short)units[i].typeId);
                    writeNumber(levelData, offset + 3, units[i].tint);
                    writeNumber(levelData, offset + 4, units[i].flags);
                    writeNumber(levelData, offset + 8, units[i].mode);
                    writeNumber(levelData, offset + 12, units[i].group);
                    offset += 16;
                }
                if(units[i].kind == 4)
                {
                    writeNumber(levelData, offset, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[i].tileY);
                    offset += 2;
                } else
                if(units[i].kind == 3)
                {
                    // Kind 3 tail: stage, stage2, progress and busy at bytes 0–3, ticks in the 8
                    // bytes 4–11, then the tile coordinates at 12–13.
                    writeNumber(levelData, offset, (byte)units[i].stage);
                    writeNumber(levelData, offset + 1, units[i].stage2);
                    writeNumber(levelData, offset + 2, (byte)units[i].progress);
                    writeNumber(levelData, offset + 3, units[i].busy ? (byte)1 : (byte)0);
                    writeLong(levelData, offset + 4, units[i].ticks);
                    writeNumber(levelData, offset + 12, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 13, (byte)units[i].tileY);
                    offset += 14;
                } else
                if(units[i].kind == 2)
                {
                    // Kind 2 tail: speedA at 0 and count at 1 (written out of order), rank at 2,
                    // ticks at 3–10, tiles at 11–12, timeout at 13–16 and skipTick at 17.
                    writeNumber(levelData, offset + 1, (byte)units[i].level);
                    writeNumber(levelData, offset, units[i].speedA);
                    writeNumber(levelData, offset + 2, (byte)units[i].workStage);
                    writeLong(levelData, offset + 3, units[i].ticks);
                    writeNumber(levelData, offset + 11, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 12, (byte)units[i].tileY);
                    writeNumber(levelData, offset + 13, units[i].timeout);
                    if(units[i].skipTick)
                        writeNumber(levelData, offset + 17, (byte)1);
                    else
                        writeNumber(levelData, offset + 17, (byte)0);
                    if(units[i].isTaskPending())
                    {
                        // The six timers fill bytes 18–41, 4 bytes each, which matches the 42
                        // counted in the sizing pass.
                        writeNumber(levelData, offset + 18, units[i].targetInfo[0]);
                        writeNumber(levelData, offset + 22, units[i].targetInfo[1]);
                        writeNumber(levelData, offset + 26, units[i].targetInfo[2]);
                        writeNumber(levelData, offset + 30, units[i].targetInfo[3]);
                        writeNumber(levelData, offset + 34, units[i].targetInfo[4]);
                        writeNumber(levelData, offset + 38, units[i].targetInfo[5]);
                        offset += 42;
                    } else
                    {
                        offset += 18;
                    }
                } else
                if(units[i].kind == 1)
                {
                    // Kind 1 tail: tiles, variant and quantity at 0–3, idleTime at 4–11, hp at 12,
                    // state at 13 and getCount() at 14–17.
                    writeNumber(levelData, offset, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[i].tileY);
                    writeNumber(levelData, offset + 2, (byte)units[i].variant);
                    writeNumber(levelData, offset + 3, (byte)units[i].quantity);
                    writeLong(levelData, offset + 4, units[i].idleTime);
                    writeNumber(levelData, offset + 12, (byte)units[i].hp);
                    writeNumber(levelData, offset + 13, (byte)units[i].state);
                    writeNumber(levelData, offset + 14, units[i].getLevelValue());
                    offset += 18;
                    if(isSpecialKind(units[i].typeId))
                    {
                        if(units[i].hasWaiting())
                        {
                            // Only queue slots flagged 1 are written. Each entry takes 17 bytes:
                            // field 1 at 0–3, field 2 at 4, field 3 at 5–8 and queueTimes at 9–16.
                            for(int entry = 0; entry < units[i].queue.length; entry++)
                                if(units[i].queue[entry][0] == 1)
                                {
                                    writeNumber(levelData, offset, units[i].queue[entry][1]);
                                    writeNumber(levelData, offset + 4, (byte)units[i].queue[entry][2]);
                                    writeNumber(levelData, offset + 5, units[i].queue[entry][3]);
                                    writeLong(levelData, offset + 9, units[i].queueTimes[entry]);
                                    offset += 17;
                                }

                        }
                    } else
                    if(hasUpgrade(units[i].typeId))
                    {
                        // Units that are not special but have an upgrade store their stage and
                        // work time as one byte each.
                        writeNumber(levelData, offset, (byte)units[i].getStage());
                        writeNumber(levelData, offset + 1, (byte)units[i].getReadyCount());
                        offset += 2;
                    }
                } else
                if(units[i].kind == 6)
                {
                    // Kind 6 tail: tiles and subState at 0–2, timer at 3–6, stepCounter at 7, six
                    // booleans at 8–13 and timeout at 14–17.
                    writeNumber(levelData, offset, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[i].tileY);
                    writeNumber(levelData, offset + 2, (byte)units[i].subState);
                    writeNumber(levelData, offset + 3, units[i].timer);
                    writeNumber(levelData, offset + 7, (byte)units[i].stepCounter);
                    writeNumber(levelData, offset + 14, units[i].timeout);
                    if(units[i].done)
                        writeNumber(levelData, offset + 8, (byte)1);
                    else
                        writeNumber(levelData, offset + 8, (byte)0);
                    if(units[i].alerted)
                        writeNumber(levelData, offset + 9, (byte)1);
                    else
                        writeNumber(levelData, offset + 9, (byte)0);
                    if(units[i].fast)
                        writeNumber(levelData, offset + 10, (byte)1);
                    else
                        writeNumber(levelData, offset + 10, (byte)0);
                    if(units[i].slow)
                        writeNumber(levelData, offset + 11, (byte)1);
                    else
                        writeNumber(levelData, offset + 11, (byte)0);
                    if(units[i].enraged)
                        writeNumber(levelData, offset + 12, (byte)1);
                    else
                        writeNumber(levelData, offset + 12, (byte)0);
                    if(units[i].skipTick)
                        writeNumber(levelData, offset + 13, (byte)1);
                    else
                        writeNumber(levelData, offset + 13, (byte)0);
                    offset += 18;
                } else
                if(units[i].kind == 9)
                {
                    writeNumber(levelData, offset, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[i].tileY);
                    offset += 2;
                } else
                if(units[i].kind == 7)
                {
                    writeNumber(levelData, offset, (byte)units[i].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[i].tileY);
                    writeNumber(levelData, offset + 2, (byte)units[i].variant);
                    offset += 3;
                }
            }

        }
    }

    // Copies data into the 1-based block slot, reusing the existing array when the size matches.
    private static void storeLevelBlock(int slot, byte data[])
    {
        // Slot is 1-based, so only values 1–12 are valid. data must be non-null, because its
        // length is read.
        if(slotBlocks[slot - 1] != null && slotBlocks[slot - 1].length == data.length)
        {
            System.arraycopy(data, 0, slotBlocks[slot - 1], 0, data.length);
            return;
        }
        // When the sizes differ, the slot gets a fresh copy, so later changes to the caller's
        // buffer never reach the stored block.
        slotBlocks[slot - 1] = null;
        byte[] buffer = new byte[data.length];
        System.arraycopy(data, 0, buffer, 0, data.length);
        slotBlocks[slot - 1] = buffer;
    }

    /**
     * Resets the table to twelve empty slots and marks it as created. Continue data counts as
     * absent until a save or load fills it.
     */
    private static void clearRecords()
    {
        slotBlocks = new byte[12][];
        saveTableReady = true;
        isContinueAvailable = false;
    }

    // Reads the 12 length-prefixed blocks and the unit flags from record store "Q".
    private static boolean loadSaveData()
    {
        // Clearing first means any failure below leaves an empty table, with continue data marked
        // absent.
        clearRecords();
        try
        {
            RecordStore store;
            int count;
            // Exactly one record is expected. A store created fresh here has zero records, so the
            // method returns false.
            if((count = (store = RecordStore.openRecordStore("Q", true)).getNumRecords()) != 1)
            {
                store.closeRecordStore();
                return false;
            }
            byte[] buffer = store.getRecord(1);
            int offset = 0;
            for(int i = 0; i < 12; i++)
            {
                int length;
                // Each block is prefixed by a little-endian 4-byte length; zero marks an empty
                // slot, matching what writeSaveData writes for nulls.
                if((length = (buffer[offset++] & 0xff) | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset++] & 0xff) << 24) != 0)
                {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, offset, data, 0, length);
                    offset += length;
                    slotBlocks[i] = data;
                } else
                {
                    slotBlocks[i] = null;
                }
            }

            // unitFlags is filled from the bytes that follow the twelve blocks.
            for(int i = 0; i < unitFlags.length; i++)
                unitFlags[i] = buffer[offset++];

            store.closeRecordStore();
            // With all slots empty, the record holds only 48 bytes of length headers plus the
            // flags. Continue data is assumed only when the record exceeds 50 bytes.
            if(buffer.length > 50)
                isContinueAvailable = true;
            else
                isContinueAvailable = false;
            return true;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        return false;
    }

    // Writes the 12 blocks (each prefixed with its little-endian length) and the unit flags to record store "Q".
    public static void writeSaveData()
    {
        // Deleting also calls clearRecords, which replaces the in-memory table. The record written
        // afterwards then contains only empty slots and the flags.
        if(!isContinueAvailable)
            deleteSaveData();
        // Each slot costs 4 header bytes plus its data. For example, slots holding 10 and 234
        // bytes give 48 + 244 = 292 bytes before the flags.
        int totalLen = 0;
        for(int i = 0; i < 12; i++)
        {
            if(slotBlocks[i] != null)
                totalLen += slotBlocks[i].length;
            totalLen += 4;
        }

        byte[] buffer = new byte[totalLen + unitFlags.length];
        int pos = 0;
        for(int i = 0; i < 12; i++)
        {
            byte data[];
            if((data = slotBlocks[i]) != null)
            {
                int len = data.length;
                buffer[pos++] = (byte)len;
                buffer[pos++] = (byte)(len >>> 8);
                buffer[pos++] = (byte)(len >>> 16);
                buffer[pos++] = (byte)(len >>> 24);
                System.arraycopy(data, 0, buffer, pos, len);
                pos += len;
            } else
            {
                buffer[pos++] = 0;
                buffer[pos++] = 0;
                buffer[pos++] = 0;
                buffer[pos++] = 0;
            }
        }

        for(int i = 0; i < unitFlags.length; i++)
            buffer[pos++] = unitFlags[i];

        try
        {
            RecordStore store;
            // Record 1 is created empty when the store has no records, so the setRecord call below
            // always has a target.
            if((store = RecordStore.openRecordStore("Q", true)).getNumRecords() < 1)
                store.addRecord(null, 0, 0);
            store.setRecord(1, buffer, 0, buffer.length);
            store.closeRecordStore();
            return;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Points the working buffers at stored slots. blockId 0 restores slot 1 only, and blockId 1
     * restores slots 1, 2, 3, 5, 6 and 7. blockIds 2–5 restore slots 2, 3, 6 and 7, plus slot 7 +
     * blockId into levelData when that blockId's flag is set. Every path returns false, so the
     * effect lies entirely in the fields assigned.
     */
    private static boolean selectLevelPack(int blockId)
    {
        if(!saveTableReady || !isContinueAvailable)
            return false;
        if(blockId == 0)
            profileBlock = slotBlocks[1 - 1];
        else
        if(blockId == 1)
        {
            profileBlock = slotBlocks[1 - 1];
            saveBuffer2 = slotBlocks[2 - 1];
            slotRecords = slotBlocks[3 - 1];
            levelData = slotBlocks[5 - 1];
            tableBlock = slotBlocks[6 - 1];
            packedBuffer = slotBlocks[7 - 1];
        } else
        if(blockId == 2)
        {
            saveBuffer2 = slotBlocks[2 - 1];
            slotRecords = slotBlocks[3 - 1];
            tableBlock = slotBlocks[6 - 1];
            packedBuffer = slotBlocks[7 - 1];
            // The assignment inside the condition updates hasSave even when the flag is clear, so
            // a stale true value is reset.
            if(hasSave = isFlagSet(2))
                levelData = slotBlocks[9 - 1];
        } else
        if(blockId == 3)
        {
            saveBuffer2 = slotBlocks[2 - 1];
            slotRecords = slotBlocks[3 - 1];
            tableBlock = slotBlocks[6 - 1];
            packedBuffer = slotBlocks[7 - 1];
            if(hasSave = isFlagSet(3))
                levelData = slotBlocks[10 - 1];
        } else
        if(blockId == 4)
        {
            saveBuffer2 = slotBlocks[2 - 1];
            slotRecords = slotBlocks[3 - 1];
            tableBlock = slotBlocks[6 - 1];
            packedBuffer = slotBlocks[7 - 1];
            if(hasSave = isFlagSet(4))
                levelData = slotBlocks[11 - 1];
        } else
        if(blockId == 5)
        {
            saveBuffer2 = slotBlocks[2 - 1];
            slotRecords = slotBlocks[3 - 1];
            tableBlock = slotBlocks[6 - 1];
            packedBuffer = slotBlocks[7 - 1];
            if(hasSave = isFlagSet(5))
                levelData = slotBlocks[12 - 1];
        }
        return false;
    }

    /**
     * Mirrors selectLevelPack slot for slot. Every buffer it stores must be non-null, because
     * storeLevelBlock reads its length.
     */
    private static void saveLevelBlock(int blockId)
    {
        if(slotBlocks == null)
            clearRecords();
        if(blockId == 0)
        {
            // blockId 0 saves slot 1 only and leaves the continue flag unchanged; every other
            // blockId sets it.
            storeLevelBlock(1, profileBlock);
            return;
        }
        if(blockId == 1)
        {
            storeLevelBlock(1, profileBlock);
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, slotRecords);
            storeLevelBlock(5, levelData);
            storeLevelBlock(6, tableBlock);
            storeLevelBlock(7, packedBuffer);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 2)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, slotRecords);
            storeLevelBlock(6, tableBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(9, levelData);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 3)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, slotRecords);
            storeLevelBlock(6, tableBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(10, levelData);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 4)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, slotRecords);
            storeLevelBlock(6, tableBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(11, levelData);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 5)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, slotRecords);
            storeLevelBlock(6, tableBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(12, levelData);
            isContinueAvailable = true;
        }
    }

    /**
     * The in-memory table is cleared before the delete, so it ends up empty even when the delete
     * throws, for example when the store does not exist.
     */
    private static void deleteSaveData()
    {
        clearRecords();
        try
        {
            RecordStore.deleteRecordStore("Q");
            return;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Opens or creates store "QTEMP" and returns the first byte of record slot. The result is -1 when
     * the store is empty or any exception occurs.
     */
    private static byte readTempByte(int slot)
    {
        byte value = -1;
        try
        {
            RecordStore store;
            if((store = RecordStore.openRecordStore("QTEMP", true)).getNumRecords() != 0)
            {
                byte[] buffer;
                value = (buffer = store.getRecord(slot))[0];
            }
            store.closeRecordStore();
           return value;
        }
        catch(Exception _ex) { }
        return -1;
    }

    /**
     * Writes one byte to record 1 or 2 of "QTEMP". Positions of 3 or more are rejected up front,
     * and position 0 or below makes setRecord throw, which is caught and returns false.
     */
    private static boolean storeFlag(int position, byte value)
    {
        if(position >= 3)
            return false;
        try
        {
            RecordStore store = RecordStore.openRecordStore("QTEMP", true);
            byte[] buffer = new byte[1];
            // On first use both records are created holding a single zero byte, so either ID can
            // be written afterwards.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(buffer, 0, buffer.length);
                store.addRecord(buffer, 0, buffer.length);
            }
            buffer[0] = value;
            store.setRecord(position, buffer, 0, buffer.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        return false;
    }

    /**
     * Derives coordinates from panelWidth and boardHeight. For example, with panelWidth 10 and
     * boardHeight 8: fadeLevel = 280, worldLimitY = 256, originY = 80 + 6 * 8 = 128, mapTilesX =
     * 200, mapTilesY = 176 and mapSize = 48. anchorPoints is then {80, 128, 200, 128}.
     */
    private static void setupLevel(int cols)
    {
        campaignStage = cols;
        actionCode = 12;
        fadeLevel = 160 + panelWidth * actionCode;
        worldLimitY = 160 + boardHeight * actionCode;
        originX = 80;
        originY = 80 + (actionCode >> 1) * boardHeight;
        mapTilesX = 80 + actionCode * panelWidth;
        mapTilesY = 80 + actionCode * boardHeight;
        mapSize = actionCode << 2;
        anchorPoints = (new int[] {
            originX, originY, mapTilesX, originY
        });
    }

    /**
     * Group ids 2–5 select groupOffset1–4, and any other id changes nothing. The state block is
     * repacked either way so bytes 57–72 stay current; packGameState needs counters to be
     * non-null.
     */
    private static void setLevelEntry(int groupId, int value)
    {
        switch(groupId)
        {
        case 2:
            groupOffset1 = value;
            break;

        case 3:
            groupOffset2 = value;
            break;

        case 4:
            groupOffset3 = value;
            break;

        case 5:
            groupOffset4 = value;
            break;
        }
        packGameState();
    }

    /**
     * Index 0 is kept; every other unit slot is emptied.
     */
    private static void clearUnits()
    {
        for(int i = 1; i < units.length; i++)
            units[i] = null;

    }

    /**
     * Reads the application property into menuLabel, which is overwritten even when the property
     * is absent. The result is true only for a non-null value other than "0", and false on any
     * exception.
     */
    private static boolean loadRedeemCode()
    {
        try
        {
            if((menuLabel = ((MIDlet)GameMidlet.midlet).getAppProperty("REDEEM-CODE")) == null)
                return false;
            if(menuLabel.equals("0"))
                return false;
            return true;
        }
        catch(Exception _ex)
        {
        }
        return false;
    }

/*
 * Drives the game's main menu and its sub-screens from one four-phase handler, runPhase, which
 * keeps all of its state in static fields. Phase 0 loads the menu images and game tables and
 * builds the entry list as two parallel arrays. Phase 1 reads held input and moves between screens
 * through setScreen, or hands off through scheduleAction. Phase 2 paints whichever screen
 * currentScreen names, and phase 3 drops the menu's buffers. Phase 0 must run before phases 1 and
 * 2, because they index menuItemTypes and menuItemTexts, which only phase 0 creates. findLocaleIndex
 * separately matches the device locale against a list of two-letter codes, treating some pairs of
 * codes as equivalent.
 */
/**
 * Canvas that also implements Runnable; the menu code shown uses static fields only, so menu state
 * is shared across every instance.
 */
    private static boolean stateFlag;
    /**
     * Selects the branch of both the update switch and the draw switch. State 1 is the pause menu
     * and is handled before anything else in both phases.
     */
    /**
     * Current state. setState copies the old value into dialogStage before it overwrites this one.
     */
    /**
     * closeMessage compares this with 3 to decide whether a type 1 message counts as closed.
     */
    public static int gameState;
    private static int lastGameState;
    private static Sprite faceSprite;
    private static int stepLimit;
    private static boolean holdFlag;
    private static byte[] dataBlock;
    private static byte[] extraBlock;
    private static short[][] counterLimits;
    private static short[][] levelTable;
    private static boolean gameOverFlag;
    private static int timerValue;
    private static int delayValue;
    public static int selectionValue;
    private static int animFrame2;
    private static int resetCounter;
    private static boolean isPainting;
    private static boolean isInitialized;
    public static byte[] sharedBuffer;
    /**
     * 1 when a saved game can be continued, else 0; it decides whether the main menu offers entry
     * type 1 or 2 and how many rows the options screen has.
     */
    private static int hasContinue;
    /**
     * Index of the sub-screen that phases 1 and 2 switch on, such as 0 for the main list, 3 for
     * options and 8 for the about screen.
     */
    private static int currentScreen;
    /**
     * Screen shown before the last setScreen call; setScreen reads it to choose the cursor row
     * when entering a new screen.
     */
    private static int previousScreen;
    /**
     * Cursor. On the main list it is an entry index; on the confirm screens, 10 selects the first
     * option and 11 the second.
     */
    private static int mainMenuCursor;
    private static boolean exitLevelPending;
    /**
     * Text id of each main menu entry, kept in step with menuItemTypes by index.
     */
    private static int[] menuItemTexts;
    /**
     * Action code of each entry: 0 start, 1 continue, 2 new game, 3 extra page, 4 and 5 options
     * dialogs, 6 options screen, 7 level info, 9 exit.
     */
    private static int[] menuItemTypes;
    private static int menuItemCount;
    /**
     * Index of the first of the four visible main menu rows.
     */
    private static int menuTopRow;
    private static String label;
    /**
     * Page shown on screen 5, kept within 1 to 5 by the input handler.
     */
    private static int helpPage;
    private static boolean isConfirmingNew;
    private static boolean isConfirmingContinue;
    /**
     * Action code of the entry that was selected when the main list was left, used to put the
     * cursor back on it.
     */
    private static int savedItemType;
    private static boolean isReturningFromGame;
    /**
     * Highlighted row of whichever menu is active, shared by updateLanguageSelect, openPauseMenu and
     * drawScreenState.
     */
    /**
     * Row cursor on the options screen, 0 to 3 when a continue exists and 0 to 2 otherwise.
     */
    private static byte highlightedRow;

    /* Main menu handler: phase 0 sets up, 1 handles input, 2 paints, 3 releases. */
    private void updateMainMenu(int phase) {
        // Both flags are raised on every call, whatever the phase.
        isPainting = true;
        isInitialized = true;
        if (phase == 0) {
            lastTickTime = 0L;
            // Images are only loaded if missing, so re-entering the menu reuses what is still
            // cached.
            if (backgroundSprite == null || cacheImage == null) {
                try {
                    setArchiveName("/19");
                    if (cacheImage == null) {
                        byte[] imageData = decodeLzmaBlock(1);
                        cacheImage = Image.createImage(imageData, 0, imageData.length);
                    }

                    if (backgroundSprite == null) {
                        backgroundSprite = loadLayer(0);
                    }

                    // Closes the stream opened by setArchiveName before the next resource is loaded.
                    resetStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Eight slots fit the largest list: entries 0, 1 or 2, 3, 4, 5, 6, 7 and 9 make eight.
            menuItemTypes = new int[8];
            menuItemTexts = new int[8];
            menuItemCount = 0;
            if (saveTableReady == false) {
                loadSaveData();
            }

            // The continue flag is copied so that later screens can clear it without touching
            // isContinueAvailable.
            hasContinue = isContinueAvailable ? 1 : 0;
            // The first row is always start; the second is continue if a save exists, else new
            // game.
            menuItemTexts[menuItemCount] = 7;
            menuItemTypes[menuItemCount++] = 0;
            if (hasContinue > 0) {
                menuItemTexts[menuItemCount] = 9;
                menuItemTypes[menuItemCount++] = 1;
            } else {
                menuItemTexts[menuItemCount] = 8;
                menuItemTypes[menuItemCount++] = 2;
            }

            if (loadRedeemCode()) {
                menuItemTexts[menuItemCount] = 97;
                menuItemTypes[menuItemCount++] = 3;
            }

            if (PromoScreen.isSupported() && menuOpen) {
                menuItemTexts[menuItemCount] = 33;
                menuItemTypes[menuItemCount++] = 4;
            }

            if (PromoScreen.isEnabled()) {
                menuItemTexts[menuItemCount] = 92;
                menuItemTypes[menuItemCount++] = 5;
            }

            menuItemTexts[menuItemCount] = 10;
            menuItemTypes[menuItemCount++] = 6;
            /* With only four entries, the item with label 33 is moved below the label 10 item */
            if (4 == menuItemCount && menuItemTexts[menuItemCount - 2] == 33) {
                menuItemTexts[menuItemCount - 2] = 10;
                menuItemTypes[menuItemCount - 2] = 6;
                menuItemTexts[menuItemCount - 1] = 33;
                menuItemTypes[menuItemCount - 1] = 4;
            }

            menuItemTexts[menuItemCount] = 13;
            menuItemTypes[menuItemCount++] = 7;
            menuItemTexts[menuItemCount] = 32;
            menuItemTypes[menuItemCount++] = 9;
            menuTopRow = 0;
            currentScreen = 0;
            previousScreen = 0;
            gameOverFlag = false;
            // When previousScene is 9, the cursor opens on the type 4 entry; if there is none, the loop
            // leaves mainMenuCursor unchanged.
            if (previousScene == 9) {
                for (int index = 0; index < menuItemTypes.length; index++) {
                    if (menuItemTypes[index] == 4) {
                        mainMenuCursor = index;
                        break;
                    }
                }
            } else {
                mainMenuCursor = 0;
            }

            resetInput(3);
            currentScreen = 0;
            // Coming back from a game opens the options screen directly, and the opening cue is
            // skipped.
            if (isReturningFromGame) {
                setScreen(3);
            }

            // previousScreen is overwritten so that the first setScreen from here treats the current
            // screen as the previous one.
            previousScreen = currentScreen;
            if (isReturningFromGame) {
                isReturningFromGame = false;
            } else if (soundSetting == 1) {
                playCue(1, 1);
            } else {
                playCue(1, 0);
            }

            // Game data tables are read from a second resource each time the menu opens; table 5
            // holds the achievement goals.
            setArchiveName("/18");
            unitCosts = (short[][]) loadTable(0);
            buildingTemplates = (short[][]) loadTable(1);
            unitStats = (short[][]) loadTable(2);
            tileMap = (short[][]) loadTable(3);
            statTable = (short[][]) loadTable(4);
            achievementGoals = (short[][]) loadTable(5);
            armorTable = (short[][]) loadTable(6);
            counterLimits = (short[][]) loadTable(7);
            levelTable = (short[][]) loadTable(8);
            costTable = (short[][]) loadTable(9);
            resetStream();
        } else if (phase == 1) {
            // While loaded is set, the menu cue is restarted on every input pass, choosing the
            // variant by the sound setting.
            if (loaded) {
                if (soundSetting == 1) {
                    playCue(1, 1);
                } else {
                    playCue(1, 0);
                }
            }

            switch (currentScreen) {
                case 0:
                    updateScrollingText();
                    if (isHeld(49184)) {
                        playCue(8, 1);
                        // Start goes to confirm screen 2 if a save exists, because starting would
                        // overwrite it; otherwise it resets and goes to screen 1.
                        if (menuItemTypes[mainMenuCursor] == 0) {
                            gameOverFlag = true;
                            if (hasContinue > 0) {
                                setScreen(2);
                            } else {
                                resetAll();
                                setScreen(1);
                            }
                        } else if (menuItemTypes[mainMenuCursor] == 2) {
                            resetAll();
                            demoMode = true;
                            setScreen(1);
                        } else if (menuItemTypes[mainMenuCursor] == 1) {
                            // The slot buffer holds direction at [0], a name length at [1], then
                            // that many bytes that are appended as characters.
                            selectLevelPack(1);
                            direction = profileBlock[0];
                            byte nameLength = profileBlock[1];
                            textBuffer.delete(0, textBuffer.length());

                            for (int index = 0; index < nameLength; ++index) {
                                textBuffer.append((char) profileBlock[index + 2]);
                            }

                            exitLevelPending = true;
                            demoMode = false;
                            scheduleAction(8, true, true);
                        } else if (menuItemTypes[mainMenuCursor] == 6) {
                            setScreen(3);
                        } else if (menuItemTypes[mainMenuCursor] == 3) {
                            setScreen(4);
                            unitFlags[0] = 1;
                        } else if (menuItemTypes[mainMenuCursor] == 4) {
                            // The choice is stored through storeFlag before the dialog opens or
                            // the action is scheduled.
                            isConfirmingNew = true;
                            storeFlag(1,
                                      isConfirmingNew ? (byte) 1 : (byte) 0);
                            isConfirmingContinue = false;
                            if (menuOpen) {
                                stopAllChannels();
                                String title;
                                // The dialog title is text 90 with its last character dropped; a
                                // negative languageId is passed as 0.
                                PromoScreen.showOptions((title = getText(90, 0)).substring(0,
                                        title.length() - 1),
                                                    languageId < 0 ? 0 :
                                                    languageId);
                            } else {
                                scheduleAction(9, false, false);
                            }
                        } else if (menuItemTypes[mainMenuCursor] == 5) {
                            isConfirmingContinue = true;
                            scheduleAction(9, false, false);
                        } else if (menuItemTypes[mainMenuCursor] == 7) {
                            setScreen(5);
                        } else if (menuItemTypes[mainMenuCursor] == 9) {
                            setScreen(7);
                        }
                    } else if (isHeld(1028)) {
                        playCue(8, 1);
                        /* Scroll up */
                        mainMenuCursor = (byte) (mainMenuCursor > 0 ?
                                               mainMenuCursor - 1 : 0);

                        // Scrolls so that the cursor stays inside the four-row window.
                        if (mainMenuCursor < menuTopRow) {
                            menuTopRow--;
                        }
                    } else if (isHeld(2304)) {
                        playCue(8, 1);
                        /* Scroll down */
                        mainMenuCursor = (byte) (mainMenuCursor < menuItemCount - 1 ?
                                               mainMenuCursor + 1 : menuItemCount - 1);

                        // Example: offset 0 and cursor moving to 4 gives 4 > 0 + 3, so the offset
                        // becomes 1 and rows 1 to 4 are shown.
                        if (mainMenuCursor > menuTopRow + 4 - 1) {
                            menuTopRow++;
                        }
                    }
                    break;
                case 1:
                    if (isHeld(49184)) {
                        playCue(8, 1);
                        demoMode = true;
                        // The chosen option sets direction: the first option gives 1, the second
                        // 0.
                        direction = mainMenuCursor == 10 ? (byte) 1 : (byte) 0;
                        scheduleAction(8, true, true);
                    } else if (isHeld(3332)) {
                        playCue(8, 1);
                        mainMenuCursor = mainMenuCursor == 10 ? 11 : 10;
                    } else if (isHeld(65536)) {
                        setScreen(0);
                        gameOverFlag = false;
                        playCue(8, 1);
                    }
                    break;
                case 2:
                case 7:
                case 9:
                    // A pending loaded flag moves the cursor to the second option and is then
                    // cleared.
                    if (loaded) {
                        mainMenuCursor = 11;
                        loaded = false;
                    }

                    if (isHeld(49184)) {
                        playCue(8, 1);

                        if (mainMenuCursor == 10) {
                            lastAction = -1;
                            // Confirming on screen 2 drops the save, turns the continue entry into
                            // a new game entry, and goes on to screen 1.
                            if (currentScreen == 2) {
                                deleteSaveData();
                                resetAll();
                                hasContinue = 0;

                                /* The continue entry becomes a new game entry */
                                for (int index = 0; index < menuItemCount; ++index) {
                                    if (menuItemTypes[index] == 1) {
                                        menuItemTexts[index] = 8;
                                        menuItemTypes[index] = 2;
                                        break;
                                    }
                                }

                                setScreen(1);
                            } else if (currentScreen == 9) {
                                deleteSaveData();
                                hasContinue = 0;

                                for (int index = 0; index < menuItemCount; ++index) {
                                    if (menuItemTypes[index] == 1) {
                                        menuItemTexts[index] = 8;
                                        menuItemTypes[index] = 2;
                                        break;
                                    }
                                }

                                setScreen(3);
                            } else if (!menuOpen) {
                                GameMidlet.midlet.destroyApp(true);
                            } else if (menuOpen) {
                                stopAllChannels();
                                String title;
                                PromoScreen.showOptions((title = getText(90, 0)).substring(0,
                                        title.length() - 1),
                                                    languageId < 0 ? 0 :
                                                    languageId);
                            }
                        } else if (mainMenuCursor == 11) {
                            if (currentScreen == 9) {
                                setScreen(3);
                            } else if (currentScreen == 7 && menuOpen) {
                                // On screen 7 with menuOpen, the second option ends the
                                // application through the MIDlet.
                                GameMidlet.midlet.destroyApp(true);
                            } else {
                                setScreen(0);
                                gameOverFlag = false;
                            }
                        }
                    } else if (isHeld(3332)) {
                        playCue(8, 1);
                        mainMenuCursor = mainMenuCursor == 10 ? 11 : 10;
                    } else if (isHeld(65536)) {
                        // The back mask leaves each confirm screen for its parent: screen 9 goes
                        // to options, the others go to the main list.
                        if (currentScreen == 9) {
                            setScreen(3);
                        } else if (currentScreen == 2) {
                            setScreen(0);
                            gameOverFlag = false;
                        } else {
                            System.out.println("...BACK KEY PRESSED IN EXIT SUB MENU...");
                            setScreen(0);
                        }

                        playCue(8, 1);
                    }
                    break;
                case 3:
                    if (isHeld(49184)) {
                        // Row 0 is the sound row and is handled before the other rows; busy2 is
                        // raised while channels change.
                        if (highlightedRow == 0) {
                            busy2 = true;
                            /* Cycle the sound setting through its three values */
                            if ((soundSetting = (soundSetting + 1) % 3) == 2) {
                                stopAllChannels();
                                soundEnabled = false;
                            } else if (soundSetting == 1) {
                                soundEnabled = true;
                                stopAllChannels();
                                playCue(1, 1);
                            } else if (soundSetting == 0) {
                                soundEnabled = true;
                                stopAllChannels();
                                playCue(1, 0);
                            }
                            busy2 = false;
                        }

                        // Row meaning depends on the row count: with a save, rows 1 to 3 open
                        // screen 9, run action 14, or open about; without one, rows 1 and 2 run
                        // action 14 or open about.
                        if (hasContinue > 0) {
                            if (highlightedRow == 1) {
                                mainMenuCursor = 11;
                                setScreen(9);
                            } else if (highlightedRow == 2) {
                                scheduleAction(14, false, false);
                            } else if (highlightedRow == 3) {
                                setScreen(8);
                            }
                        } else {
                            if (highlightedRow == 1) {
                                scheduleAction(14, false, false);
                            }
                            if (highlightedRow == 2) {
                                setScreen(8);
                            }
                        }
                        playCue(8, 1);

                    } else if (isHeld(2304)) {
                        // Moves down with wraparound at the last row, 3 or 2 depending on the
                        // continue flag.
                        if (hasContinue > 0) {
                            if (highlightedRow < 3) {
                                highlightedRow++;
                            } else {
                                highlightedRow = 0;
                            }
                        } else {
                            if (highlightedRow < 2) {
                                highlightedRow++;
                            } else {
                                highlightedRow = 0;
                            }
                        }
                        playCue(8, 1);

                    } else if (isHeld(1028)) {
                        // Moves up with wraparound to the last row.
                        if (hasContinue > 0) {
                            if (highlightedRow > 0) {
                                highlightedRow--;
                            } else {
                                highlightedRow = 3;
                            }
                        } else {
                            if (highlightedRow > 0) {
                                highlightedRow--;
                            } else {
                                highlightedRow = 2;
                            }
                        }
                        playCue(8, 1);

                    } else if (isHeld(65536)) {
                        setScreen(0);
                        playCue(8, 1);
                    }
                    break;
                case 4:
                    if (isHeld(65536)) {
                        setScreen(0);
                        playCue(8, 1);
                        // Leaving the extra page marks it as seen, which hides its notice on the
                        // next paint.
                        unitFlags[1] = 1;
                    }
                    break;
                case 5:
                    if (isHeld(65536)) {
                        setScreen(0);
                        playCue(8, 1);
                    }

                    // Paging is clamped so that helpPage stays between 1 and 5.
                    if (isHeld(4112) && helpPage > 1) {
                        --helpPage;
                        playCue(8, 1);
                    }

                    if (isHeld(8256) && helpPage < 5) {
                        ++helpPage;
                        playCue(8, 1);
                    }
                    break;
                case 8:
                    if (isHeld(65536)) {
                        setScreen(3);
                        playCue(8, 1);
                    }
                    break;
                default:
                    break;
            }
        } else if (phase == 2) {
            // The background is only drawn under the main list.
            if (backgroundSprite != null && currentScreen == 0) {
                backgroundSprite.drawFrame(screenGraphics, 0, 100, 100, 0);
            }

            switch (currentScreen) {
                case 0:
                    // Draws the four visible rows; a row is highlighted when its absolute index
                    // equals the cursor, by adding 9 instead of 2 to the row.
                    for (int row = 0; row < 4; ++row) {
                        if (menuItemTexts[row + menuTopRow] == 33) {
                            drawTextAligned(getText(menuItemTexts[row + menuTopRow], 0),
                                            0,
                                            (mainMenuCursor == menuTopRow + row ? 9 : 2) + row,
                                            false,
                                            2);

                            // The image can be released elsewhere, so painting reloads it from
                            // resource /19 if needed.
                            if (cacheImage == null) {
                                setArchiveName("/19");
                                byte[] imageData = decodeLzmaBlock(1);
                                cacheImage = Image.createImage(imageData, 0, imageData.length);
                                resetStream();
                            }

                            PromoScreen.drawImageAt(screenGraphics,
                                                cacheImage,
                                                animationFrames[0][row + 2][2] + sprites[73].getFrameWidth(0),
                                                animationFrames[0][row + 2][3],
                                                20);
                        } else if (menuItemTexts[row + menuTopRow] == 92) {
                            drawTextAligned(getText(menuItemTexts[row + menuTopRow], 0),
                                            0,
                                            (mainMenuCursor == menuTopRow + row ? 9 : 2) + row,
                                            false,
                                            2);
                        } else if (menuItemTexts[row + menuTopRow] == 97) {
                            drawText(getText(menuItemTexts[row + menuTopRow], 0),
                                     0,
                                     (mainMenuCursor == menuTopRow + row ? 9 : 2) + row,
                                     false);
                            // Until the extra entry has been chosen, a notice is drawn beside it,
                            // moved down by this row's distance from row 4 in the table.
                            if (unitFlags[0] == 0) {
                                int offsetY = animationFrames[0][row + 2][3] -
                                              animationFrames[0][4][3];
                                drawSprite(screenGraphics,
                                           getText(99, 0), 0, 13,
                                           false, 0, offsetY, 0);
                                drawSprite(screenGraphics,
                                           null, 0, 14,
                                           false, 0, offsetY, 0);
                            }
                        } else {
                            drawText(getText(menuItemTexts[row + menuTopRow], 0),
                                     0,
                                     (mainMenuCursor == menuTopRow + row ? 9 : 2) + row,
                                     false);
                        }
                    }

                    // Scroll markers appear only when rows exist below or above the visible
                    // window.
                    if (menuTopRow < menuItemCount - 4) {
                        drawElement(0, 6);
                    }

                    if (menuTopRow > 0) {
                        drawElement(0, 7);
                    }

                    drawElement(0, 0);
                    break;
                case 1:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    // Screen 1 draws two choices with the cursor value deciding which one is
                    // highlighted, 10 for the first and 11 for the second.
                    drawText(getText(94, 0), 5, 0, mainMenuCursor == 10);
                    drawText(getText(95, 0), 5, 1, mainMenuCursor == 11);
                    drawElement(5, 3);
                    drawElement(5, 4);
                    drawLabelAt(getText(96, 0), 5, 2);
                    break;
                case 2:
                case 7:
                case 9:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    textRenderer.setPalette(0);
                    // Screen 7 swaps its texts when menuOpen is set; screens 2 and 9 share texts 1
                    // and 2 and differ only in the prompt below.
                    if (currentScreen == 7) {
                        drawTextAligned(menuOpen ? getText(33, 0) : getText(1, 0),
                                        5,
                                        0,
                                        mainMenuCursor == 10,
                                        menuOpen ? 2 : 0);
                        drawText(menuOpen ? getText(32, 0) : getText(2, 0),
                                 5,
                                 1,
                                 mainMenuCursor == 11);
                        drawElement(5, 3);
                        drawElement(5, 4);
                    } else {
                        drawText(getText(1, 0), 5, 0, mainMenuCursor == 10);
                        drawText(getText(2, 0), 5, 1, mainMenuCursor == 11);
                        drawElement(5, 3);
                        drawElement(5, 4);
                    }

                    if (currentScreen == 7) {
                        drawLabelAt(menuOpen ? getText(32, 0) : getText(37, 0), 5, 2);
                    } else if (currentScreen == 2) {
                        drawLabelAt(getText(36, 0), 5, 2);
                    } else if (currentScreen == 9) {
                        drawLabelAt(getText(48, 0), 5, 2);
                    }
                    break;
                case 3:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics,
                                              getText(10, 0),
                                              screenWidth >> 1,
                                              10,
                                              1);
                    // The sound row shows text 12 followed by the label for the current setting.
                    if (soundSetting == 1) {
                        drawText(new StringBuffer().append(getText(12, 0)).append(getText(45, 0))
                                .toString(), 15, 0, highlightedRow == 0);
                    } else if (soundSetting == 0) {
                        drawText(new StringBuffer().append(getText(12, 0)).append(getText(44, 0))
                                .toString(), 15, 0, highlightedRow == 0);
                    } else if (soundSetting == 2) {
                        drawText(new StringBuffer().append(getText(12, 0)).append(getText(41, 0))
                                .toString(), 15, 0, highlightedRow == 0);
                    }

                    // The row list matches the highlightedRow ranges used by the input handler, so
                    // that the highlight follows the cursor.
                    if (hasContinue > 0) {
                        drawText(getText(47, 0), 15, 1, highlightedRow == 1);
                        drawText(getText(14, 0), 15, 2, highlightedRow == 2);
                        drawText(getText(31, 0), 15, 3, highlightedRow == 3);
                    } else {
                        drawText(getText(14, 0), 15, 1, highlightedRow == 1);
                        drawText(getText(31, 0), 15, 2, highlightedRow == 2);
                    }

                    drawElement(15, 4);
                    drawElement(15, 5);
                    break;
                case 4:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    drawElement(21, 0);
                    // The extra page shows texts 97 and 98 and menuLabel, and text 100 only while
                    // unitFlags[1] is still 0.
                    drawLabelAt(getText(97, 0), 21, 21);
                    drawLabelAt(getText(98, 0), 21, 18);
                    drawLabelAt(menuLabel, 21, 19);
                    if (unitFlags[1] == 0) {
                        drawElement(21, 1);
                        drawLabelAt(getText(100, 0), 21, 2);
                    }

                    drawElement(21, 16);
                    break;
                case 5:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    drawElement(21, 0);

                    // Fills rows 3 to 15 of layout 21 before the page text is drawn.
                    for (int row = 0; row <= 12; ++row) {
                        drawTileRectDefault(21, row + 3, 0, 0);
                    }

                    drawLabelAt(getText(13, 0), 21, 21);
                    // Each page uses two consecutive text ids: page 1 uses 2265 and 2266, and page
                    // 3 uses 2269 and 2270.
                    drawLabelAt(getText(2265 + (helpPage - 1 << 1), 2), 21, 22);
                    drawLabelAt(getText(2266 + (helpPage - 1 << 1), 2), 21, 20);
                    // Page counter such as "2/5".
                    drawLabelAt(new StringBuffer().append(helpPage).append("/")
                            .append(5)
                            .toString(), 21, 17);
                    if (helpPage > 1) {
                        drawElement(21, 24);
                    }

                    if (helpPage < 5) {
                        drawElement(21, 23);
                    }

                    drawElement(21, 16);
                    // animFrame2 is advanced once per paint of this screen; setScreen sets it to 8
                    // on entry.
                    ++animFrame2;
                    break;
                case 8:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    textRenderer.setPalette(0);
                    textRenderer.drawString(screenGraphics,
                                              getText(31, 0),
                                              screenWidth >> 1,
                                              5,
                                              1);
                    // The width is narrowed only for the version label and reset right after.
                    textRenderer.setWidth(5);
                    drawLabelAt(label, 0, 8);
                    textRenderer.resetLayout();
                    drawLabelFlagged(0, 1, mainMenuCursor == 1);
                    break;
                default:
                    break;
            }

        } else if (phase == 3) {
            // Channels are kept running when the last game state was 14; otherwise both are
            // stopped on leaving.
            if (nextState != 14) {
                stopBothChannels();
            }

            previousScreen = 0;
            currentScreen = 0;
            // Clearing the background and menuItemTexts means phase 0 has to run again before this
            // menu is painted or read.
            backgroundSprite = null;
            menuItemTexts = null;
        }
    }

    /**
     * Sets the menu screen and handles initialization logic specific to each screen.
     *
     * @param targetScreen The index of the screen to transition to.
     */
    private static void setScreen(int targetScreen) {
        // The old screen is saved first, so the checks below can tell which screen this one was
        // entered from.
        previousScreen = currentScreen;
        currentScreen = targetScreen;

        // Outside game state 6 only the screen number changes, and no cursor setup is done.
        if (state != 6) {
            return;
        }

        // Leaving the main list remembers the selected entry's action code rather than its index,
        // since the list can be rebuilt.
        if (previousScreen == 0) {
            savedItemType = menuItemTypes[mainMenuCursor];
        }

        switch (targetScreen) {
            case 0:
                /* Restore the cursor to the entry selected before leaving the main menu */
                for (int j = 0; j < menuItemTypes.length; j++) {
                    if (menuItemTypes[j] == savedItemType) {
                        mainMenuCursor = j;
                        break;
                    }
                }
                break;

            case 1:
                mainMenuCursor = 10;
                break;

            case 2:
                mainMenuCursor = 11;
                break;

            case 3:
                // The options row lands on the about row when coming back from screen 8, on the
                // row for action 14 when returning from a game, and on the sound row otherwise.
                if (previousScreen == 8) {
                    if (hasContinue > 0) {
                        highlightedRow = 3;
                    } else {
                        highlightedRow = 2;
                    }
                } else if (isReturningFromGame) {
                    if (hasContinue > 0) {
                        highlightedRow = 2;
                    } else {
                        highlightedRow = 1;
                    }
                } else {
                    highlightedRow = 0;
                }
                break;

            case 4:
                animFrame2 = 8;
                break;

            case 5:
                helpPage = 1;
                animFrame2 = 8;
                break;

            case 7:
                mainMenuCursor = 11;
                break;

            case 8:
                // Text 46 is formatted with the MIDlet-Version property, or a default when it is
                // missing or blank.
                label = getText(46, 0);

                String appVersion = null;
                try {
                    appVersion = GameMidlet.midlet.getAppProperty("MIDlet-Version");
                } catch (Exception e) {
                }
                if (appVersion == null || appVersion.length() == 0) {
                    appVersion = new String("0.0.1");
                }
                label = formatString(label, appVersion);

                // The text buffer and scroll position are cleared for the about screen.
                textBuffer.delete(0, textBuffer.length());
                scrollOffset = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Compares the system locale with a provided list of language codes to find a match.
     *
     * @param namesToCheck An array of language codes (e.g., "EN", "PT", "ZH").
     * @return The index of the matched code in the input array, or -1 if no match is found.
     */
    private static int findLocaleIndex(String[] namesToCheck) {
        // Stays -1 when no code matches.
        int matchIndex = -1;

        // The locale property can be absent, in which case no match is possible.
        String localeStr = System.getProperty("microedition.locale");

        if (localeStr == null) {
            return -1;
        }

        /* Current language code (first two characters) */
        String currentLang = localeStr.toUpperCase().substring(0, 2);

        for (int i = 0; i < namesToCheck.length; i++) {
            /* Direct match */
            if (currentLang.indexOf(namesToCheck[i]) != -1) {
                matchIndex = i;
                break;
            }

            /* Codes that are treated as equivalent to each other */
            String name = namesToCheck[i].toUpperCase();
            String mappedName = "";

            // Pairs that count as the same language: BR with PT, VI with VS, and ZH with ZT; names
            // outside these pairs get no alias.
            if (name.equals("BR")) {
                mappedName = "PT";
            } else if (name.equals("PT")) {
                mappedName = "BR";
            } else if (name.equals("VI")) {
                mappedName = "VS";
            } else if (name.equals("VS")) {
                mappedName = "VI";
            } else if (name.equals("ZH")) {
                mappedName = "ZT";
            } else if (name.equals("ZT")) {
                mappedName = "ZH";
            }

            // Example: with locale "PT" and codes {"EN","BR"}, "BR" maps to "PT" and the result is
            // 1.
            if (!mappedName.equals("") && currentLang.indexOf(mappedName) != -1) {
                matchIndex = i;
                break;
            }
        }

        return matchIndex;
    }

    /**
     * Prepares a new campaign: the level tables, the per-mission state and the achievement
     * progress start over (the callers set demoMode, which has the loading scene start the level
     * afresh instead of restoring it from the save).
     */
    private void resetAll() {
        initLevelTables();
        resetGameState();
        resetAchievements();
    }

/*
 * Keeps the static state of an isometric tile view and provides the math and drawing helpers
 * around it: tile coordinates are projected to screen pixels, and screen points are mapped back to
 * tiles through line intersections and a table-driven square root. Most geometry methods return
 * their answer through shared static fields (pointerX/pointerY, gridU/gridV, the box fields) rather
 * than a return value, so a caller must read them before the next geometry call overwrites them.
 * The mark methods append the sprite frames a unit occupies to fixed dirty arrays, and flushDirty
 * then merges overlapping rectangles and hands them to RepaintQueue. Widgets live in a
 * panel/widget/field short table that animateWidgets advances each tick and the drawWidget
 * overloads render, and drawInventoryPage uses both to draw one page of items.
 */
    private static Sprite activeSprite;
    public static short[][] groundLayer;
    public static short[][] objectLayer;
    private static short[][] overlayLayer;
    private static byte selectedSide;
    private static Unit targetUnit;
    private static byte targetSide;
    public static boolean showGrid;
    private static int[][] pathTable;
    /**
     * Coefficients of two reference lines, in the y + x*a/b + c = 0 form that setLine produces;
     * toGrid intersects the point's lines with them to get the two distances it turns into grid
     * coordinates.
     */
    private static int lineA1;
    private static int lineB1;
    private static int lineC1;
    private static int lineA2;
    private static int lineB2;
    private static int lineC2;
    private static byte[][] mapCells;
    public static byte[] mapRow;
    private static short[] tileIds;
    public static GameCanvas world;
    private static int[] itemIds;
    private static int[] itemCategories;
    private static int[] itemKinds;
    private static int[] itemCounts;
    private static int[] itemLevels;
    /**
     * Page number starting at 1; drawInventoryPage reads positions 6*(itemPage-1) through
     * 6*(itemPage-1)+5.
     */
    private static int itemPage;
    /**
     * Output of toScreen, toScreenCenter and intersect; every call overwrites it, including the
     * intersect calls made inside toGrid.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Output of toGrid: tile coordinates of the last mapped screen point, pushed one lower on a
     * negative axis.
     */
    public static int gridU;
    public static int gridV;
    /**
     * Output of computeBox: the screen bounding box of a tile footprint.
     */
    public static int boxLeft;
    private static int boxMidY;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    /**
     * Half a tile's width and height in pixels; one step in x or y moves the projected point by
     * these amounts.
     */
    public static int tileHalfWidth;
    public static int tileHalfHeight;
    /**
     * Divisor of distance*1000 in toGrid, so a pixel distance of tileLength/1000 counts as one
     * grid step.
     */
    private static int tileLength;
    /**
     * Scratch line written by setLine; toGrid copies it out before a second setLine call replaces
     * it.
     */
    private static int lineA;
    private static int lineB;
    private static int lineC;
    /**
     * Number of filled dirty entries; addDirty does no bounds check, so the arrays must have room
     * for every mark made before flushDirty resets this to 0: four marks for each of the 160 unit
     * slots.
     */
    private static int dirtyCount;
    private static Sprite[] dirtySprites = new Sprite[640];
    private static short[] dirtyFrames = new short[640];
    private static short[] dirtyX = new short[640];
    private static short[] dirtyY = new short[640];
    /**
     * widgets[panel][widget] is a short record; fields used here are [0] type (1 runs a frame
     * animation, 4 a counter), [5] sprite index, [6] frame, [7] animation, [13] elapsed time, [21]
     * delay, [22] delay counter, [11] and [12] counter guard and counter.
     */
    private static short[][][] widgets;
    /**
     * Multiplier applied to Sprite frame delays before they are compared with the accumulated
     * frameDelta in animateWidgets.
     */
    private static int frameScale;
    /**
     * Lookup for distance; its indices stay below 256, and the branch shifts only agree if entry i
     * holds 16 times the square root of i.
     */
    private static int[] sqrtTable;

    /**
     * Draws panel 1 with six slot sprites, the selection highlight and up to six items of the
     * current page. For row i, the icon, name and value widgets are 13+i, 19+i and 25+i, and the
     * icon frame and name text are chosen by itemCategories and itemKinds.
     */
    private void drawInventoryPage() {
        drawTileRect(screenGraphics, 1, 0, 0, 0);
        drawText(screenGraphics, getText(2052, 2), 1, 4);
        for (int i = 7; i <= 12; i++) {
            // widget entry: [2] x, [3] y, [5] sprite index
            short[] widget = animationFrames[1][i];
            sprites[widget[5]].drawFrame(screenGraphics, 1, widget[2], widget[3], 0);
        }
        // The highlight is skipped while isLocked() holds or while selectedSlot is outside 0..5,
        // for example -1.
        if (!isLocked() && selectedSlot >= 0 && selectedSlot < 6) {
            drawElement(1, 7 + selectedSlot);
        }
        for (int i = 0; i < 6; i++) {
            // itemAt gives -1 for an empty position, which leaves that row blank; for example,
            // page 2 with i 3 reads position 9.
            int item = itemAt(6 * (itemPage - 1) + i);
            if (item != -1) {
                int kind = itemKinds[item];
                int iconWidget = i + 13;
                int nameWidget = i + 19;
                int valueWidget = i + 25;
                switch (itemCategories[item]) {
                    // Category 1: nine listed kinds each have their own frame of sprites[59] and
                    // their own text, and any other kind falls back to frame 16 and text 1073.
                    case 1: {
                        Sprite sprite = sprites[59];
                        int frame;
                        switch (kind) {
                            case 3:
                                frame = 2;
                                break;
                            case 7:
                                frame = 3;
                                break;
                            case 41:
                                frame = 9;
                                break;
                            case 42:
                                frame = 10;
                                break;
                            case 43:
                                frame = 11;
                                break;
                            case 44:
                                frame = 12;
                                break;
                            case 45:
                                frame = 13;
                                break;
                            case 46:
                                frame = 14;
                                break;
                            case 47:
                                frame = 15;
                                break;
                            default:
                                frame = 16;
                                break;
                        }
                        sprite.drawFrame(screenGraphics, frame, getLayoutX(1, iconWidget), getLayoutY(1, iconWidget), 0);
                        int textId;
                        switch (kind) {
                            case 3:
                                textId = 1075;
                                break;
                            case 7:
                                textId = 1076;
                                break;
                            case 41:
                                textId = 1082;
                                break;
                            case 42:
                                textId = 1083;
                                break;
                            case 43:
                                textId = 1084;
                                break;
                            case 44:
                                textId = 1085;
                                break;
                            case 45:
                                textId = 1086;
                                break;
                            case 46:
                                textId = 1087;
                                break;
                            case 47:
                                textId = 1088;
                                break;
                            default:
                                textId = 1073;
                                break;
                        }
                        drawLabelAt(getText(textId, 1), 1, nameWidget);
                        break;
                    }
                    case 2: {
                        // Category 2 shows a count, and kinds other than 4 and 12 keep frame -1
                        // and text id -1. For example, kind 12 with count 3 draws frame 0, text
                        // 1060 and a value of text(2121, 2) followed by 3.
                        int count = itemCounts[item];
                        Sprite sprite = sprites[57];
                        int frame = -1;
                        switch (kind) {
                            case 4:
                                frame = 1;
                                break;
                            case 12:
                                frame = 0;
                                break;
                            default:
                                break;
                        }
                        sprite.drawFrame(screenGraphics, frame, getLayoutX(1, iconWidget), getLayoutY(1, iconWidget), 0);
                        int textId = -1;
                        switch (kind) {
                            case 4:
                                textId = 1061;
                                break;
                            case 12:
                                textId = 1060;
                                break;
                            default:
                                break;
                        }
                        drawLabelAt(getText(textId, 1), 1, nameWidget);
                        drawLabelAt(new StringBuffer().append(getText(2121, 2)).append(String.valueOf(count)).toString(), 1, valueWidget);
                        break;
                    }
                    case 5: {
                        // Category 5 shows a level and leaves it out when it is -1. For example,
                        // kind 7 draws frame 7 and text 1046, while kind 25 falls back to frame 5
                        // and text 1039.
                        int level = itemLevels[item];
                        Sprite sprite = sprites[56];
                        // kinds 0..19 map straight to frames and to texts 1039..1058
                        boolean known = kind >= 0 && kind <= 19;
                        int frame = known ? kind : 5;
                        sprite.drawFrame(screenGraphics, frame, getLayoutX(1, iconWidget), getLayoutY(1, iconWidget), 0);
                        int textId = known ? 1039 + kind : 1039;
                        drawLabelAt(getText(textId, 1), 1, nameWidget);
                        if (level != -1) {
                            drawLabelAt(String.valueOf(level), 1, valueWidget);
                        }
                        break;
                    }
                    case 6: {
                        // Category 6 frames do not follow kind order (19 uses 4, 20 uses 2, 25
                        // uses 3); an unknown kind gets frame -1 but still the text 1068 shared
                        // with kind 15.
                        Sprite sprite = sprites[58];
                        int frame = -1;
                        switch (kind) {
                            case 15:
                                frame = 0;
                                break;
                            case 16:
                                frame = 1;
                                break;
                            case 19:
                                frame = 4;
                                break;
                            case 20:
                                frame = 2;
                                break;
                            case 25:
                                frame = 3;
                                break;
                            default:
                                break;
                        }
                        sprite.drawFrame(screenGraphics, frame, getLayoutX(1, iconWidget), getLayoutY(1, iconWidget), 0);
                        int textId;
                        switch (kind) {
                            case 15:
                                textId = 1068;
                                break;
                            case 16:
                                textId = 1069;
                                break;
                            case 19:
                                textId = 1072;
                                break;
                            case 20:
                                textId = 1070;
                                break;
                            case 25:
                                textId = 1071;
                                break;
                            default:
                                textId = 1068;
                                break;
                        }
                        drawLabelAt(getText(textId, 1), 1, nameWidget);
                        break;
                    }
                    // Any other category draws nothing in its row.
                    default:
                        break;
                }
            }
        }
        // Panel 5 widget 3 is drawn only when not locked, while widget 4 is always drawn.
        if (!isLocked()) {
            drawLabelFlagged(5, 3, false);
        }
        drawLabelFlagged(5, 4, false);
    }

    /**
     * Isometric projection of tile (x, y) to its left corner in pointerX/pointerY. For example,
     * origin (100, 50), half sizes 16 and 8 and tile (2, 3) give (100 + 5*16, 50 + 1*8) = (180,
     * 58).
     */
    public static void toScreen(int x, int y) {
        pointerX = originX + (y + x) * tileHalfWidth;
        pointerY = originY + (y - x) * tileHalfHeight;
    }

    /**
     * Same as toScreen but one tileHalfWidth further right, the tile's horizontal middle; the tile
     * (2, 3) above gives (196, 58).
     */
    public static void toScreenCenter(int x, int y) {
        pointerX = originX + (y + x + 1) * tileHalfWidth;
        pointerY = originY + (y - x) * tileHalfHeight;
    }

    /**
     * Same values as toScreenCenter, but returned in a new array, so the shared result fields are
     * left untouched.
     */
    public static int[] screenCenterOf(int x, int y) {
        int[] point = new int[2];
        point[0] = originX + (y + x + 1) * tileHalfWidth;
        point[1] = originY + (y - x) * tileHalfHeight;
        return point;
    }

    /**
     * Maps a screen point back to tile coordinates in gridU/gridV. It first picks each axis's sign
     * from where the point lies relative to the origin. It then draws lines of both slopes through
     * the point, intersects them with the reference lines and turns each distance into a tile
     * count. Along the way it overwrites pointerX/pointerY and lineA..lineC.
     */
    public static void computeScreenDelta(int x, int y) {
        int dx = x - originX;
        int dy = y - originY;
        int signU = 1;
        int signV = 1;
        // Straight above or below the origin, dx is 0, so the sign comes from y alone; exactly at
        // the origin both signs stay 1.
        if (dx == 0) {
            if (y < originY) {
                signV = -1;
            }
            if (y > originY) {
                signU = -1;
            }
        } else {
            // The isAbove tests cross-multiply dy/dx against rise/run, so which side counts as
            // above flips when dx is negative; taken together, the three tests pick the quadrant.
            boolean onOrAboveFalling = isAboveOrOn(dy, dx, -slopeRise, slopeRun);
            boolean onOrAboveRising = isAboveOrOn(dy, dx, slopeRise, slopeRun);
            if ((!onOrAboveFalling || onOrAboveRising) && y < originY) {
                signV = -1;
            }
            boolean aboveFalling = isAbove(dy, dx, -slopeRise, slopeRun);
            boolean aboveRising = isAbove(dy, dx, slopeRise, slopeRun);
            if ((!aboveFalling || aboveRising) && y > originY) {
                signU = -1;
            }
            if (aboveFalling && !onOrAboveRising && x < originX) {
                signU = -1;
                signV = -1;
            }
        }
        // Saves the first line, because the second setLine call overwrites the shared
        // lineA..lineC.
        setLine(x, y, slopeRise, slopeRun);
        int risingA = lineA;
        int risingB = lineB;
        int risingC = lineC;
        setLine(x, y, -slopeRise, slopeRun);
        intersect(lineA, lineB, lineC, lineA1, lineB1, lineC1);
        int firstX = pointerX;
        int firstY = pointerY;
        intersect(risingA, risingB, risingC, lineA2, lineB2, lineC2);
        int distanceU = distance(x, y, pointerX, pointerY);
        int distanceV = distance(x, y, firstX, firstY);
        // Example: a distance of 45 with tileLength 20000 gives 45*1000/20000 = 2.
        gridU = distanceU * 1000 / tileLength * signU;
        gridV = distanceV * 1000 / tileLength * signV;
        // Division truncates toward zero, so a point half a tile out on the negative side would
        // read 0; the decrement turns it into -1 so it does not share the origin tile.
        if (signU == -1) {
            gridU--;
        }
        if (signV == -1) {
            gridV--;
        }
    }

    private static boolean inMap(int x, int y) {
        if (x >= 0 && x < mapSize && y >= 0 && y < mapSize) {
            return true;
        }
        return false;
    }

    /**
     * Returns an offset of width half-tiles, but only for mode 1 with a square footprint; every
     * other case returns 0. For example, mode 1 with 3 by 3 and half width 16 gives 48.
     */
    public static int squareOffset(int width, int height, int mode) {
        if (mode == 1 && width == height) {
            return width * tileHalfWidth;
        }
        return 0;
    }

    // Intersection of the lines a1*x + b1*y + c1 and a2*x + b2*y + c2; result in pointerX/pointerY
    private static void intersect(int a1, int b1, int c1, int a2, int b2, int c2) {
        // Solves the pair in the form setLine builds, y + x*a/b + c = 0: equating the two lines
        // gives x = (c1-c2)*b1*b2/det, and y follows by back-substitution, both with integer
        // division.
        int dc = c1 - c2;
        int det = b1 * a2 - b2 * a1;
        int bb = b2 * b1;
        // Parallel lines give det 0; the result is then (0, 0) rather than a division by zero.
        if (det == 0) {
            pointerX = 0;
            pointerY = 0;
            return;
        }
        int x = dc * bb / det;
        int y = (a1 * b2 * c2 - a2 * b1 * c1) / det;
        pointerX = x;
        pointerY = y;
    }

    private static boolean isAbove(int dy, int dx, int rise, int run) {
        // A cross-multiplied test that avoids division; isAboveOrOn differs only in also counting
        // points on the line.
        if (dy * run > rise * dx) {
            return true;
        }
        return false;
    }

    private static boolean isAboveOrOn(int dy, int dx, int rise, int run) {
        if (dy * run >= rise * dx) {
            return true;
        }
        return false;
    }

    // Integer square root of the squared distance, via a lookup table
    private static int distance(int x1, int y1, int x2, int y2) {
        // Each branch shifts d right by an even count 2k so the index stays below 256, then shifts
        // the entry by k-4 bits. For example, d = 1000 takes sqrtTable[250] >> 3, and with
        // 16*sqrt(250) near 253 this gives 31, close to sqrt(1000) at about 31.6. A negative d
        // returns 0.
        int d = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        return d >= 65536
                ? d >= 16777216
                ? d >= 268435456 ? d >= 1073741824 ? sqrtTable[d >> 24] << 8 : sqrtTable[d >> 22] << 7
                : d >= 67108864 ? sqrtTable[d >> 20] << 6 : sqrtTable[d >> 18] << 5
                : d >= 1048576 ? d >= 4194304 ? sqrtTable[d >> 16] << 4 : sqrtTable[d >> 14] << 3
                : d >= 262144 ? sqrtTable[d >> 12] << 2 : sqrtTable[d >> 10] << 1
                : d >= 256
                ? d >= 4096 ? d >= 16384 ? sqrtTable[d >> 8] : sqrtTable[d >> 6] >> 1
                : d >= 1024 ? sqrtTable[d >> 4] >> 2 : sqrtTable[d >> 2] >> 3 : d >= 0 ? sqrtTable[d] >> 4 : 0;
    }

    /**
     * Writes the screen bounding box of a width by height footprint at (x, y). The general branch
     * takes the right edge from corner (x+width, y+height), the top from (x+width, y) and the
     * bottom from (x, y+height). For example, origin (100, 50), half sizes 16 and 8, tile (2, 3),
     * width 2 and height 1 give left 180, right 228, top 42 and bottom 66.
     */
    public static void computeBox(int x, int y, int width, int height) {
        // Footprints of 1 or less on both sides, including 0, get a single tile's box, which
        // matches what the general formulas give for 1 by 1.
        if (width <= 1 && height <= 1) {
            toScreen(x, y);
            boxLeft = pointerX;
            boxMidY = pointerY;
            boxRight = boxLeft + (tileHalfWidth << 1);
            boxTop = boxMidY - tileHalfHeight;
            boxBottom = boxMidY + tileHalfHeight;
            return;
        }
        toScreen(x, y);
        boxLeft = pointerX;
        boxMidY = pointerY;
        boxRight = originX + (x + width + y + height) * tileHalfWidth;
        boxTop = originY + (y - (x + width)) * tileHalfHeight;
        boxBottom = originY + (y + height - x) * tileHalfHeight;
    }

    /**
     * Stores a line of direction a/b through (x, y) in the form y + x*a/b + c = 0 that intersect
     * solves; b must not be 0, and x*a/b truncates.
     */
    private static void setLine(int x, int y, int a, int b) {
        lineA = a;
        lineB = b;
        lineC = -(y + x * a / lineB);
    }

    /**
     * After this, addDirty writes into null arrays until they are allocated again.
     */
    private static void clearDirty() {
        dirtySprites = null;
        dirtyFrames = null;
        dirtyX = null;
        dirtyY = null;
    }

    /**
     * A null sprite or a negative frame adds nothing and leaves dirtyCount unchanged.
     */
    private static void addDirty(Sprite sprite, int frame, int x, int y) {
        if (sprite != null && frame >= 0) {
            dirtySprites[dirtyCount] = sprite;
            dirtyFrames[dirtyCount] = (short) frame;
            dirtyX[dirtyCount] = (short) x;
            dirtyY[dirtyCount] = (short) y;
            dirtyCount++;
            return;
        }
    }

    // Merges overlapping dirty rectangles and queues each result for repaint
    private static void flushDirty() {
        // Each remaining entry's frame rectangle, offset by its position, absorbs every later
        // entry it overlaps, and those entries are nulled so they are not queued again. Earlier
        // entries are not revisited, so two queued rectangles can still overlap. Rectangles that
        // only touch count as overlapping, because the tests are strict.
        for (int i = 0; i < dirtyCount; i++) {
            if (dirtySprites[i] != null) {
                int left = dirtySprites[i].frameLeft(dirtyFrames[i]) + dirtyX[i];
                int top = dirtySprites[i].frameTop(dirtyFrames[i]) + dirtyY[i];
                int right = dirtySprites[i].frameRight(dirtyFrames[i]) + dirtyX[i];
                int bottom = dirtySprites[i].frameBottom(dirtyFrames[i]) + dirtyY[i];
                for (int j = i + 1; j < dirtyCount; j++) {
                    if (dirtySprites[j] != null) {
                        int otherLeft = dirtySprites[j].frameLeft(dirtyFrames[j]) + dirtyX[j];
                        int otherTop = dirtySprites[j].frameTop(dirtyFrames[j]) + dirtyY[j];
                        int otherRight = dirtySprites[j].frameRight(dirtyFrames[j]) + dirtyX[j];
                        int otherBottom = dirtySprites[j].frameBottom(dirtyFrames[j]) + dirtyY[j];
                        if (!(right < otherLeft || left > otherRight || bottom < otherTop || top > otherBottom)) {
                            if (otherLeft < left) {
                                left = otherLeft;
                            }
                            if (otherTop < top) {
                                top = otherTop;
                            }
                            if (otherRight > right) {
                                right = otherRight;
                            }
                            if (otherBottom > bottom) {
                                bottom = otherBottom;
                            }
                            dirtySprites[j] = null;
                        }
                    }
                }
                // RepaintQueue receives width and height, not the right and bottom edges.
                RepaintQueue.add(0, left, top, right - left, bottom - top);
            }
        }
        // Entries are not cleared; resetting the count lets the next addDirty calls overwrite
        // them.
        dirtyCount = 0;
    }

    public static void drawUnitBody(int unit) {
        addDirty(units[unit].parts[1].sprite(), units[unit].parts[1].spriteFrame(), units[unit].posX, units[unit].posY);
    }

    /**
     * Shadow frames always come from sprites[91], whatever sprites the unit itself uses.
     */
    private static void drawUnitShadow(int unit) {
        addDirty(sprites[91], units[unit].getMarkerFrame(), units[unit].posX, units[unit].posY);
    }

    /**
     * Marks both of the unit's layers, 0 and 1; drawUnitBody marks only layer 1.
     */
    public static void drawUnitLayers(int unit) {
        addDirty(units[unit].parts[0].sprite(), units[unit].parts[0].spriteFrame(), units[unit].posX, units[unit].posY);
        addDirty(units[unit].parts[1].sprite(), units[unit].parts[1].spriteFrame(), units[unit].posX, units[unit].posY);
    }

    /**
     * Side 0 uses marker frame 0 of sprites[11], and any other side uses frame 1.
     */
    private static void drawUnitMarker(int unit) {
        int frame;
        if (units[unit].getPartAnimation(0) == 0) {
            frame = 0;
        } else {
            frame = 1;
        }
        int x = units[unit].posX;
        int y = units[unit].posY;
        addDirty(sprites[11], frame, x, y);
    }

    /**
     * Marks the weapon frame for the unit's current direction when weaponType is not -1, plus the
     * side marker, adding at most two dirty entries.
     */
    public static void drawUnitFlag(int unit) {
        int x = units[unit].posX;
        int y = units[unit].posY;
        if (units[unit].stage != -1) {
            int spriteIndex = units[unit].getCropSprite();
            int frame = Unit.clampStage(units[unit].progress);
            addDirty(sprites[spriteIndex], frame, x, y);
        }
        int markerFrame;
        if (units[unit].getPartAnimation(0) == 0) {
            markerFrame = 0;
        } else {
            markerFrame = 1;
        }
        addDirty(sprites[11], markerFrame, x, y);
    }

    /**
     * Marks the weapon frame for the given direction and then, through drawUnitFlag, the one for
     * units[unit].direction, so both images are repainted. The side marker is added twice, but the
     * identical rectangles merge in flushDirty. Needs room for four dirty entries.
     */
    public static void markUnitWithDirection(int unit, int direction) {
        int x = units[unit].posX;
        int y = units[unit].posY;
        if (units[unit].stage != -1) {
            int spriteIndex = units[unit].getCropSprite();
            int frame = Unit.clampStage(direction);
            addDirty(sprites[spriteIndex], frame, x, y);
        }
        int markerFrame;
        if (units[unit].getPartAnimation(0) == 0) {
            markerFrame = 0;
        } else {
            markerFrame = 1;
        }
        addDirty(sprites[11], markerFrame, x, y);
        drawUnitFlag(unit);
    }

    private static short getEntityState(int panel, int widget, int field) {
        return animationFrames[panel][widget][field];
    }

    /**
     * The value is narrowed to short, so anything outside -32768..32767 wraps.
     */
    private static void setLayoutValue(int panel, int widget, int field, int value) {
        animationFrames[panel][widget][field] = (short) value;
    }

    // Advances timers and frame animation of the widgets of one panel
    private static void animateWidgets(int panel) {
        // Called once per tick. A type 1 widget with a positive delay first counts widget[22] down
        // to 0 and only then animates. A negative delay makes widget[22] count up on every call
        // and never advances the frame, and a negative animation index also leaves the frame
        // alone.
        for (int i = 0; i < animationFrames[panel].length; i++) {
            short[] widget = animationFrames[panel][i];
            if (widget[0] == 1) {
                short delay = widget[21];
                short animation = widget[7];
                short frame = widget[6];
                if (delay > 0 && widget[22] > 0) {
                    widget[22]--;
                } else if (delay < 0) {
                    widget[22]++;
                } else if (animation >= 0) {
                    short spriteIndex = widget[5];
                    Sprite sprite = sprites[spriteIndex];
                    if (sprite != null) {
                        // Elapsed time builds up by frameDelta; once it reaches the frame's delay
                        // times frameScale, the frame advances cyclically and the excess is
                        // dropped. For example, frameDelta 50, delay 3 and frameScale 40 give a
                        // threshold of 120, reached on the third call (50, 100, 150). The
                        // animation needs at least one frame, or the modulo fails.
                        int elapsed = widget[13] + frameDelta;
                        int frameCount = sprite.getSequenceLength(animation);
                        if (elapsed >= sprite.frameDelay(animation, frame) * frameScale) {
                            elapsed = 0;
                            widget[6] = (short) ((frame + 1) % frameCount);
                        }
                        widget[13] = (short) elapsed;
                    }
                }
            } else {
                // A type 4 widget counts widget[12] down to 0, but only while widget[11] is
                // positive.
                if (widget[0] == 4 && widget[11] > 0 && widget[12] > 0) {
                    widget[12]--;
                }
            }
        }
    }

    /**
     * These overloads fill in defaults for drawSprite: the shared screenGraphics unless a Graphics
     * is passed, no label, no highlight, zero offset and style 0.
     */
    private static void drawText(String label, int panel, int widget, boolean highlighted) {
        drawSprite(screenGraphics, label, panel, widget, highlighted, 0, 0, 0);
    }

    private static void drawTextAligned(String label, int panel, int widget, boolean highlighted, int style) {
        drawSprite(screenGraphics, label, panel, widget, highlighted, 0, 0, style);
    }

    private static void drawElement(int panel, int widget) {
        drawSprite(screenGraphics, null, panel, widget, false, 0, 0, 0);
    }

    private static void drawLabel(Graphics graphics, int panel, int widget) {
        drawSprite(graphics, null, panel, widget, false, 0, 0, 0);
    }

    private static void drawLabelFlagged(int panel, int widget, boolean highlighted) {
        drawSprite(screenGraphics, null, panel, widget, highlighted, 0, 0, 0);
    }

    private static void drawLabelOffset(int panel, int widget, boolean highlighted, int offsetX, int offsetY) {
        drawSprite(screenGraphics, null, panel, widget, highlighted, offsetX, offsetY, 0);
    }

    /**
     * The inventory leaves out the selection while input is locked.
     */
    private static boolean isLocked() {
        return inputLocked;
    }

    /**
     * Item index held at inventory position pos, or -1 for an empty position.
     */
    private static int itemAt(int pos) {
        if (itemIds == null || pos < 0 || pos >= itemIds.length) {
            return -1;
        }
        return itemIds[pos];
    }

/*
 * Draws layout elements and their text on a 320×240 canvas and decides when each of 36 levels
 * starts and finishes. Each layout entry in animationFrames holds position, size, colour, font
 * choice and text-table reference. drawSprite, drawTileRect and drawTableText read an entry and
 * send text to drawAlignedText, which picks a font, adjusts its interval and then wraps, scrolls
 * or draws the string. Sideways-scrolling lines share ten slots with updateScrollingText.
 * startNextLevel hands the first waiting level to tryStartLevel, which checks its statTable
 * requirements before starting it, and completeLevel marks it done and pushes its reward slots.
 */
	private static boolean isMenu;
	private static int tickCount;
	private static int inputState;
	private static byte[] data;
	private static short[][] unitView;
	private static boolean zoomIn;
	private static int mapCol;
	public static boolean soundOn;
	private static int killCount;
	private static int comboCount;
	private static int deadCount;
	private static int arrowCount;
	private static int delayTicks;
	private static byte[][] cellData;
	private static Unit[] playerInfo;
	public static int[] unitLevelList;
	private static byte uiState;
	private static boolean spriteDrawn;
	private static int currentEvent;
	private static int screenMode;
	private static String currentText;
	private static int[] textStartTimes = new int[10];
	private static int[] textElapsed = new int[10];
	/**
	 * Up to ten scrolling strings; the same slot index is used in textStartTimes, textElapsed and
	 * textScrollPos.
	 */
	private static String[] scrollTexts = new String[10];
	private static int[] textScrollPos = new int[10];
	public static boolean lowTimerFlag;
	private static boolean autoAdvance;
	private static boolean levelWaitRunning;
	private static long levelWaitTime;

	// Draws one frame of a layout element and, if given, its caption centred on it.
	private static void drawSprite(Graphics g, String s, int group, int frame,
			boolean animate, int dx, int dy, int textMode) {
		// Columns used: 2 and 3 offset, 5 sprite index, 6 frame, 7 animation number (negative
		// means a plain frame), 8 interval override, 9 animate flag, 20 alternative frame or
		// animation.
		short[] entry = animationFrames[group][frame];
		short spriteIndex = entry[5];
		short spriteFrame = entry[6];
		short animNumber = entry[7];
		Sprite sprite;
		// A missing sprite only clears spriteDrawn and draws neither the frame nor the caption.
		if ((sprite = sprites[spriteIndex]) == null) {
			spriteDrawn = false;
			return;
		}
		spriteDrawn = true;
		// With animation on, column 20 replaces the animation number, restarting at frame 0 if the
		// frame is past that sequence's end, or replaces the plain frame index.
		if (animate && entry[9] > 0) {
			if (animNumber >= 0) {
				animNumber = entry[20];
				if (spriteFrame >= sprite.getSequenceLength(animNumber)) {
					spriteFrame = 0;
				}
			} else {
				spriteFrame = entry[20];
			}
		}
		// The old interval is restored at the end so the column 8 override affects only this draw.
		int interval = sprite.getInterval();

		if (entry[8] > 0) {
			sprite.setInterval(entry[8]);
		}
		if (animNumber < 0) {
			sprite.drawFrame(g, spriteFrame, dx + entry[2], dy + entry[3], 0);

			if (s != null) {
				// Caption box is the frame rectangle centred on the drawing point, moved 33 px
				// right and narrowed by 56; for a 200 px frame at x 100 it spans 33 to 177.
				drawAlignedText(g, s, dx + entry[2] - (sprite.getFrameWidth(spriteFrame) >> 1) + 5 + 28,
                        dy + entry[3] - (sprite.getFrameHeight(spriteFrame) >> 1),
                        sprite.getFrameWidth(spriteFrame) - 2 * 28,
                        sprite.getFrameHeight(spriteFrame), 1, 1, 3, textMode, currentScreen == 0 ? 3 : 0);
			}

		} else {
			// Animated frames are measured through the frame index their sequence maps to, with no
			// inset.
			sprite.drawAnimFrame(g, animNumber, spriteFrame, dx + entry[2], dy + entry[3], 0);

			if (s != null) {
				drawAlignedText(g, s, dx + entry[2] - (sprite.getFrameWidth(sprite.getFrameIndex(animNumber, spriteFrame)) >> 1),
                        dy + entry[3] - (sprite.getFrameHeight(sprite.getFrameIndex(animNumber, spriteFrame)) >> 1),
                        sprite.getFrameWidth(sprite.getFrameIndex(animNumber, spriteFrame)),
                        sprite.getFrameHeight(sprite.getFrameIndex(animNumber, spriteFrame)), 1, 1, 3, textMode, 0);
			}
		}
		sprite.setInterval(interval);
	}

	private static void drawTileRectDefault(int group, int frame, int offX, int offY) {
		drawTileRect(screenGraphics, group, frame, 0, 0);
	}

	private static void drawTileRect(Graphics g, int group, int frame, int offX, int offY)
	  {
	    // Columns: 2 and 3 position, 5 and 6 size, 8 to 10 red, green and blue, 11 shrink flag, 12
	    // shrink divisor.
	    short[] entry = animationFrames[group][frame];
	    short shrink = entry[11];
	    int x = entry[2] + offX;
	    int y = entry[3] + offY;
	    int width = entry[5];
	    int height = entry[6];
	    // shrink the rectangle around its centre by the given factor
	    if ((shrink > 0) && (entry[12] > 0))
	    {
	      // Width 100 with divisor 4 gives x + 50 − 12 = x + 38 and width 25, keeping the centre
	      // in place.
	      x = x + width / 2 - (width / 2) / entry[12];
	      y = y + height / 2 - (height / 2) / entry[12];
	      width /= entry[12];
	      height /= entry[12];
	    }
	    // Each channel is masked to 8 bits so a negative short cannot spill into the other
	    // channels.
	    g.setColor((entry[8] & 0xFF) << 16 | (entry[9] & 0xFF) << 8 | entry[10] & 0xFF);
	    fillRect(g, x, y, width, height);
	  }

	private static void drawLabelAt(String s, int group, int frame)
	{
		drawLabel(s, group, frame, 0, 0);
	}

	private static void drawText(Graphics g, String s, int group, int frame)
	{
		drawTableText(g, s, group, frame, 0, 0);
	}

	private static void drawLabel(String s, int group, int index, int dx, int dy)
	{
		drawTableText(screenGraphics, s, group, index, dx, dy);
	}

	private static void drawTableText(Graphics g, String text, int group, int frame, int dx, int dy)
	{
	short[] entry = animationFrames[group][frame];
	  // A value of 2051 gives category 3 and index 2; −1 keeps the passed text.
	  if (entry[17] != -1) {
		    // text table entry: low part is the category, high part the index
		    int type = entry[17] % 1024;
		    int index = entry[17] / 1024;
	      text = getText(type, index);
	    }
	// Column 10 is vertical alignment, 9 horizontal, 7 font choice, 8 scroll mode and 12 interval.
	drawAlignedText(g, text, entry[2] + dx, entry[3] + dy, entry[5], entry[6], entry[10], entry[9], entry[7], entry[8], entry[12]);
	}

	private static void drawAlignedText(Graphics g, String text, int left, int top, int width, int height,
            int alignY, int alignX, int fontChoice, int textMode,
            int interval) {

        if (text == null) {
            return;
        }

        // The anchor bits are the MIDP Graphics TOP, VCENTER, BOTTOM, LEFT, HCENTER and RIGHT; an
        // unknown alignment leaves its bits and coordinate at 0. Example: alignY 1, top 10, height
        // 40 gives y 30 with VCENTER.
        int anchor = 0;
        int _x = 0;
        int _y = 0;

        switch (alignY) {
        case 0:
            anchor = 0x10;
            _y = top;
            break;
        case 1:
            anchor = 0x2;
            _y = top + (height >> 1);
            break;
        case 2:
            anchor = 0x20;
            _y = top + height;
            break;
        default:
            break;
        }

        switch (alignX) {
        case 0:
            anchor |= 0x4;
            _x = left;
            break;
        case 1:
            anchor |= 0x1;
            _x = left + (width >> 1);
            break;
        case 2:
            anchor |= 0x8;
            _x = left + width;
            break;
        default:
            break;
        }

        // Kept in a field because wrapText rewrites the text in place.
        currentText = text;

        // pick the font and remember the previous one
        if (fontChoice == 1) {
            // The previous renderer is saved for the restore at the end; each font gets interval 0
            // and a share of Sprite.getDuration plus extra steps depending on currentScreen,
            // screenMode and uiState.
            activeFont = textRenderer;
            textRenderer = activeLayer;
            textRenderer.setInterval(0);
            textRenderer.advance(Sprite.getDuration() / 2);

			if (8 == currentScreen) {
				textRenderer.advance(5);
			}
        } else if (fontChoice == 2) {
            activeFont = textRenderer;
            textRenderer = currentLayer;
            textRenderer.setInterval(0);
            textRenderer.advance(Sprite.getDuration() / 3);
            textRenderer.advance(5);
        } else {
            activeFont = textRenderer;
            textRenderer = currentMenu;
            textRenderer.setInterval(0);
            textRenderer.advance(Sprite.getDuration() / 4);
			textRenderer.advance(5);
			if ((3 == screenMode) || (5 == currentScreen)) {
				textRenderer.advance(5);
			}

			if (uiState == 8 || uiState == 13 || uiState == 7) {
				textRenderer.advance(5);
			}
        }
        // A negative interval keeps the font's own interval; either way it is restored
        // after drawing.
        int backupInterval = textRenderer.getInterval();

        if (interval >= 0) {
            textRenderer.setInterval(interval);
        }

        // Mode 2 strips the markers first, then lays the text out within the box; wrapText's
        // returned table is not used here.
        if (textMode == 2) {
        	wrapText(width, height);
            short[] layout = textRenderer.layoutText(currentText, width, height);
            textRenderer.drawLayout(g, currentText, layout, _x, _y, 0, -1, anchor);

        } else if (textMode == 3) {
            // single line that scrolls sideways when wider than the box
            textRenderer.prepareText(currentText);
            // Read right after prepareText, as updateScrollingText also does.
            int textWidth = Sprite.scrollWidth;
            if (textWidth > width) {
                // A 10 px gap is added between copies; scrollRange is how far the text overhangs
                // the box.
                textWidth += 10;
                int scrollRange = textWidth - width;

                // Slots are found by string equality, so identical text drawn in two places shares
                // one scroll position.
                int slot = -1;
                for (int i = 0; i < 10; i++) {
                    if (scrollTexts[i] != null && currentText.equals(scrollTexts[i])) {
                        slot = i;
                        break;
                    }
                }
                if (slot == -1) {
                    int free = -1;
                    for (int i = 0; i < 10; i++) {
                        if (scrollTexts[i] == null) {
                            free = i;
                            break;
                        }
                    }
                    // A new slot starts unshifted; the offset grows only in updateScrollingText. With
                    // all ten live, the line is drawn unshifted without a slot.
                    if (free != -1) {
                        textStartTimes[free] = 0;
                        textElapsed[free] = 0;
                        scrollTexts[free] = currentText;
                        textScrollPos[free] = 0;
                        textStartTimes[free] += frameDelta;
                    }
                    setClip(g, left, top, width, height);
                    textRenderer.drawString(g, currentText, _x, _y, anchor);
                } else {
                    // Each draw adds frameDelta to the start time, so while drawn every frame the
                    // gap tested in updateScrollingText does not grow.
                    textStartTimes[slot] += frameDelta;
                    setClip(g, left, top, width, height);
                    textRenderer.drawString(g, currentText, _x - textScrollPos[slot], _y, anchor);
                    // second copy follows the first once it has scrolled far enough
                    if (textScrollPos[slot] >= scrollRange - _x) {
                        textRenderer.drawString(g, " " + currentText,
                                _x - textScrollPos[slot] + textWidth, _y, anchor);
                    }
                }
                // Clipping goes back to the full screen so later drawing is not cut.
                setClip(g, 0, 0, screenWidth, screenHeight);
            } else {
                // Text that fits is drawn without a slot.
                textRenderer.drawString(g, currentText, _x, _y, anchor);
            }

        } else if (textMode == 1) {
            // vertically scrolling text block
            short[] displayLines = textRenderer.layoutText(currentText, width, height);

            // Five lines of height 12 with gap 2 in a 60 px box give 5 × 14 + 30 = 100.
            int _height = displayLines[0]
                    * (textRenderer.getHeight() + textRenderer.getLineGap())
                    + (height >> 1);

            setScreenClip(left, top, width, height);

            // Text starts at the box bottom and rises as scrollOffset grows.
            textRenderer.drawLayout(g, currentText,
                    displayLines, _x, _y + height - scrollOffset,
                    0, -1, anchor);

            // restart once everything has scrolled past
            if (scrollOffset - height + 4 >= _height - (height >> 1)) {
                scrollOffset = 0;
            }

            // scrollOffset changes only when state is 6 and currentScreen is 8: key mask 1028 moves
            // back 5, 2304 forward 10, otherwise it advances 4; it is clamped at −height/4 and
            // wrapped by _height − 4 past the end.
            if (state == 6 && currentScreen == 8) {
                if (isKeyDown(1028)) {
                    scrollOffset -= 5;
                    if (scrollOffset < -(height >> 2)) {
                        scrollOffset = -(height >> 2);
                    } else if (scrollOffset - height + 4 > _height) {
                    	scrollOffset %= _height - 4;
                    }
                } else if (isKeyDown(2304)) {
                    scrollOffset += 10;
                    if (scrollOffset < -(height >> 2)) {
                        scrollOffset = -(height >> 2);
                    } else if (scrollOffset - height + 4 > _height) {
                    	scrollOffset %= _height - 4;
                    }
                } else {
                    scrollOffset += 4;
                }
            }
            setScreenClip(0, 0, screenWidth, screenHeight);

        } else {
        	// Any other mode strips the markers and draws a single line.
        	wrapText(width, height);
            textRenderer.drawString(g, currentText, _x, _y, anchor);
        }

        textRenderer.setInterval(backupInterval);

        // activeFont is set in every branch above; a null previous renderer leaves the chosen font
        // active.
        if (activeFont != null) {
            textRenderer = activeFont;
        }
    }

	// Advances the scrolling lines and frees those not drawn for two seconds.
	private static void updateScrollingText() {
		// Each call moves every live line one pixel, wrapping at its width plus the same 10 px gap
		// drawAlignedText uses.
		for (int i = 0; i < 10; i++) {
			if (scrollTexts[i] != null) {
				textElapsed[i] += frameDelta;
				textRenderer.prepareText(scrollTexts[i]);
				int len = Sprite.scrollWidth + 10;
				textScrollPos[i]++;

				if (textScrollPos[i] > len) {
					textScrollPos[i] -= len;
				}
				if (textElapsed[i] - textStartTimes[i] >= 2000) {
					textStartTimes[i] = 0;
					textElapsed[i] = 0;
					scrollTexts[i] = null;
					textScrollPos[i] = 0;
				}
			}
		}
	}

	// Replaces "^nn" markers by blank space and "@" by nothing; returns number, line and width per marker.
	private static int[] wrapText(int width, int height) {

		// Room for five markers, three ints each: marker value, line count, then the layout entry
		// at twice that count.
		int[] breaks = new int[15];

		int lastIndex = 0;
		for (int i = 0; i < currentText.length(); i++) {
			char data = currentText.charAt(i);
			if (data == '^') {
				// Two digits follow the caret: "^07" gives 7, "^12" gives 12.
				int tens = currentText.charAt(i + 1) - 48;
				int value;
				if (tens == 0) {
					value = currentText.charAt(i + 2) - 48;
				} else {
					value = currentText.charAt(i + 2) - 48 + tens * 10;
				}

				breaks[lastIndex] = value;
				// Blank characters spanning 5 px: char width 3 gives 1 + 3 = 4, width 5 gives 1 +
				// 2 = 3.
				int count = 5 / textRenderer.getCharWidth()
						+ ((5 % textRenderer.getCharWidth() != 0) ? 3 : 2);

				String preText = currentText.substring(0, i);

				for (int j = 0; j < count; j++) {
					preText += ' ';
					if (j == count / 2) {
						// The layout is taken halfway through the padding, so the recorded line is
						// where the blank's middle falls.
						short[] layout = textRenderer.layoutText(preText, width, height);
						breaks[lastIndex + 1] = layout[0];
						breaks[lastIndex + 2] = layout[layout[0] << 1];
					}
				}

				// The three marker characters are replaced by the padding and scanning continues
				// over the new string.
				currentText = preText + currentText.substring(i + 3);

				lastIndex += 3;
			} else if (data == '@') {
				String header = currentText.substring(0, i);
				currentText = header + currentText.substring(i + 1);
			}
		}
		return breaks;
	}

	private static void initLevelTables() {
		// Every level goes back to waiting with no progress, and menuOrder becomes the identity
		// order. The tables are allocated on first use, one entry per level.
		if (levelStates == null) {
			levelStates = new int[36];
			menuOrder = new int[36];
			unitLevels = new int[36];
			attackCount = new int[36];
			defendCount = new int[36];
			healCount = new int[36];
			levelTimes = new int[36];
			earnings = new int[36];
		}
		for (int i = 0; i < 36; i++) {
			levelStates[i] = 1;
			menuOrder[i] = i;
			unitLevels[i] = 0;
			attackCount[i] = 0;
			earnings[i] = 0;
		}
	}

	private void startNextLevel() {

		if (paused) {
			return;
		}

		// Only proceeds after no action, actions 0, 1, 8, 15, 16, 17 or 30, or when autoAdvance is
		// set.
		if (lastAction != -1 && lastAction > 1
				&& lastAction != 8 && lastAction != 15
				&& lastAction != 16 && lastAction != 17
				&& lastAction != 30 && !autoAdvance) {
			return;
		}
		// Only the first waiting level from 1 upward is tried per call, so one level that cannot
		// start holds back later ones.
		for (int i = 1; i < 36; i++) {
			if (levelStates[i] == 1) {
				tryStartLevel(i);
				return;
			}
		}
	}

	private void tryStartLevel(int index) {
		if (!isValidLevel(index)) {
			return;
		}

		boolean canStart = true;
		// Levels start only in gameState 2 or 8, outside demo mode and with no dialog open.
		if (demoMode || dialogActive || (gameState != 2 && gameState != 8)) {
			canStart = false;
		}

		if (levelStates[index] == 1 && canStart) {
			// unlock time in minutes
			if (statTable[index][1] != -1) {
				// The timer accumulates frameDelta over calls; a value of 2 needs 120000 ms before
				// the remaining checks run.
				if (!levelWaitRunning) {
					levelWaitTime = 0L;
					levelWaitRunning = true;
				}

				levelWaitTime += frameDelta;
				if (levelWaitTime < 60000 * statTable[index][1]) {
					return;
				}
				levelWaitRunning = false;
				levelWaitTime = 0L;
			}
			// required level state
			if (statTable[index][3] != -1) {
				// The level named in column 3 must be in state 8.
				short levelNum = statTable[index][3];
				if (levelStates[levelNum] != 8) {
					return;
				}
			}
			// required bonus
			if (statTable[index][2] != -1 && bonusCount < statTable[index][2]) {
				return;
			}
			// required number of units of a kind
			if (statTable[index][4] != -1) {
				short wantedKind = statTable[index][4];
				short wantedType = statTable[index][5];
				// Counts units matching column 4's kind and column 5's type; for kind 3 units with
				// wanted kind 5, stage is compared instead of typeId. Column 6 is the count
				// needed.
				int matching = 0;
				for (int i = 0; i < units.length; i++) {
					if (units[i] != null && units[i].kind == 3 && wantedKind == 5) {
						if (wantedType == units[i].stage) {
							matching++;
						}
					} else if (units[i] != null && wantedKind == units[i].kind
							&& wantedType == units[i].typeId) {
						matching++;
					}
				}

				if (matching < statTable[index][6]) {
					return;
				}
			}
			// A level with a hint starts only in campaign stage 1 or its own stage from column 21.
			if (campaignStage != 1 && campaignStage != statTable[index][21]
					&& statTable[index][7] != -1) {
				return;
			}

			// Setting lastAction makes startNextLevel wait until this action ends or autoAdvance
			// is set again.
			levelStates[index] = 2;

			autoAdvance = false;
			lastAction = index;

			currentLevel = index;

			// The level's stage from column 21 loses its flag and gets the entry from column 22.
			clearStageFlag(statTable[index][21]);

			setLevelEntry(statTable[index][21],
					statTable[index][22]);
			// Clears the save flag for that stage, except for the listed levels in stages 2 and 3.
			switch (statTable[index][21]) {
			case 2:
				if (index != 1 && index != 2 && index != 31) {
					clearSaveFlag(2);
				}
				break;
			case 3:
				if (index != 16 && index != 17 && index != 17 && index != 18) {
					clearSaveFlag(3);
				}
				break;
			case 4:
				clearSaveFlag(4);
				break;
			case 5:
				clearSaveFlag(5);
				break;
			default:
				break;
			}
			resetPanel();

			if (index == 0) {
				clearStageFlag(2);
				setLevelEntry(2, 14);
			} else if (index == 8) {
				clearStageFlag(3);
				clearSaveFlag(3);
				setLevelEntry(3, 19);
			}
			if (index == 25) {
				clearStageFlag(4);
				clearSaveFlag(4);
			}

			if (index == 3 || index == 10 || index == 23 || index == 33) {
				clearStageFlag(2);
				clearSaveFlag(2);
			}
			if (index == 19 || index == 26 || index == 34) {
				clearStageFlag(3);
				clearSaveFlag(3);
			}
			// Level 2 places the pointer at the position of layout entry 9, 3.
			if (index == 2) {
				showPointer(getLayoutX(9, 3), getLayoutY(9, 3));
			}

			lowTimerFlag = (statTable[index][63] == 1);

			// Column 7 shows a hint; otherwise column 9 loads messages, enters state 14 and
			// follows the leader; with neither the level completes at once.
			if (statTable[index][7] != -1) {
				showHint(currentLevel);
			} else if (statTable[index][9] != -1) {
				animating = false;
				loadMessages(index);
				setState(14);
				isFollowing = true;
				centerOnLeader();
			} else {
				completeLevel(index);
			}
		}
	}

	/**
	 * Stages 2 to 5 each clear one flag; any other value changes nothing.
	 */
	private static void clearStageFlag(int type) {
		switch (type) {
		case 2:
			if (allowDiagonal) {
				allowDiagonal = false;
				return;
			}
			break;
		case 3:
			if (allowRetreat) {
				allowRetreat = false;
				return;
			}
			break;
		case 4:
			if (allowCapture) {
				allowCapture = false;
				return;
			}
			break;
		case 5:
			if (allowRepeat) {
				allowRepeat = false;
			}
			break;
		default:
			break;
		}
	}

	public static boolean isValidLevel(int i) {
		// Levels are numbered 0 to 35, matching the 36-entry tables.
		if (i >= 0 && i < 36) {
			return true;
		}
		return false;
	}

	private static boolean isLevelPlayable(int i) {
		if (!isValidLevel(i)) {
			return false;
		}
		// Levels without messages and with column 61 not 2 are always playable; column 61 of 2
		// needs campaign stage 5, otherwise the level must have reached state 3 or above.
		if (statTable[i][9] == -1 && statTable[i][61] != 2) {
			return true;
		}
		if (levelStates[i] == 2 && statTable[i][61] == 2 && campaignStage == 5) {
			return true;
		}
		if (statTable[i][61] == 2 && campaignStage != 5) {
			return false;
		}
		if (levelStates[i] < 3) {
			return false;
		}
		return true;
	}

	private static void showPointer(int x, int y) {
		// Each call replaces the previous pointer with a new one using sprite 8.
		bottomPanel = new Dialog(sprites[8], 0, 0);
		bottomPanel.playAnimation(2, -1);
		bottomPanel.moveTo(x, y);
	}

	// Keeps the pointer on its building and hides it once the level is done.
	private static void updatePointer() {
		if (bottomPanel != null) {
			// Building index 0 is never followed; subtracting the camera gives screen coordinates.
			if (buildingIndex > 0 && units[buildingIndex] != null) {
				bottomPanel.moveTo(units[buildingIndex].posX - cameraX4, units[buildingIndex].posY - cameraY3);
			}
			// Dismissed once the current level is completed within its own stage, other than stage
			// 1.
			if (currentLevel != -1 && levelStates[currentLevel] == 4
					&& campaignStage == statTable[currentLevel][21] && campaignStage != 1) {
				bottomPanel.close();
			}
		}
	}

	private void completeLevel(int index) {

		// Only started levels (state 2 or 3) complete, so repeated calls do nothing.
		if (levelStates[index] == 2 || levelStates[index] == 3) {

			levelStates[index] = 4;

			if (isModeOne()) {
				stopTimer();
			}
			// With column 40 set, stage 1 levels record turnCounter and others reset comboCount.
			if (statTable[index][40] != -1) {
				if (statTable[index][21] == 1) {
					levelTimes[index] = turnCounter;
				} else {
					comboCount = 0;
				}
			}
			if (statTable[index][41] != -1) {
				earnings[index] = 0;
			}
			if (!isValidLevel(index)) {
				return;
			}
			// Up to three reward triples, columns 12–14, 15–17 and 18–20, each tagged with the
			// level's stage.
			if (statTable[index][12] != -1) {
				pushSlot(statTable[index][12], statTable[index][13], 0, statTable[index][14],
						statTable[index][21]);
			}
			if (statTable[index][15] != -1) {
				pushSlot(statTable[index][15], statTable[index][16], 0, statTable[index][17],
						statTable[index][21]);
			}
			if (statTable[index][18] != -1) {
				pushSlot(statTable[index][18], statTable[index][19], 0, statTable[index][20],
						statTable[index][21]);
			}
		}
	}

/*
 * Tracks progress on scripted objectives and plays the text that follows when one is met. Each
 * objective is a row of statTable, and its state code lives in levelStates. onEvent raises up to
 * four counters for a row in state 4 and then calls checkLevelGoals. When every enabled counter and
 * the timer are satisfied, checkLevelGoals moves the row to 5, and startLevelFollowUp moves it to 6 and
 * either queues message ids in scriptTextIds, sets flags, flushes the log, or ends the row at 8. Each
 * frame, updateMessageQueue steps through the queue while processMessage draws the current entry. All
 * state is held in static fields shared by these methods.
 */
   private static int messageCount;
   private static int mapOffset;
   private static int isoOriginZ;
   private static byte dialogLayout;
   private static int messageIndex;
   private static Dialog messageBox;
   private static boolean isShowingMessage;
   private static int messageDelay;
   /**
    * Milliseconds each queued message stays up before updateMessageQueue advances, measured from
    * messageStart.
    */
   private static long messageDuration;
   private static int triggerCount;

   /**
    * kind must be a valid row index, because it indexes statTable, levelStates and all four
    * counter arrays.
    */
   public static void onEvent(int kind, Unit unit, int event) {
      // Events pass when the stage equals column 21 and a unit is given. Otherwise only kind 0 and
      // the listed kinds pass, with a unit, once their first counter has reached column 27. For
      // example, kind 3 with unitLevels 2 and a required 2 passes in any stage.
      if (campaignStage != statTable[kind][21] || unit == null) {
         boolean firstMet = kind == 0 && unitLevels[kind] >= statTable[kind][27];
         boolean listedMet = (kind == 3
               || kind == 8
               || kind == 10
               || kind == 19
               || kind == 23
               || kind == 25
               || kind == 26
               || kind == 30
               || kind == 33
               || kind == 34)
            && unitLevels[kind] >= statTable[kind][27];
         if (!firstMet && !listedMet || unit == null) {
            return;
         }
      }

      // Only rows in state 4 count events; in any other state the event is ignored, and
      // checkLevelGoals is not called either.
      if (levelStates[kind] == 4) {
         // Column 25 set to -1 turns this counter off. A value of 5 matches units by their stage
         // against column 26, and any other value must equal the unit's kind.
         if (statTable[kind][24] == event && statTable[kind][25] != -1) {
            if (statTable[kind][25] == 5) {
               // Row 15 gets this extra step before the stage test, so a single matching event can
               // raise its counter by two.
               if (kind == 15) {
                  ++unitLevels[kind];
               }

               // Any unit whose stage equals column 26 is counted here, whatever its group.
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][26] && unit.group == kind
                  || unit.stage == statTable[kind][26]) {
                  ++unitLevels[kind];
               }
            } else if (statTable[kind][25] == unit.kind) {
               // Rows 11, 29 and 12 count every unit of the matching kind without checking typeId.
               if (kind == 11 || kind == 29 || kind == 12) {
                  ++unitLevels[kind];
               } else if (unit.typeId == statTable[kind][26]) {
                  // On level 17 a unit of the right type counts only if its tile equals one of the
                  // stored stack cells; the scan stops at the first match.
                  if (currentLevel == 17) {
                     // Only counts when the unit stands on one of the stored stack cells
                     for (int slot = 0; slot != trailCount; slot = advanceWrap(slot)) {
                        if (unit.tileX == trailX[slot] && unit.tileY == trailY[slot]) {
                           ++unitLevels[kind];
                           break;
                        }
                     }
                  } else {
                     ++unitLevels[kind];
                  }
               }
            }
         }

         // On level 17, event 18 from a unit of the row's type takes one count back if the unit
         // stands on a stack cell. The hovered unit is then removed and its slot updated, whether
         // or not a cell matched.
         if (currentLevel == 17 && event == 18 && unit.typeId == statTable[kind][26]) {
            for (int slot = 0; slot != trailCount; slot = advanceWrap(slot)) {
               if (unit.tileX == trailX[slot] && unit.tileY == trailY[slot]) {
                  --unitLevels[kind];
                  break;
               }
            }

            removeUnit(hoveredUnit);
            updateUnitSlot(hoveredUnit);
         }

         // Second counter, driven by columns 28, 29 and 30 in the same way as the first; stage
         // mode again counts any unit whose stage matches.
         if (statTable[kind][28] == event && statTable[kind][29] != -1) {
            if (statTable[kind][29] == 5) {
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][30] && unit.group == kind) {
                  ++attackCount[kind];
               } else if (unit.stage == statTable[kind][30]) {
                  ++attackCount[kind];
               }
            } else if (statTable[kind][29] == unit.kind) {
               // Rows 11 and 12 count every unit of the matching kind; other rows also need typeId
               // to equal column 30.
               if (kind != 11 && kind != 12) {
                  if (unit.typeId == statTable[kind][30]) {
                     ++attackCount[kind];
                  }
               } else {
                  ++attackCount[kind];
               }
            }
         }

         // Third counter, using columns 32 to 34. Outside stage mode it needs both kind and typeId
         // to match.
         if (statTable[kind][32] == event && statTable[kind][33] != -1) {
            if (statTable[kind][33] == 5) {
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][34] && unit.group == kind) {
                  ++defendCount[kind];
               } else if (unit.stage == statTable[kind][34]) {
                  ++defendCount[kind];
               }
            } else if (statTable[kind][33] == unit.kind && unit.typeId == statTable[kind][34]) {
               ++defendCount[kind];
            }
         }

         // Fourth counter, using columns 36 to 38, built the same way as the third.
         if (statTable[kind][36] == event && statTable[kind][37] != -1) {
            if (statTable[kind][37] == 5) {
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][38] && unit.group == kind) {
                  ++healCount[kind];
               } else if (unit.stage == statTable[kind][38]) {
                  ++healCount[kind];
               }
            } else if (statTable[kind][37] == unit.kind && unit.typeId == statTable[kind][38]) {
               ++healCount[kind];
            }
         }

         // Completion is rechecked after every event on a state 4 row, even when no counter moved.
         checkLevelGoals(kind);
      }
   }

   /**
    * True only for a unit of kind 3 and typeId 5 when some counter of row spec uses stage mode
    * (5), the unit's stage matches that counter's column, and the counter is still below its
    * required count. In other words, this unit could still move the row forward.
    */
   private static boolean isLevelObjective(Unit unit, int spec) {
      if (unit != null && unit.kind == 3 && unit.typeId == 5 && spec >= 0) {
         if (statTable[spec][25] == 5 && unit.stage == statTable[spec][26] && unitLevels[spec] < statTable[spec][27]) {
            return true;
         }

         if (statTable[spec][29] == 5 && unit.stage == statTable[spec][30] && attackCount[spec] < statTable[spec][31]) {
            return true;
         }

         if (statTable[spec][33] == 5 && unit.stage == statTable[spec][34] && defendCount[spec] < statTable[spec][35]) {
            return true;
         }

         if (statTable[spec][37] == 5 && unit.stage == statTable[spec][38] && healCount[spec] < statTable[spec][39]) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Completes row spec only if it is in state 4 and every check below passes; any failing check
    * returns and leaves the row untouched.
    */
   private static void checkLevelGoals(int spec) {
      if (levelStates[spec] == 4) {
         // A counter with column -1 is off and does not block; an enabled counter must reach its
         // required count.
         if (statTable[spec][25] != -1 && unitLevels[spec] < statTable[spec][27]) {
            return;
         }

         if (statTable[spec][29] != -1 && attackCount[spec] < statTable[spec][31]) {
            return;
         }

         if (statTable[spec][33] != -1 && defendCount[spec] < statTable[spec][35]) {
            return;
         }

         if (statTable[spec][37] != -1 && healCount[spec] < statTable[spec][39]) {
            return;
         }

         // When column 21 is 1, column 40 is a delay added to levelTimes. For example, 5 and 12
         // need turnCounter of at least 17. For other rows, any positive column 40 blocks
         // completion.
         if (statTable[spec][40] != -1) {
            if (statTable[spec][21] == 1) {
               if (turnCounter < statTable[spec][40] + levelTimes[spec]) {
                  return;
               }
            } else if (0 < statTable[spec][40]) {
               return;
            }
         }

         // Rows 7, 21 and 32 never complete through this method.
         if (spec == 7 || spec == 21 || spec == 32) {
            return;
         }

         // In campaign stage 3, row 17 also needs every stack cell to hold a unit whose own tile
         // is that cell. The number of kind 3, typeId 5 units must also equal row 17's column 27.
         if (spec == 17 && campaignStage == 3) {
            // Every stored stack cell must be occupied by a unit standing on it
            boolean allPlaced = true;
            for (int slot = 0; slot != trailCount; slot = advanceWrap(slot)) {
               // Layer 0 of a cell holds a unit index, and a value of 0 or less means no unit.
               short cellUnit = getCell(trailX[slot], trailY[slot], 0);
               if (!(cellUnit > 0
                  && units[cellUnit] != null
                  && units[cellUnit].tileX == trailX[slot]
                  && units[cellUnit].tileY == trailY[slot])) {
                  allPlaced = false;
                  break;
               }
            }

            if (allPlaced) {
               int placed = 0;
               for (int index = 0; index < units.length; index++) {
                  if (units[index] != null && units[index].kind == 3 && units[index].typeId == 5) {
                     placed++;
                  }
               }

               allPlaced = placed == statTable[17][27];
            }

            if (!allPlaced) {
               return;
            }
         }

         // Completing row 17 clears the stored cells and their count, so later events start with
         // an empty stack.
         if (spec == 17) {
            for (int index = 0; index < 30; index++) {
               trailX[index] = -1;
               trailY[index] = -1;
            }

            triggerCount = 0;
            trailCount = 0;
         }

         levelStates[spec] = 5;
         advanceAchievement(15);
         // When column 12 is set, slots whose recordModes value lies from 2 to 5 are removed. The
         // index steps back after each removal so the same position is examined again.
         if (statTable[spec][12] != -1) {
            for (int index = 0; index < getSlotCount(); index++) {
               int slot = wrapSlotIndex(index);
               if (recordModes[slot] == 2
                  || recordModes[slot] == 3
                  || recordModes[slot] == 4
                  || recordModes[slot] == 5) {
                  removeSlot(slot);
                  --index;
               }
            }
         }

         // The row moves on straight away from 5 to 6, with its follow-up chosen in startLevelFollowUp.
         startLevelFollowUp(spec);
      }
   }

   /**
    * Acts only on a row in state 5. Column 51 is read from the currentLevel row, while columns 57,
    * 42 and the final state use the spec row.
    */
   private static void startLevelFollowUp(int spec) {
      if (levelStates[spec] == 5) {
         levelStates[spec] = 6;
         if (isValidLevel(currentLevel) && statTable[currentLevel][51] != -1) {
            animating = false;
            messageStart = 0L;
            // Levels with no case of their own, such as 15, 16 and 17, get the default text. Level
            // 2 falls through into the empty cases, and those cases keep whatever scriptTextIds
            // already holds.
            switch (currentLevel) {
               case 2:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4147;
               case 0:
               case 1:
               case 3:
               case 4:
               case 10:
               case 12:
               case 14:
               case 19:
               case 20:
               case 22:
               case 23:
               case 24:
               case 25:
               case 26:
               case 29:
               case 30:
               case 31:
               case 33:
               case 34:
               case 35:
                  break;
               case 5:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4173;
                  break;
               case 6:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4183;
                  break;
               case 7:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4192;
                  break;
               case 8:
                  scriptTextIds = new int[]{4199};
                  break;
               case 9:
                  scriptTextIds = new int[]{4204};
                  break;
               case 11:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4222;
                  break;
               case 13:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4241;
                  break;
               case 18:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4262;
                  break;
               case 21:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4284;
                  break;
               case 27:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4329;
                  break;
               case 28:
                  scriptTextIds = new int[]{4338};
                  break;
               case 32:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4364;
                  break;
               default:
                  scriptTextIds = new int[1];
                  scriptTextIds[0] = 4238;
            }

            // Resets the box and messageIndex, then centres on the leader. It arms a one-second
            // hold that updateMessageQueue counts from messageDelay 0.
            initMessageBox();
            setState(14);
            centerOnLeader();
            isShowingMessage = true;
            messageDelay = 0;
         } else if (statTable[spec][57] != -1) {
            unlock(statTable[spec][57], statTable[spec][58]);
            if (statTable[spec][59] != -1) {
               unlock(statTable[spec][59], statTable[spec][60]);
            }

            markReachable();
            appendMessage(spec);
         } else if (statTable[spec][42] != -1) {
            flushLog();
         } else {
            // With no follow-up the row is finished, and currentLevel is cleared to -1 so no level
            // is treated as current.
            levelStates[spec] = 8;
            currentLevel = -1;
            if (isModeOne()) {
               startTimer();
            }
         }
      }
   }

   private static void centerOnLeader() {
      int leader = findLeaderIndex();
      if (leader > -1) {
         showCursorAt(units[leader]);
      }
   }

   /**
    * Stages 2, 3 and 4 look up a kind 4 unit with type 30, 37 or 38. Any other stage, or a lookup
    * that returns a negative value, falls back to index 0.
    */
   private static int findLeaderIndex() {
      int leader;
      switch (campaignStage) {
         case 2:
            leader = findByKind((byte)4, 30);
            break;
         case 3:
            leader = findByKind((byte)4, 37);
            break;
         case 4:
            leader = findByKind((byte)4, 38);
            break;
         default:
            leader = 0;
      }

      if (leader < 0) {
         leader = 0;
      }

      return leader;
   }

   /**
    * Runs only while a dialog is active and dialogAnswer is nonzero. It gathers typeId 5 units from
    * the first 160 slots into allies, in slot order. If several units have typeId 12, the last one
    * found becomes selectedUnit.
    */
   private void startBattle() {
      if (dialogActive && dialogAnswer != 0) {
         dismissDialog();
         stopThread = 0;
         dialogStage2 = 1;
         dialogIndex = 0;
         dialogs = new Dialog[10];
         int allyCount = 0;
         allies = new Unit[10];

         for (int index = 0; index < 160; index++) {
            if (units[index] != null && units[index].typeId == 5) {
               allies[allyCount] = units[index];
               allyCount++;
            } else if (units[index] != null && units[index].typeId == 12) {
               selectedUnit = units[index];
            }
         }

         // setupStage runs after allies and selectedUnit are filled, then a 10-tick message timer
         // and state 9 start the battle.
         this.setupStage();
         messageTimer = 10;
         setState(9);
      }
   }

   private static void setAllSelected(boolean select) {
      if (units != null) {
         for (int index = 0; index < units.length; index++) {
            if (units[index] != null) {
               units[index].setSelected(select);
            }
         }
      }
   }

   /**
    * Called per frame while messages play. It first holds for 1000 ms of frameDelta, then uses
    * wall-clock time against messageDuration to set isPointerHeld, which advances the queue.
    */
   private void updateMessageQueue() {
      if (scriptTextIds != null && scriptTextIds.length > 0) {
         if (isShowingMessage) {
            messageDelay += frameDelta;
            if (messageDelay >= 1000) {
               isShowingMessage = false;
               messageDelay = 0;
            }

            return;
         }

         if (messageStart == 0L) {
            messageStart = System.currentTimeMillis();
         }

         long elapsed = System.currentTimeMillis() - messageStart;
         if (elapsed > messageDuration) {
            isPointerHeld = true;
            messageStart = System.currentTimeMillis();
         }

         // Each call with isPointerHeld set moves one entry on. A three-id queue ends on the step
         // that takes messageIndex from 2 to 3, and normal play resumes in state 2.
         if (isPointerHeld && ++messageIndex >= scriptTextIds.length) {
            scriptTextIds = null;
            animating = true;
            setState(2);
            paused = false;
            if (targetIndex > 0 && units[targetIndex] != null) {
               isAnimating = true;
               int startCol = cursorCol;
               int startRow = cursorRow;
               // Look for a free cell next to the cursor, moving away from the map centre
               if (startCol > mapSize >> 1) {
                  if (startRow > mapSize >> 1) {
                     search:
                     for (int col = cursorCol - 3; col >= 0; col--) {
                        for (int row = cursorRow; row < mapSize; row++) {
                           if (getCell(col, row, 1) <= 1) {
                              cursorCol = (byte)col;
                              cursorRow = (byte)row;
                              break search;
                           }
                        }
                     }
                  } else {
                     search:
                     for (int row = cursorRow; row < mapSize; row++) {
                        for (int col = cursorCol + 3; col >= 0; col--) {
                           if (getCell(col, row, 1) <= 1) {
                              cursorCol = (byte)col;
                              cursorRow = (byte)row;
                              break search;
                           }
                        }
                     }
                  }
               } else if (startRow > mapSize >> 1) {
                  search:
                  for (int row = cursorRow; row > 0; row--) {
                     for (int col = cursorCol - 3; col >= 0; col--) {
                        if (getCell(col, row, 1) <= 1) {
                           cursorCol = (byte)col;
                           cursorRow = (byte)row;
                           break search;
                        }
                     }
                  }
               } else {
                  search:
                  for (int col = cursorCol + 3; col < mapSize; col++) {
                     for (int row = cursorRow; row >= 0; row--) {
                        if (getCell(col, row, 1) <= 1) {
                           cursorCol = (byte)col;
                           cursorRow = (byte)row;
                           break search;
                        }
                     }
                  }
               }

               // The target unit is sent to the chosen cell and cameraMoved is set.
               units[targetIndex].moveTo(cursorCol, cursorRow);
               cameraMoved = true;
            }

            // If the current level's row is still in state 6 with column 51 set, it gets the
            // follow-up startLevelFollowUp would have chosen. Either flags plus a message, a log flush,
            // or finishing at 8, with a quit prompt first when column 52 is set.
            if (isValidLevel(currentLevel) && statTable[currentLevel][51] != -1 && levelStates[currentLevel] == 6) {
               int level = currentLevel;
               if (statTable[level][57] != -1) {
                  unlock(statTable[level][57], statTable[level][58]);
                  if (statTable[level][59] != -1) {
                     unlock(statTable[level][59], statTable[level][60]);
                  }

                  markReachable();
                  appendMessage(level);
               } else if (statTable[level][42] != -1) {
                  flushLog();
               } else {
                  if (statTable[level][52] != -1) {
                     showQuit();
                  }

                  levelStates[level] = 8;
                  currentLevel = -1;
                  if (isModeOne()) {
                     startTimer();
                  }
               }
            }

            // The unit at animPhase is reported as event 9 to kind 0 and each listed kind, the
            // same rows that onEvent lets through outside their stage.
            if (animPhase != -1) {
               onEvent(0, units[animPhase], 9);
               onEvent(8, units[animPhase], 9);
               onEvent(3, units[animPhase], 9);
               onEvent(10, units[animPhase], 9);
               onEvent(19, units[animPhase], 9);
               onEvent(23, units[animPhase], 9);
               onEvent(25, units[animPhase], 9);
               onEvent(26, units[animPhase], 9);
               onEvent(30, units[animPhase], 9);
               onEvent(33, units[animPhase], 9);
               onEvent(34, units[animPhase], 9);
            }

            // A current row in state 2 with column 9 set is completed. Level 0 also queues a
            // message, and column 10 moves the row to 3 before completion.
            if (isValidLevel(currentLevel) && statTable[currentLevel][9] != -1 && levelStates[currentLevel] == 2) {
               if (currentLevel == 0) {
                  queueMessage((byte)10, getText(2273, 2), getText(2301, 2));
               }

               if (statTable[currentLevel][10] != -1) {
                  levelStates[currentLevel] = 3;
               }

               this.completeLevel(currentLevel);
               // Column 62 picks the camera target: 0 shows unit 0, and 1 scrolls to the last
               // touch point.
               if (statTable[currentLevel][62] == 0) {
                  showCursorAt(units[0]);
               } else if (statTable[currentLevel][62] == 1) {
                  scrollTo(lastTouchX, lastTouchY);
               }
            }

            int leader;
            // In stage 2 on level 12, a leader found at an index above 0 walks to the map cell
            // under the last touch, but only if that cell lies inside the map.
            if (campaignStage == 2 && currentLevel == 12 && (leader = findByKind((byte)4, 30)) > 0) {
               computeScreenDelta(lastTouchX, lastTouchY);
               int targetX = gridU;
               int targetY = gridV;
               if (targetX >= 0 && targetX < mapSize && targetY >= 0 && targetY < mapSize) {
                  units[leader].moveTo(gridU, gridV);
               }
            }
         }
      } else {
         // With no queue the message state is reset and play resumes in state 2 at once.
         messageIndex = 0;
         messageBox = null;
         animating = true;
         setState(2);
      }
   }

   /**
    * Draws the entry at messageIndex, so it expects messageIndex to be below scriptTextIds.length.
    */
   private void processMessage() {
      if (scriptTextIds != null && scriptTextIds.length > 0) {
         String text = getText(scriptTextIds[messageIndex], 4);
         drawElement(10, 0);
         int atIndex = text.indexOf("@");
         // Only the first "@" is replaced. direction 1 and 0 each give a fixed name, and any other
         // value just drops the marker.
         if (atIndex > -1) {
            // "@" is replaced by the hero's name
            StringBuffer buffer = new StringBuffer("");
            buffer.append(text.substring(0, atIndex));
            if (direction == 1) {
               buffer.append("Alex");
            } else if (direction == 0) {
               buffer.append("Jane");
            }

            buffer.append(text.substring(atIndex + 1));
            text = buffer.toString();
         }

         // A "%" starts a two-character code, and the body follows the next "%". For example,
         // "ab%1 x%Hi" gives code "%1" and rest " x%Hi", so bodyStart is 3 and the body is "Hi".
         // If there is no second "%", bodyStart is 0 and all of rest is the body.
         int percentIndex = text.indexOf("%");
         String code = " ";
         String body;
         if (percentIndex >= 0) {
            code = text.substring(percentIndex, percentIndex + 2);
            String rest = text.substring(percentIndex + 2);
            int bodyStart = rest.indexOf("%") + 1;
            body = rest.substring(bodyStart);
         } else {
            body = text;
         }

         // Code "%0" also sets entity 10's state with frame 1 or 5 depending on direction. "%1" to
         // "%3" pick label variants 2 to 4, and any other code draws none.
         if (code.equals("%0")) {
            setLayoutValue(10, 1, 6, direction == 0 ? 1 : 5);
            drawElement(10, 1);
         } else if (code.equals("%1")) {
            drawElement(10, 2);
         } else if (code.equals("%2")) {
            drawElement(10, 3);
         } else if (code.equals("%3")) {
            drawElement(10, 4);
         }

         messageBox.reset();
         drawLabelAt(body, 10, 6);
         // The flag on this label is on only when autoFireTicks equals 8.
         drawLabelFlagged(3, 18, autoFireTicks == 8);
      }
   }

   /**
    * Fills scriptTextIds with the text ids for a level. The listed empty cases keep the previous
    * queue, and every other level gets the single default id. Clearing messageStart restarts the
    * per-message timing.
    */
   private static void loadMessages(int level) {
      messageStart = 0L;
      switch (level) {
         case 0:
            scriptTextIds = new int[3];
            scriptTextIds[0] = 4126;
            scriptTextIds[1] = 4127;
            scriptTextIds[2] = 4128;
            break;
         case 3:
         case 9:
         case 10:
         case 14:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 30:
         case 33:
         case 34:
            break;
         case 1:
            scriptTextIds = new int[3];
            scriptTextIds[0] = 4137;
            scriptTextIds[1] = 4138;
            scriptTextIds[2] = 4139;
            break;
         case 2:
            scriptTextIds = new int[1];
            scriptTextIds[0] = 4143;
            break;
         case 4:
            scriptTextIds = new int[1];
            scriptTextIds[0] = 4162;
            break;
         case 5:
            scriptTextIds = new int[3];
            scriptTextIds[0] = 4168;
            scriptTextIds[1] = 4169;
            scriptTextIds[2] = 4170;
            break;
         case 6:
            scriptTextIds = new int[2];
            scriptTextIds[0] = 4179;
            scriptTextIds[1] = 4180;
            break;
         case 7:
            scriptTextIds = new int[2];
            scriptTextIds[0] = 4188;
            scriptTextIds[1] = 4189;
            break;
         case 8:
            scriptTextIds = new int[]{4195};
            break;
         case 11:
            scriptTextIds = new int[2];
            scriptTextIds[0] = 4218;
            scriptTextIds[1] = 4219;
            break;
         case 12:
            scriptTextIds = new int[3];
            scriptTextIds[0] = 4228;
            scriptTextIds[1] = 4229;
            scriptTextIds[2] = 4230;
            break;
         case 15:
            scriptTextIds = new int[3];
            scriptTextIds[0] = 4253;
            scriptTextIds[1] = 4254;
            scriptTextIds[2] = 4255;
            break;
         case 21:
            scriptTextIds = new int[2];
            scriptTextIds[0] = 4280;
            scriptTextIds[1] = 4281;
            break;
         case 27:
            scriptTextIds = new int[2];
            scriptTextIds[0] = 4325;
            scriptTextIds[1] = 4326;
            break;
         case 32:
            scriptTextIds = new int[2];
            scriptTextIds[0] = 4360;
            scriptTextIds[1] = 4361;
            break;
         default:
            scriptTextIds = new int[1];
            scriptTextIds[0] = 4237;
      }

      initMessageBox();
   }

   /**
    * Builds a fresh box from sprite 81 at layout slot 10/5 and resets messageIndex, so playback
    * always starts at the first queued id.
    */
   private static void initMessageBox() {
      messageBox = new Dialog(sprites[81], 0, 0);
      messageBox.playAnimation(0, -1);
      messageBox.moveTo(getLayoutX(10, 5), getLayoutY(10, 5));
      messageIndex = 0;
      // Each text stays up as long as a tip does (armorTable row 0, column 3, in seconds).
      messageDuration = armorTable[0][3] * 1000;
   }

   /**
    * Empties the ally slots that still hold a unit once it has been removed from units.
    */
   private static void updateUnitSlot(int unitIndex) {
      if (allies != null && units[unitIndex] == null) {
         for (int slot = 0; slot < allies.length; slot++) {
            if (allies[slot] != null && allies[slot].id == unitIndex) {
               allies[slot] = null;
            }
         }
      }
   }

/*
 * Holds the game's shared state in static fields and supplies reset, building-placement, unlock
 * and achievement logic for the canvas. resetGameState puts per-mission fields back to their
 * starting values, such as turn 1, 500 gold, no selection or path, and fresh 36-entry stat arrays.
 * releaseGameData also drops the map layers, images and unlock arrays and sets screenMode to 12.
 * findMatches asks buildingAt and canPlaceBeside for up to four 4x4 sites beside the
 * neighbouring buildings, with placeX and placeY carrying each site from canPlaceBeside to
 * addCandidate, and stores the winning row in bestCandidate. The unlock helpers compare the stat
 * tables with the level in armorTable to set per-category unlocked and new flags, while
 * advanceAchievement, the bit-mask helpers and the achievement screen methods keep
 * achievementProgress measured against achievementGoals.
 */
    private static boolean subScreenOpen;
    private static boolean repaintPending;
    private static int selectedX;
    private static int selectedY;
    private static boolean pathActive;
    public static short[][] buildingStats;
    public static short[][] upgradeStats;
    public static short[][] heroStats;
    /**
     * Row 0 column 0 is the level that the unlock helpers compare the stat tables against;
     * missionParam reads column 1 of the same row.
     */
    private static short[][] missionInfo;
    private static boolean showMoveRange;
    private static boolean showAttackRange;
    private static boolean showBuildRange;
    private static boolean showCaptureRange;
    private static boolean targeting;
    private static boolean attackModeOn;
    private static int targetCount;
    private static int[] targetList;
    private static boolean targetsReady;
    private static boolean turnEnded;
    private static boolean enemyTurn;
    private static boolean missionWon;
    private static boolean missionLost;
    private static boolean missionOver;
    private static boolean messageShown;
    private static boolean hintShown;
    private static boolean victoryShown;
    private static boolean eventPending;
    private static boolean eventRunning;
    private static boolean eventDone;
    private static boolean cameraLocked;
    private static boolean autoScroll;
    private static Unit hoverTarget;
    private static int[] turnOrder;
    private static boolean fastForward;
    private static int panX;
    private static int panY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int flashTime;
    private static int fadeStep;
    private static int effectPosX;
    private static int effectPosY;
    private static boolean effectActive;
    private static boolean effectDone;
    public static int pathUnitIndex;
    private static int[] pathXs;
    private static int[] pathYs;
    private static int pathStep;
    private static int pathStartX;
    private static int pathStartY;
    private static int pathEndX;
    private static int pathEndY;
    private static int pathTargetX;
    private static int pathTargetY;
    private static int pathTargetIndex;
    private static int turn;
    private static int scoreBonus;
    private static int goldBonus;
    private static int turnLimit;
    private static int buildX;
    private static int buildY;
    private static short[][] buildOptions;
    private static int listSelection;
    private static int listOffset;
    private static int listCount;
    private static int pageCount;
    private static int page;
    private static String listTitle;
    private static int[] listItems;
    private static int listTop;
    private static int listCursor;
    private static int listWidth;
    private static int listHeight;
    private static boolean menuChanged;
    private static boolean notifyUnlocks;
    private static boolean hasNewUnlocks;
    private static int comboTarget;
    private static byte comboType;
    private static int lossCount;
    private static int captureCount;
    private static Unit[] playerUnits;
    public static int[] settings;
    private static Unit[] dialogUnits;
    private static boolean dialogWaiting;
    private static int dialogLine;
    private static int dialogSpeed;
    private static int[][] markers;
    private static int markerCount;
    private static boolean popupClosing;
    private static int popupId;
    private static byte briefingPage;
    private static byte briefingLine;
    private static byte briefingSpeed;
    private static String briefingTitle;
    private static String briefingText;
    private static String briefingFooter;
    private static int[][] briefingLayout;
    private static byte briefingState;
    private static byte briefingChoice;
    private static String[] briefingLines;
    private static boolean briefingDone;
    private static int briefingTimer;
    private static byte[] decorLayer;
    private static byte[] fogLayer;
    private static byte[] ownerLayer;
    private static boolean showHints;
    private static boolean showAnimations;
    private static int[] historyX;
    private static int[] historyY;
    private static int[] historyKind;
    public static int turnPhase;
    public static int placeX;
    public static int placeY;
    public static int[] statBuilt;
    private static int[] statLost;
    public static int[] statKilled;
    private static int[] statCaptured;
    private static int[] statGoldEarned;
    private static int[] statGoldSpent;
    private static int[] statTurns;
    private static int[] statBonus;
    public static int activeMission;
    /**
     * historySlot treats every slot from 0 to 29 as recorded while this is negative, and otherwise
     * only slots below this count.
     */
    private static int historyCount;
    /**
     * Four rows of {count, x, y}, one per orthogonal neighbour direction 4 to 7, allocated lazily
     * by findMatches and reset there before each search.
     */
    private static int[][] candidates;
    private static int bestCandidate;
    private static byte[] buildingUnlocked;
    private static byte[] costLevels;
    private static byte[] upgradeUnlocked;
    private static byte[] tileLevels;
    private static byte[] buildingNew;
    private static byte[] costCounts;
    private static byte[] buildingCounts;
    private static byte[] tileCounts;
    /**
     * Bits still to be cleared; clearVisitBit advances achievement 16 on the call that clears the
     * last one.
     */
    private static int visitMask;
    private static int trainMask;
    private static int[][] routes;
    private static int routeCount;
    private static int goldTotal;
    private static int scoreTotal;
    private static int[] goldLog;
    private static int[] scoreLog;

    /**
     * Returns every per-mission field to its starting value and calls resetView, resetSelection
     * and resetPath for the view, the selection and the path state. releaseGameData calls it
     * before resetAchievements, so achievement progress is reset separately from this.
     */
    private void resetGameState() {
        dialogState = 0;
        dialogs = null;
        dialogIndex = 0;
        dialogOpen = false;
        dialogUnits = null;
        dialogWaiting = false;
        dialogText = null;
        dialogLine = 0;
        dialogSpeed = 1;
        buildX = 0;
        buildY = 0;
        buildOptions = null;
        listSelection = 0;
        listCount = 0;
        pageCount = 0;
        page = 0;
        listTitle = null;
        targeting = false;
        listCursor = 0;
        listItems = null;
        resetView();
        briefingPage = 0;
        briefingLine = 0;
        briefingSpeed = 1;
        briefingTitle = null;
        briefingText = null;
        briefingFooter = null;
        briefingLayout = null;
        briefingState = 0;
        briefingChoice = 0;
        briefingDone = false;
        briefingTimer = 0;
        turn = 1;
        score = 0;
        gold = 500;
        // turn is set to 1 on the line before, so the limit computed here is always the one for
        // the first turn.
        turnLimit = turnLimitFor(turn);
        // The player starts at level 1 with no experience, and nothing pending.
        playerLevel = 1;
        experience = 0;
        experienceToNext = experienceForLevel(playerLevel);
        pendingGold = 0;
        pendingExperience = 0;
        goldBonus = 0;
        scoreBonus = 0;
        selectedUnit = null;
        // Coordinates and indices of -1 stand for no selection, unlike the scroll and view
        // offsets, which reset to 0.
        selectedX = -1;
        selectedY = -1;
        selectedIndex = -1;
        showMoveRange = false;
        showAttackRange = false;
        showBuildRange = false;
        showCaptureRange = false;
        targetX = -1;
        targetY = -1;
        targeting = false;
        attackModeOn = false;
        targetCount = 0;
        targetList = null;
        targetsReady = false;
        cursorScreenX = 0;
        cursorScreenY = 0;
        scrollStepX = 0;
        scrollStepY = 0;
        turnEnded = false;
        enemyTurn = false;
        missionWon = false;
        victoryShown = false;
        missionLost = false;
        missionOver = false;
        tutorialMode = false;
        messageShown = false;
        fastForward = false;
        showGrid = true;
        showHints = true;
        showAnimations = true;
        hintShown = false;
        effectDone = false;
        autoScroll = false;
        eventPending = false;
        eventRunning = false;
        eventDone = false;
        cameraLocked = false;
        markerCount = -1;
        hoverTarget = null;
        resetSelection();
        resetPath();
        comboCount = 0;
        comboTarget = -1;
        comboType = 0;
        killCount = 0;
        lossCount = 0;
        captureCount = 0;
        activeMission = -1;
        // New arrays are allocated instead of cleared, which gives all eight stat tables 36
        // counters set to zero.
        statBuilt = new int[36];
        statLost = new int[36];
        statKilled = new int[36];
        statCaptured = new int[36];
        statGoldEarned = new int[36];
        statGoldSpent = new int[36];
        statTurns = new int[36];
        statBonus = new int[36];
        panX = 0;
        panY = 0;
        viewX = 0;
        viewY = 0;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        flashTime = 0;
        fadeLevel = 0;
        fadeStep = 0;
        effectPosX = 0;
        effectPosY = 0;
        effectActive = false;
        effectDone = false;
        popupId = -1;
        popupTimer = 0;
        popupVisible = false;
        popupClosing = false;
        popupX = 0;
        popupY = 0;
        routeCount = 0;
        routes = null;
        // This later assignment is the value markerCount keeps, together with a new table of three
        // rows of two ints.
        markerCount = 0;
        markers = new int[3][2];
    }

    /**
     * Tears down the loaded mission: map layers and images go first, then per-mission state and
     * achievement progress, then the unlock tables. The unlock and new arrays are left null, so
     * they must be allocated again before isUnlocked, isNew, unlock or applyLevelUnlocks run.
     */
    private void releaseGameData() {
        groundLayer = null;
        objectLayer = null;
        decorLayer = null;
        fogLayer = null;
        mapData = null;
        ownerLayer = null;
        releaseImages();
        resetGameState();
        resetAchievements();
        statLevels = null;
        unitUnlocked = null;
        buildingLevels = null;
        heroUnlocked = null;
        unitCounts = null;
        unitNew = null;
        upgradeNew = null;
        heroNew = null;
        screenMode = 12;
    }

    /**
     * Clears the movement path. The target fields use -1 for no target, while the start and end
     * corners go to 0.
     */
    private static void resetPath() {
        pathActive = false;
        pathUnitIndex = -1;
        pathXs = null;
        pathYs = null;
        pathStep = 0;
        pathStartX = 0;
        pathStartY = 0;
        pathEndX = 0;
        pathEndY = 0;
        pathTargetX = -1;
        pathTargetY = -1;
        pathTargetIndex = -1;
    }

    // Advances a slot index in the 30-entry history ring.
    private static int advanceWrap(int slot) {
        // Wraps past the last of the 30 slots, so 29 gives 0 and 5 gives 6.
        if (++slot == 30) {
            slot = 0;
        }
        return slot;
    }

    // Returns the slot if it holds a recorded entry, -1 otherwise.
    private static int historySlot(int index) {
        // Indices from 30 upward wrap round the ring: 30 gives 0 and 32 gives 2.
        int slot = index;
        if (index >= 30) {
            slot = slot - 30;
        }
        boolean valid;
        // With historyCount at 12, index 12 is rejected and 11 is returned. With a negative count
        // the first clause allows any slot from 0 to 29, and the second clause can never hold.
        if (historyCount >= 0) {
            valid = slot >= 0 && slot < historyCount;
        } else {
            valid = slot >= 0 && slot < 30 || slot >= 0 && slot < historyCount;
        }
        if (valid) {
            return slot;
        }
        return -1;
    }

    // Counts a placement candidate; candidates sharing the same position reinforce each other.
    private static void addCandidate(int index, int x, int y) {
        // Only the first report for a row stores its position; later reports while the count is
        // positive keep the coordinates already stored.
        if (candidates[index][0] <= 0) {
            candidates[index][1] = x;
            candidates[index][2] = y;
        }
        candidates[index][0]++;
        // Each other live row proposing the same corner raises both counts. For example, if rows 0
        // and 2 both report (16,20), row 0 reaches 1, then row 2 reaches 1 and the match raises
        // both to 2. Rows whose count was reset to 0 are skipped even if their old coordinates
        // match.
        for (int other = 0; other < candidates.length; other++) {
            if (other != index && candidates[other][0] > 0 && candidates[other][1] == x && candidates[other][2] == y) {
                candidates[other][0]++;
                candidates[index][0]++;
            }
        }
    }

    /**
     * Negative counts read as zero, so the selection loops in findMatches only see counts of
     * zero or more.
     */
    private static int candidateCount(int index) {
        if (candidates[index][0] >= 0) {
            return candidates[index][0];
        }
        return 0;
    }

    // Looks for a free 4x4 spot next to the neighbouring buildings of the given tile.
    private static void findMatches(int x, int y) {
        bestCandidate = -1;
        if (candidates == null) {
            candidates = new int[4][3];
        }
        for (int i = 0; i < candidates.length; i++) {
            candidates[i][0] = 0;
        }
        int building;
        // Each neighbour found in direction d is asked for the block on its opposite side (4 with
        // 7, 5 with 6), which is the side facing back toward the given tile.
        if ((building = buildingAt(x, y, 4)) != -1 && canPlaceBeside(building, 7)) {
            addCandidate(0, placeX, placeY);
        }
        if ((building = buildingAt(x, y, 5)) != -1 && canPlaceBeside(building, 6)) {
            addCandidate(1, placeX, placeY);
        }
        if ((building = buildingAt(x, y, 6)) != -1 && canPlaceBeside(building, 5)) {
            addCandidate(2, placeX, placeY);
        }
        if ((building = buildingAt(x, y, 7)) != -1 && canPlaceBeside(building, 4)) {
            addCandidate(3, placeX, placeY);
        }
        // A corner proposed by two or more neighbours wins first, and among equals the lowest row
        // wins. Only when no corner is shared does the first row with any proposal win.
        for (int i = 0; i < candidates.length; i++) {
            if (candidateCount(i) >= 2) {
                bestCandidate = i;
                return;
            }
        }
        for (int i = 0; i < candidates.length; i++) {
            if (candidateCount(i) > 0) {
                bestCandidate = i;
                return;
            }
        }
        bestCandidate = -1;
    }

    // Returns the index of the building one block away in the given direction, or -1.
    private static int buildingAt(int x, int y, int direction) {
        switch (direction) {
            case 0:
                x += 4;
                y -= 4;
                break;
            case 1:
                x -= 4;
                y += 4;
                break;
            case 2:
                x -= 4;
                y -= 4;
                break;
            case 3:
                x += 4;
                y += 4;
                break;
            case 4:
                y -= 4;
                break;
            case 5:
                x += 4;
                break;
            case 6:
                x -= 4;
                break;
            case 7:
                y += 4;
                break;
            default:
                break;
        }
        short index;
        // The cell must be on the map, its layer-0 value must be a valid units index, and that
        // unit must exist with kind 5; a negative layer value means no unit.
        if (x >= 0 && x < mapSize && y >= 0 && y < mapSize && (index = getCell(x, y, 0)) >= 0 && index < units.length
                && units[index] != null && units[index].kind == 5) {
            return index;
        }
        return -1;
    }

    // Checks whether the 4x4 block beside the building in the given direction is empty; stores it in placeX/placeY.
    private static boolean canPlaceBeside(int index, int direction) {
        if (index >= 0 && units[index] != null && units[index].kind == 5) {
            int x = units[index].tileX;
            int y = units[index].tileY;
            switch (direction) {
                case 0:
                    x += 4;
                    y -= 4;
                    break;
                case 1:
                    x -= 4;
                    y += 4;
                    break;
                case 2:
                    x -= 4;
                    y -= 4;
                    break;
                case 3:
                    x += 4;
                    y += 4;
                    break;
                case 4:
                    y -= 4;
                    break;
                case 5:
                    x += 4;
                    break;
                case 6:
                    x -= 4;
                    break;
                case 7:
                    y += 4;
                    break;
                default:
                    break;
            }
            // placeX and placeY are written before the bounds and occupancy checks, so they hold
            // the tried corner even when the result is false.
            placeX = x;
            placeY = y;
            // The whole block must fit, so its far edge x+3 must be below mapSize. With mapSize
            // 32, a building at x=28 probed in direction 5 gives x=32 and fails here.
            if (x >= 0 && x + 4 - 1 < mapSize && y >= 0 && y + 4 - 1 < mapSize) {
                for (int cellX = x; cellX < x + 4; cellX++) {
                    for (int cellY = y; cellY < y + 4; cellY++) {
                        // Any nonzero layer-1 value among the 16 cells blocks the site.
                        if (getCell(cellX, cellY, 1) != 0) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps a 4x4 block inside the map and stores the corner in placeX and placeY. With mapSize
     * 32, x=30 becomes 28 and x=-2 becomes 0. A mapSize below 4 would give a negative corner.
     */
    private static void clampPosition(int x, int y) {
        if (x < 0) {
            x = 0;
        } else if (x + 4 > mapSize) {
            x = mapSize - 4;
        }
        if (y < 0) {
            y = 0;
        } else if (y + 4 > mapSize) {
            y = mapSize - 4;
        }
        placeX = x;
        placeY = y;
    }

    private static int missionParam() {
        return armorTable[0][1];
    }

    // Lowest unlock level among units and heroes of the current level that are still locked.
    private static int nextUnlockLevel() {
        short level = armorTable[0][0];
        short lowest = -1;
        for (int i = 0; i < unitCosts.length; i++) {
            if (!isUnlocked(1, i) && unitCosts[i][1] == level && (lowest == -1 || unitCosts[i][8] < lowest)) {
                lowest = unitCosts[i][8];
            }
        }
        for (int i = 0; i < tileMap.length; i++) {
            if (!isUnlocked(2, i) && tileMap[i][1] == level && (lowest == -1 || tileMap[i][12] < lowest)) {
                lowest = tileMap[i][12];
            }
        }
        return lowest;
    }

    /**
     * Category 0 is buildings, 1 units and 2 heroes. Upgrades have no category here, and any other
     * value gives false.
     */
    private static boolean hasNewInCategory(int category) {
        switch (category) {
            case 0:
                for (int i = 0; i < unitCounts.length; i++) {
                    if (unitCounts[i] == 1) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < unitNew.length; i++) {
                    if (unitNew[i] == 1) {
                        return true;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < heroNew.length; i++) {
                    if (heroNew[i] == 1) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Uses the same category numbering as hasNewInCategory, and index must lie inside the chosen
     * array.
     */
    private static boolean isNew(int category, int index) {
        switch (category) {
            case 0:
                if (unitCounts[index] == 1) {
                    return true;
                }
                return false;
            case 1:
                if (unitNew[index] == 1) {
                    return true;
                }
                return false;
            case 2:
                if (heroNew[index] == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Flags as new, without unlocking them, the units, upgrades and heroes of the current level
     * whose unlock value equals nextUnlockLevel. Upgrades are matched on column 9.
     */
    private static void markReachable() {
        short level = armorTable[0][0];
        int nextLevel = nextUnlockLevel();
        for (int i = 0; i < unitCosts.length; i++) {
            if (unitCosts[i][1] == level && nextLevel == unitCosts[i][8]) {
                unitNew[i] = 1;
                hasNewUnlocks = true;
            }
        }
        for (int i = 0; i < buildingTemplates.length; i++) {
            if (buildingTemplates[i][1] == level && nextLevel == buildingTemplates[i][9]) {
                upgradeNew[i] = 1;
                hasNewUnlocks = true;
            }
        }
        for (int i = 0; i < tileMap.length; i++) {
            if (tileMap[i][1] == level && nextLevel == tileMap[i][12]) {
                heroNew[i] = 1;
                hasNewUnlocks = true;
            }
        }
    }

    /**
     * Only buildings, units and heroes are covered; any other category reports locked.
     */
    private static boolean isUnlocked(int category, int index) {
        switch (category) {
            case 0:
                if (statLevels[index] == 1) {
                    return true;
                }
                return false;
            case 1:
                if (unitUnlocked[index] == 1) {
                    return true;
                }
                return false;
            case 2:
                if (heroUnlocked[index] == 1) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Sets both the unlocked and the new flag and raises hasNewUnlocks. Categories outside 0 to 2
     * change nothing.
     */
    private static void unlock(int category, int index) {
        switch (category) {
            case 0:
                statLevels[index] = 1;
                unitCounts[index] = 1;
                hasNewUnlocks = true;
                if (menuChanged && notifyUnlocks) {
                    break;
                }
                return;
            case 1:
                unitUnlocked[index] = 1;
                unitNew[index] = 1;
                hasNewUnlocks = true;
                if (menuChanged && notifyUnlocks) {
                    break;
                }
                return;
            case 2:
                heroUnlocked[index] = 1;
                heroNew[index] = 1;
                hasNewUnlocks = true;
                break;
            default:
                break;
        }
    }

    // Unlocks everything up to the given level and flags what becomes available next.
    private static void applyLevelUnlocks(int reachedLevel, boolean markReached) {
        short level = armorTable[0][0];
        for (int i = 0; i < unitStats.length; i++) {
            if (unitStats[i][0] != level) {
                // Buildings above reachedLevel are not relocked, unlike the other three tables
                // below.
                if (reachedLevel >= unitStats[i][0]) {
                    statLevels[i] = 1;
                    if (markReached && reachedLevel == unitStats[i][0]) {
                        unitCounts[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else if (unitStats[i][0] == reachedLevel + 1) {
                    unitCounts[i] = 1;
                    hasNewUnlocks = true;
                }
            }
        }
        for (int i = 0; i < unitCosts.length; i++) {
            if (unitCosts[i][1] != level) {
                // With reachedLevel 3 and markReached true: a level-3 unit is unlocked and flagged
                // new, a level-2 unit is unlocked but not flagged, a level-4 unit is locked and
                // flagged new as the next reward, and a level-6 unit is only locked.
                if (reachedLevel >= unitCosts[i][1]) {
                    unitUnlocked[i] = 1;
                    if (markReached && reachedLevel == unitCosts[i][1]) {
                        unitNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else {
                    unitUnlocked[i] = 0;
                    if (reachedLevel + 1 == unitCosts[i][1]) {
                        unitNew[i] = 1;
                        hasNewUnlocks = true;
                    }
                }
            }
        }
        for (int i = 0; i < buildingTemplates.length; i++) {
            if (buildingTemplates[i][1] != level) {
                if (reachedLevel >= buildingTemplates[i][1]) {
                    buildingLevels[i] = 1;
                    if (markReached && reachedLevel == buildingTemplates[i][1]) {
                        upgradeNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else {
                    buildingLevels[i] = 0;
                    if (reachedLevel + 1 == buildingTemplates[i][1]) {
                        upgradeNew[i] = 1;
                        hasNewUnlocks = true;
                    }
                }
            }
        }
        for (int i = 0; i < tileMap.length; i++) {
            if (tileMap[i][1] != level) {
                if (reachedLevel >= tileMap[i][1]) {
                    heroUnlocked[i] = 1;
                    if (markReached && reachedLevel == tileMap[i][1]) {
                        heroNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else {
                    heroUnlocked[i] = 0;
                    if (reachedLevel + 1 == tileMap[i][1]) {
                        heroNew[i] = 1;
                        hasNewUnlocks = true;
                    }
                }
            }
        }
    }

    /**
     * Any gameMode other than 1 counts as free mode, so isNotModeOne and isModeOne always give
     * opposite answers.
     */
    private static boolean isNotModeOne() {
        if (gameMode != 1) {
            return true;
        }
        return false;
    }

    public static boolean isModeOne() {
        if (gameMode == 1) {
            return true;
        }
        return false;
    }

    // Clears one bit; once all bits are cleared achievement 16 advances.
    private static void clearVisitBit(int bit) {
        // The nonzero test comes first, so once the mask is empty, later calls cannot advance the
        // achievement again. For example, 0b101 with bit 0 cleared becomes 0b100, and clearing bit
        // 2 then fires achievement 16 once.
        if (visitMask != 0 && (visitMask &= ~(1 << bit)) == 0) {
            advanceAchievement(16);
        }
    }

    // Clears one bit; once all bits are cleared achievement 18 advances.
    private static void clearTrainBit(int bit) {
        // Uses the same rule as clearVisitBit, applied to trainMask and achievement 18.
        if (trainMask != 0 && (trainMask &= ~(1 << bit)) == 0) {
            advanceAchievement(18);
        }
    }

    /**
     * All 29 counters start at zero except entry 14, which starts at 1.
     */
    private static void resetAchievements() {
        (achievementProgress = new int[29])[14] = 1;
    }

    /**
     * stage selects the threshold column (0, 1 or 2) of achievementGoals.
     */
    private static boolean goalReached(int achievement, int stage) {
        if (achievementProgress[achievement] >= achievementGoals[achievement][stage]) {
            return true;
        }
        return false;
    }

    // Achievement 28 advances each time another achievement reaches one of its goals.
    public static void advanceAchievement(int achievement) {
        // Single-goal achievements count only up to column 0, and reaching it advances achievement
        // 28.
        if (achievementGoals[achievement][3] == 1) {
            if (achievementProgress[achievement] < achievementGoals[achievement][0]) {
                achievementProgress[achievement]++;
                if (goalReached(achievement, 0)) {
                    advanceAchievement(28);
                    return;
                }
            }
        } else if (achievementProgress[achievement] < achievementGoals[achievement][2]) {
            int previous = achievementProgress[achievement];
            achievementProgress[achievement]++;
            if (previous < achievementGoals[achievement][0] && goalReached(achievement, 0)) {
                advanceAchievement(28);
            }
            if (previous < achievementGoals[achievement][1] && goalReached(achievement, 1)) {
                advanceAchievement(28);
            }
            // Progress was below column 2 before the increment, so reaching it here is always a
            // crossing. The value is then pinned at the final threshold.
            if (goalReached(achievement, 2)) {
                advanceAchievement(28);
                achievementProgress[achievement] = achievementGoals[achievement][2];
            }
        }
    }

    /**
     * The key masks are tested in order, and the first one that matches is the only one handled on
     * that call.
     */
    private void handleAchievementKeys() {
        if (isHeld(65536)) {
            paused = false;
            setState(2);
            resetPanel();
            menuChanged = true;
            playCue(10, 1);
            return;
        }
        if (isHeld(16416)) {
            listSelection = -1;
            listCount = 29;
            // Rounds up, so 29 achievements at four per page give 8 pages, starting on page 1.
            pageCount = (29 + 4 - 1) / 4;
            page = 1;
            setState(15);
            refreshAchievementScreen();
            return;
        }
        if (isHeld(2)) {
            // Paging stays within 1 to pageCount; a key at either end does nothing.
            if (page > 1) {
                page--;
                return;
            }
        } else if (isHeld(8)) {
            if (page < pageCount) {
                page++;
                return;
            }
        } else if (isHeld(524288)) {
            setState(16);
            refreshAchievementScreen();
        }
    }

    /**
     * Lays out screen 17 in two passes, with indices 0 and 1, on the shared screenGraphics.
     */
    private static void refreshAchievementScreen() {
        layoutScreen(screenGraphics, 17, 0);
        layoutScreen(screenGraphics, 17, 1);
    }

    // Fills screen 17 with the four achievements of the current page.
    private static void drawAchievementPage() {
        // The page counter text is written as "page / pageCount", for example "3 / 8".
        setElementVisible(17, 40, false);
        setElementVisible(17, 41, false);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(page);
        textBuffer.append(" / ");
        textBuffer.append(pageCount);
        drawLabelAt(textBuffer.toString(), 17, 3);
        drawLabel(null, 17, 2, 0, 0);
        for (int row = 0; row < 4; row++) {
            int achievement;
            // Each row covers four achievements per page, so page 8 starts at index 28 and only
            // its first row is filled. Each row's elements are offset by row*9, so row 2's title
            // goes to element 24.
            if ((achievement = 4 * (page - 1) + row) < 29) {
                boolean singleStep = 1 == achievementGoals[achievement][3];
                short goal = achievementGoals[achievement][0];
                // For row 0, element 9+row*9 is element 9 itself.
                if (singleStep) {
                    drawElement(17, 5 + row * 9);
                    if (goalReached(achievement, 0)) {
                        drawElement(17, 9);
                        drawElement(17, 9 + row * 9);
                        drawLabelAt(getText(achievement + 2155, 2), 17, 6 + row * 9);
                        drawLabelAt(getText(achievement + 2185, 2), 17, 7 + row * 9);
                    } else {
                        // A single-goal achievement that is not yet reached shows the shared text
                        // 2215 in place of its own title and description.
                        drawLabelAt(getText(2215, 2), 17, 6 + row * 9);
                    }
                } else {
                    drawElement(17, 4 + row * 9);
                    if (goalReached(achievement, 0)) {
                        drawElement(17, 8 + row * 9);
                        // The displayed goal moves to the next threshold as each stage is reached.
                        // With goals {5,10,20} and progress 7 the text ends "7 / 10", and after
                        // the last stage it shows the final threshold.
                        goal = achievementGoals[achievement][1];
                    }
                    if (goalReached(achievement, 1)) {
                        drawElement(17, 10 + row * 9);
                        goal = achievementGoals[achievement][2];
                    }
                    if (goalReached(achievement, 2)) {
                        drawElement(17, 9);
                        drawElement(17, 9 + row * 9);
                    }
                    drawLabelAt(getText(achievement + 2155, 2), 17, 6 + row * 9);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(getText(achievement + 2185, 2));
                    textBuffer.append(" ");
                    textBuffer.append(achievementProgress[achievement]);
                    textBuffer.append(" / ");
                    textBuffer.append(goal);
                    drawLabelAt(textBuffer.toString(), 17, 7 + row * 9);
                }
            }
        }
    }

    /**
     * Combines gold and score with their bonuses, then zeroes the existing log arrays in place, so
     * goldLog and scoreLog must already be allocated.
     */
    private static void initTotals() {
        goldTotal = gold + goldBonus;
        scoreTotal = score + scoreBonus;
        for (int i = 0; i < goldLog.length; i++) {
            goldLog[i] = 0;
        }
        for (int i = 0; i < scoreLog.length; i++) {
            scoreLog[i] = 0;
        }
    }

    /**
     * The camera goes back to the map origin and stops following a unit.
     */
    private static void resetView() {
        cameraX4 = 0;
        cameraY3 = 0;
        isFollowing = false;
        cameraMoved = false;
    }

    /**
     * No unit is selected or under the pointer.
     */
    private static void resetSelection() {
        menuUnitIndex = 0;
        selectedSlot = 0;
        hoveredUnit = -1;
    }

    /**
     * Limit of the given turn from row turn - 1 of counterLimits; a missing row gives 0.
     */
    private static int turnLimitFor(int turn) {
        int row = turn - 1;
        if (counterLimits != null && row >= 0 && row < counterLimits.length) {
            return counterLimits[row][0];
        }
        return 0;
    }

    /**
     * Drops the map image that is loaded together with the mission's map data.
     */
    private static void releaseImages() {
        mapSprite = null;
    }

    /**
     * Paints one pass of a layout group: pass 0 first clears the screen, and each pass draws the
     * group's element with the pass number.
     */
    private static void layoutScreen(Graphics g, int group, int pass) {
        if (pass == 0) {
            g.setColor(34816);
            fillRect(g, 0, 0, screenWidth, screenHeight);
        }
        drawLabel(g, group, pass);
    }

    /**
     * A visible element is drawn; a hidden one is left off the screen.
     */
    private static void setElementVisible(int group, int element, boolean visible) {
        if (visible) {
            drawElement(group, element);
        }
    }

/*
 * Runs the game canvas's frame loop and loads resources from packed archives that may be
 * LZMA-compressed. startThread launches run, which calls repaint and serviceRepaints each frame;
 * paint then advances per-cell input flags, works out a clamped frame delta and calls update.
 * Resources are read by setArchiveName, then seekTo, then readCompressedBlock or loadObject: an
 * archive header names chunk files and per-entry offsets, and one shared stream with a tracked
 * position is reused, skipped forward or reopened. The LZMA decoder keeps its range-coder state in
 * static fields that decodeBit and its helpers share, so only one block can be decoded at a time.
 */
	private static int bankIndex;
	private static int clearCounter;
	private static int closeCounter;
	private static byte startMode;
	private static byte stopMode;
	private static byte[] tempBytes;
	private static byte[][] byteTables;
	private static int[] angleTable;
	private int[] colorBuffer;
	private int[] slotArray;
	private int cursorX2;
	private int cursorW;
	private int cursorH;
	private static int[] pageOffsets;
	private static byte[] flagsRowA;
	private static boolean isTimerRunning;
	private static int randomId;
	private static long timerElapsed;
	private static long timerIdle;
	private static Graphics backGraphics = null;
	private static Graphics currentGraphics = null;
	/**
	 * Below zero means stopped; startThread sets it to 0 and run loops while it stays at or above
	 * 0.
	 */
	private static int runState;
	private static Display display;
	private static MIDlet midlet;
	/**
	 * Target frame period in milliseconds for the sleep in run.
	 */
	private static int frameDelay = 66;
	private static int frameNumber;
	/**
	 * Holds the per-cell values of flagBuffer as they were before the current paint advanced them.
	 */
	private static byte[] dirtyBuffer;
	private static byte[] flagBuffer;
	private static int shakeTimer;
	private static Hashtable buttonMap;
	/**
	 * Number of input cells walked by paint and clearBuffers; startThread raises it to 62 to match
	 * the buffers it allocates.
	 */
	private static int cellCount = 25;
	private static Random random;
	private static int angleScale = 256;
	private static String archiveName;
	private static int archiveMode;
	private static byte[] archiveData;
	private static int archiveOffset;
	/**
	 * Byte offset from the start of the open archive file; every read or skip advances it so
	 * seekTo can decide whether to skip forward or reopen.
	 */
	private static int streamPosition;
	private static short totalEntries;
	/**
	 * Per-chunk table of entry start offsets, with one extra value so the last entry's size can be
	 * found by subtraction.
	 */
	private static int[] offsetTable;
	private static short chunkCount;
	/**
	 * Index of the first entry held in each chunk file, in ascending order.
	 */
	private static short[] chunkStarts;
	private static int chunkIndex;
	static int compressedFlag;
    /**
     * Whether string tables are read from unpacked blocks rather than from the resource stream.
     */
	private static boolean isCompressed;
	private static byte[] skipBuffer;
	private static byte[][] resourceBlocks;
	private static byte[] lzmaInput;
	private static int lzmaInputLength;
	/**
	 * Range and code of the range decoder, kept as longs so 32-bit unsigned values and 8-bit
	 * shifts stay positive.
	 */
	private static long lzmaRange;
	private static long lzmaCode;
	private static byte[] lzmaOutput;
	private static int lzmaInputPos;
	/**
	 * Adaptive 11-bit probabilities, each starting at 1024 (one half of 2048).
	 */
	private static short[] lzmaProbs;
    /**
     * The number of bytes read from resource streams.
     */
	private static int bytesRead = 0;

	/**
	 * Out-of-range indices are ignored, so callers can pass any id without a bounds check of their
	 * own.
	 */
	private static void incrementHitCount(int idx) {
		if(idx < 0 || idx >= hitCounts.length) return;
		hitCounts[idx]++;
	}

	private static void startTimer() {
		isTimerRunning = true;
		timerElapsed = 0;
		timerIdle = 0;
		messageTimer = 10;
	}

	private static void stopTimer() {
		isTimerRunning = false;
		timerElapsed = 0;
		timerIdle = 0;
		messageTimer = 10;
	}

	/**
	 * Two-phase message timer. It counts frameDelta up to armorTable[0][2] minutes and then picks
	 * a message. After that it counts idle time up to armorTable[0][3] seconds, raising
	 * messageTimer by 10 per frame to a cap of 100, and finally clears the message and starts
	 * over.
	 */
	private static void updateTimer() {
		if(!isTimerRunning || paused) {
			return;
		}
		// If isNotModeOne reports true, the timer is shut off rather than paused.
		if(isNotModeOne()) {
			stopTimer();
			return;
		}
		if(timerElapsed < armorTable[0][2] * 60000) {
			timerElapsed += frameDelta;
			if(timerElapsed >= armorTable[0][2] * 60000) {
				timerIdle = 0;
				messageTimer = 10;
				// A previous id in 2244..2256 means a message was already shown; the new id is
				// drawn from 2244..2254, and a repeat becomes 2256, so two consecutive messages
				// never match.
				if(randomId >= 2244 && randomId <= 2256) {
					int prev = randomId;
					randomId = randomRange(2244, 2255);
					if(prev == randomId) {
						randomId = 2256;
					}
				}
				else {
					// First pick: randomRange excludes its upper bound, so this yields 2244..2255.
					randomId = randomRange(2244, 2256);
				}
				currentMessage = getText(randomId, 2);
			}
		}
		else {
			timerIdle += frameDelta;
			messageTimer += 10;
			if(messageTimer > 100) {
				messageTimer = 100;
			}
			// With armorTable[0][3] = 5, the message stays visible for 5000 ms of accumulated
			// frameDelta before it is cleared.
			if(timerIdle >= armorTable[0][3] * 1000) {
				currentMessage = null;
				timerElapsed = 0;
				timerIdle = 0;
			}
		}
	}

	/**
	 * The arguments must be the MIDlet and its Display; the casts throw if they are not. The
	 * canvas is made current before any thread starts, and the key tables map device key codes to
	 * internal codes.
	 */
	public GameCanvas(final Object midlet, final Object display) {
		super();
		GameCanvas.instance = this;
		GameCanvas.runState = -1;
		GameCanvas.isStarting = true;
		GameCanvas.midlet = (MIDlet)midlet;
		GameCanvas.display = (Display)display;
		this.showCanvas();
		GameCanvas.buttonMap = new Hashtable();
		GameCanvas.cache = new Hashtable();
		// Digit, star and hash characters, plus three negative key codes, are translated through
		// cache; the five codes -1..-5 go through buttonMap.
		GameCanvas.cache.put(new Integer('0'), new Integer(6));
		GameCanvas.cache.put(new Integer('1'), new Integer(7));
		GameCanvas.cache.put(new Integer('2'), new Integer(1));
		GameCanvas.cache.put(new Integer('3'), new Integer(9));
		GameCanvas.cache.put(new Integer('4'), new Integer(3));
		GameCanvas.cache.put(new Integer('5'), new Integer(5));
		GameCanvas.cache.put(new Integer('6'), new Integer(4));
		GameCanvas.cache.put(new Integer('7'), new Integer(13));
		GameCanvas.cache.put(new Integer('8'), new Integer(2));
		GameCanvas.cache.put(new Integer('9'), new Integer(15));
		GameCanvas.cache.put(new Integer('#'), new Integer(17));
		GameCanvas.cache.put(new Integer('*'), new Integer(16));
		GameCanvas.cache.put(new Integer(-6), new Integer(18));
		GameCanvas.cache.put(new Integer(-7), new Integer(19));
		GameCanvas.cache.put(new Integer(-8), new Integer(24));
		GameCanvas.buttonMap.put(new Integer(-5), new Integer(5));
		GameCanvas.buttonMap.put(new Integer(-1), new Integer(1));
		GameCanvas.buttonMap.put(new Integer(-2), new Integer(2));
		GameCanvas.buttonMap.put(new Integer(-3), new Integer(3));
		GameCanvas.buttonMap.put(new Integer(-4), new Integer(4));
		GameCanvas.lastTickMillis = System.currentTimeMillis();
		this.lastFrameMillis = GameCanvas.lastTickMillis;
		this.dirty = true;
		this.carryingUnit = false;
		this.colorBuffer = new int[8];
		this.slotArray = new int[8];
		this.cursorX2 = 0;
		this.cursorY = 0;
		this.cursorW = 0;
		this.cursorH = 0;
		GameCanvas.state = 0;
		GameCanvas.previousScene = -1;
		GameCanvas.nextState = 1;
		GameCanvas.advancePending = false;
		GameCanvas.running = true;
		GameCanvas.stateTime = 0;
		GameCanvas.currentScene = 2;
		GameCanvas.animationFrames = new short[24][][];
		GameCanvas.pageOffsets = new int[24];
		// Every animation slot starts empty, and its page offset is set one behind the current
		// frame count, so the slot counts as stale.
		for(int i = 0; i < 24; ++i) {
			GameCanvas.animationFrames[i] = null;
			GameCanvas.pageOffsets[i] = GameCanvas.frameNumber - 1;
		}
	}

	/**
	 * Maps languageId to a resource path for the level data; any unknown id falls back to "/20",
	 * the same path as id 0.
	 */
	private static String getLevelSuffix() {
		switch(GameCanvas.languageId) {
			case 0: {
				return "/20";
			}
			case 1: {
				return "/21";
			}
			case 2: {
				return "/23";
			}
			case 3: {
				return "/22";
			}
			case 4: {
				return "/24";
			}
			case 5: {
				return "/25";
			}
			case 6: {
				return "/26";
			}
			case 7: {
				return "/27";
			}
			case 8: {
				return "/28";
			}
			default: {
				return "/20";
			}
		}
	}

	/**
	 * The runState guard means only one game thread is ever started until stopThread resets the
	 * state. The buffers are sized to cellCount, and the random generator is reseeded from the
	 * clock on every start.
	 */
	protected final void startThread() {
		if(GameCanvas.runState >= 0) {
			return;
		}
		GameCanvas.canvasWidth = screenWidth;
		GameCanvas.canvasHeight = screenHeight;
		GameCanvas.cellCount = 62;
		GameCanvas.dirtyBuffer = new byte[62];
		GameCanvas.flagBuffer = new byte[GameCanvas.cellCount];
		final long currentTimeMillis = System.currentTimeMillis();
		if(GameCanvas.random == null) {
			GameCanvas.random = new Random(currentTimeMillis);
		}
		else {
			GameCanvas.random.setSeed(currentTimeMillis);
		}
		// distance reads 16 times the square root of each index below 256.
		GameCanvas.sqrtTable = new int[256];
		for(int i = 0; i < 256; ++i) {
			GameCanvas.sqrtTable[i] = (int)(Math.sqrt(i) * 16);
		}
		GameCanvas.runState = 0;
		new Thread(this).start();
	}

	/**
	 * Stores the new canvas size for getCanvasWidth and getCanvasHeight; startThread later resets it to 320
	 * by 240.
	 */
	public final void sizeChanged(final int canvasWidth, final int canvasHeight) {
		GameCanvas.canvasWidth = canvasWidth;
		GameCanvas.canvasHeight = canvasHeight;
	}

	private void showCanvas() {
		this.setFullScreenMode(true);
		// setCurrent is skipped when this canvas is already shown, which avoids a redundant
		// display switch.
		if(GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
			GameCanvas.display.setCurrent(this);
		}
	}

	/**
	 * Only sets the flag; run notices it on its next loop test, so the current frame finishes
	 * first.
	 */
	protected static final void stopThread() {
		GameCanvas.runState = -1;
	}

	public final void run() {
		try {
			this.showCanvas();
			GameCanvas.isStarting = false;
			// serviceRepaints blocks until paint, and with it update, has run, so each iteration
			// processes exactly one frame.
			while(GameCanvas.runState >= 0) {
				if(!GameCanvas.initialized) {
					this.repaint();
					this.serviceRepaints();
					final long currentTimeMillis = System.currentTimeMillis();
					// Clamping to the current time guards against a clock that moves backwards,
					// which would otherwise give a negative elapsed time and an over-long sleep.
					this.lastFrameMillis = Math.min(this.lastFrameMillis, currentTimeMillis);
					// Sleeps for whatever remains of frameDelay and never less than 1 ms; for
					// example, a 20 ms frame with frameDelay 66 sleeps 46 ms.
					Thread.sleep(Math.max(1L, GameCanvas.frameDelay - (currentTimeMillis - this.lastFrameMillis)));
					this.lastFrameMillis = System.currentTimeMillis();
				}
				else {
					this.lastFrameMillis = Math.min(this.lastFrameMillis, System.currentTimeMillis());
					Thread.sleep(1L);
				}
			}
		}
		catch(Exception ex) {
			GameCanvas.runState = -1;
		}
		// Reached on a normal stop or on any exception; the buffers are released and the MIDlet is
		// destroyed in both cases.
		GameCanvas.dirtyBuffer = null;
		GameCanvas.flagBuffer = null;
		GameCanvas.resourceBlocks = null;
		GameCanvas.midlet.notifyDestroyed();
	}

	public final void paint(final Graphics currentGraphics) {
		GameCanvas.currentGraphics = currentGraphics;
		// No frame work is done once initialized is set, or while a previous paint or the startup
		// is still in progress.
		if(GameCanvas.initialized || GameCanvas.isStarting) {
			return;
		}
		GameCanvas.isStarting = true;
		// Cells advance once per frame. Negative values are cleared, and positive values count up
		// to 126. Cells 18 and above are also negated, so they last only one frame: a value of 1
		// gives -2, and the next paint stores -2 in dirtyBuffer and then clears the cell.
		for(int i = 0; i < GameCanvas.cellCount; ++i) {
			GameCanvas.dirtyBuffer[i] = GameCanvas.flagBuffer[i];
			if(GameCanvas.flagBuffer[i] != 0) {
				if(GameCanvas.flagBuffer[i] < 0) {
					GameCanvas.flagBuffer[i] = 0;
				}
				else if(GameCanvas.flagBuffer[i] < '~') {
					++GameCanvas.flagBuffer[i];
					if(i >= 18) {
						GameCanvas.flagBuffer[i] = (byte)(-GameCanvas.flagBuffer[i]);
					}
				}
			}
		}
		// A positive shakeTimer suppresses input by clearing every cell each frame.
		// Integer.MAX_VALUE never counts down, and the countdown uses the previous frame's
		// frameDelta because the new one is computed below.
		if(GameCanvas.shakeTimer > 0) {
			if(GameCanvas.shakeTimer != Integer.MAX_VALUE) {
				GameCanvas.shakeTimer -= frameDelta;
			}
			clearBuffers();
		}
		// frameDelta is clamped to 0..1000 ms so that a clock jump or a long stall cannot make one
		// update advance too far.
		GameCanvas.frameDelta = (int)((GameCanvas.frameTime = System.currentTimeMillis()) - GameCanvas.lastTickMillis);
		if(GameCanvas.frameDelta < 0) {
			GameCanvas.frameDelta = 0;
		}
		if(GameCanvas.frameDelta > 1000) {
			GameCanvas.frameDelta = 1000;
		}
		GameCanvas.lastTickMillis = GameCanvas.frameTime;
		GameCanvas.keyState += GameCanvas.frameDelta;
		GameCanvas.frameNumber++;
		try {
			GameCanvas.backGraphics = currentGraphics;
			GameCanvas.screenGraphics = currentGraphics;
			this.update();
		}
		catch(Exception ex) {
			// Any failure in update stops the game loop instead of propagating out of paint.
			GameCanvas.runState = -1;
		}
		GameCanvas.isStarting = false;
		GameCanvas.currentGraphics = null;
	}

	private static void clearBuffers() {
		if(GameCanvas.dirtyBuffer == null || GameCanvas.flagBuffer == null) {
			return;
		}
		for(int i = 0; i < GameCanvas.cellCount; ++i) {
			GameCanvas.flagBuffer[i] = 0;
			GameCanvas.dirtyBuffer[i] = 0;
		}
	}

	/**
	 * Returns a value in [n, n2) when n2 > n, so the upper bound is excluded; for example,
	 * randomRange(2244, 2255) yields 2244..2254. Equal bounds return that bound.
	 */
	static int randomRange(final int n, final int n2) {
		if(n2 != n) {
			int nextInt;
			if((nextInt = GameCanvas.random.nextInt()) < 0) {
				nextInt = -nextInt;
			}
			return n + nextInt % (n2 - n);
		}
		return n2;
	}

	/**
	 * Converts degrees into angleScale steps with truncation; at the default scale of 256, 90
	 * degrees gives 64.
	 */
	private static int angleToUnit(final int n) {
		return n * GameCanvas.angleScale / 360;
	}

	static final int absValue(final int n) {
		return Math.abs(n);
	}

	// Reads resource entry n; compressed entries are LZMA-decoded in memory.
	private static byte[] decodeLzmaBlock(final int n) {
		// seekTo leaves the stream just past the entry's flag byte and returns the remaining size;
		// uncompressed entries are read as they are.
		final int size = seekTo(n);
		byte[] array = null;
		if(!GameCanvas.isCompressed) {
			array = new byte[size];
			readFully(array, 0, array.length);
			return array;
		}
		try {
			// One extra byte is allocated beyond the entry data; it is set to 0xFF below, so a
			// range-coder read one past the end does not overflow.
			final byte[] packed = new byte[size + 1];
			readFully(GameCanvas.resourceStream, packed, 0, size);
			// unpacked size, little-endian, follows the 5 property bytes
			int unpackedSize = 0;
			for(int i = 0; i < 4; ++i) {
				unpackedSize += (packed[i + 5] & 0xFF) << (i << 3);
			}
			// The first property byte packs pb, lp and lc as pb*45 + lp*9 + lc. The probability
			// count is 1846 plus 768 per literal context, so lc=3, lp=0 gives 1846 + 6144.
			final int pb = (packed[0] & 0xFF) / 45;
			final int lpLc = (packed[0] & 0xFF) % 45;
			final int lp = lpLc / 9;
			final int lc = lpLc % 9;
			final int probCount = 1846 + (768 << lc + lp);
			GameCanvas.lzmaOutput = new byte[unpackedSize];
			GameCanvas.lzmaProbs = new short[probCount];
			final int outSize = unpackedSize;
			final int probBytes = probCount << 1;
			final int initCount = 1846 + (768 << lc + lp);
			final short[] lzmaProbs = GameCanvas.lzmaProbs;
			int state = 0; // state
			int prevMatch = 0; // previous packet was a match
			int prevByte = 0; // previous byte
			int rep0 = 1; // rep0..rep3
			int rep1 = 1;
			int rep2 = 1;
			int rep3 = 1;
			int outPos = 0; // output position
			// Masks that pick the position state (low pb bits) and the literal position bits (low
			// lp bits) from the output position.
			final int posMask = (1 << pb) - 1;
			final int literalPosMask = (1 << lp) - 1;
			if(probBytes >= initCount << 1) {
				for(int i = 0; i < initCount; ++i) {
					lzmaProbs[i] = 1024;
				}
				GameCanvas.lzmaInput = packed;
				GameCanvas.lzmaInputLength = packed.length;
				// Data starts after the 5 property bytes and the 8-byte size field; the first 5
				// bytes prime the range decoder's code value.
				GameCanvas.lzmaInputPos = 13;
				GameCanvas.lzmaCode = 0L;
				GameCanvas.lzmaRange = 4294967295L;
				packed[GameCanvas.lzmaInputLength - 1] = -1;
				for(int j = 0; j < 5; ++j) {
					GameCanvas.lzmaCode = (GameCanvas.lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF);
				}
				while(outPos < outSize) {
					final int posState = outPos & posMask;
					if(decodeBit(0 + (state << 4) + posState) == 0) {
						// literal
						final int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
						// Standard LZMA state update after a literal: states 0-3 go to 0, 4-9 drop
						// by 3, and 10-11 drop by 6.
						if(state < 4) {
							state = 0;
						}
						else if(state < 10) {
							state -= 3;
						}
						else {
							state -= 6;
						}
						int symbol = 1;
						// A literal right after a match is coded against the byte at distance
						// rep0, one bit at a time; once a decoded bit differs from the match
						// byte's bit, the rest is decoded as a plain literal.
						if(prevMatch != 0) {
							byte matchByte = GameCanvas.lzmaOutput[outPos - rep0];
							do {
								final int matchBit = matchByte >> 7 & 1;
								matchByte <<= 1;
								final int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
								symbol = (symbol << 1) | bit;
								if(matchBit != bit) {
									while(symbol < 256) {
										symbol = (symbol << 1) | decodeBit(literalBase + symbol);
									}
									break;
								}
							} while(symbol < 256);
							prevByte = symbol & 0xFF;
							prevMatch = 0;
						}
						else {
							while(symbol < 256) {
								symbol = (symbol << 1) | decodeBit(literalBase + symbol);
							}
							prevByte = symbol & 0xFF;
						}
						GameCanvas.lzmaOutput[outPos++] = (byte)prevByte;
						continue;
					}
					prevMatch = 1;
					int len;
					// A rep match reuses one of the last four distances; the chosen one moves to
					// the front and the others shift down to keep their order.
					if(decodeBit(state + 192) == 1) {
						if(decodeBit(state + 204) == 0) {
							if(decodeBit(240 + (state << 4) + posState) == 0) {
								// short rep: one byte from rep0
								state = ((state < 7) ? 9 : 11);
								prevByte = (GameCanvas.lzmaOutput[outPos - rep0] & 0xFF);
								GameCanvas.lzmaOutput[outPos++] = (byte)prevByte;
								continue;
							}
						}
						else {
							int distance;
							if(decodeBit(state + 216) == 0) {
								distance = rep1;
							}
							else {
								if(decodeBit(state + 228) == 0) {
									distance = rep2;
								}
								else {
									distance = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = distance;
						}
						len = decodeLength(1332, posState);
						state = ((state < 7) ? 8 : 11);
					}
					else {
						// A new match pushes the old distances down; the distance slot is chosen
						// by length, with length states capped at 3, across four groups of 64
						// probabilities.
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = ((state < 7) ? 7 : 10);
						len = decodeLength(818, posState);
						final int posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6);
						if(posSlot >= 4) {
							// Slots 4 and above encode a base plus extra bits; slot 6, for
							// example, gives numBits 2 and base 8, so a distance of 8..11.
							final int numBits = (posSlot >> 1) - 1;
							final int base = (2 | posSlot & 1) << numBits;
							if(posSlot < 14) {
								rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numBits);
							}
							else {
								// direct bits straight from the range coder
								long lzmaRange = GameCanvas.lzmaRange;
								long lzmaCode = GameCanvas.lzmaCode;
								int direct = 0;
								for(int i = numBits - 4; i > 0; --i) {
									lzmaRange >>= 1;
									direct <<= 1;
									if(lzmaCode >= lzmaRange) {
										lzmaCode -= lzmaRange;
										direct |= 1;
									}
									if(lzmaRange < 16777216L) {
										lzmaRange <<= 8;
										lzmaCode = ((lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF));
									}
								}
								GameCanvas.lzmaRange = lzmaRange;
								GameCanvas.lzmaCode = lzmaCode;
								rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
							}
						}
						else {
							rep0 = posSlot;
						}
						// Distances are stored plus one, so lzmaOutput[outPos - rep0] addresses the
						// source byte directly; rep0 starting at 1 means the previous byte.
						++rep0;
					}
					// Match lengths start at 2; a low-band symbol of 3 copies 5 bytes, and the
					// copy stops early if the output is already full.
					len += 2;
					do {
						prevByte = (GameCanvas.lzmaOutput[outPos - rep0] & 0xFF);
						GameCanvas.lzmaOutput[outPos++] = (byte)prevByte;
					} while(--len > 0 && outPos < outSize);
				}
			}
			GameCanvas.lzmaProbs = null;
			GameCanvas.lzmaInput = null;
			// streamPosition is advanced only here, because the compressed bytes were read
			// directly from the stream.
			GameCanvas.streamPosition += size;
			array = GameCanvas.lzmaOutput;
			GameCanvas.lzmaOutput = null;
		}
		catch(Exception ex) {}
		return array;
	}

	private static void readOffsetTable() {
		int n;
		// The last chunk's entry count comes from totalEntries minus its first entry index; other
		// chunks use the gap to the next chunk start. With starts {0, 40, 90} and totalEntries 120,
		// chunk 2 holds 30 entries and 31 offsets.
		if(GameCanvas.chunkIndex == GameCanvas.chunkCount - 1) {
			n = GameCanvas.totalEntries - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		}
		else {
			n = GameCanvas.chunkStarts[GameCanvas.chunkIndex + 1] - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		}
		GameCanvas.offsetTable = new int[n + 1];
		for(int i = 0; i < n + 1; ++i) {
			// Each offset is a little-endian 32-bit value.
			GameCanvas.offsetTable[i] = ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24)));
		}
	}

	public static InputStream openResource(final String s) {
		// Resolves the path through the String class's resource lookup, so an absolute path such
		// as "/20" is found at the root of the application's resources.
		return "".getClass().getResourceAsStream(s);
	}

	/**
	 * Reopens and reparses the header only when the name differs from the current one; seekTo
	 * forces a reparse by clearing archiveName first. The header is totalEntries, the chunk count and
	 * each chunk's first entry index, all 16-bit, followed by the offset table for chunk 0.
	 */
	static final void setArchiveName(final String s) {
		GameCanvas.archiveMode = 1;
		final String archiveName = s;
		if(GameCanvas.archiveName == null || archiveName == null || archiveName.compareTo(GameCanvas.archiveName) != 0) {
			resetStream();
			GameCanvas.archiveName = archiveName;
			GameCanvas.archiveData = null;
			GameCanvas.archiveOffset = 0;
			GameCanvas.resourceStream = openStream(GameCanvas.archiveName);
			GameCanvas.totalEntries = (short)readShort();
			GameCanvas.chunkStarts = new short[GameCanvas.chunkCount = (short)readShort()];
			for(int i = 0; i < GameCanvas.chunkCount; ++i) {
				GameCanvas.chunkStarts[i] = (short)readShort();
			}
			GameCanvas.chunkIndex = 0;
			readOffsetTable();
		}
	}

	private static InputStream openStream(final String s) {
		InputStream inputStream = null;
		// Mode 3 reads from the in-memory archiveData starting at archiveOffset, mode 1 from
		// application resources, and any other mode yields no stream.
		if(GameCanvas.archiveMode == 3) {
			inputStream = new ByteArrayInputStream(GameCanvas.archiveData, GameCanvas.archiveOffset, GameCanvas.archiveData.length - GameCanvas.archiveOffset);
		}
		else if(GameCanvas.archiveMode == 2) {
			inputStream = null;
		}
		else if(GameCanvas.archiveMode == 1) {
			inputStream = openResource(s);
		}
		return inputStream;
	}

	private static void resetStream() {
		closeStream();
		if(GameCanvas.archiveMode == 3) {
			GameCanvas.archiveData = null;
		}
	}

	private static final void closeStream() {
		if(GameCanvas.resourceStream != null) {
			try {
				GameCanvas.resourceStream.close();
			}
			catch(Exception ex) {}
			GameCanvas.resourceStream = null;
		}
		// The position is reset even when no stream was open, so the next open starts counting
		// from 0.
		GameCanvas.streamPosition = 0;
	}

	// Positions the stream at entry n and returns its size in bytes.
	private static int seekTo(final int n) {
		int n2;
		// Scans downward for the last chunk whose first index is at or below n; entry 95 with
		// starts {0, 40, 90} selects chunk 2 at local index 5.
		for(n2 = GameCanvas.chunkCount - 1; n2 >= 0 && GameCanvas.chunkStarts[n2] > n; --n2) {}
		if(GameCanvas.chunkIndex != n2) {
			GameCanvas.chunkIndex = n2;
			resetStream();
			if(GameCanvas.chunkIndex == 0) {
				final String archiveName = GameCanvas.archiveName;
				GameCanvas.archiveName = null;
				setArchiveName(archiveName);
			}
			else {
				// Chunks after the first live in separate files named with a dot and the chunk
				// number, and each starts with its own offset table.
				GameCanvas.resourceStream = openStream(String.valueOf(GameCanvas.archiveName) + "." + GameCanvas.chunkIndex);
				readOffsetTable();
			}
		}
		else if(GameCanvas.resourceStream == null) {
			if(GameCanvas.chunkIndex == 0) {
				final String archiveName2 = GameCanvas.archiveName;
				GameCanvas.archiveName = null;
				setArchiveName(archiveName2);
			}
			else {
				GameCanvas.resourceStream = openStream(String.valueOf(GameCanvas.archiveName) + "." + GameCanvas.chunkIndex);
			}
		}
		final int n3 = n - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		final int n4 = GameCanvas.offsetTable[n3];
		int n5 = (GameCanvas.offsetTable[n3 + 1] - GameCanvas.offsetTable[n3]);
		int n6 = n4;
		// Offsets count from the start of the file, header included, as streamPosition does. A
		// target behind the current position forces a reopen and a skip from 0; a target ahead
		// skips only the difference.
		if(GameCanvas.streamPosition != n6) {
			if(GameCanvas.streamPosition > n6) {
				closeStream();
				if(GameCanvas.chunkIndex == 0) {
					GameCanvas.resourceStream = openStream(GameCanvas.archiveName);
				}
				else {
					GameCanvas.resourceStream = openStream(String.valueOf(GameCanvas.archiveName) + "." + GameCanvas.chunkIndex);
				}
			}
			else {
				n6 -= GameCanvas.streamPosition;
			}
			skipBytes(n6);
		}
		GameCanvas.isCompressed = false;
		// Each non-empty entry starts with a flag byte that is not counted in the returned size.
		if(n5 > 0) {
			setCompressedFlag(readByte() & 0xFF);
			--n5;
		}
		return n5;
	}

	private static void setCompressedFlag(final int compressedFlag) {
		GameCanvas.compressedFlag = compressedFlag;
		// Values of 127 and above mark compressed data; the remainder is kept in compressedFlag.
		if(compressedFlag >= 127) {
			GameCanvas.compressedFlag -= 127;
			GameCanvas.isCompressed = true;
		}
	}

	static final byte[] readBlock(final int n) {
		return decodeLzmaBlock(n);
	}

	private static void skipBytes(int n) {
		if(n == 0) {
			return;
		}
		// The in-memory stream can skip directly; other streams are consumed through a reused
		// 256-byte buffer.
		if(GameCanvas.archiveMode == 3) {
			GameCanvas.streamPosition += n;
			try {
				while(n > 0) {
					n -= (int)GameCanvas.resourceStream.skip(n);
				}
			}
			catch(Exception ex) {}
			return;
		}
		if(GameCanvas.skipBuffer == null) {
			GameCanvas.skipBuffer = new byte[256];
		}
		while(n > 256) {
			n -= readFully(GameCanvas.skipBuffer, 0, 256);
		}
		if(n > 0) {
			readFully(GameCanvas.skipBuffer, 0, n);
		}
	}

	private static int readByte() {
		int read = 0;
		try {
			// On a read failure this returns 0, and at end of stream it returns -1, which callers
			// mask to 255; the position advances in both cases.
			read = GameCanvas.resourceStream.read();
		}
		catch(Exception ex) {}
		++GameCanvas.streamPosition;
		return read;
	}

	private static int readShort() {
		// Little-endian: the bytes 0x34 then 0x12 give 0x1234.
		return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
	}

	private static int readFully(final byte[] array, final int n, final int n2) {
		int pos = 0;
		int remaining = n2;
		try {
			while(remaining > 0) {
				final int read = GameCanvas.resourceStream.read(array, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch(Exception ex) {}
		// The full requested length is counted and returned, so streamPosition reflects a complete
		// read.
		GameCanvas.streamPosition += n2;
		return n2;
	}

	private static Object loadTable(final int n) {
		seekTo(n);
		// bytesRead is zeroed so that, for an uncompressed entry, the count readObject leaves in
		// it can be added to streamPosition afterwards.
		GameCanvas.bytesRead = 0;
		Object object;
		if(GameCanvas.isCompressed) {
			final byte[] data = decodeLzmaBlock(n);
			object = readObject(new ByteArrayInputStream(data));
		}
		else {
			object = readObject(GameCanvas.resourceStream);
			GameCanvas.streamPosition += GameCanvas.bytesRead;
		}
		return object;
	}

	static String getUtf8String(final int n) {
		// Indices past the end of the table and bytes that fail to decode both give an empty
		// string.
		if(n >= GameCanvas.resourceBlocks.length) {
			return "";
		}
		try {
			return new String(GameCanvas.resourceBlocks[n], "UTF-8");
		}
		catch(Exception ex) {
			return "";
		}
	}

	// Range decoder: decodes one bit with adaptive probability n.
	private static int decodeBit(final int n) {
		// The bound is range>>11 times the 11-bit probability. A code below the bound is a 0 bit:
		// the range shrinks to the bound and the probability moves 1/32 of the way toward 2048.
		final long n2 = (GameCanvas.lzmaRange >> 11) * GameCanvas.lzmaProbs[n];
		if(GameCanvas.lzmaCode < n2) {
			GameCanvas.lzmaRange = n2;
			GameCanvas.lzmaProbs[n] += (short)(2048 - GameCanvas.lzmaProbs[n] >> 5);
			// Renormalises by shifting in one input byte whenever the range drops below 2^24.
			if(GameCanvas.lzmaRange < 16777216L) {
				GameCanvas.lzmaCode = ((GameCanvas.lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF));
				GameCanvas.lzmaRange <<= 8;
			}
			return 0;
		}
		// A 1 bit takes the upper part of the range, and the probability decays by 1/32.
		GameCanvas.lzmaRange -= n2;
		GameCanvas.lzmaCode -= n2;
		GameCanvas.lzmaProbs[n] -= (short)(GameCanvas.lzmaProbs[n] >> 5);
		if(GameCanvas.lzmaRange < 16777216L) {
			GameCanvas.lzmaCode = ((GameCanvas.lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF));
			GameCanvas.lzmaRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes an n2-bit bit-tree symbol, most significant bit first, using probabilities n+1
	 * onward; subtracting the leading marker gives 0..2^n2-1.
	 */
	private static int decodeBits(final int n, final int n2) {
		int n3 = 1;
		for(int i = n2; i > 0; --i) {
			n3 = (n3 << 1) + decodeBit(n + n3);
		}
		return n3 - (1 << n2);
	}

	/**
	 * Length coder: choice bits at n and n+1 select the low band (0-7) or mid band (8-15), each
	 * with 8 probabilities per position state, or a shared 8-bit high band (16-271).
	 */
	private static int decodeLength(final int n, final int n2) {
		if(decodeBit(n) == 0) {
			return decodeBits(n + 2 + (n2 << 3), 3);
		}
		if(decodeBit(n + 1) == 0) {
			return 8 + decodeBits(n + 130 + (n2 << 3), 3);
		}
		return 16 + decodeBits(n + 130 + 128, 8);
	}

	/**
	 * Like decodeBits, but the bits come least significant first, as LZMA uses for distance extras
	 * and align bits.
	 */
	private static int decodeReverseBits(final int n, final int n2) {
		int n3 = 1;
		int n4 = 0;
		for(int i = 0; i < n2; ++i) {
			final int n5 = decodeBit(n + n3);
			n3 = (n3 << 1) + n5;
			n4 |= n5 << i;
		}
		return n4;
	}

	static final int getCanvasWidth() {
		return GameCanvas.canvasWidth;
	}

	static final int getCanvasHeight() {
		return GameCanvas.canvasHeight;
	}

	static final void onIdle() {
	}

	static final void setPaintColor(final int color) {
		// Sets the color on the screen graphics, so it must follow a paint that assigned
		// screenGraphics.
		GameCanvas.screenGraphics.setColor(color);
	}

	private static void setRgbColor(final Graphics graphics, final int n, final int n2, final int n3) {
		// Packs 0-255 components into 0xRRGGBB; (255, 128, 0) gives 0xFF8000.
		graphics.setColor(n << 16 | n2 << 8 | n3);
	}

/*
 * Static helpers for a MIDP canvas: thin wrappers over Graphics for clipping and drawing,
 * little-endian byte packing, a recursive reader for typed arrays, string tables held in 32 slots,
 * and translucent and gradient fills. loadStringTable frees a slot and positions the source. It
 * then reads a table from an unpacked block or from resourceStream into the shared tableData,
 * stringOffsets and tableSizes arrays, and resets the stream. getString then decodes entries by
 * packed id. fillShadedRect tiles shadeBuffer, so setShade must run before it, and pointer input
 * is ignored.
 */
    
    public static int period;

    private static Sprite sprite;
    
    private static int FONT;
    
    private static int scheme;

    public static byte[] buffer;

    /**
     * The encoding of the resource strings.
     */
    private static String encoding = "UTF-8";

    /**
     * The loaded table for each slot, or -1 if the slot holds none.
     */
    private static int[] slotIndex;
    
    /**
     * String table data.
     */
    private static byte[][] tableData;
    
    /**
     * The offset of each string in each string table.
     */
    private static int[][] stringOffsets;
    
    /**
     * The number of strings in each string table.
     */
    private static int[] tableSizes;

    private static String titleText;
    
    private static String subtitleText;

    /**
     * The ARGB value that fills shadeBuffer.
     */
    private static int shadeLevel;
    
    /**
     * A 16x16 block of the shade value, drawn with alpha.
     */
    private static int[] shadeBuffer;
    
    /**
     * Applies the clip to the shared screenGraphics, so it fails if that field is still null.
     */
    private static void setScreenClip(int x, int y, int width, int height) {
        setClip(screenGraphics, x, y, width, height);
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * A null Graphics means no drawing target is available yet; callers check this before drawing.
     */
    static final boolean isGraphicsReady(Graphics g) {
        return g != null;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Draws an image, ignoring any failure. The anchor argument is not used; images are always anchored top-left.
     */
    static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor) {
        try {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Draws with preserveTransform true, transform 0 and alpha -1, so the pixels reach drawRGB
     * unchanged.
     */
    static final void drawRgbPixels(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width,
            int height, boolean processAlpha) {
        drawRgbPixelsWithFlags(g, rgbData, offset, scanlength, x, y, width, height, processAlpha,
                true, 0);
    }

    static final void drawRgbPixelsWithFlags(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean preserveTransform, int transform) {
        drawRgbPixelsTransformed(g, rgbData, offset, scanlength, x, y, width, height, processAlpha,
                preserveTransform, transform, -1, true);
    }

    static final void drawRgbPixelsTransformed(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean preserveTransform, int transform, int alpha,
            boolean rgbFormat) {
        int temp_width = width, temp_height = height;
        // With transform 0 the data is drawn as given with the caller's width, height and
        // scanlength. The alpha, rgbFormat and preserveTransform arguments are not read in this
        // method.
        if (transform != 0) {
            // bit 4 swaps the dimensions
            if ((transform & 4) != 0) {
                temp_width = temp_height;
                temp_height = scanlength;
                scanlength = temp_width;
            }
            rgbData = Sprite.transformRgb(rgbData, temp_width, temp_height, transform);
            if ((transform & 4) != 0) {
                temp_height = width;
            }
        }
        // The offset still indexes the data returned by the transform when one was applied.
        g.drawRGB(rgbData, offset, scanlength, x, y, temp_width, temp_height, processAlpha);
    }

    /**
     * Each write helper stores the value at pointer and returns the index just past it, so calls
     * can be chained to pack fields in order.
     */
    private static int writeNumber(byte[] buffer, int pointer, byte value) {
        buffer[pointer++] = value;
        return pointer;
    }

    /**
     * Little-endian: the low byte comes first. Storing 0x1234 at index 0 writes 0x34 and then
     * 0x12, and the call returns 2.
     */
    static int writeShort(byte[] buffer, int pointer, short value) {
        buffer[pointer++] = (byte) value;
        buffer[pointer++] = (byte) (value >>> 8);
        return pointer;
    }

    static int writeNumber(byte[] buffer, int pointer, int value) {
        buffer[pointer++] = (byte) value;
        buffer[pointer++] = (byte) (value >>> 8);
        buffer[pointer++] = (byte) (value >>> 16);
        buffer[pointer++] = (byte) (value >>> 24);
        return pointer;
    }

    /**
     * The value is written as eight little-endian bytes and pointer advances by 8; the masks keep
     * each stored byte to its low eight bits.
     */
    private static int writeLong(byte[] buffer, int pointer, long value) {
        buffer[pointer++] = (byte) (value & 0xFF);
        buffer[pointer++] = (byte) ((value >>> 8) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 16) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 24) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 32) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 40) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 48) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 56) & 0xff);
        return pointer;
    }

    /**
     * Reverses writeShort. The result is signed, so bytes 0xFF 0xFF read back as -1, not 65535.
     */
    static short readShortAt(byte[] buffer, int pointer) {
        return (short) ((buffer[pointer++] & 0xFF) | ((buffer[pointer] & 0xFF) << 8));
    }

    /**
     * Each byte is masked before shifting so that sign extension cannot spill into the higher
     * bytes. The last byte's shift by 24 sets the sign of the int.
     */
    static int readIntAt(byte[] buffer, int pointer) {
        return (buffer[pointer++] & 0xFF) | ((buffer[pointer++] & 0xFF) << 8)
                | ((buffer[pointer++] & 0xFF) << 16) | ((buffer[pointer] & 0xFF) << 24);
    }

    /**
     * The first term is an int and is widened to long by the OR. Its 0xFF mask keeps that widening
     * from setting the high bits.
     */
    private static long readLongAt(byte[] buffer, int pointer) {
        return (buffer[pointer++] & 0xFF) | (long) (buffer[pointer++] & 0xff) << 8
                | (long) (buffer[pointer++] & 0xff) << 16 | (long) (buffer[pointer++] & 0xff) << 24
                | (long) (buffer[pointer++] & 0xff) << 32 | (long) (buffer[pointer++] & 0xff) << 40
                | (long) (buffer[pointer++] & 0xff) << 48 | (long) (buffer[pointer] & 0xff) << 56;
    }

    /**
     * A header byte gives the element type in its high nibble and the depth in its low three bits.
     * Bit 3 picks a 16-bit rather than 8-bit count. For example, 0x21 followed by 0x05 reads five
     * 16-bit values into a short array. Depths above 2 build arrays of arrays and call this method
     * once per element. Any exception leaves the result as null.
     */
    private static Object readObject(InputStream in) {
        Object result = null;
        try {
            int depth, type, count;
            int header = readUnsignedByte(in);
            type = header >> 4;
            depth = header & 0x7;
            if ((header & 0x8) != 0) {
                count = readUnsignedShort(in);
            } else {
                count = readUnsignedByte(in);
            }
            switch (depth) {
                case 0x0:
                    byte[] bs = new byte[count];
                    for (int i = 0; i < count; i++) {
                        bs[i] = (byte) readUnsignedByte(in);
                    }
                    result = bs;
                    break;
                case 0x1:
                    short[] shs = new short[count];
                    // With type 0 each stored byte is cast through byte, so 0x80 to 0xFF become
                    // -128 to -1.
                    if (type == 0) {
                        for (int i = 0; i < count; i++) {
                            shs[i] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            shs[i] = (short) readUnsignedShort(in);
                        }
                    }
                    result = shs;
                    break;
                case 0x2:
                    int[] is = new int[count];
                    if (type == 0) {
                        for (int i = 0; i < count; i++) {
                            is[i] = (byte) readUnsignedByte(in);
                        }
                    } else if (type == 0x1) {
                        for (int i = 0; i < count; i++) {
                            is[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            is[i] = readInt(in);
                        }
                    }
                    result = is;
                    break;
                // depth & 3 picks the leaf kind: 0 for byte, 1 for short, anything else for int.
                // Type 2 makes each element a flat array; any other type makes each element a
                // two-level array.
                default:
                    Object[] os = null;
                    switch (depth & 0x3) {
                        case 0x0:
                            if (type == 0x2) {
                                os = new byte[count][];
                            } else {
                                os = new byte[count][][];
                            }
                            break;
                        case 0x1:
                            if (type == 0x2) {
                                os = new short[count][];
                            } else {
                                os = new short[count][][];
                            }
                            break;
                        default:
                            if (type == 0x2) {
                                os = new int[count][];
                            } else {
                                os = new int[count][][];
                            }
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        os[i] = readObject(in);
                    }
                    result = os;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * End of stream does not throw: the call returns -1 and bytesRead is left unchanged. The short
     * and int readers mask that -1 to 0xFF.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int result;
        if ((result = in.read()) >= 0) {
            bytesRead++;
        }
        return result;
    }

    /**
     * Two bytes, low byte first. Bytes 0x34 and 0x12 give 0x1234.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xFF) | ((readUnsignedByte(in) & 0xFF) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xff) | ((readUnsignedByte(in) & 0xff) << 0x08)
                | ((readUnsignedByte(in) & 0xff) << 0x10) | ((readUnsignedByte(in) & 0xff) << 0x18);
    }

    /**
     * Reads length bytes into the start of buffer; the offset argument is not used.
     */
    private static int readFully(InputStream in, byte[] buffer, int offset, int length) {
        // Loops because one read call may return fewer bytes than asked for.
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = in.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        // The full requested length is added to bytesRead and returned, even if the read loop
        // ended early on an exception.
        bytesRead += length;
        return length;
    }

    /**
     * Layout: a slot byte, a 32-bit count n, then n end offsets. The string data follows, its
     * length being the last offset. Entry 0 of the offsets stays 0, so string i spans offsets i to
     * i+1. With n = 3 and offsets 4, 9 and 12, the data is 12 bytes and string 1 is bytes 4 to 8.
     */
    private static int readStringTable(InputStream in) {
        int slot = 0;
        try {
            slot = readUnsignedByte(in);
            tableSizes[slot] = readInt(in);
            // The cap matches the 10-bit index that getString takes from an id.
            if (tableSizes[slot] > 1024) tableSizes[slot] = 1024;
            stringOffsets[slot] = new int[tableSizes[slot] + 1];
            for (int c = 1; c < tableSizes[slot] + 1; c++) {
                stringOffsets[slot][c] = readInt(in);
            }
            tableData[slot] = new byte[stringOffsets[slot][tableSizes[slot]]];
            readFully(in, tableData[slot], 0, tableData[slot].length);
        } catch (Exception e) {
        }
        // Returns the slot number written in the stream, which may differ from the slot the caller
        // asked for. It is 0 if the first read failed.
        return slot;
    }

    /**
     * Loads a string table.
     * 
     * @param title Table title.
     * @param slot Table slot to store.
     */
    private static void loadStringTable(String title, int slot) {
        // The old table is freed first so that both tables are never held in memory at once.
        releaseTable(slot);
        setArchiveName(title);
        seekTo(slot);
        // The slot arrays are allocated once, on first use, and shared by every table that is
        // loaded later.
        if (slotIndex == null) {
            slotIndex = new int[32];
            for (int c = 0; c < 32; c++) {
                slotIndex[c] = -1;
            }
            tableData = new byte[32][];
            stringOffsets = new int[32][];
            tableSizes = new int[32];
        }
        if (isCompressed) {
            byte[] block = decodeLzmaBlock(slot);
            ByteArrayInputStream in = new ByteArrayInputStream(block);
            // The value stored for the requested slot is the slot byte the table carries.
            // releaseTable uses it later to find which arrays to clear.
            slotIndex[slot] = readStringTable(in);
        } else {
            slotIndex[slot] = readStringTable(resourceStream);
        }
        // The source is reset once every table is read, whichever path was taken.
        resetStream();
    }

    /**
     * Returns a string using its ID.
     * 
     * @param id   String ID.
     * @return The string at the given ID.
     */
    private static String getString(int id) {
        // An id packs the table slot into its upper bits and a 10-bit string index into its lower
        // bits. Id 2053 means slot 2, string 5. The slot is used directly as an index into
        // stringOffsets, not looked up through slotIndex.
        int slot = id >> 10;
        int index = id & 1023;
        int size;
        try {
            // A zero-length entry gives null, not an empty string. An unloaded slot or an index
            // past the table throws, is caught, and also gives null.
            if ((size = stringOffsets[slot][index + 1] - stringOffsets[slot][index]) == 0) {
                return null;
            }
            return new String(tableData[slot], stringOffsets[slot][index], size, encoding);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Releases memory for a string table.
     * 
     * @param slot Table slot to release.
     */
    private static void releaseTable(int slot) {
        if (slotIndex == null) {
            return;
        }
        // The arrays are cleared at the index held in slotIndex, which is the slot number read
        // from the table data.
        int indexTemp = slotIndex[slot];
        if (indexTemp == -1) {
            return;
        }
        stringOffsets[indexTemp] = null;
        tableData[indexTemp] = null;
        tableSizes[indexTemp] = 0;
        slotIndex[slot] = -1;
    }

    private static void setLabels(String title, String subtitle) {
        titleText = title;
        subtitleText = subtitle;
    }

    /**
     * The 256-entry buffer is refilled only when the value changes or on first use. The value is
     * an ARGB int, so its top byte sets how see-through the shade is.
     */
    public static void setShade(int shade) {
        if (shade != shadeLevel || shadeBuffer == null) {
            shadeLevel = shade;
            if (shadeBuffer == null) {
                shadeBuffer = new int[256];
            }
            for (int c = 256; c > 0; c--) {
                shadeBuffer[c - 1] = shade;
            }
        }
    }

    /**
     * Shades the rectangle where it meets the current clip. With clip 0,0,240,320 and a rectangle
     * at -10,300 sized 50 by 40, the overlap is 0,300 sized 40 by 20. Its area of 800 is at least
     * 256, so it is tiled with 16x16 blocks at x 0, 16 and 32 and y 300 and 316. The narrowed clip
     * trims any block that overhangs the edge.
     */
    public static void fillShadedRect(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipX2 = clipX;
        if (x > clipX2) {
            clipX2 = x;
        }
        int clipY2 = clipY;
        if (y > clipY2) {
            clipY2 = y;
        }
        int clipWidth2 = x + width;
        int clipEndX = clipX + clipWidth;
        if (clipWidth2 < clipEndX) {
            clipEndX = clipWidth2;
        }
        clipEndX -= clipX2;
        int clipHeight2 = y + height;
        int clipEndY = clipY + clipHeight;
        if (clipHeight2 < clipEndY) {
            clipEndY = clipHeight2;
        }
        clipEndY -= clipY2;
        // An empty or negative overlap draws nothing and leaves the clip untouched.
        if (clipEndX > 0 && clipEndY > 0) {
            setClip(g, clipX2, clipY2, clipEndX, clipEndY);
            // An area under 256 fits in shadeBuffer, so it is drawn in one call with the overlap
            // width as the scanlength.
            if (clipEndX * clipEndY < 256) {
                drawRgbPixels(g, shadeBuffer, 0, clipEndX, clipX2, clipY2, clipEndX, clipEndY, true);
            } else {
                int offX = clipX2 + clipEndX;
                int offY = clipY2 + clipEndY;
                for (int c = clipX2; c < offX; c += 16) {
                    for (int c1 = clipY2; c1 < offY; c1 += 16) {
                        drawRgbPixels(g, shadeBuffer, 0, 16, c, c1, 16, 16, true);
                    }
                }
            }
            // The caller's clip is restored, because setClip replaced it rather than narrowing it.
            setClip(g, clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Fills a rectangle with a gradient from start to finish. The flags select the side holding the start color:
     * 4 right, 8 left, 16 bottom, 32 top.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int start, int finish,
            int flags) {
        // Colors are read as 0xRRGGBB, and any alpha byte is ignored. Channels are kept in 16.16
        // fixed point so fractional steps build up without drift. From black to 0xFF0000 over 6
        // columns, stepCount is 5 and the red step is 51 << 16, so the columns get red 0, 51, 102,
        // 153, 204 and 255.
        int startR = start >> 16 & 255;
        int startG = start >> 8 & 255;
        int startB = start & 255;
        int finishR = finish >> 16 & 255;
        int finishG = finish >> 8 & 255;
        int finishB = finish & 255;
        int deltaR = finishR - startR;
        int deltaG = finishG - startG;
        int deltaB = finishB - startB;
        int finishPosX = x + width - 1;
        int finishPosY = y + height - 1;
        startR <<= 16;
        startG <<= 16;
        startB <<= 16;
        int stepCount;
        int stepR;
        int stepG;
        int stepB;
        // The step count is one less than the span, so the last line drawn gets exactly the finish
        // color; a one-pixel span takes one step and gets the start color. Any flag value other
        // than the four handled draws nothing.
        if (flags == 4) {
            stepCount = Math.max(finishPosX - x, 1);
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            // Walking from the right edge to the left puts the start color on the right.
            for (int c = finishPosX; c >= x; c--) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, c, y, c, finishPosY);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
        if (flags == 8) {
            stepCount = Math.max(finishPosX - x, 1);
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            for (int c = x; c <= finishPosX; c++) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, c, y, c, finishPosY);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
        if (flags == 16) {
            stepCount = Math.max(finishPosY - y, 1);
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            // Walking from the bottom row upward puts the start color at the bottom.
            for (int c = finishPosY; c >= y; c--) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, x, c, finishPosX, c);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
        if (flags == 32) {
            stepCount = Math.max(finishPosY - y, 1);
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            for (int c = y; c <= finishPosY; c++) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, x, c, finishPosX, c);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    /**
     * Pointer input is ignored.
     */
    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Pointer input is ignored.
     */
    protected final void pointerPressed(int x, int y) {
    }

    /**
     * Pointer input is ignored.
     */
    protected final void pointerDragged(int x, int y) {
    }

/*
 * Implements part of a game canvas: a language-choice menu, a building progress panel, a queue of
 * map commands, a fixed ring of up to 50 selectable records and a set of small option screens.
 * Menus are split into steps selected by an integer: init, key handling, drawing and leaving for
 * updateLanguageSelect, and set-then-draw for the screen states. All of them share the static
 * highlightedRow byte as the highlighted row. The command queue is four parallel int arrays indexed
 * together. The record list is five parallel arrays of 50 indexed together, and the paged picker
 * in handlePickerKeys reads it through currentSlotIndex.
 */
 /**
  * Runs one step of the language menu: 0 initialises, 1 handles keys, 2 draws and 3 leaves.
  * highlightedRow holds the highlighted language and languageId the applied one.
  */
 private final void updateLanguageSelect(int step)
    {
    int i = 0;
    switch(step)
    {
    case 0:
      initGame();
      setLabels("Example Studio", "Farm Tycoon");
      // Starts the cursor on the current language; a negative languageId, meaning none chosen yet,
      // maps to row 0.
      highlightedRow =  (byte)(languageId < 0 ? 0 : languageId);
      break;
    case 1:
      // The loaded flag resyncs the cursor to languageId once and is then cleared, so later key
      // steps keep the user's movement.
      if(true == loaded) {
        highlightedRow =  (byte)(languageId < 0 ? 0 : languageId);
        loaded = false;
      }
      if(isHeld(0xC020))
      {
      // Switching language rebuilds text-dependent data (clearTabs, loadStage) and reports the new
      // id through sendCommand; confirming the same language skips all of that.
      if(languageId != highlightedRow)
        {
        languageId = highlightedRow;
        loadAllStringTables();
        loadStage();		
        storeFlag(2, (byte)languageId);
      }
        playCue(8, 1);
        // Outside the submenu the confirm schedules action 6 and sets isReturningFromGame; inside
        // it, action 3 is scheduled instead.
        if(false == inSubmenu)
        {
        scheduleAction(6, false, false);
        isReturningFromGame = true;
        playCue(8, 1);
        }
        else
        {
        scheduleAction(3, false, false);
        inSubmenu = false;
        }
        
      }
  
    else if(isHeld(0x0900))
    {
    // Moving down stops at the last language rather than wrapping; the early return also skips the
    // sound cue.
    if(highlightedRow == languageNames.length -1)
      {
      return;
      }
    if(highlightedRow < 8)
      {
      highlightedRow++;
    }
      else
      {
      highlightedRow = 0;
      }
      playCue(8, 1);
      }
      else if(isHeld(0x0404))
      {
      // Moving up likewise stops at row 0 without a cue.
      if(highlightedRow == 0)
      {
      return;
      }
      if(highlightedRow > 0)
      {
    highlightedRow--;
    }
      else
      {
      highlightedRow = 8;
    }
      playCue(8, 1);
    }
         else if(isHeld(0x10000) && false == inSubmenu)
          {
          scheduleAction(6, false, false);
          isReturningFromGame = true;
          playCue(8, 1);
          
        }
        break;
      case 2:
      // i is 0 throughout, so it serves both as the fill origin and as the text table passed to
      // getText.
      screenGraphics.setColor(0x008800);
      fillRect(screenGraphics, i, i, screenWidth, screenHeight);
      // Four rows are visible. Once highlightedRow passes 3 the window scrolls by highlightedRow - 3,
      // keeping the highlight on the bottom row. For example, highlightedRow 5 shows text ids 18 to 21
      // and highlights i2 = 3.
      for(int i2 = 0; i2 < 4; i2++)
        {  

        if(highlightedRow > 3)
            {
          
      System.out.println("(cGame.s_iIGMPressedMenu - 3)............" + (highlightedRow - 3));

          drawText(getText(i2 + 0 + 16 + (highlightedRow - 3), i), 16, i2 + 0,  highlightedRow == i2 + 0 + (highlightedRow - 3));
        } else
              drawText(getText(i2 + 0 + 16, i), 16, i2 + 0,  highlightedRow ==  i2 + 0);
    }
        
        // Label 6 is drawn unless the last language is highlighted, and label 7 once the list has
        // scrolled, matching where movement is still possible.
        if(highlightedRow != languageNames.length -1) drawElement(0, 6);
        if(highlightedRow > 3) drawElement(0, 7);
        drawElement(16, 4);
        if(false == inSubmenu)
        {
      drawElement(16, 5);
    }
        break;
      case 3:
      System.out.println("WWWWWWWWWWWWWWWWW");
      // Leaving the menu sets leftScene to 14; the switch happens elsewhere.
      leftScene = 14;
      break;
      }
    }
  /**
    @name  drawBuildingInfo
    @desc  Building information
  */
  private final static  void drawBuildingInfo()
  {
    // Draws only for a selected level whose levelStates is 4. statTable column 23 then picks one
    // of three layouts (1, 2 or 3).
    if(currentLevel == -1 || levelStates[currentLevel] != 4)
  return;
    if(statTable[currentLevel][23] == 1 && statTable[currentLevel][61] != 2)
    {
      // In layout 1 a -1 in column 24 or 25 means no unit goal, and a 9 in column 24 also
      // suppresses the panel.
      if(statTable[currentLevel][24] == -1 || statTable[currentLevel][25] == -1)
  return;
    if(statTable[currentLevel][24] == 9)
  return;
    // Progress is capped at the goal in column 27; for example 12 units against a goal of 10 shows
    // "10/10".
    int area = (unitLevels[currentLevel] > statTable[currentLevel][27])? statTable[currentLevel][27] : unitLevels[currentLevel];
    drawElement(3, 11);
    sprites[41].drawFrame(screenGraphics, (0 + currentLevel), animationFrames[3][12][2], animationFrames[3][12][3], 0);
    drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][27], 3, 19);    
    // The extra widget appears only while campaignStage equals the stage in column 21.
    if(campaignStage == statTable[currentLevel][21])
      {    
    // These levels draw a meter instead of an earnings line. Column 56 picks the icon frame: 30
    // gives 8, 37 gives 9 and any other value gives 10.
    boolean b2 =  (currentLevel == 4 || currentLevel == 14 || currentLevel == 20 || currentLevel == 24 || currentLevel == 29 || currentLevel == 35);
        if(b2)
    {
          int index = 0;
          if(statTable[currentLevel][56] == 30) index = 8;
          else if(statTable[currentLevel][56] == 37) index = 9;
          else index = 10;
          sprites[81].drawFrame(screenGraphics, index, getLayoutX(3, 29), getLayoutY(3, 29), 0);
          int block = 25;
          int layout = 3;
          // The meter height is the frame height of the element in layout 3 block 25, read from
          // its sprite and frame ids.
          short lastGID = animationFrames[layout][block + 0][5];
          short lastFID = animationFrames[layout][block + 0][6];
          int height = sprites[lastGID].getFrameHeight(lastFID);          
          setScreenClip(getLayoutX(3, 26), getLayoutY(3, 26) - height, sprites[103].getFrameWidth(0), height);
          sprites[103].drawFrame(screenGraphics, 0, getLayoutX(3, 26), getLayoutY(3, 26), 0);          
          // The fill is clipped to height * timeProgress / column 27 pixels, measured up from the
          // anchor. For example, height 40, timeProgress 5 and goal 10 give a 20-pixel fill. The
          // clip is restored to the full screen afterwards.
          setScreenClip(getLayoutX(3, 25), getLayoutY(3, 25) - height * timeProgress / statTable[currentLevel][27], sprites[103].getFrameWidth(0), height * timeProgress / statTable[currentLevel][27]);
          sprites[103].drawFrame(screenGraphics, 1, getLayoutX(3, 25), getLayoutY(3, 25), 0);          
          setScreenClip(0, 0, screenWidth, screenHeight);
        } 
    else if(statTable[currentLevel][41] != -1)
      {
          drawElement(3, 27);
    // Earnings are shown divided by 1000 against column 41 times 60.
    drawLabelAt(""+ (earnings[currentLevel] / 1000) + "" + "/" + ""+ (statTable[currentLevel][41] * 60), 3, 28);
       }
      
    }
      
    }
    else if(statTable[currentLevel][23] == 2) 
      {
      // Layout 2 shows the unit line when columns 24 and 25 are set, then an attack-count line
      // capped at column 31.
      if(statTable[currentLevel][24] != -1 && statTable[currentLevel][25] != -1)
      {
      if(statTable[currentLevel][24] == 9) return;
      int area = (unitLevels[currentLevel] > statTable[currentLevel][27])? statTable[currentLevel][27] : unitLevels[currentLevel];
      drawElement(3, 11);
      sprites[41].drawFrame(screenGraphics, (0 + currentLevel), animationFrames[3][12][2], animationFrames[3][12][3], 0);
      drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][27], 3, 19);    
      }
    
      if(statTable[currentLevel][28] == -1 || statTable[currentLevel][29] == -1) return;
      int area = (attackCount[currentLevel] > statTable[currentLevel][31])? statTable[currentLevel][31] : attackCount[currentLevel];      
      drawElement(3, 13);
      int ind2=0;
      // A few levels have their own icon frame for the attack line; every other level uses frame
      // 40.
      if(currentLevel == 11) ind2=36;
      else if(currentLevel == 12) ind2=37;
      else if(currentLevel == 22) ind2=38;
      else if(currentLevel == 25) ind2=39;   
      else ind2=40;
      
      
      sprites[41].drawFrame(screenGraphics, ind2, animationFrames[3][14][2], animationFrames[3][14][3], 0);
      drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][31], 3, 20);    
    }        
    else if(statTable[currentLevel][23] == 3) 
      {
      // Layout 3 draws up to three numeric lines without icons. The third line always shows 0
      // against column 40.
      if(statTable[currentLevel][24] != -1 && statTable[currentLevel][25] != -1)
      {
      if(statTable[currentLevel][24] == 9) return;
        int area = (unitLevels[currentLevel] > statTable[currentLevel][27])? statTable[currentLevel][27] : unitLevels[currentLevel];      
        drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][27], 9, 5);    
      }
        if(statTable[currentLevel][28] != -1 && statTable[currentLevel][29] != -1)
        {
        int area = (attackCount[currentLevel] > statTable[currentLevel][31])? statTable[currentLevel][31] : attackCount[currentLevel];      
        drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][31], 9, 7);        
        }
        if(statTable[currentLevel][40] != -1)
        {
        int area = 0;
        drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][40], 9, 9);        
        }
      }      
  }
  
  // Appends a command to the ring buffer, growing it by 20 when full.
  private final void enqueueEvent(int x, int y, int type, int target)
    {
    // Full means that advancing the tail would meet the head, so one slot always stays unused and
    // head == tail can mean empty. Live entries are copied in order from the head into arrays 20
    // longer, with -1 elsewhere. For example, length 20 with head 5 and tail 4 holds 19 entries,
    // which become indexes 0 to 18 with tail 19.
    if(commandIndex == nextCommandIndex(commandTail))
    {
      int i = commandTarget.length;
      int j [] = new int[i + 20];
      int k [] = new int[i + 20];
      int m [] = new int[i + 20];
      int n [] = new int[i + 20];            
      for(int i1 = 0; i1 < n.length; i1++)
    {
        j[i1] = -1;
        k[i1] = -1;
        m[i1] = -1;
        n[i1] = -1;
    }
      int i1;
      i1 = 0;
      int i2;
      for(i2 = commandIndex; i2 != commandTail; i2 = nextCommandIndex(i2))
      {
        j[i1] = commandX[i2];
        k[i1] = commandY[i2];
        m[i1] = commandType[i2];
        n[i1] = commandTarget[i2];        
        i1++;
      }
      commandX = j;
      commandY = k;
      commandType = m;
      commandTarget = n;
      commandIndex = 0;
      commandTail = i1;
    }
    // The append goes after any growth, so queueTail is always a free index here.
    commandX[commandTail] = x;
    commandY[commandTail] = y;
    commandType[commandTail] = type;
    commandTarget[commandTail] = target;
    commandTail++;
    if(commandTail == commandTarget.length)
    {
      commandTail = 0;
    }
  }

  private static boolean isIdle()
    {
      // Idle means empty or holding only type-0 commands; any other type makes the queue busy.
      if(isCommandQueueEmpty()) return true;          
        for(int i = commandIndex; i != commandTail; i = nextCommandIndex(i))
        {
            if(commandType[i] != 0)
        {
                return false;
            }
        }
        return true;
  }

  private static boolean isQueued(int target)
    {
    // A target of -1 is reported as never queued, so callers with no cell always proceed.
    if(-1 == target)
      {
      return false;
    }
      // Walks only live entries from head to tail, so cleared -1 slots are never compared.
      for(int i = commandIndex; i != commandTail; i = nextCommandIndex(i))
    {
      if(commandTarget[i] == target)
        {
        return true;
      }
    }
      return false;
  }

  private final void queueTask(int x, int y, int j)
    {
    // The target cell is taken from nextCursorX and nextCursorY after computeScreenDelta runs. A cell
    // already queued is not added again, so repeated taps on one cell queue one type-0 command.
    computeScreenDelta(x, y);
    int i;
    if(isQueued(i = getCell(gridU, gridV, 0)))
    {
      return;
    }
    enqueueEvent(x, y, 0, i);
  }

  private final void queueIfAbsent(int x, int y, int type, int target)
    {
    if(isQueued(target))
    {
      return;
    }
    // A non-zero command type calls resetQueue before appending; type 0 appends behind the
    // existing entries.
    if(type != 0)
      {
      resetQueue();
    }
    enqueueEvent(x, y, type, target);
  }

  private final void queueTimed(int x, int y, int type, int target, int stage)
    {
    // A negative stage ignores the request before any state changes.
    if(stage < 0)
    {
      return;
    }  
    if(true == isQueued(target))
    {
      return;
    }  
    computeScreenDelta(x, y);
    // The cursor is copied into i and j before projectIsoAlt. Ints pass by value, so getCell sees
    // exactly these copies.
    int i = gridU;
    int j = gridV;  
    toScreenCenter(i, j);
    int k;    
    if(isQueued(k = getCell(i, j, 0)))
    {
      return;
    }
    // The unit's stage is set before resetQueue and the type-2 enqueue, and only when its cell is
    // not already queued.
    units[k].stage = stage;
    resetQueue();
    enqueueEvent(x, y, 2, k);
  }

  private final static boolean isCommandQueueEmpty()
    {
    // Equal head and tail always means empty, because enqueueEvent grows before the tail can reach
    // the head.
    if(commandIndex == commandTail) return true;
    return false;
  }

  private final static int nextCommandIndex(int slot)
    {
    slot++;
    // Wraps on the current array length, which changes when the queue grows or shrinks. An index
    // from before a resize must not be reused afterwards.
    if(slot >= commandTarget.length)
    {
      slot = 0;
    }
    return slot;
  }

  // Drops the head command and shrinks the buffer by 20 once it is mostly empty.
  private final void popQueue()
    {
  if(isCommandQueueEmpty())
  return;
    // The head slot is reset to -1 in all four arrays before the head advances.
    int i = commandIndex;
    commandX[i] = -1;
    commandY[i] = -1;
    commandType[i] = -1;
    commandTarget[i] = -1;
    commandIndex = nextCommandIndex(commandIndex);
    int j = commandTarget.length;
    int k;
    // k is the live count. A negative difference means the live range wraps past the array end, so
    // the length is added back.
    k = commandTail - commandIndex;
    if(k < 0)
    {
      k += commandTarget.length;
    }
    // Shrinks only above 100 slots with more than 25 free. Because free exceeds 25, the live count
    // stays below length - 20 and fits with room to spare. For example, length 120 with 30 live
    // gives 100. Each pop shrinks by at most 20.
    if(commandTarget.length > 100 && j - k > 25)
    {
      int m = commandTarget.length;
      int n [] = new int[m - 20];
      int i1 [] = new int[m - 20];
      int i2 [] = new int[m - 20];
      int i3 [] = new int[m - 20];
      for(int i4 = 0; i4 < i3.length; i4++)
      {
        n[i4] = -1;
        i1[i4] = -1;
        i2[i4] = -1;
        i3[i4] = -1;
      }
      int i4 = 0;     
      for(int i5 = commandIndex; i5 != commandTail; i5 = nextCommandIndex(i5))
      {        
        n[i4] = commandX[i5];
        i1[i4] = commandY[i5];
        i2[i4] = commandType[i5];
        i3[i4] = commandTarget[i5];
        i4++;
      }
      commandX = n;
      commandY = i1;
      commandType = i2;
      commandTarget = i3;
      commandIndex = 0;
      commandTail = i4;
    }
  }


  private final static void openPauseMenu(int state)
    {
      screenState = state;
  // Entering a state sets the default highlight: 0 for state 1, 6 for states 4 and 5. State 3 also
  // resets to page 1 with animFrame2 at 8.
  switch(state) 
    { 
    case 1: 
      highlightedRow = 0; 
      break; 
    case 2:
      break;
    case 3: 
      helpPage = 1;
      animFrame2 = 8;            
      break;
    case 4: 
    case 5:
      highlightedRow = 6; 
      break; 
    } 
  }



  private static final void drawScreenState()
    {    
        screenGraphics.setColor(0x008800);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    switch(screenState)
        {
    case 1:
            drawText(getText(34, 0), 4, 0, highlightedRow == 0);
      // Row 1 joins a fixed label with a value text chosen by langIndex 0, 1 or 2; any other
      // langIndex leaves the row empty.
      if(soundSetting == 1) drawText("" + getText(12, 0) + "" + getText(45, 0), 4, 1, highlightedRow == 1);      
      else if(soundSetting == 0) drawText("" + getText(12, 0) + "" + getText(44, 0), 4, 1, highlightedRow == 1);      
      else if(soundSetting == 2) drawText("" + getText(12, 0) + "" + getText(41, 0), 4, 1, highlightedRow == 1);
            drawText(getText(13, 0), 4, 2, highlightedRow == 2);
            drawText(getText(35, 0), 4, 3, highlightedRow == 3);
            drawText(getText(32, 0), 4, 4, highlightedRow == 4);
            drawElement(4, 5);
            drawElement(4, 6);
            break;
    case 2:
            
            break;
    case 3:
            drawElement(21, 0);
      for(int i = 0; i <= 12; i++)
                drawTileRectDefault(21, i + 3, 0, 0);
      drawLabelAt(getText(13, 0), 21, 21);
            // Each of the five pages uses two consecutive text ids starting at 2265 + 2 *
            // (helpPage - 1); page 3 uses 2269 and 2270.
            drawLabelAt(getText(2265 + (helpPage - 1 << 1), 2), 21, 22);
            drawLabelAt(getText(2266 + (helpPage - 1 << 1), 2), 21, 20);
      drawLabelAt("" + helpPage + "" + "/" + "" + 5, 21, 17);
      // The previous-page and next-page markers appear only when a move is possible within pages 1
      // to 5.
      if(helpPage > 1)
        {
        drawElement(21, 24);
      }
      if(helpPage < 5)
        {
          drawElement(21, 23);
      }
            drawElement(21, 16);
      // animFrame2 advances on every draw of this screen; openPauseMenu resets it to 8.
      animFrame2++;
            break;
        case 4:
    case 5:
            textRenderer.setPalette(2);
      if(screenState == 4)
      {        
              drawText(getText(1, 0), 5, 0, highlightedRow == 5);
              drawText(getText(2, 0), 5, 1, highlightedRow == 6);
              drawElement(4, 5);
              drawElement(4, 6);         
      }
      else
      {
        // State 5 swaps its first two rows and caption text when menuOpen is set. The first row is
        // drawn with alignment mode 2 in that case and 0 otherwise.
        drawTextAligned((!menuOpen)? getText(1, 0) : getText(33, 0), 5, 0, highlightedRow == 5, (menuOpen)?2:0);
              drawText((!menuOpen)? getText(2, 0) : getText(32, 0), 5, 1, highlightedRow == 6);
              drawElement(4, 5);
              drawElement(4, 6);
            }
            drawLabelAt(getText((screenState != 5)?79:(!menuOpen)? 37 : 32, 0), 5, 2);
            break;
        }
    }
  
    
  private static final int nextSlot(int slot)
    {
        slot++;
        // The record ring has exactly 50 entries; 49 advances to 0.
        if(slot == 50)
      {
            slot = 0;
        }
        return slot;
    }
  
  private static final int prevSlot(int slot)
    {
        slot--;
        if(slot < 0)
      {
            // 0 steps back to 49.
            slot = 49;
        }
        return slot;
    }
  
  private final static boolean isSlotListEmpty()
    {
        if(slotCount == 0)
      {
            return true;
        }
        return false;
    }

  /**
   * slotCount is used as the next write index. A negative value has 50 added back before use.
   */
  private static final int getSlotCount()
    {
    int i = slotCount;
        if(i < 0)
        {
            i += 50;
        }
    return i;
  }
  
    private static final boolean isSlotIndexValid(int slot)
      {
      // With a non-negative slotCount, valid indexes are 0 up to slotCount - 1; for example
      // slotCount 3 allows 0, 1 and 2.
      if(slotCount >= 0)
    {
        if(slot >= 0 && slot < slotCount)
        {
            return true;
        }
        return false;
    }
    if((slot >= 0 && slot < 50) || (slot >= 0 && slot < slotCount))
    {
        return true;
    }
    return false;
    }
  
  private static final int wrapSlotIndex(int slot)
    {
    int j = slot;
    if(slot >= 50)
    {
      j = 50 - j;
    }  
    if(isSlotIndexValid(j))
    {
        return j;
    }        
        
        return -1;
  }
  
  private final void resetCursor()
    {
  gridStep = 1;
        cursorY = 0;
        focusIndex = 0;
    }
    
  private final static boolean pushSlot(int kind, int link, int flags, int amount, int stage)
    {
    // Refuses once the stored count reaches gridSize, returning false before anything is written.
    if(gridSize <= getSlotCount())
    {
        return false;
    }
    // the last slot of the ring is never filled
    if(0 != nextSlot(slotCount))
    {
        recordKinds[slotCount] = kind;
        // Kind 7 records store their link offset by 0x48; every other kind stores link
        // unchanged.
        cellLinks[slotCount] = (kind != 7 ? 0 : 0x48) + link;
        recordFlags[slotCount] = flags;
        ammoCount[slotCount] = amount;
        recordModes[slotCount] = stage;
        slotCount = nextSlot(slotCount);
        return true;
    }
        return false;
    }
  
  private final static boolean removeSlot(int slot)
    {
        int i = slot;
        int j = i;
    if(!isSlotIndexValid(slot))
    {
        return false;
    }
        // Shifts every later record down one place until j reaches the last filled index, then
        // shrinks the count. For example, slotCount 3 and removal of 0 copies 1 to 0 and 2 to 1,
        // then stops at 2, leaving slotCount 2.
        do
  {
              if( (j == prevSlot(slotCount)))
                 break;
                     
            recordKinds[j] = recordKinds[nextSlot(j)];
            cellLinks[j] = cellLinks[nextSlot(j)];
            recordFlags[j] = recordFlags[nextSlot(j)];
            ammoCount[j] = ammoCount[nextSlot(j)];
            recordModes[j] = recordModes[nextSlot(j)];
    j = nextSlot(j);
  } while(true);
        slotCount = prevSlot(slotCount);
        return true;
    }
  
  private final void compactSlots()
    {
    // Each of the 50 entries takes the value of the next one, with index 49 taking index 0. The
    // counters are then both reset to 0.
    for(int i = 0; i < 50; i++)
    {
        recordKinds[i] = recordKinds[nextSlot(i)];
        cellLinks[i] = cellLinks[nextSlot(i)];
        recordFlags[i] = recordFlags[nextSlot(i)];
        ammoCount[i] = ammoCount[nextSlot(i)];
        recordModes[i] = recordModes[nextSlot(i)];        
    }
        slotCount = 0;
        slotBase = 0;
    }
    
  private final static int currentSlotIndex()
    {
    // Maps page and row to a record index as (gridStep - 1) * 8 + hoverIndex2; page 2, row 3 gives
    // 11.
    return wrapSlotIndex((gridStep - 1 << 3) + hoverIndex2);
  }
  
  private static final int resolveSlot(int slot)
    {
    return wrapSlotIndex(slot);
  }
  
  private final static void handlePickerKeys()
    {
    
    if(true == demoMode) 
    {      
      // In demo mode the first dialog, when present, is repositioned on each call.
      if(dialogs[0] != null) dialogs[0].moveTo(90, 83);
    }
      
        if(isHeld(4112))
        {
            // Up and down move focusIndex within 0 to count - 1 and return, so only one key acts
            // per call.
            if(focusIndex > 0) focusIndex--;
                return;
        }
        if(isHeld(8256))
        {
            if(focusIndex < getSlotCount() - 1) focusIndex++;
                return;
        }
        // Backing out clears both indexes. In demo mode it requests an exit without a state
        // change; otherwise it goes to state 2. Both paths resume animation and leave message
        // mode.
        if(isHeld(65536))
        {
            playCue(10, 1);
            focusIndex = -1;
            hoverIndex2 = -1;
      if( true == demoMode) 
    {
              exitRequested = true;

      animating = true;
              paused = false;        
        resetSpeeds();        
        inMessageMode = false;
        return;
      } 
    else 
            setState(2);
      
      animating = true;
            paused = false;    
      resetSpeeds();
        inMessageMode = false;
        return;
        }
        if(isHeld(2))
        {
            // Paging is clamped to 1 to gridBytesPerRow and resets the row focus to 0.
            if(--gridStep < 1) gridStep = 1;
              focusIndex = 0;
                return;
        }
        if(isHeld(8))
        {
            if(++gridStep > gridBytesPerRow) gridStep = gridBytesPerRow;
              focusIndex = 0;
                return;
        }
        // Selection reads the record under focusIndex; an index that wrapSlotIndex rejects returns
        // without resuming play.
        if(false == isHeld(16416)) return;
          pendingAction = -1;
          hoverIndex2 = 0;
          hoverIndex2 = focusIndex;
          int i;
          if((i = currentSlotIndex()) == -1) return;        
            focusIndex = i;
        hoverIndex2 = i;    
          // Kinds 1, 2, 6, 7 and 9 spawn a unit of that kind at the camera plus scroll position.
          // The unit is put in wait state 2, given recordModes as its mode, and the game enters
          // state 4 with action mode 3.
          if(recordKinds[i] == 2 || recordKinds[i] == 1 || recordKinds[i] == 6 || recordKinds[i] == 7 || recordKinds[i] == 9)
          {          
              resetUnit(selectedSlot = Unit.create((byte)recordKinds[i], cellLinks[i], 0, cameraX4 + cursorScreenX, cameraY3 + cursorScreenY));
                units[selectedSlot].setAiMode(2);
              
            units[selectedSlot].mode = recordModes[i];    
              actionMode = 3;
            setState(4);
            focusIndex = -1;
            }
            else if(recordKinds[i] == 5)
            {
              // Kind 5 records point activeIndex at their link. hasAmmo records whether any active
              // units remain.
              units[0].setDepth(2);
          if((actionsLeft = countActiveUnits()) <= 0) hasAmmo = false;
        else hasAmmo = true;
        busy = true;
        activeIndex = cellLinks[i];
              setState(2);
              focusIndex = -1;            
            }
            // Any valid selection, including other kinds, resumes animation and leaves message
            // mode.
            animating = true;            
            resetSpeeds();
            paused = false;
            inMessageMode = false;
            pendingAction = -1;
    }

    private static short getLayoutX(int group, int element)
    {
        // Entries of animationFrames hold x at index 2 and y at index 3, with the sprite and frame
        // ids of the element at 5 and 6.
        return animationFrames[group][element][2];
    }

    private static short getLayoutY(int group, int element)
    {
        return animationFrames[group][element][3];
    }
    private boolean pendingRefresh;
  
  private static int[] levelValues;
    private static int leftScene;
    private static boolean inSubmenu;

    private static String[] languageNames;
    private static int commandTail;
  private static int screenState;
    private static int slotBase; 
    private static int slotCount; 
    private static int hoverIndex2;
    private static int focusIndex;
    private static int pendingAction; 
    private static int timeProgress;

  // Sets up an empty command ring, four arrays of 20 slots, all -1, with the head on the tail,
  // unless there is one: its commands are paid for (flushCommandsAndSave refunds each one left), so
  // a new command goes behind them, and leaving an area empties it.
  private static void resetQueue()
    {
    if(commandTarget != null)
      {
      return;
    }
    commandX = new int[20];
    commandY = new int[20];
    commandType = new int[20];
    commandTarget = new int[20];
    for(int i = 0; i < commandTarget.length; i++)
      {
      commandX[i] = -1;
      commandY[i] = -1;
      commandType[i] = -1;
      commandTarget[i] = -1;
    }
    commandIndex = 0;
    commandTail = 0;
  }

    // ---- members Unit uses ----

    /**
     * A crop's progress moved on from before: its field shows the matching state (growing, ripe,
     * withered: Unit.updateFieldState) and is redrawn.
     */
    static void notifyProgress(int unit, int before) {
        units[unit].updateFieldState(units[unit].progress);
        markUnitWithDirection(unit, before);
    }

    /**
     * Scratch rectangle (left, top, right, bottom) that Unit's hit tests fill before flipping it.
     */
    static int[] tempBox = new int[4];

    /**
     * While set, a type-12 worker keeps sprite 38 instead of the one the saved level picks.
     */
    static boolean variantLocked;

    /**
     * Kind-1 types 41 to 47 hold a stock of 0 to 3 instead of a queue of stored units.
     */
    static boolean isMarketType(int type) {
        return type >= 41 && type <= 47;
    }

    /**
     * Row of the table whose column 0 holds the type, or -1 when no row does.
     */
    private static int findTypeRow(short[][] table, int type) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row of a kind-2 type in unitCosts; like findBuildingIndex, an unknown type gives row 0.
     */
    static int findUnitRow(int type) {
        int row = findTypeRow(unitCosts, type);
        return row < 0 ? 0 : row;
    }

    /**
     * Row of a kind-1 type in buildingTemplates; an unknown type gives row 0.
     */
    static int findSkillRow(int type) {
        int row = findTypeRow(buildingTemplates, type);
        return row < 0 ? 0 : row;
    }

    /**
     * Row of a kind-6 type in tileMap; an unknown type gives row 0.
     */
    static int findEffectRow(int type) {
        int row = findTypeRow(tileMap, type);
        return row < 0 ? 0 : row;
    }

    /**
     * One column of the type's row, looked up in the table of its kind: buildingTemplates for
     * kind 1, unitCosts for kind 2, else tileMap. Type ids do not repeat across the kinds.
     */
    static int unitStat(int type, int column) {
        if (findTypeRow(buildingTemplates, type) >= 0) {
            return buildingTemplates[findSkillRow(type)][column];
        }
        if (findTypeRow(unitCosts, type) >= 0) {
            return unitCosts[findUnitRow(type)][column];
        }
        return tileMap[findEffectRow(type)][column];
    }
}
