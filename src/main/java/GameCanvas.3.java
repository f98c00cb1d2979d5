/*
 * Runs one game screen as a four-phase routine in runPhase. Phase 0 builds an area: the tile
 * layer, effect slots, the map, tutorial or quest setup, the HUD, music and the camera. Phase 1
 * advances one frame of input, dialogs, quest timers, entities and the tile view; phase 2 draws
 * that frame; phase 3 releases per-area resources. Almost all state sits in static fields shared
 * by the phases, so phase 0 must run before any update or draw. In phase 1 the pause menu and any
 * open dialog take the input first and return early, so the world stands still underneath them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that also implements Runnable. Apart from running, the frame work in runPhase reads and
 * writes only the static fields below, so every phase sees the same state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Passed to TileRenderer.init and used as the right-hand limit for the virtual pointer; within
     * 20 px of it the camera scrolls instead of the pointer moving.
     */
    static final int SCREEN_WIDTH;
    /**
     * Passed to TileRenderer.init and used as the bottom limit for the virtual pointer, with the
     * same 20 px edge band as the width.
     */
    static final int SCREEN_HEIGHT;
    private static int frameCount;
    private static boolean exitLinkEnabled;
    private static boolean gameLoaded;
    private static boolean firstFrame;
    public static int gameSpeed;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    /**
     * Gates the player, animation, quest-timer, entity-think and world updates in phase 1, and the
     * world redraw in phase 2 unless fullRedraw is set. Cleared whenever the pause menu returns to
     * the game.
     */
    private static boolean paused;
    /**
     * When set, phase 1 forces a full redraw. In the hudMode 0 branch it opens the pause menu just
     * as the back key does. Inside confirmation submenus it resets the selection to 6 once and is
     * then cleared.
     */
    private static boolean interrupted;
    private static SpriteData backgroundSprite;
    private static SpriteData iconSprite;
    private static SpriteData fontSprite;
    private static SpriteData buttonSprite;
    private static SpriteData frameSprite;
    private static StringBuffer textBuffer;
    private static int[] keyStates;
    private static boolean soundOn;
    /**
     * Cycles 0 → 1 → 2 → 0 from pause-menu entry 1. Mode 0 replays musicTrack, mode 1 keeps only
     * sound 8, and mode 2 stops all sound and clears soundOn. Closing the menu plays sound 8 only
     * when the mode is not 0.
     */
    private static int soundMode;
    private static boolean soundToggling;
    /**
     * Selects the branch of both the update switch and the draw switch. State 1 is the pause menu
     * and is handled before anything else in both phases.
     */
    private static int gameState;
    /**
     * State restored through setState when the pause menu is left by the back key or by entry 0.
     */
    private static int previousState;
    /**
     * Index 0 is the player entity and is dereferenced without a null check everywhere. Other
     * slots may be null, and every loop over them checks for that.
     */
    public static Entity[] entities;
    private static boolean entitiesLoaded;
    static SpriteData[] spriteData;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static boolean messageVisible;
    private static long lastFrameTime;
    private static boolean saveRequested;
    private static boolean loadRequested;
    private static String statusText;
    private boolean running;
    /**
     * Layer 0 is loaded only when both mapTiles and mapLayout are non-null; mapAttributes is
     * passed along as it is.
     */
    private static byte[] mapTiles;
    private static byte[] mapLayout;
    private static byte[] mapAttributes;
    private static SpriteData tilesetSprite;
    /**
     * Read back from the layer 0 image right after the layer is loaded, so the value follows the
     * loaded map rather than the screen size.
     */
    static int tileImageWidth;
    static int tileImageHeight;
    private static int[] keyCodes;
    private static int[] keyTimes;
    private static int[] keyRepeat;
    private static SpriteData markerSprite;
    private static Entity targetEntity;
    /**
     * Index into entities used by the answers of the state 2 dialogs (types 3 and 15) and by the
     * placement drawing in state 4; it must point at a non-null entity while those run.
     */
    private static int selectedEntity;
    private static int hoveredEntity;
    private static boolean overlayActive;
    public static short[][] structureTable;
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
    private static Animation cursorAnimation;
    private static int cursorFrame;
    private static int cursorTimer;
    private static int cursorColor;
    private static Entity player;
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
     * Virtual pointer driven by the direction keys in 10 px steps, together with pointerY; it
     * stays put when a press near an edge scrolls the camera.
     */
    private static int pointerX;
    private static int pointerY;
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
    private static int scrollDeltaX;
    private static int scrollDeltaY;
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
    /**
     * Side of the square tile map; a spawn candidate is accepted only when 0 ≤ tileX, tileY <
     * mapSize.
     */
    public static int mapSize;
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
    private static Entity[] followers;
    public static int[] statistics;
    public static boolean tutorialMode;
    /**
     * Decides at which layer tutorial overlays are drawn in phase 2: steps 6, 9, 11 and 16 go
     * above the state content, steps 2, 5, 13 and 15 go above the HUD, and the remaining steps go
     * with the world.
     */
    private static byte tutorialStep;
    private static Animation[] tutorialAnimations;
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
    private static byte dialogSelection;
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
    private void runPhase(int phase) {
        // Setup. The tile layer is created and loaded before its image size is read, and loadMap
        // and the tutorial or quest branches run before refreshWorld and the HUD and camera steps.
        if (phase == 0) {
            // The player's sprite is loaded only when it is missing, so entering a new area keeps
            // the existing one.
            if (entities[0].sprite == null) {
                entities[0].loadSprite();
            }
            // Cleared first so that only an area other than 1 turns it on here; teardown may still
            // set it later.
            saveOnExit = false;
            if (currentArea != 1) {
                saveOnExit = true;
            }
            viewBounds = new int[4];
            scrollLocked = false;
            resetKeys(5);
            // The renderer is set up for the full screen with 16×16 px tiles.
            TileRenderer.init(SCREEN_WIDTH, SCREEN_HEIGHT, 16, 16);
            if (mapTiles != null && mapLayout != null) {
                TileRenderer.loadLayer(0, mapLayout, mapTiles, mapAttributes, tilesetSprite, true, 16, 1, 1);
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
            tutorialScroll = 0;
            tutorialCursor = 0;
            loadMap(mapIndex, tutorialMode);
            // Tutorial paging: 8 items per page, rounded up. With 8 items, 8 / 8 = 1 and 8 % 8 =
            // 0, so 1 page; 9 items would give 1 plus a remainder and so 2 pages.
            if (tutorialMode) {
                tutorialItemCount = 8;
                tutorialPageCount = 1;
                tutorialPage = 1;
                tutorialPageCount = tutorialItemCount / 8;
                if (tutorialItemCount % 8 > 0) {
                    tutorialPageCount++;
                }
                initTutorialTables();
                // Lock masks hold one bit per table row: row r is locked when its chapter column
                // differs from currentChapter(). Structures keep the chapter in column 0,
                // creatures and objects in column 1. Example: chapters 1, 2, 3 in rows 0–2 with
                // chapter 2 set bits 0 and 2, giving mask 5. An int mask separates at most 32
                // rows.
                lockedStructures = 0;
                lockedCreatures = 0;
                lockedObjects = 0;
                int chapter = currentChapter();
                for (int row = 0; row < structureTable.length; row++) {
                    if (structureTable[row][0] != chapter) {
                        lockedStructures |= 1 << row;
                    }
                }
                for (int row = 0; row < creatureTable.length; row++) {
                    if (creatureTable[row][1] != chapter) {
                        lockedCreatures |= 1 << row;
                    }
                }
                for (int row = 0; row < objectTable.length; row++) {
                    if (objectTable[row][1] != chapter) {
                        lockedObjects |= 1 << row;
                    }
                }
            }
            refreshWorld();
            touchHandled = false;
            hoveredEntity = -1;
            // Fresh tutorial. The two slot values are saved, sprite 6 is assigned to both slots,
            // and the saved values are written back with -1, so only the sprite changes.
            if (tutorialMode && !tutorialResume) {
                int firstSlot = entities[0].getSlot(0);
                int secondSlot = entities[0].getSlot(1);
                entities[0].setSlotSprite(spriteData[6], 0);
                entities[0].setSlotSprite(spriteData[6], 1);
                entities[0].setSlot(0, firstSlot, -1);
                entities[0].setSlot(1, secondSlot, -1);
                centerOn(entities[0]);
                setControlsEnabled(true);
                // Enters state 13 and shows the type 10 dialog before the spawn tile is chosen and
                // the tutorial units appear.
                setState(13);
                showDialog((byte) 10, getText(2092, 2), getText(3072, 3));
                // The first candidate whose tileX/tileY (read after locateTile) is inside the map
                // and whose layer 0 value is negative becomes the spawn tile. If none qualifies,
                // spawnX and spawnY keep their previous values.
                for (int candidate = 0; candidate < spawnCandidateCount; candidate++) {
                    locateTile(spawnCandidates[candidate][0], spawnCandidates[candidate][1]);
                    if (tileX >= 0 && tileX < mapSize && tileY >= 0 && tileY < mapSize && getTile(tileX, tileY, 0) < 0) {
                        spawnX = tileX;
                        spawnY = tileY;
                        break;
                    }
                }
                spawnTutorialUnits();
                dialogDelay = 2;
                startTutorial();
            } else if (!tutorialReplay && !tutorialResume) {
                if (questsAvailable()) {
                    boolean noQuestRunning;
                    if (!isFestival()) {
                        noQuestRunning = true;
                        for (int quest = 0; quest < 36; quest++) {
                            if (questStatus[quest] > 3 && questStatus[quest] < 8) {
                                noQuestRunning = false;
                                break;
                            }
                        }
                    } else {
                        noQuestRunning = false;
                    }
                    if (noQuestRunning) {
                        assignNextQuest();
                    }
                    updateQuestMarkers();
                } else {
                    finishQuests();
                }
            } else {
                tutorialMode = true;
                setState(9);
                setControlsEnabled(false);
                if (tutorialResume) {
                    spawnTutorialUnits();
                    // Only the first entity matching isType(2, 12) is hidden and loses its task;
                    // the break stops the search there.
                    if (entities != null) {
                        for (int index = 0; index < entities.length; index++) {
                            if (entities[index] != null && entities[index].isType(2, 12)) {
                                entities[index].setVisible(false);
                                entities[index].task = null;
                                break;
                            }
                        }
                    }
                    // Search for a spawn tile: columns from playerTileX − 15 down to 0, each with
                    // rows from playerTileY − 3 down to playerTileY − 10. The first tile whose
                    // layer 0 value is -1 wins, and column = -1 with break ends both loops.
                    // Example: a player at (20, 12) tries column 5 with rows 9..2, then column 4.
                    // With playerTileX < 15 nothing is searched.
                    int playerTileX = entities[0].tileX;
                    int playerTileY = entities[0].tileY;
                    for (int column = playerTileX - 15; column >= 0; column--) {
                        for (int row = playerTileY - 3; row >= playerTileY - 10; row--) {
                            if (column >= 0 && row >= 0 && getTile(column, row, 0) == -1) {
                                spawnX = column;
                                spawnY = row;
                                column = -1;
                                break;
                            }
                        }
                    }
                }
                // Replay and resume both restart at step 17 with the timer reset and 10 empty
                // animation slots.
                tutorialStep = 17;
                tutorialTimer = 0;
                tutorialAnimations = new Animation[10];
                startTutorialStep();
            }
            setHudEnabled(true);
            cursorAnimation = new Animation(spriteData[8], 0, 0);
            new Animation(spriteData[15], 0, 0);
            resetHud();
            // Popup sprite pool of 40 entries spread over four parallel arrays, recreated at every
            // setup.
            popupSprites = new SpriteData[40];
            popupSpriteX = new short[40];
            popupSpriteY = new short[40];
            popupSpriteTimer = new short[40];
            // The tutorial keeps the state its branch chose (13 or 9); every other entry starts in
            // state 2.
            if (!tutorialMode) {
                setState(2);
            }
            // Track 2 plays during festivals and track 0 otherwise.
            if (isFestival()) {
                playSound(2, 1);
            } else {
                playSound(0, 1);
            }
            (player = entities[0]).setTarget(-1);
            travelPending = false;
            // Areas 1 and 5 centre on the player and then clear slot 0. Areas 2–4 clear slot 0 and
            // centre on the entity at followerIndex(). Any other area leaves the camera where it
            // is.
            if (currentArea != 1 && currentArea != 5) {
                if (currentArea == 2 || currentArea == 3 || currentArea == 4) {
                    entities[0].setSlot(0, 0, -1);
                    centerOn(entities[followerIndex()]);
                }
            } else {
                centerOn(entities[0]);
                entities[0].setSlot(0, 0, -1);
            }
            // In area 5, quests 4, 14, 20 and 24 with status 2 or 3 start their scene, with a
            // 2-frame dialog delay and a forced repaint.
            if (currentArea == 5) {
                boolean sceneQuest = activeQuest == 4 || activeQuest == 14 || activeQuest == 20 || activeQuest == 24;
                boolean questOffered = activeQuest != -1 && (questStatus[activeQuest] == 3 || questStatus[activeQuest] == 2);
                if (questOffered && sceneQuest) {
                    fullRedraw = true;
                    dialogDelay = 2;
                    beginQuestScene(activeQuest);
                }
            }
            // A resumed tutorial continues as a replay; tutorialResume is cleared right after, so
            // this happens only once.
            if (tutorialResume) {
                tutorialMode = false;
                tutorialReplay = true;
                tutorialMode = true;
            }
            tutorialResume = false;
            // Coming back to the active quest's area (column 21) with status 2, 5 or 6: status 2
            // goes back to 1 and the quest is dropped, while 5 or 6 goes back to 4 and the quest
            // is refreshed. Quest 0 is excluded by activeQuest > 0.
            if (activeQuest > 0 && (questStatus[activeQuest] == 2 || questStatus[activeQuest] == 5 || questStatus[activeQuest] == 6)
                    && currentArea == questTable[activeQuest][21]) {
                if (questStatus[activeQuest] == 2) {
                    questStatus[activeQuest] = 1;
                    activeQuest = -1;
                } else {
                    questStatus[activeQuest] = 4;
                    refreshQuest(activeQuest);
                }
            }
            if (selectFirstQuest) {
                for (int quest = 1; quest < 36; quest++) {
                    if (questStatus[quest] == 1) {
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
            if (interrupted) {
                fullRedraw = true;
            }
            // The pause menu owns this frame: after its handling the keys, touch and pointer flags
            // are reset and the method returns, so no timers or entities advance.
            if (gameState == 1) {
                // Submenu 1 is a wrapping list of 5 entries, submenu 3 adjusts volume, and
                // submenus 4 and 5 are two-choice confirmations selecting 5 or 6.
                switch (pauseMenu) {
                    case 1:
                        updateMenuAnimation();
                        // Key mask 65536 leaves the menu: the previous state comes back, music
                        // resumes unless that state is 14, and sound 8 plays only when soundMode
                        // is not 0.
                        if (isKeyPressed(65536)) {
                            stopSound();
                            setState(previousState);
                            if (gameState != 14) {
                                resumeMusic();
                            }
                            paused = false;
                            interrupted = false;
                            if (soundMode != 0) {
                                playSound(8, 1);
                            }
                            break;
                        }
                        // Key mask 49184 activates the highlighted entry. Sound 8 follows every
                        // activation, including those that open a submenu.
                        if (isKeyPressed(49184)) {
                            switch (menuSelection) {
                                case 0:
                                    // Entry 0 resumes like the back key, except that sound is
                                    // stopped first in mode 0 and keys are reset with mode 1.
                                    if (soundMode == 0) {
                                        stopSound();
                                    }
                                    setState(previousState);
                                    if (gameState != 14) {
                                        resumeMusic();
                                    }
                                    paused = false;
                                    interrupted = false;
                                    resetKeys(1);
                                    break;
                                case 1:
                                    // soundToggling brackets the sound calls while the mode
                                    // changes. Example: from mode 1, (1 + 1) % 3 = 2, so all sound
                                    // stops and soundOn becomes false.
                                    soundToggling = true;
                                    if ((soundMode = (soundMode + 1) % 3) == 2) {
                                        stopSound();
                                        soundOn = false;
                                    } else if (soundMode == 1) {
                                        soundOn = true;
                                        stopSound();
                                        playSound(8, 1);
                                    } else if (soundMode == 0) {
                                        soundOn = true;
                                        playSound(musicTrack, 1);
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
                            playSound(8, 1);
                            break;
                        }
                        // Mask 1028 moves up and mask 2304 moves down, wrapping between 0 and 4 in
                        // both directions.
                        if (isKeyPressed(1028)) {
                            menuSelection = menuSelection == 0 ? (byte) 4 : (byte) (menuSelection - 1);
                            playSound(8, 1);
                            break;
                        }
                        if (isKeyPressed(2304)) {
                            menuSelection = menuSelection == 4 ? (byte) 0 : (byte) (menuSelection + 1);
                            playSound(8, 1);
                        }
                        break;
                    case 3:
                        if (isKeyPressed(65536)) {
                            openPauseMenu(1);
                            playSound(8, 1);
                        }
                        // Masks 4112 and 8256 step the volume, with the checks keeping it within
                        // 1..5; at a limit the press does nothing and plays no sound.
                        if (isKeyPressed(4112) && volumeLevel > 1) {
                            volumeLevel--;
                            playSound(8, 1);
                        }
                        if (isKeyPressed(8256) && volumeLevel < 5) {
                            volumeLevel++;
                            playSound(8, 1);
                        }
                        break;
                    case 4:
                    case 5:
                        // An interruption in a confirmation moves the selection to 6 so the dialog
                        // reopens on that choice.
                        if (interrupted) {
                            menuSelection = 6;
                            interrupted = false;
                        }
                        // In both submenus the back key returns to submenu 1 with sound 8.
                        if (isKeyPressed(65536)) {
                            if (pauseMenu == 5) {
                                System.out.println("___BACK KEY PRESSED IN IGM EXIT SUB MENU___");
                                playSound(8, 1);
                                openPauseMenu(1);
                                break;
                            }
                            playSound(8, 1);
                            openPauseMenu(1);
                            break;
                        }
                        if (isKeyPressed(49184)) {
                            playSound(8, 1);
                            // Selection 5 in submenu 4 unpauses and changes to area 6. In submenu
                            // 5 it opens the link only when exitLinkEnabled, using the text from
                            // getText(90, 0) without its last character.
                            if (menuSelection == 5) {
                                if (pauseMenu == 4) {
                                    paused = false;
                                    changeArea(6, true, true);
                                    resumePending = false;
                                    break;
                                }
                                if (exitLinkEnabled) {
                                    String linkText = getText(90, 0);
                                    stopSound();
                                    PlatformLinks.open(linkText.substring(0, linkText.length() - 1), linkParam < 0 ? 0 : linkParam);
                                }
                                break;
                            }
                            // Selection 6 ends the application only in submenu 5 with the exit
                            // link enabled; every other case goes back to submenu 1.
                            if (pauseMenu == 5 && exitLinkEnabled) {
                                GameMidlet.instance.destroyApp(true);
                                break;
                            }
                            openPauseMenu(1);
                            break;
                        }
                        // Mask 3332 toggles the confirmation selection between 5 and 6.
                        if (isKeyPressed(3332)) {
                            menuSelection = (byte) (menuSelection == 5 ? 6 : 5);
                            playSound(8, 1);
                        }
                        break;
                    default:
                        break;
                }
                resetKeys(0);
                resetTouch();
                touchHandled = false;
                pointerMoved = false;
                return;
            }
            // Open dialog. Types 8, 13 and 7 are laid out with 20 and all others with 7. Each
            // style has its own single-button and two-button handling.
            if (dialogActive) {
                if (dialogType != 8 && dialogType != 13 && dialogType != 7) {
                    layoutDialog(7);
                    if (dialogButtons == 1) {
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
                                playSound(8, 1);
                                autoClose = false;
                            }
                        } else if (isKeyPressed(16416)) {
                            dialogResult = 1;
                            dialogSelection = 1;
                            hideDialog();
                            applyDialog();
                            playSound(8, 1);
                        }
                    } else if (isKeyPressed(16416)) {
                        dialogResult = dialogSelection;
                        hideDialog();
                        applyDialog();
                        playSound(8, 1);
                    } else if (isKeyPressed(12368)) {
                        dialogSelection = dialogSelection == 1 ? (byte) 2 : (byte) 1;
                    }
                } else {
                    layoutDialog(20);
                    if (dialogButtons == 1) {
                        if (isKeyPressed(16416)) {
                            dialogSelection = 1;
                            dialogResult = 1;
                            hideDialog();
                            applyDialog();
                            playSound(8, 1);
                            // Closing a type 8 dialog also grants the reward in quest columns 43
                            // and 44 when column 43 is not -1; this needs a valid activeQuest.
                            if (dialogType == 8 && questTable[activeQuest][43] != -1) {
                                setRewardItem(questTable[activeQuest][43]);
                                setRewardAmount(questTable[activeQuest][44]);
                            }
                        }
                    } else {
                        // A fresh two-button dialog of this style starts on selection 2.
                        if (dialogSelection == 0) {
                            dialogSelection = 2;
                        }
                        if (isKeyPressed(16416)) {
                            dialogResult = dialogSelection;
                            hideDialog();
                            applyDialog();
                            playSound(8, 1);
                        } else if (isKeyPressed(12368)) {
                            dialogSelection = dialogSelection == 1 ? (byte) 2 : (byte) 1;
                        }
                    }
                }
                // Input is consumed every frame a dialog is open, whether or not it was answered.
                resetKeys(0);
                resetTouch();
                touchHandled = false;
                pointerMoved = false;
                boolean questDialogsOpen = countMatching(7, 0, 22) > 1 || countMatching(20, 0, 22) > 1;
                // When dialogState is 1 and either count check passes, the dialog texts are
                // released, the result moves into lastDialogResult, and the working values go back
                // to 0 before getDialogAnswer is consulted.
                if (dialogState == 1 && questDialogsOpen) {
                    dialogTitle = null;
                    dialogText = null;
                    dialogFooter = null;
                    dialogLines = null;
                    lastDialogResult = dialogResult;
                    dialogResult = 0;
                    dialogSelection = 0;
                    if (dialogType == 5) {
                        if (getDialogAnswer() != 0) {
                            dismissDialog();
                        }
                    } else if (dialogType == 8) {
                        if (getDialogAnswer() != 0) {
                            dismissDialog();
                            // Quest 35 queues event 4387, switches to state 14 and remembers that
                            // state before the completion check.
                            if (activeQuest == 35) {
                                pendingEvents = new int[]{4387};
                                startEvents();
                                setState(14);
                                rememberState();
                            }
                            // A finished quest runs its reward sequence when column 52 is not -1,
                            // takes status 8 with progress reset, and hands over to the next
                            // available quest.
                            if (isQuestReady(activeQuest)) {
                                if (questTable[activeQuest][52] != -1) {
                                    startQuestReward();
                                }
                                questStatus[activeQuest] = 8;
                                questProgress = 0;
                                activeQuest = -1;
                                if (questsAvailable()) {
                                    assignNextQuest();
                                }
                            }
                        }
                    } else if (dialogType == 12) {
                        // Answering a type 12 dialog replays the tutorial from step 17 in state 9.
                        if (getDialogAnswer() != 0) {
                            tutorialReplay = true;
                            tutorialMode = false;
                            tutorialMode = true;
                            tutorialStep = 17;
                            startTutorialStep();
                            setState(9);
                            dismissDialog();
                        }
                    } else if (dialogType == 21) {
                        if (getDialogAnswer() != 0) {
                            dismissDialog();
                        }
                    } else if (dialogType == 7) {
                        if (getDialogAnswer() != 0) {
                            dismissDialog();
                        }
                        // Answer 1 to type 7 advances the quest when its index is within 0..35.
                        // The setup below runs only if isQuestReady then holds.
                        if (getDialogAnswer() == 1) {
                            int quest = activeQuest;
                            if (quest >= 0 && quest < 36) {
                                advanceQuest(quest);
                            }
                            int acceptedQuest;
                            if (isQuestReady(acceptedQuest = activeQuest)) {
                                // Quest 1 in area 2: the first entity of kind 3, type 5, variant 6
                                // becomes guideIndex, and the camera scrolls by that entity's
                                // offset from the current camera.
                                if (acceptedQuest == 1 && currentArea == 2) {
                                    for (int index = 0; index < entities.length; index++) {
                                        if (entities[index] != null && entities[index].kind == 3 && entities[index].type == 5
                                                && entities[index].variant == 6) {
                                            guideIndex = index;
                                            scrollCamera(entities[index].x - cameraX, entities[index].y - cameraY);
                                            break;
                                        }
                                    }
                                }
                                // Quest 5 in its own area sets mood 5 on every isType(2, 12)
                                // entity of level 3 or more.
                                if (activeQuest == 5 && currentArea == questTable[activeQuest][21]) {
                                    for (int index = 0; index < entities.length; index++) {
                                        if (entities[index] != null && entities[index].isType(2, 12) && entities[index].level >= 3) {
                                            entities[index].setMood((byte) 5);
                                        }
                                    }
                                }
                                // Quest 14 in area 5 gives each kind 6, type 20 entity a random
                                // timer between 0 and timerLimit. The limit is column 7 of that
                                // object row times 60000, so 3 gives 180000 ms.
                                if (currentArea == 5) {
                                    boolean timerQuest = activeQuest == 14;
                                    int timerLimit = objectTable[objectIndex(20)][7] * 60000;
                                    if (timerQuest) {
                                        for (int index = 0; index < entities.length; index++) {
                                            if (entities[index] != null && entities[index].kind == 6 && entities[index].type == 20) {
                                                entities[index].setTimer(randomRange(0, timerLimit));
                                            }
                                        }
                                    }
                                }
                                // Column 62 picks the walk target after acceptance: 0 walks to the
                                // player, 1 walks to returnX/returnY, and any other value walks
                                // nowhere.
                                if (questTable[acceptedQuest][62] == 0) {
                                    walkToEntity(entities[0]);
                                } else if (questTable[acceptedQuest][62] == 1) {
                                    walkToTile(returnX, returnY);
                                }
                            }
                        } else if (getDialogAnswer() == 2) {
                        }
                    } else if (dialogType == 32) {
                        setState(2);
                    }
                    // A travel blocked earlier is retried after any answer, as long as the player
                    // is in area 2 and canTravel now allows it.
                    if (getDialogAnswer() != 0 && travelPending && currentArea == 2 && canTravel()) {
                        changeArea(8, true, true);
                        travelPending = false;
                    }
                }
                // While unanswered, the frame ends here so the world stays frozen; an answered
                // dialog falls through to the normal update.
                if (getDialogAnswer() == 0) {
                    return;
                }
            }
            // When hasTouchScreen() reports true, the keys drive a virtual pointer. The per-frame
            // flags are cleared first, and mask 16350 counts as a press.
            if (hasTouchScreen()) {
                pointerClicked = false;
                pointerReleased = false;
                pointerPressed = false;
                edgeScrolling = false;
                if (isKeyPressed(16350)) {
                    pressFrames++;
                    pointerPressed = true;
                }
                // The up key moves the pointer 10 px unless it is above y 37, in which case the
                // camera scrolls with deltaY +10. Example: pointerY 30 scrolls; pointerY 50 moves
                // to 40. The other directions use a 20 px band at their edge.
                if (isKeyDown(1028)) {
                    if (pointerY < 37) {
                        scrollDeltaX = 0;
                        scrollDeltaY = 10;
                        edgeScrolling = true;
                    } else {
                        pointerY -= 10;
                    }
                } else if (isKeyDown(2304)) {
                    if (pointerY > SCREEN_HEIGHT - 20) {
                        scrollDeltaX = 0;
                        scrollDeltaY = -10;
                        edgeScrolling = true;
                    } else {
                        pointerY += 10;
                    }
                } else if (isKeyDown(4112)) {
                    if (pointerX < 20) {
                        scrollDeltaX = 10;
                        scrollDeltaY = 0;
                        edgeScrolling = true;
                    } else {
                        pointerX -= 10;
                    }
                } else if (isKeyDown(8256)) {
                    if (pointerX > SCREEN_WIDTH - 20) {
                        scrollDeltaX = -10;
                        scrollDeltaY = 0;
                        edgeScrolling = true;
                    } else {
                        pointerX += 10;
                    }
                } else if (isKeyDown(2)) {
                    if (pointerX < 20 || pointerY < 20) {
                        scrollDeltaX = 10;
                        scrollDeltaY = 10;
                        edgeScrolling = true;
                    }
                    pointerY -= pointerY < 37 ? 0 : 10;
                    pointerX -= pointerX < 20 ? 0 : 10;
                } else if (isKeyDown(8)) {
                    if (pointerX > SCREEN_WIDTH - 20 || pointerY < 37) {
                        scrollDeltaX = -10;
                        scrollDeltaY = 10;
                        edgeScrolling = true;
                    }
                    pointerY -= pointerY < 37 ? 0 : 10;
                    pointerX += pointerX > SCREEN_WIDTH - 20 ? 0 : 10;
                } else if (isKeyDown(128)) {
                    if (pointerX < 20 || pointerY > SCREEN_HEIGHT - 20) {
                        scrollDeltaX = 10;
                        scrollDeltaY = -10;
                        edgeScrolling = true;
                    }
                    pointerY += pointerY > SCREEN_HEIGHT - 20 ? 0 : 10;
                    pointerX -= pointerX < 20 ? 0 : 10;
                } else if (isKeyDown(512)) {
                    if (pointerX > SCREEN_WIDTH - 20 || pointerY > SCREEN_HEIGHT - 20) {
                        scrollDeltaX = -10;
                        scrollDeltaY = -10;
                        edgeScrolling = true;
                    }
                    pointerY += pointerY > SCREEN_HEIGHT - 20 ? 0 : 10;
                    pointerX += pointerX > SCREEN_WIDTH - 20 ? 0 : 10;
                }
                if (edgeScrolling) {
                    scrollFrames++;
                }
                // pointerHeld is raised on a frame where earlier presses or scrolls were counted
                // but nothing new happened; this method does not clear it.
                if (pressFrames + scrollFrames > 0 && !pointerPressed && !edgeScrolling && !pointerReleased) {
                    pointerHeld = true;
                }
                // A fire press (16416) records the press point twice, once as the click point and
                // once as the origin, and raises touchDown with the same coordinates.
                if (isKeyPressed(16416)) {
                    pressFrames++;
                    pressX = pointerX;
                    pressY = pointerY;
                    pressOriginX = pointerX;
                    pressOriginY = pointerY;
                    pointerPressed = true;
                    pointerDown = true;
                    touchDown = true;
                    touchUp = false;
                    touchDownX = pointerX;
                    touchDownY = pointerY;
                }
                if (isKeyReleased(16350)) {
                    pressFrames = 0;
                    scrollFrames = 0;
                }
                // A fire release always sets touchUp at the pointer, but gives a click only when
                // pointerDown was set by a press.
                if (isKeyReleased(16416)) {
                    pointerReleased = true;
                    if (pointerDown) {
                        pointerDown = false;
                        pointerClicked = true;
                    }
                    pressFrames = 0;
                    scrollFrames = 0;
                    touchDown = false;
                    touchUp = true;
                    touchUpX = pointerX;
                    touchUpY = pointerY;
                }
            }
            if (tutorialMode && tutorialAnimations != null) {
                for (int index = 0; index < tutorialAnimations.length; index++) {
                    if (tutorialAnimations[index] != null) {
                        tutorialAnimations[index].update(frameTime);
                    }
                }
            }
            // The player updates only when not busy, and both animations only when not paused. All
            // three use the same frameTime.
            if (!paused) {
                if (!player.isBusy()) {
                    player.update(frameTime);
                }
                if (effectAnimation != null) {
                    effectAnimation.update(frameTime);
                }
                if (overlayAnimation != null) {
                    overlayAnimation.update(frameTime);
                }
            }
            // Quests 7, 21 and 32 are refreshed on every frame; they are also the ones judged by
            // questCount against column 27 below.
            refreshQuest(7);
            refreshQuest(21);
            refreshQuest(32);
            // Deferred removal in area 1. Once the entity is inactive, its tile is cleared only if
            // it still holds the entity's id or is negative. Then the slot is nulled, the index
            // reset and paths rebuilt.
            if (removalPending && currentArea == 1) {
                if (!entities[removalIndex].isActive()) {
                    int removedTileX = entities[removalIndex].tileX;
                    int removedTileY = entities[removalIndex].tileY;
                    short tile;
                    if ((tile = getTile(removedTileX, removedTileY, 0)) == entities[removalIndex].id || tile < 0) {
                        setTile(removedTileX, removedTileY, -1, 0);
                    }
                    entities[removalIndex] = null;
                    removalIndex = -1;
                    removalPending = false;
                    rebuildPaths();
                } else if (!entities[removalIndex].isWalking()) {
                    if (entities[removalIndex].path != null) {
                        int pathX = unpackX(entities[removalIndex].path[entities[removalIndex].pathIndex]);
                        int pathY = unpackY(entities[removalIndex].path[entities[removalIndex].pathIndex]);
                        short tile;
                        if ((tile = getTile(pathX, pathY, 0)) == entities[removalIndex].id || tile < 0) {
                            setTile(pathX, pathY, -1, 0);
                        }
                    } else if (getTile(entities[removalIndex].tileX, entities[removalIndex].tileY, 1) != 1) {
                        setTile(entities[removalIndex].tileX, entities[removalIndex].tileY, -1, 0);
                    }
                    entities[removalIndex] = null;
                    removalIndex = -1;
                    removalPending = false;
                    rebuildPaths();
                }
            }
            // The quest clock runs only while the quest has status 4, has a limit in column 41,
            // and the player is in the quest's area (column 21).
            if (!paused && activeQuest != -1 && questStatus[activeQuest] == 4 && questTable[activeQuest][41] != -1
                    && currentArea == questTable[activeQuest][21]) {
                int quest = activeQuest;
                questElapsed[quest] += frameTime;
            }
            // Column 41 holds the limit in minutes: 5 gives 300000 ms. When it is exceeded, a
            // normal quest expires with status 7. Quests 7, 21 and 32 instead fail with status 5
            // if questCount is still below the column 27 target, and expire otherwise.
            if (!paused && activeQuest != -1) {
                int quest = activeQuest;
                if (questStatus[quest] == 4 && questTable[quest][41] != -1) {
                    boolean countedQuest = quest == 4 || quest == 14 || quest == 20 || quest == 24 || quest == 29 || quest == 35;
                    if (questElapsed[quest] > questTable[quest][41] * 60000 && !countedQuest) {
                        if (quest != 7 && quest != 21 && quest != 32) {
                            questStatus[quest] = 7;
                            showQuestExpired();
                        } else if (questCount[quest] < questTable[quest][27]) {
                            questStatus[quest] = 5;
                            if (questTable[quest][12] != -1) {
                                // Orders in states 2 to 5 are removed. The order-- step
                                // re-examines the same position, because removing an order shifts
                                // the next one into it.
                                for (int order = 0; order < orderCount(); order++) {
                                    int orderId = orderAt(order);
                                    if (orderStates[orderId] == 2 || orderStates[orderId] == 3 || orderStates[orderId] == 4
                                            || orderStates[orderId] == 5) {
                                        removeOrder(orderId);
                                        order--;
                                    }
                                }
                            }
                            markQuestFailed(quest);
                        } else {
                            questStatus[quest] = 7;
                            showQuestExpired();
                        }
                    }
                    // Quests 4, 14, 20, 24, 29 and 35 derive progress from elapsed time divided by
                    // a period built from timingTable, with baseTime taken from row 0. Example for
                    // quest 14: row 8 = 10 and base = 5 give (10 + 5 + 4) × 1000 = 19000 ms, so
                    // 57000 ms elapsed gives progress 3.
                    if (countedQuest) {
                        short baseTime = timingTable[0][1];
                        int elapsed = questElapsed[quest];
                        if (quest != 4 && quest != 20 && quest != 24) {
                            if (quest == 14) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                questProgress = elapsed / ((timingTable[8][1] + baseTime + 4) * 1000);
                            } else if (quest == 29) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                // Quest 29's period adds half the base time and 40000 ms: row 6 =
                                // 6 and base = 4 give 10000 + 2000 + 40000 = 52000 ms.
                                questProgress = elapsed / ((timingTable[6][1] + baseTime) * 1000 + (baseTime * 1000 >> 1) + 40000);
                            } else if (quest == 35) {
                                if (elapsed < 0) {
                                    elapsed = 0;
                                }
                                questProgress = elapsed / ((timingTable[4][1] + baseTime + 5) * 1000);
                            }
                        } else {
                            // Quests 4, 20 and 24 first subtract a lead time: rows 1 and 2 per
                            // target unit plus four times column 2 of the quest's structure, in
                            // seconds. Example: 2, 3, target 5 and structure 1 give 10000 + 15000
                            // + 4000 = 29000 ms, clamped at 0 before dividing.
                            int remaining;
                            if ((remaining = questElapsed[quest] - timingTable[1][1] * 1000 * questTable[quest][27]
                                    - timingTable[2][1] * 1000 * questTable[quest][27]
                                    - (structureTable[questTable[quest][26]][2] * 1000 << 2)) < 0) {
                                remaining = 0;
                            }
                            questProgress = remaining / ((timingTable[3][1] + baseTime) * 1000);
                        }
                        // Progress beyond the column 27 target expires the quest with status 7.
                        if (questProgress > questTable[quest][27]) {
                            questStatus[quest] = 7;
                            showQuestExpired();
                        }
                    }
                }
            }
            // Quests 7, 21 and 32 with column 61 equal to 4 end with status 7 as soon as their
            // count reaches the target.
            if (!paused && activeQuest != -1) {
                int quest = activeQuest;
                if (questStatus[quest] == 4 && questTable[quest][61] == 4 && (quest == 7 || quest == 21 || quest == 32)
                        && questCount[quest] >= questTable[quest][27]) {
                    questStatus[quest] = 7;
                    showQuestExpired();
                }
            }
            // The countdown runs only while no dialog is open. After it, a queued dialog opens
            // when the game is not paused, no dialog is active, canTravel() is false and the state
            // is not 14.
            if (!dialogActive && dialogDelay > 0) {
                dialogDelay--;
            } else if (!paused && !dialogActive && !canTravel() && gameState != 14) {
                showQueuedDialog(queuedDialogTypes[queuedDialogIndex], queuedDialogTitles[queuedDialogIndex],
                        queuedDialogTexts[queuedDialogIndex], queuedDialogParams[queuedDialogIndex]);
            }
            updateHud();
            if (!paused) {
                // Only entities of kind 4 think, and only on unpaused frames.
                for (int index = 0; index < entities.length; index++) {
                    if (entities[index] != null && entities[index].kind == 4) {
                        entities[index].think();
                    }
                }
            }
            updateCamera();
            updateEffects();
            // This HUD choice matches the one in the draw phase. With hudMode 0, the back key or
            // an interruption remembers the state and opens the pause menu with softkey 8
            // highlighted.
            if (currentArea == 1) {
                updateHomeHud();
            } else if (activeQuest != -1 && questTable[activeQuest][21] == currentArea && hudMode == 2) {
                updateQuestHud();
            } else if (hudMode != 1 && hudMode == 0 && !paused) {
                softkeyFocus = -1;
                if (!isKeyPressed(65536) && !interrupted) {
                    softkeyPressed = -1;
                    softkeyFocus = -1;
                } else {
                    softkeyPressed = 8;
                    softkeyFocus = 8;
                    rememberState();
                    setState(1);
                }
            } else {
                updateDefaultHud();
            }
            updateParticles();
            if (!paused) {
                // With skipOnFire set, a fire press also resets touch before the world update.
                if (skipOnFire && isKeyPressed(16416)) {
                    resetTouch();
                }
                if (tutorialMode) {
                    updateTutorialWorld();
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
                        if ((answer = getDialogAnswer()) == 1) {
                            // Type 3 pays out a price through earn and removes the entity. A
                            // structure (kind 2) pays 5 at max level, or else column 4 times its
                            // level: 20 at level 3 pays 60. Creatures use creaturePrice, and
                            // objects use column 3 of their row.
                            if (dialogType == 3) {
                                int price = 0;
                                if (entities[selectedEntity].kind == 2) {
                                    if (entities[selectedEntity].isMaxLevel()) {
                                        price = 5;
                                    } else {
                                        price = structureValue(entities[selectedEntity].type, 4) * entities[selectedEntity].level;
                                    }
                                    addStatistic(2);
                                } else if (entities[selectedEntity].kind == 1) {
                                    price = creaturePrice(entities[selectedEntity].type, 3);
                                    if (isPet(entities[selectedEntity].type)) {
                                        releasePet(selectedEntity);
                                    } else if (isCrop(entities[selectedEntity].type)) {
                                        removeCrop(selectedEntity);
                                    }
                                } else if (entities[selectedEntity].kind == 6) {
                                    price = objectTable[objectIndex(entities[selectedEntity].type)][3];
                                    if (isUnique(entities[selectedEntity].type)) {
                                        unlockObject(entities[selectedEntity].type);
                                    }
                                    addStatistic(5);
                                }
                                earn(price, entities[selectedEntity]);
                                playSound(17, 1);
                                if (entities[selectedEntity].kind == 6) {
                                    removeObject(selectedEntity);
                                } else if (entities[selectedEntity].kind == 1) {
                                    removeCreature(selectedEntity);
                                }
                                spawnEffect(11, entities[selectedEntity], 15);
                                forgetEntity(entities[selectedEntity].id);
                            } else if (dialogType == 6) {
                                // Accepted travel dialogs map to areas: type 6 → 10, 11 → 8, 23 →
                                // 11, 24 → 12, 25 → 13. All but type 6 set travelPending when
                                // travel is blocked, and type 27 does nothing.
                                if (canTravel() && !isTravelBlocked()) {
                                    changeArea(10, true, true);
                                }
                            } else if (dialogType == 11) {
                                if (canTravel() && !isTravelBlocked()) {
                                    changeArea(8, true, true);
                                    travelPending = false;
                                } else {
                                    travelPending = true;
                                }
                            } else if (dialogType == 23) {
                                if (canTravel() && !isTravelBlocked()) {
                                    changeArea(11, true, true);
                                    travelPending = false;
                                } else {
                                    travelPending = true;
                                }
                            } else if (dialogType == 24) {
                                if (canTravel() && !isTravelBlocked()) {
                                    changeArea(12, true, true);
                                    travelPending = false;
                                } else {
                                    travelPending = true;
                                }
                            } else if (dialogType != 27) {
                                if (dialogType == 25) {
                                    if (canTravel() && !isTravelBlocked()) {
                                        changeArea(13, true, true);
                                        travelPending = false;
                                    } else {
                                        travelPending = true;
                                    }
                                } else if (dialogType == 15) {
                                    int cost;
                                    // A repair costs half of getValue, through the shift: value
                                    // 150 costs 75. Without enough funds, showCannotAfford runs
                                    // and nothing changes.
                                    if (canAfford(cost = entities[selectedEntity].getValue() >> 1)) {
                                        entities[selectedEntity].repair();
                                        spend(cost, entities[selectedEntity]);
                                        playSound(29, 1);
                                    } else {
                                        showCannotAfford();
                                    }
                                } else if (dialogType == 16) {
                                    // Type 16 finishes a ready quest, through its outro when
                                    // column 42 is not -1, or directly with status 8 and the next
                                    // quest assigned.
                                    if (isQuestReady(activeQuest)) {
                                        if (questTable[activeQuest][42] != -1) {
                                            startQuestOutro();
                                        } else {
                                            questStatus[activeQuest] = 8;
                                            questProgress = 0;
                                            activeQuest = -1;
                                            if (questsAvailable()) {
                                                assignNextQuest();
                                            }
                                        }
                                    }
                                } else if (dialogType == 19) {
                                    // Type 19 restarts the quest: all counters and the clock go to
                                    // 0, the status returns to 4, and areas 2–5 are reset before
                                    // the change to area 8. questRestarted keeps teardown from
                                    // forcing saveOnExit.
                                    questRestarted = true;
                                    questCount[activeQuest] = 0;
                                    questDelivered[activeQuest] = 0;
                                    questMissed[activeQuest] = 0;
                                    questBonus[activeQuest] = 0;
                                    questElapsed[activeQuest] = 0;
                                    questStatus[activeQuest] = 4;
                                    switch (currentArea) {
                                        case 2:
                                            resetArea(2);
                                            changeArea(8, true, true);
                                            break;
                                        case 3:
                                            resetArea(3);
                                            changeArea(8, true, true);
                                            break;
                                        case 4:
                                            resetArea(4);
                                            changeArea(8, true, true);
                                            break;
                                        case 5:
                                            resetArea(5);
                                            changeArea(8, true, true);
                                            break;
                                        default:
                                            break;
                                    }
                                    questDirty = false;
                                } else if (dialogType == 32) {
                                    dismissDialog();
                                    updateHud();
                                    hudRefresh = true;
                                }
                            }
                        } else if (answer == 2 && dialogType == 32) {
                            dismissDialog();
                        }
                        if (answer != 0 && dialogType != 32) {
                            dismissDialog();
                        }
                        break;
                    }
                    updatePlaying();
                    break;
                case 3:
                    updateTrade();
                    break;
                case 4:
                    // Placement clears the player's action every frame. An open dialog is settled
                    // before updatePlacement is allowed to run.
                    entities[0].setAction(-1);
                    if (dialogActive) {
                        if (getDialogAnswer() != 0) {
                            dismissDialog();
                        }
                        break;
                    }
                    updatePlacement();
                    break;
                case 7:
                    updateMinigame();
                    break;
                case 8:
                    // Type 2 confirmation for a picked entity. Answer 1 always shows effect 16.
                    // While quest 17 is active in area 3, it adds effect 17 and keeps the entity;
                    // otherwise the entity is collected and removed.
                    if (dialogActive && dialogType == 2 && pickedEntity > 0 && entities[pickedEntity] != null) {
                        if (getDialogAnswer() == 1) {
                            spawnEffect(16, entities[pickedEntity], 18);
                            if (activeQuest == 17 && questStatus[activeQuest] == 4 && currentArea == 3) {
                                spawnEffect(17, entities[pickedEntity], 18);
                            } else {
                                collect(pickedEntity);
                                removeEntity(pickedEntity);
                            }
                            playSound(12, 1);
                        }
                        if (getDialogAnswer() != 0) {
                            dismissDialog();
                        }
                        break;
                    }
                    if (!paused) {
                        if (1 == refreshMode) {
                            refreshWorld();
                        }
                        updateSelection();
                        // Picks use world coordinates, the press point plus the camera. The click
                        // lookup also uses the press point, so it matches unless the entity at
                        // that spot changed between press and release.
                        if (pointerPressed) {
                            pressedEntity = entityAt(pressX + cameraX, pressY + cameraY);
                        }
                        if (edgeScrolling) {
                            pressedEntity = -1;
                        }
                        if (pointerClicked && (releasedEntity = entityAt(pressX + cameraX, pressY + cameraY)) == pressedEntity
                                && pressedEntity > 0) {
                            pickedEntity = releasedEntity;
                            if (!isLocked(releasedEntity)) {
                                // During quest 16 in area 3, a valid pick is collected at once
                                // without opening the entity menu.
                                if (activeQuest == 16 && currentArea == 3) {
                                    spawnEffect(16, entities[pickedEntity], 18);
                                    playSound(12, 1);
                                    collect(pickedEntity);
                                    removeEntity(pickedEntity);
                                    break;
                                }
                                openEntityMenu();
                                break;
                            }
                            pickedEntity = -1;
                        }
                    }
                    break;
                case 9:
                    updateMapScreen();
                    break;
                case 13:
                    updateCutscene();
                    break;
                case 14:
                    updateEventScene();
                    break;
                case 15:
                case 16:
                    updateEnding();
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
            updateNotifications();
            updateSounds();
            updateWeather();
            updateTimers();
            // The tile view follows the camera every frame. Once redrawCounter reaches 40 the
            // whole layer is invalidated and the counter restarts, and a view that is not ready
            // after commit is rebuilt and waited on.
            TileRenderer.setView(0, cameraX, cameraY);
            if (redrawCounter >= 40) {
                TileRenderer.invalidate(0);
                redrawCounter = 0;
            }
            TileRenderer.update(0);
            TileRenderer.commit();
            if (!TileRenderer.isReady()) {
                rebuildView();
                waitForView();
            }
        } else if (phase == 2) {
            // The pause menu is drawn alone over the last frame.
            if (gameState == 1) {
                drawPauseMenu();
                return;
            }
            // The world is drawn only when not paused or when fullRedraw asks for it, so a paused
            // frame keeps its old image under the HUD.
            if (!paused || fullRedraw) {
                fullRedraw = false;
                beginFrame();
                TileRenderer.draw(graphics, 0, 0, 0);
                drawWorld();
                drawEntities();
                // The tutorial steps excluded here are drawn later at higher layers instead.
                if (tutorialMode && !dialogActive && tutorialStep != 2 && tutorialStep != 3 && tutorialStep != 5 && tutorialStep != 6
                        && tutorialStep != 9 && tutorialStep != 11 && tutorialStep != 13 && tutorialStep != 15 && tutorialStep != 16) {
                    drawTutorial();
                }
                if (bannerVisible) {
                    drawBanner();
                }
                if (popupVisible) {
                    drawPopup();
                }
                if (overlayActive) {
                    drawOverlay();
                }
            }
            switch (gameState) {
                case 2:
                    // The quest 17 trail sits in a ring of 30. A negative trailCount wraps by 30,
                    // so -4 draws 26 markers, each 4×4 at the position trailIndex gives.
                    if (activeQuest == 17 && questStatus[activeQuest] == 4 && currentArea == 3) {
                        int markerCount;
                        if ((markerCount = trailCount) < 0) {
                            markerCount += 30;
                        }
                        for (int step = 0; step < markerCount; step++) {
                            int trail = trailIndex(step);
                            drawMarker(2, trailX[trail], trailY[trail], 4, 4);
                        }
                    }
                    // While the player's state is 1, the cursor footprint is drawn as marker 1
                    // when placementValid is set and as marker 0 otherwise.
                    if (1 == entities[0].state) {
                        if (placementValid) {
                            drawMarker(1, cursorTileX, cursorTileY, 4, 4);
                            break;
                        }
                        drawMarker(0, cursorTileX, cursorTileY, 4, 4);
                    }
                    break;
                case 3:
                    drawTrade();
                    break;
                case 4:
                    // The placement marker reflects canPlace for the entity's own footprint, and
                    // the shadow and entity are drawn over it.
                    if (canPlace(entities[selectedEntity].tileX, entities[selectedEntity].tileY, entities[selectedEntity].width,
                            entities[selectedEntity].height)) {
                        drawMarker(1, entities[selectedEntity].tileX, entities[selectedEntity].tileY, entities[selectedEntity].width,
                                entities[selectedEntity].height);
                    } else {
                        drawMarker(0, entities[selectedEntity].tileX, entities[selectedEntity].tileY, entities[selectedEntity].width,
                                entities[selectedEntity].height);
                    }
                    entities[selectedEntity].drawShadow();
                    entities[selectedEntity].draw();
                    break;
                case 7:
                    drawMinigame();
                    break;
                case 9:
                    drawMapScreen();
                    break;
                case 14:
                    drawEventScene();
                    break;
                case 15:
                    drawEnding();
                    break;
                default:
                    break;
            }
            if (tutorialMode && !dialogActive) {
                // Steps 6, 9, 11 and 16 are drawn above the state content and force a repaint next
                // frame. Step 3 is drawn only while dialogLocked is false, which the state 2
                // dialog branch clears.
                if (tutorialStep == 6 || tutorialStep == 9 || tutorialStep == 11 || tutorialStep == 16) {
                    fullRedraw = true;
                    drawTutorial();
                }
                if (tutorialStep == 3 && !dialogLocked) {
                    drawTutorial();
                }
                // The hint is skipped at step 6, and at step 16 unless the state is 4.
                if (tutorialStep != 6 && (tutorialStep != 16 || gameState == 4)) {
                    drawTutorialHint();
                }
            }
            // The HUD is hidden while paused, in states 7 and 3, in tutorial steps 6 or 16 outside
            // state 4, and under a type 5 dialog.
            if (!paused && gameState != 7 && gameState != 3 && (!tutorialMode || gameState == 4 || tutorialStep != 6 && tutorialStep != 16)
                    && (!dialogActive || dialogType != 5)) {
                drawHud();
                drawStatus();
            }
            // The buttons are also hidden in state 10 and under any dialog.
            if (!paused && gameState != 7 && gameState != 3 && gameState != 10 && !dialogActive) {
                drawButtons();
            }
            if (!dialogActive) {
                if (currentArea == 1 && gameState != 3) {
                    drawHomeHud();
                } else if (activeQuest != -1 && questTable[activeQuest][21] == currentArea && hudMode == 2) {
                    drawQuestHud();
                } else if (hudMode != 1 && hudMode == 0 && gameState != 3) {
                    drawSoftkey(3, 18, softkeyPressed == 8);
                } else {
                    drawDefaultHud();
                }
            }
            if (!paused && gameState != 7 && gameState != 3 && !dialogActive && hudVisible) {
                drawMinimap();
            }
            // Steps 2, 5, 13 and 15 are drawn after the HUD and minimap so they sit on top of
            // them.
            if (tutorialMode && !dialogActive && (tutorialStep == 2 || tutorialStep == 5 || tutorialStep == 13 || tutorialStep == 15)) {
                drawTutorial();
            }
            // The dialog is drawn near last and sets fullRedraw, so the next frame repaints the
            // world under it even while paused.
            if (dialogActive) {
                fullRedraw = true;
                drawDialog();
            }
            updateMenuAnimation();
            if (!dialogActive && gameState != 7 && gameState != 3 && hudVisible) {
                drawSoftkeys();
            }
        } else if (phase == 3) {
            // Any active quest above 1 forces a save on exit unless it was just restarted through
            // the type 19 dialog.
            if (activeQuest > 1 && !questRestarted) {
                saveOnExit = true;
            }
            // The intro is released once quest 0 has passed status 3.
            if (questStatus[0] > 3) {
                releaseIntro();
            }
            targetEntity = null;
            viewBounds = null;
            releaseSounds();
            releaseEffects();
            releaseMinigame();
            releaseWeather();
            releaseMapScreen();
            releaseEvents();
            entities[0].state = -1;
            tutorialResume = false;
        }
    }
}
