/*
 * Runs the game's scene state machine: handleEvent switches on the static state and performs the
 * enter, update, paint or leave step for the active scene. Scene 1 is a shared loading scene: on
 * entry it frees the sprites of the scene being left and builds a sprite id list for targetState,
 * loads one sprite per update, then runs level setup and switches to targetState. The splash,
 * banner, sound menu, logo and promo scenes read resources, draw through the static Graphics g,
 * and advance through scheduleAction on a timer or a key mask. All state is held in static fields
 * shared across scenes, so a scene's entry code relies on what earlier scenes left in them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also implements Runnable; handleEvent below keeps every scene's data in static
 * fields rather than instance fields, and only the loaded flag is per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen size in pixels, used for full-screen fills, the loading bar width and the placement
     * of text and sprites.
     */
    static final int screenWidth;
    static final int screenHeight;
    private static int splashX;
    private static int splashY;
    private static boolean moreGamesOn;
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
    private boolean loaded;
    /**
     * Map bytes read from resource "/17": mapData from block 0, mapDimensions holding width at
     * index 0 and height at index 2, and mapLayerData from block 2.
     */
    private static byte[] mapData;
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
    private static Widget widget;
    public static short[][] unitStats;
    public static short[][] unitCosts;
    public static short[][] buildingTemplates;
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
     * Two points on the row at originY: the left one at originX and the right one at mapTilesX.
     */
    private static int[] anchorPoints;
    private static int mapWidth;
    private static int mapHeight;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    public static int currentLevel;
    private static byte gameType;
    private static int frameCounter;
    /**
     * Four times mapScale, passed to initMap together with originX and originY.
     */
    public static int mapSize;
    private static int streamOffset;
    public static boolean sandboxMode;
    private static Dialog[] dialogs;
    private static String[] texts;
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
    /**
     * Saved level bytes: gridCol, gridW and cameraY are ints at 1164, 1168 and 1172, followed by
     * every cx value and then every cy value, 4 bytes each.
     */
    public static byte[] levelData;
    public static int levelNumber;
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
    public static int originX;
    public static int originY;
    private static int mapTilesX;
    private static int mapTilesY;
    /**
     * One array per block of resource "/2" (22 blocks); each entry is a short record whose layout
     * is described where it is parsed.
     */
    private static short[][][] layouts;
    /**
     * Per-entry byte arrays sized to unitStats, unitCosts, buildingTemplates and tileMap, created
     * on the first level setup that finds them null.
     */
    private static byte[] unitLevels;
    private static byte[] costLevels;
    private static byte[] buildingLevels;
    private static byte[] tileLevels;
    private static byte[] unitCounts;
    private static byte[] costCounts;
    private static byte[] buildingCounts;
    private static byte[] tileCounts;
    private static int[] animationIds;
    private static int levelSeed;
    private static int levelOffset;
    private static int bufferPos;
    private static int gridW;
    private static int cameraY;
    /**
     * cx holds one int per unitStats row and cy one per unitCosts row, restored from levelData
     * unless in sandbox mode.
     */
    private static int[] cx;
    private static int[] cy;
    private static int gridCol;
    /**
     * Graphics that the paint phase draws with; it must be non-null whenever a paint phase or the
     * loading scene's entry runs.
     */
    public static Graphics g = null;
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
                            openResource("/1");
                            spriteIndexA = (int[]) readObject(0);
                            spriteIndexB = (int[]) readObject(1);
                            resetStream();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // initGame runs only while textRenderer is still null, so entering scene 0
                        // again does not reinitialize the game.
                        if (textRenderer == null) {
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
                        this.loaded = false;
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
                                openResource("/2");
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
                                    layouts[block] = new short[entryCount][];
                                    for (int entry = 0; entry < entryCount; entry++) {
                                        // Each entry becomes 5 + n shorts, which equals the 8 +
                                        // 2(n + 1) bytes counted above; reading 2 bytes per short
                                        // leaves offset at the start of the next entry.
                                        int length = 5 + readShortAt(data, offset + 8);
                                        layouts[block][entry] = new short[length];
                                        short[] values = layouts[block][entry];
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
                                    if (saveHeader == null || saveHeader.length != 40) {
                                        saveHeader = new byte[40];
                                    }
                                    writeByte(saveHeader, 0, gameType);
                                    enterScene(0);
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
                            g.setColor(34816);
                            fillRect(g, 0, 0, screenWidth, screenHeight);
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
                                    openResource("/17");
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
                                    if (mapSprite.paletteCount > 0) {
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
                                openResource("/5");
                            }
                            if (loadIndex < loadList.length) {
                                sprites[loadList[loadIndex]] = loadSprite(loadList[loadIndex]);
                                loadIndex++;
                            }
                            if (loadIndex == loadList.length) {
                                resetStream();
                            }
                        }
                        // The loaded flag makes this completion block run once per load, even
                        // though updates continue until the transition.
                        if (loadIndex + loadOffset == loadCount && !this.loaded) {
                            if (needsLevelInit) {
                                // Target 8 performs first-level setup. The inner check on
                                // levelSetupPending means the geometry below is computed only on
                                // the load that set the flag.
                                if (targetState == 8) {
                                    System.out.println("1111111111111111111111111111111111");
                                    if (targetState == 8 && levelSetupPending) {
                                        // Outside sandbox mode, mapScale comes from byte 105 of
                                        // pack 1's header; in sandbox mode only the string table
                                        // is loaded, and mapScale keeps its previous value.
                                        if (!sandboxMode) {
                                            selectLevelPack(1);
                                            mapScale = levelHeader[105];
                                        } else {
                                            loadStringTable(getLevelSuffix(), 3);
                                        }
                                        levelNumber = 1;
                                        // There is an 80-pixel margin on every side. For example,
                                        // with tileWidth 32, tileHeight 16 and mapScale 10:
                                        // worldWidth 480, worldHeight 320, originX 80, originY
                                        // 160, mapTilesX 400, mapTilesY 240, mapSize 40.
                                        worldWidth = 160 + tileWidth * mapScale;
                                        worldHeight = 160 + tileHeight * mapScale;
                                        originX = 80;
                                        originY = 80 + (mapScale >> 1) * tileHeight;
                                        mapTilesX = 80 + mapScale * tileWidth;
                                        mapTilesY = 80 + mapScale * tileHeight;
                                        mapSize = mapScale << 2;
                                        anchorPoints = new int[]{originX, originY, mapTilesX, originY};
                                        if (!sandboxMode) {
                                            // Outside sandbox mode, the saved values are restored
                                            // from levelHeader. initCounters runs first when
                                            // animationIds is null, because the loop needs the
                                            // array's length.
                                            loadHeader();
                                            if (animationIds == null) {
                                                initCounters();
                                            }
                                            levelSeed = readIntAt(levelHeader, 106);
                                            levelOffset = readIntAt(levelHeader, 110);
                                            bufferPos = readIntAt(levelHeader, 114);
                                            for (int k = 0; k < animationIds.length; k++) {
                                                animationIds[k] = readIntAt(levelHeader, 118 + k * 4);
                                            }
                                        }
                                        initMap(originX, originY, mapSize);
                                        levelSetupPending = false;
                                    }
                                    // Slots 6 and 130 share the same object as slot 132, so the
                                    // data swap below for gameType 1 is seen through all three
                                    // ids.
                                    sprites[6] = sprites[130] = sprites[132];
                                    if (gameType == 1) {
                                        openResource("/16");
                                        byte[] data = readBlock(0);
                                        resetStream();
                                        sprites[132].setData(0, data);
                                        sprites[132].setState(0);
                                    }
                                    // The per-table arrays are created only when null, so values
                                    // kept from an earlier level survive a reload.
                                    if (unitLevels == null) {
                                        unitLevels = new byte[unitStats.length];
                                        unitCounts = new byte[unitStats.length];
                                    }
                                    if (costLevels == null) {
                                        costLevels = new byte[unitCosts.length];
                                        costCounts = new byte[unitCosts.length];
                                    }
                                    if (buildingLevels == null) {
                                        buildingLevels = new byte[buildingTemplates.length];
                                        buildingCounts = new byte[buildingTemplates.length];
                                    }
                                    if (tileLevels == null) {
                                        tileLevels = new byte[tileMap.length];
                                        tileCounts = new byte[tileMap.length];
                                    }
                                    // The grid counters start at zero for sandbox mode; otherwise
                                    // they are overwritten from levelData below.
                                    gridW = 0;
                                    cameraY = 0;
                                    gridCol = 0;
                                    cx = new int[unitStats.length];
                                    cy = new int[unitCosts.length];
                                    new Dialog(sprites[7], 0, 0);
                                    // Sandbox mode starts the level directly. Otherwise objects
                                    // and tables are loaded first, then the saved counters are
                                    // restored. For example, with 3 units, cx is read from bytes
                                    // 1176 to 1187 and cy starts at 1188.
                                    if (sandboxMode) {
                                        startLevel();
                                    } else {
                                        loadObjects();
                                        loadTables();
                                        int pos = 1164;
                                        gridCol = readIntAt(levelData, 1164);
                                        pos += 4;
                                        gridW = readIntAt(levelData, 1168);
                                        pos += 4;
                                        cameraY = readIntAt(levelData, 1172);
                                        pos += 4;
                                        for (int k = 0; k < cx.length; k++) {
                                            cx[k] = readIntAt(levelData, pos);
                                            pos += 4;
                                        }
                                        for (int k = 0; k < cy.length; k++) {
                                            cy[k] = readIntAt(levelData, pos);
                                            pos += 4;
                                        }
                                        parseLevel();
                                        splitSections();
                                    }
                                } else if (levelNumber == 2) {
                                    if (resumeLevel) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(2);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                } else if (levelNumber == 3) {
                                    if (resumeLevel) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(3);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                } else if (levelNumber == 4) {
                                    if (resumeLevel) {
                                        startLevel();
                                        updateAllUnits();
                                        setDifficulty(4);
                                    } else {
                                        parseLevel();
                                        loadTables();
                                        startLevel();
                                    }
                                } else if (levelNumber == 5) {
                                    if (resumeLevel) {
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
                            this.loaded = true;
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
                        if (!isKeyPressed(16416) && elapsed <= 0L || !this.loaded
                                || targetState != 8 && targetState != 6 && targetState != 11 && targetState != 12 && targetState != 13 && targetState != 10) {
                            if (this.loaded && targetState != 8 && targetState != 6 && targetState != 11 && targetState != 12 && targetState != 13 && targetState != 10) {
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
                        g.setColor(34816);
                        fillRect(g, 0, 0, screenWidth, screenHeight);
                        if (loadingTip != null) {
                            short[] box = layouts[14][0];
                            g.setColor(16503988);
                            g.fillRoundRect(box[2] - 5, box[3], box[5] + 10, box[6], 10, 10);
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
                            if ((keysHeld & 0x200) != 0 && targetState != 6) {
                                sprites[113] = null;
                            }
                        } else {
                            // The bar starts at x 10, y 215 and is 10 pixels high; its width is
                            // (loadProgress + 1) * (screenWidth - 20) / maxProgress. For example,
                            // screenWidth 240, cap 15 and progress 4 give 5 * 220 / 15 = 73
                            // pixels.
                            g.setColor(16776960);
                            fillRect(g, 10, 215, (loadProgress + 1) * (screenWidth - 20) / maxProgress, 10);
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
                        languageId = readSetting(2);
                        System.out.println(new StringBuffer().append("language before detected: ").append(languageId).toString());
                        if (languageId == -1) {
                            if ((languageId = findLocaleIndex(languageCodes)) != -1) {
                                writeSetting(2, (byte) languageId);
                            } else {
                                languageNotDetected = true;
                            }
                        }
                        System.out.println(new StringBuffer().append("language after detected: ").append(languageId).toString());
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
                                scheduleAction(14, true, false);
                                break;
                            }
                            scheduleAction(3, false, false);
                            break;
                        }
                    } else {
                        if (phase == 2) {
                            g.setColor(0);
                            fillRect(g, 0, 0, screenWidth, screenHeight);
                            // The splash is sprite 0 drawn at splashX and splashY over a screen
                            // cleared to colour 0.
                            sprites[0].paint(g, 0, splashX, splashY, 0);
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
                        // the block of resource "/19": 0 uses block 3, 1 to 4 use block 4, and 5
                        // to 8 use blocks 8 to 11. Any other value leaves bannerImage null.
                        if (bannerImage == null) {
                            if (languageId == 0) {
                                try {
                                    openResource("/19");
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
                                    openResource("/19");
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
                                    openResource("/19");
                                    byte[] data = readBlock(4);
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
                                    openResource("/19");
                                    byte[] data = readBlock(4);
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
                                    openResource("/19");
                                    byte[] data = readBlock(4);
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
                                    openResource("/19");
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
                                    openResource("/19");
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
                                    openResource("/19");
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
                                    openResource("/19");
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
                            g.drawImage(bannerImage, 0, 0, 20);
                            break;
                        }
                        // On leave, the banner is released and sprite 78 is read from resource
                        // "/5" before media is released.
                        if (phase == 3) {
                            System.out.println("WWWWWWWWWWWWWWWWWWWWWW");
                            bannerImage = null;
                            openResource("/5");
                            loadSprite(78);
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
                        if ((appProperty = ((MIDlet) GameMidlet.midlet).getAppProperty("more_games_status")) != null) {
                            moreGamesOn = appProperty.equals("on");
                        }
                        setLabels("Example Studio SA", "Farm Tycoon");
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
                        if (isKeyPressed(49184)) {
                            scheduleAction(5, false, false);
                            if (soundEnabled = soundMenuChoice == 5) {
                                soundSetting = 1;
                                break;
                            }
                            soundSetting = 2;
                            break;
                        }
                        // Key mask 3332 toggles between the two rows, so both directions wrap.
                        if (isKeyPressed(3332)) {
                            soundMenuChoice = (byte) (soundMenuChoice == 5 ? 6 : 5);
                            break;
                        }
                    } else if (phase == 2) {
                        g.setColor(34816);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        Sprite sprite2;
                        (sprite2 = sprites[73]).paint(g, 2, 2 - sprite2.getWidth(2), screenHeight - 2 - sprite2.getHeight(2) - sprite2.getPadding(2), 0);
                        // Both items and the title are placed from layout block 5, in rows 0, 1
                        // and 2; the highlighted item is the one matching soundMenuChoice.
                        drawMenuItem(getText(1, 0), 5, 0, soundMenuChoice == 5);
                        drawMenuItem(getText(2, 0), 5, 1, soundMenuChoice == 6);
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
                                openResource("/19");
                                logoSprite = loadSprite(0);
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
                        updateTimers(1, 1);
                        if (stateStartTime == 0L) {
                            stateStartTime = System.currentTimeMillis();
                        }
                        long elapsed = System.currentTimeMillis() - stateStartTime;
                        System.out.println(new StringBuffer().append("AAAAAAAAAAAAAAAAAA").append(elapsed).toString());
                        if (!isKeyPressed(16416) && elapsed <= splashDuration) {
                            break;
                        }
                        scheduleAction(6, false, false);
                        break;
                    }
                    if (phase == 2) {
                        logoSprite.paint(g, 0, 100, 100, 0);
                        String text = "\u00a9 2012 EXAMPLE STUDIO";
                        int old = textRenderer.getPalette();
                        textRenderer.setPalette(3);
                        textRenderer.drawString(g, text, screenWidth >> 1, screenHeight - 8, 3);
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
                            if (isKeyPressed(1028)) {
                                key = 21;
                            } else if (isKeyPressed(2304)) {
                                key = 32;
                            } else if (isKeyPressed(4112)) {
                                key = 23;
                            } else if (isKeyPressed(8256)) {
                                key = 24;
                            } else if (isKeyPressed(65536)) {
                                key = 26;
                            } else if (isKeyPressed(49184)) {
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
                            PromoScreen.paint(g);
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
}
