/*
 * Holds the game's shared state in static fields and supplies reset, building-placement, unlock
 * and achievement logic for the canvas. resetGameState puts per-mission fields back to their
 * starting values, such as turn 1, 500 gold, no selection or path, and fresh 36-entry stat arrays.
 * releaseGameData also drops the map layers, images and unlock arrays and sets screenMode to 12.
 * findPlacement asks buildingAt and canPlaceBeside for up to four 4x4 sites beside the
 * neighbouring buildings, with placeX and placeY carrying each site from canPlaceBeside to
 * addCandidate, and stores the winning row in bestCandidate. The unlock helpers compare the stat
 * tables with the level in missionInfo to set per-category unlocked and new flags, while
 * advanceAchievement, the bit-mask helpers and the achievement screen methods keep
 * achievementProgress measured against achievementGoals.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running;
    private static boolean subScreenOpen;
    private static boolean paused;
    /**
     * Reused scratch buffer for composed strings; drawAchievementPage empties it before each text
     * it builds, so any text built from it must be taken with toString before the next use.
     */
    private static StringBuffer textBuffer;
    private static boolean loaded;
    /**
     * Indexed by the values that mapCell returns for layer 0; the placement code treats only
     * non-null entries with kind 5 as buildings.
     */
    public static Unit[] units;
    private static boolean inputLocked;
    private static boolean repaintPending;
    private static long lastTickTime;
    private static Unit selectedUnit;
    private static int selectedX;
    private static int selectedY;
    private static int selectedIndex;
    private static boolean pathActive;
    public static short[][] buildingStats;
    public static short[][] unitStats;
    public static short[][] upgradeStats;
    public static short[][] heroStats;
    /**
     * Row 0 column 0 is the level that the unlock helpers compare the stat tables against;
     * missionParam reads column 1 of the same row.
     */
    private static short[][] missionInfo;
    /**
     * Columns 0 to 2 are the progress thresholds for an achievement's stages; column 3 equal to 1
     * marks an achievement with a single goal, which uses only column 0.
     */
    private static short[][] achievementGoals;
    private static boolean showMoveRange;
    private static boolean showAttackRange;
    private static boolean showBuildRange;
    private static boolean showCaptureRange;
    private static int targetX;
    private static int targetY;
    private static boolean targeting;
    private static boolean attackMode;
    private static int targetCount;
    private static int[] targetList;
    private static boolean targetsReady;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStepX;
    private static int scrollStepY;
    private static boolean turnEnded;
    private static boolean enemyTurn;
    private static boolean missionWon;
    private static boolean missionLost;
    private static boolean missionOver;
    public static boolean tutorialMode;
    private static boolean messageShown;
    private static boolean hintShown;
    private static boolean victoryShown;
    private static boolean eventPending;
    private static boolean eventRunning;
    private static boolean eventDone;
    private static boolean cameraLocked;
    private static boolean autoScroll;
    private static Unit hoverUnit;
    private static byte screenMode;
    private static int[] turnOrder;
    private static boolean fastForward;
    private static int panX;
    private static int panY;
    public static int viewX;
    public static int viewY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int flashTime;
    private static int fadeLevel;
    private static int fadeStep;
    private static int effectX;
    private static int effectY;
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
    private static int messageTimer;
    private static int turn;
    private static int score;
    private static int scoreBonus;
    private static int gold;
    private static int goldBonus;
    private static int turnLimit;
    private static byte difficulty;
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
    public static int mapSize;
    private static boolean menuChanged;
    private static boolean notifyUnlocks;
    private static boolean hasNewUnlocks;
    private static int comboCount;
    private static int comboTarget;
    private static byte comboType;
    private static int killCount;
    private static int lossCount;
    private static int captureCount;
    private static Unit[] playerUnits;
    private static Unit[] enemyUnits;
    public static int[] settings;
    private static byte dialogState;
    private static Dialog[] dialogs;
    private static int dialogIndex;
    private static boolean dialogOpen;
    private static Unit[] dialogUnits;
    private static boolean dialogWaiting;
    private static String dialogText;
    private static int dialogLine;
    private static int dialogSpeed;
    private static int[][] markers;
    private static int markerCount;
    private static boolean popupVisible;
    private static boolean popupClosing;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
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
    private static byte[] groundLayer;
    private static byte[] objectLayer;
    private static byte[] decorLayer;
    private static byte[] fogLayer;
    public static byte[] mapData;
    private static byte[] ownerLayer;
    public static int gameMode;
    private static boolean showGrid;
    private static boolean showHints;
    private static boolean showAnimations;
    private static byte[] unitFlags;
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
     * by findPlacement and reset there before each search.
     */
    private static int[][] candidates;
    private static int bestCandidate;
    private static byte[] buildingUnlocked;
    private static byte[] unitUnlocked;
    private static byte[] upgradeUnlocked;
    private static byte[] heroUnlocked;
    private static byte[] buildingNew;
    private static byte[] unitNew;
    private static byte[] upgradeNew;
    private static byte[] heroNew;
    /**
     * One progress counter per achievement, 29 in all, reallocated by resetAchievements.
     */
    private static int[] achievementProgress;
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
     * Starts null and is passed unchanged to layoutScreen, so it must be set before the
     * achievement screen is laid out.
     */
    public static Graphics screenGraphics = null;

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
        attackMode = false;
        targetCount = 0;
        targetList = null;
        targetsReady = false;
        scrollX = 0;
        scrollY = 0;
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
        hoverUnit = null;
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
        effectX = 0;
        effectY = 0;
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
        buildingUnlocked = null;
        unitUnlocked = null;
        upgradeUnlocked = null;
        heroUnlocked = null;
        buildingNew = null;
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
    private static int nextHistorySlot(int slot) {
        // Wraps past the last of the 30 slots, so 29 gives 0 and 5 gives 6.
        if (++slot == 30) {
            slot = 0;
        }
        return slot;
    }

    // Returns the slot if it holds a recorded entry, -1 otherwise.
    private static int historySlot(int index) {
        // Indices from 30 upward are mapped to 30 minus the index: 30 gives 0, while 32 gives -2
        // and is then rejected.
        int slot = index;
        if (index >= 30) {
            slot = 30 - slot;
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
     * Negative counts read as zero, so the selection loops in findPlacement only see counts of
     * zero or more.
     */
    private static int candidateCount(int index) {
        if (candidates[index][0] >= 0) {
            return candidates[index][0];
        }
        return 0;
    }

    // Looks for a free 4x4 spot next to the neighbouring buildings of the given tile.
    private static void findPlacement(int x, int y) {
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
        if (x >= 0 && x < mapSize && y >= 0 && y < mapSize && (index = mapCell(x, y, 0)) >= 0 && index < units.length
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
                        if (mapCell(cellX, cellY, 1) != 0) {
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
    private static void clampPlacement(int x, int y) {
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
        return missionInfo[0][1];
    }

    // Lowest unlock level among units and heroes of the current level that are still locked.
    private static int nextUnlockLevel() {
        short level = missionInfo[0][0];
        short lowest = 36;
        for (int i = 0; i < unitStats.length; i++) {
            if (!isUnlocked(1, i) && unitStats[i][1] == level && (lowest == -1 || unitStats[i][8] < lowest)) {
                lowest = unitStats[i][8];
            }
        }
        for (int i = 0; i < heroStats.length; i++) {
            if (!isUnlocked(2, i) && heroStats[i][1] == level && (lowest == -1 || heroStats[i][12] < lowest)) {
                lowest = heroStats[i][12];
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
                for (int i = 0; i < buildingNew.length; i++) {
                    if (buildingNew[i] == 1) {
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
                if (buildingNew[index] == 1) {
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
    private static void markNextUnlocks() {
        short level = missionInfo[0][0];
        int nextLevel = nextUnlockLevel();
        for (int i = 0; i < unitStats.length; i++) {
            if (unitStats[i][1] == level && nextLevel == unitStats[i][8]) {
                unitNew[i] = 1;
                hasNewUnlocks = true;
            }
        }
        for (int i = 0; i < upgradeStats.length; i++) {
            if (upgradeStats[i][1] == level && nextLevel == upgradeStats[i][9]) {
                upgradeNew[i] = 1;
                hasNewUnlocks = true;
            }
        }
        for (int i = 0; i < heroStats.length; i++) {
            if (heroStats[i][1] == level && nextLevel == heroStats[i][12]) {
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
                if (buildingUnlocked[index] == 1) {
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
                buildingUnlocked[index] = 1;
                buildingNew[index] = 1;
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
        short level = missionInfo[0][0];
        for (int i = 0; i < buildingStats.length; i++) {
            if (buildingStats[i][0] != level) {
                // Buildings above reachedLevel are not relocked, unlike the other three tables
                // below.
                if (reachedLevel >= buildingStats[i][0]) {
                    buildingUnlocked[i] = 1;
                    if (markReached && reachedLevel == buildingStats[i][0]) {
                        buildingNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else if (buildingStats[i][0] == reachedLevel + 1) {
                    buildingNew[i] = 1;
                    hasNewUnlocks = true;
                }
            }
        }
        for (int i = 0; i < unitStats.length; i++) {
            if (unitStats[i][1] != level) {
                // With reachedLevel 3 and markReached true: a level-3 unit is unlocked and flagged
                // new, a level-2 unit is unlocked but not flagged, a level-4 unit is locked and
                // flagged new as the next reward, and a level-6 unit is only locked.
                if (reachedLevel >= unitStats[i][1]) {
                    unitUnlocked[i] = 1;
                    if (markReached && reachedLevel == unitStats[i][1]) {
                        unitNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else {
                    unitUnlocked[i] = 0;
                    if (reachedLevel + 1 == unitStats[i][1]) {
                        unitNew[i] = 1;
                        hasNewUnlocks = true;
                    }
                }
            }
        }
        for (int i = 0; i < upgradeStats.length; i++) {
            if (upgradeStats[i][1] != level) {
                if (reachedLevel >= upgradeStats[i][1]) {
                    upgradeUnlocked[i] = 1;
                    if (markReached && reachedLevel == upgradeStats[i][1]) {
                        upgradeNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else {
                    upgradeUnlocked[i] = 0;
                    if (reachedLevel + 1 == upgradeStats[i][1]) {
                        upgradeNew[i] = 1;
                        hasNewUnlocks = true;
                    }
                }
            }
        }
        for (int i = 0; i < heroStats.length; i++) {
            if (heroStats[i][1] != level) {
                if (reachedLevel >= heroStats[i][1]) {
                    heroUnlocked[i] = 1;
                    if (markReached && reachedLevel == heroStats[i][1]) {
                        heroNew[i] = 1;
                        hasNewUnlocks = true;
                        if (menuChanged && notifyUnlocks) {}
                    }
                } else {
                    heroUnlocked[i] = 0;
                    if (reachedLevel + 1 == heroStats[i][1]) {
                        heroNew[i] = 1;
                        hasNewUnlocks = true;
                    }
                }
            }
        }
    }

    /**
     * Any gameMode other than 1 counts as free mode, so isFreeMode and isStoryMode always give
     * opposite answers.
     */
    private static boolean isFreeMode() {
        if (gameMode != 1) {
            return true;
        }
        return false;
    }

    public static boolean isStoryMode() {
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
        if (isKeyDown(65536)) {
            subScreenOpen = false;
            setState(2);
            rebuildMenu();
            menuChanged = true;
            playSound(10, 1);
            return;
        }
        if (isKeyDown(16416)) {
            listSelection = -1;
            listCount = 29;
            // Rounds up, so 29 achievements at four per page give 8 pages, starting on page 1.
            pageCount = (29 + 4 - 1) / 4;
            page = 1;
            setState(15);
            refreshAchievementScreen();
            return;
        }
        if (isKeyDown(2)) {
            // Paging stays within 1 to pageCount; a key at either end does nothing.
            if (page > 1) {
                page--;
                return;
            }
        } else if (isKeyDown(8)) {
            if (page < pageCount) {
                page++;
                return;
            }
        } else if (isKeyDown(524288)) {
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
        setElementText(textBuffer.toString(), 17, 3);
        setElementTextOffset((String) null, 17, 2, 0, 0);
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
                    showElement(17, 5 + row * 9);
                    if (goalReached(achievement, 0)) {
                        showElement(17, 9);
                        showElement(17, 9 + row * 9);
                        setElementText(getText(achievement + 2155, 2), 17, 6 + row * 9);
                        setElementText(getText(achievement + 2185, 2), 17, 7 + row * 9);
                    } else {
                        // A single-goal achievement that is not yet reached shows the shared text
                        // 2215 in place of its own title and description.
                        setElementText(getText(2215, 2), 17, 6 + row * 9);
                    }
                } else {
                    showElement(17, 4 + row * 9);
                    if (goalReached(achievement, 0)) {
                        showElement(17, 8 + row * 9);
                        // The displayed goal moves to the next threshold as each stage is reached.
                        // With goals {5,10,20} and progress 7 the text ends "7 / 10", and after
                        // the last stage it shows the final threshold.
                        goal = achievementGoals[achievement][1];
                    }
                    if (goalReached(achievement, 1)) {
                        showElement(17, 10 + row * 9);
                        goal = achievementGoals[achievement][2];
                    }
                    if (goalReached(achievement, 2)) {
                        showElement(17, 9);
                        showElement(17, 9 + row * 9);
                    }
                    setElementText(getText(achievement + 2155, 2), 17, 6 + row * 9);
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(getText(achievement + 2185, 2));
                    textBuffer.append(" ");
                    textBuffer.append(achievementProgress[achievement]);
                    textBuffer.append(" / ");
                    textBuffer.append(goal);
                    setElementText(textBuffer.toString(), 17, 7 + row * 9);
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
}
