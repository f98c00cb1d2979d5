/*
 * Holds the game's shared state in static fields and reacts to unit selection, camera fitting,
 * dragging and placing units, and game-state changes. updateUnit runs when a unit is chosen: it
 * scrolls the camera so the unit fits, sets isDragLocked, then either opens the unit menu and
 * enters state 2, or, for certain kind-4 units in campaign stages 2 to 4, picks a message id into
 * buildQueue and enters state 14. updateInput moves units[selectedSlot] with the pointer while
 * isDirty is set, then charges, rewards and releases it on a valid drop. finishAction ends or
 * undoes a pending action. setState saves the previous state before running per-state setup. Most
 * methods read pointerX and pointerY right after unit.centerCamera().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int stepCount;
    private static int waitTicks;
    private static boolean soundOn;
    private static boolean vibrationOn;
    public static int score;
    private static int menuIndex;
    private static boolean menuOpen;
    private static boolean gameOver;
    private static Sprite flagSprite;
    private static Sprite newMessageIcon;
    private static Sprite statusBarSprite;
    private static Sprite tileSprite;
    private static StringBuffer textBuffer;
    private static boolean initialized;
    private static boolean running;
    /**
     * Current state. setState copies the old value into dialogStage before it overwrites this one.
     */
    private static int gameState;
    private static int dialogStage;
    /**
     * Indexed by unit id. Slot 0 is the unit that moveSelection walks and that removeUnit checks
     * when it clears a footprint.
     */
    public static Unit[] units;
    private static int[] unitOrder;
    private static boolean needsRepaint;
    static Sprite[] sprites;
    private static int selectionCount;
    private static boolean keyLocked;
    private static long lastFrameTime;
    private static long startTime;
    private static byte[] resourcesFlags;
    private static Sprite cursorSprite;
    private static int[] tilePoints;
    private static Sprite markerSprite;
    private static Unit selectedUnit;
    private static int hoverIndex;
    private static int selectedSlot;
    private static boolean isDragLocked;
    /**
     * Rows come from workerRow. Column 2 is charged and column 6 is credited when a kind-2 unit is
     * placed in action mode 2.
     */
    public static short[][] workerTable;
    public static short[][] soldierTable;
    /**
     * Rows come from structureRow. Column 2 is charged and column 4 is credited when a kind-6 unit
     * is placed in action mode 2.
     */
    public static short[][] structureTable;
    /**
     * Indexed by level. Column 56 holds the unit type the level reacts to, column 27 is the
     * threshold for unitLevels, column 31 is the threshold for attackCount, and column 9 is
     * compared against -1.
     */
    private static short[][] statTable;
    private static short[][] itemTable;
    private static boolean menuRequested;
    private static boolean scrolling;
    private static int scrollSpeed;
    private static boolean actionPending;
    private static boolean cursorVisible;
    /**
     * Pending action kind. 1 puts the unit back on originTileX/originTileY, 2 and 3 are charged
     * placements, 5 attaches the unit to currentUnit, and -1 means none.
     */
    private static int actionMode;
    private static int[] menuItems;
    private static boolean busy;
    private static int messageTimer;
    private static int bumpCounter;
    private static int anchorX;
    private static boolean dialogOpen;
    public static boolean hintsEnabled;
    private static boolean firstActionsSeen;
    private static boolean firstUnitActionSeen;
    private static boolean firstSpecialActionSeen;
    private static boolean firstStructureActionSeen;
    private static boolean firstDecorActionSeen;
    private static Unit currentUnit;
    /**
     * Scratch array that computeSpriteBounds fills with left, top, right and bottom screen edges,
     * in that index order.
     */
    private static int[] buttonFlags;
    private static byte messageType;
    private static int panelWidth;
    private static int cursorPxX;
    private static int cursorPxY;
    private static int[] tileMask;
    private static int originTileX;
    private static int originTileY;
    private static boolean dragActive;
    /**
     * The only instance field. It is true while units[selectedSlot] follows the pointer in
     * updateInput.
     */
    private boolean isDirty;
    /**
     * Together with cameraY3, this is the map position of the screen's top-left corner. Screen
     * coordinates are map coordinates minus these values.
     */
    public static int cameraX4;
    public static int cameraY3;
    private static int bannerTimer;
    private static boolean isTextEntry;
    public static int selectedIndex2;
    private static int buildProgress;
    private static int attackMode;
    private static int animPhase;
    private static boolean clickPending;
    private static boolean dragHeld;
    private static boolean dragStep;
    private static boolean dragCancel;
    private static boolean isPointerHeld;
    private static int scrollX;
    private static int scrollY;
    public static boolean levelCleared;
    public static int turnNumber;
    private static byte difficulty;
    private static int[][] tileCosts;
    private static int noticeCount;
    private static int buildTimer;
    private static int lastCursor;
    private static boolean attackAllowed;
    private static boolean altView;
    private static int attackRange;
    private static Unit[] enemyUnits;
    public static int[] menuText;
    public static boolean demoMode;
    private static byte sceneId;
    private static Dialog[] dialogs;
    private static int dialogIndex;
    private static String currentMessage;
    private static int dialogStage2;
    private static byte eventType;
    private static boolean inMessageMode;
    public static int campaignStage;
    private static boolean allowDiagonal;
    private static boolean allowRetreat;
    private static boolean allowCapture;
    private static boolean allowRepeat;
    private static int cameraMode;
    private static byte screenState;
    public static int pointerX;
    public static int pointerY;
    public static int cursorX3;
    public static int cursorY2;
    public static int[] buildingType;
    public static int[] unitLevels;
    private static int[] attackCount;
    public static int currentLevel;
    /**
     * A one-element array holding the text id chosen in updateUnit for the current level. When it
     * is null, nothing is queued.
     */
    private static int[] buildQueue;
    private static long messageStart;
    public static Graphics screenGraphics = null;
    /**
     * Size of the view area used when fitting a unit on screen. The kind-3 visibility test uses
     * Screen.width and Screen.height instead.
     */
    private static int screenWidth2 = 320;
    private static int screenHeight2 = 240;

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
            if (selectedIndex2 == unit.id) {
                return;
            }
            if (units[selectedIndex2].kind == 2) {
                units[selectedIndex2].setLevelFlag(true);
                units[selectedIndex2].moving = false;
                units[selectedIndex2].setWaitState(2);
            }
        }

        // Kind-3 units are fitted using the bounds of frame 18 of sprites[8] drawn at the unit. If
        // all four edges are already inside the screen, x_mapa stays 1 as a flag and no scrolling
        // happens.
        if (unit.kind == 3) {
            int x_mapa = 0;
            int y_mapa = 0;
            computeSpriteBounds(sprites[8], 18, (unit.posX + (panelWidth >> 1)) - cameraX4, unit.posY + unit.getZOffset() - cameraY3, buttonFlags);
            if (buttonFlags[0] >= 0 && buttonFlags[1] >= 0 && buttonFlags[2] <= Screen.width && buttonFlags[3] <= Screen.height) {
                x_mapa = 1;
            }
            if (x_mapa == 0) {
                computeSpriteBounds(sprites[8], 18, (unit.posX + (panelWidth >> 1)) - cameraX4, unit.posY + unit.getZOffset() - cameraY3, buttonFlags);
                x_mapa = cameraX4;
                y_mapa = cameraY3;
                // Each overhanging edge moves the target camera by the size of the overhang. For
                // example, a right edge at 350 on a 320-wide view adds 30 to x, and a left edge at
                // -12 subtracts 12.
                if (buttonFlags[2] > screenWidth2) {
                    x_mapa += buttonFlags[2] - screenWidth2;
                }
                if (buttonFlags[0] < 0) {
                    x_mapa += buttonFlags[0];
                }
                if (buttonFlags[1] < 0) {
                    y_mapa += buttonFlags[1];
                }
                if (buttonFlags[3] > screenHeight2) {
                    y_mapa += buttonFlags[3] - screenHeight2;
                }
                scrollTo(x_mapa, y_mapa);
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
                boolean xRight = pointerX + 53 > cameraX4 + screenWidth2;
                boolean xLeft = pointerX - 53 < cameraX4;
                boolean yDown = pointerY + 53 - unit.getZOffset() > cameraY3 + screenHeight2;
                boolean yUP = pointerY - 53 - 100 - unit.getZOffset() < cameraY3;
                if (xRight || xLeft || yDown || yUP) {
                    int x_mapa = cameraX4;
                    int y_mapa = cameraY3;
                    // Example: with cameraX4 = 0, a 320-wide view and pointerX = 300, the margin
                    // overshoots by 33. The camera moves to 33 + 13 = 46, and the extra 13 leaves
                    // slack past the margin.
                    if (xRight) {
                        x_mapa += pointerX + 53 - (cameraX4 + screenWidth2);
                        x_mapa += 13;
                    }
                    if (xLeft) {
                        x_mapa -= cameraX4 - (pointerX - 53);
                        x_mapa -= 13;
                    }
                    if (yUP) {
                        y_mapa -= cameraY3 - ((pointerY - 53) - 100);
                    }
                    scrollTo(x_mapa, y_mapa);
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
            unit.stopWork();
            unit.setLevelFlag(false);
            unit.setWaitState(2);
        }

        // The menu path is taken by every unit except kind-4 units of types 30, 37 or 38, and the
        // single kind-2 type-12 rank-0 unit at level 35 in campaign stage 5.
        boolean smug = false;
        if (unit.kind == 2 && unit.typeId == 12 && currentLevel == 35 && campaignStage == 5 && unit.rank == 0) {
            smug = false;
        } else {
            int recev = (unit.typeId == 30 || unit.typeId == 37 || unit.typeId == 38) ? 1 : 0;
            smug = unit.kind != 4 || recev == 0;
        }
        boolean verkey = smug;

        // Whatever special case runs below, this path always ends in state 2, even after showQuit
        // or a queued message.
        if (verkey) {
            initUnitMenu(unit.id);
            if (unit.typeId == 60 && (campaignStage != 1)) {
                isDragLocked = false;
                showQuit();
            } else if (unit.typeId == 33 && campaignStage == 1 && !allowDiagonal) {
                if (currentLevel == 7 && buildingType[7] == 4) {
                    clearSaveFlag(2);
                }
                isDragLocked = false;
                queueMessage((byte) 6, getText(2079, 2), getText(2081, 2));
            } else if (unit.typeId == 34 && campaignStage == 1 && !allowRetreat) {
                if (currentLevel == 32 && buildingType[32] == 4) {
                    clearSaveFlag(3);
                }
                isDragLocked = false;
                queueMessage((byte) 23, getText(2079, 2), getText(2082, 2));
            } else if (unit.typeId == 35 && campaignStage == 1 && !allowCapture) {
                if (currentLevel == 21 && buildingType[21] == 4) {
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
        boolean interro = unit.kind == 4 && unit.typeId == 30 && campaignStage == 2;
        boolean procu = unit.kind == 4 && unit.typeId == 37 && campaignStage == 3;
        boolean severidad = unit.kind == 4 && unit.typeId == 38 && campaignStage == 4;

        boolean nonama = isValidLevel(currentLevel);
        if (interro || procu || severidad) {
            if (nonama) {
                // only the unit type the level expects reacts
                if (statTable[currentLevel][56] != unit.typeId) {
                    return;
                }
                // Levels with buildingType 2 and a set column 9 load their messages, enter state
                // 14 and queue action 9 at the unit's position.
                if (buildingType[currentLevel] == 2 && statTable[currentLevel][9] != -1) {
                    attackAllowed = false;
                    loadMessages(currentLevel);
                    setState(14);
                    queueIfAbsent(unit.posX, unit.posY, 9, unit.id);
                }
                // For buildingType 4, one text id is chosen per level. Many levels pick between
                // two ids depending on whether unitLevels has reached the level's column-27
                // threshold. Levels 25 and 33 also need attackCount to reach column 31.
                if (buildingType[currentLevel] == 4) {
                    int level = currentLevel;
                    messageStart = 0L;
                    switch (level) {
                        case 0:
                            // Example: at level 0 with unitLevels[0] = 5 and statTable[0][27] = 3,
                            // the first id is chosen. With unitLevels[0] = 2, the second one is
                            // chosen.
                            buildQueue = new int[1];
                            if (unitLevels[0] >= statTable[0][27]) {
                                buildQueue[0] = 4132;
                                break;
                            }
                            buildQueue[0] = 4133;
                            break;
                        case 1:
                            buildQueue = new int[1];
                            buildQueue[0] = 4141;
                            break;
                        case 2:
                            buildQueue = new int[1];
                            buildQueue[0] = 4144;
                            break;
                        case 3:
                            buildQueue = new int[1];
                            if (unitLevels[3] >= statTable[3][27]) {
                                buildQueue[0] = 4155;
                                break;
                            }
                            buildQueue[0] = 4156;
                            break;
                        // These levels assign nothing, so buildQueue keeps whatever value an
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
                            buildQueue = new int[1];
                            buildQueue[0] = 4171;
                            break;
                        case 6:
                            buildQueue = new int[1];
                            buildQueue[0] = 4181;
                            break;
                        case 7:
                            buildQueue = new int[1];
                            buildQueue[0] = 4190;
                            break;
                        case 8:
                            buildQueue = new int[1];
                            if (unitLevels[8] >= statTable[8][27]) {
                                buildQueue[0] = 4199;
                                break;
                            }
                            buildQueue[0] = 4201;
                            break;
                        case 9:
                            buildQueue = new int[1];
                            if (unitLevels[9] >= statTable[9][27]) {
                                buildQueue[0] = 4204;
                                break;
                            }
                            buildQueue[0] = 4200;
                            break;
                        case 10:
                            buildQueue = new int[1];
                            if (unitLevels[10] >= statTable[10][27]) {
                                buildQueue[0] = 4212;
                                break;
                            }
                            buildQueue[0] = 4213;
                            break;
                        case 11:
                            buildQueue = new int[1];
                            buildQueue[0] = 4220;
                            break;
                        case 13:
                            // Level 13 always creates the array but fills it only below the
                            // threshold. Otherwise the element stays 0 and the array is not null,
                            // so the queueing below still runs.
                            buildQueue = new int[1];
                            if (unitLevels[13] < statTable[13][27]) {
                                buildQueue[0] = 4238;
                            }
                            break;
                        case 15:
                            buildQueue = new int[1];
                            buildQueue[0] = 4256;
                            break;
                        case 19:
                            buildQueue = new int[1];
                            if (unitLevels[19] >= statTable[19][27]) {
                                buildQueue[0] = 4269;
                                break;
                            }
                            buildQueue[0] = 4270;
                            break;
                        case 21:
                            buildQueue = new int[1];
                            buildQueue[0] = 4282;
                            break;
                        case 23:
                            buildQueue = new int[1];
                            if (unitLevels[23] >= statTable[23][27]) {
                                buildQueue[0] = 4297;
                                break;
                            }
                            buildQueue[0] = 4298;
                            break;
                        case 25:
                            buildQueue = new int[1];
                            if (unitLevels[25] >= statTable[25][27] && attackCount[25] >= statTable[25][31]) {
                                buildQueue[0] = 4311;
                                break;
                            }
                            buildQueue[0] = 4312;
                            break;
                        case 26:
                            buildQueue = new int[1];
                            if (unitLevels[26] >= statTable[26][27]) {
                                buildQueue[0] = 4319;
                                break;
                            }
                            buildQueue[0] = 4320;
                            break;
                        case 27:
                            buildQueue = new int[1];
                            buildQueue[0] = 4327;
                            break;
                        case 32:
                            buildQueue = new int[1];
                            buildQueue[0] = 4362;
                            break;
                        case 33:
                            buildQueue = new int[1];
                            if (unitLevels[33] >= statTable[33][27] && attackCount[33] >= statTable[33][31]) {
                                buildQueue[0] = 4371;
                                break;
                            }
                            buildQueue[0] = 4372;
                            break;
                        case 34:
                            buildQueue = new int[1];
                            if (unitLevels[34] >= statTable[34][27]) {
                                buildQueue[0] = 4379;
                                break;
                            }
                            buildQueue[0] = 4380;
                            break;
                        default:
                            buildQueue = null;
                            break;
                    }
                    // The message box is set up before the null check, so it is set up even when
                    // nothing is queued.
                    initMessageBox();
                    if (buildQueue == null) {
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
                if (units[unitIndex].rank == 1 || units[unitIndex].rank == 2) {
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
                short dismount_unit = getCell(units[0].tileX, units[0].tileY, 0);
                dismount = dismount_unit == unitIndex;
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
        setStage(1);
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
                    cameraMode = 1;
                    screenState = 0;
                    menuOpen = true;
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
        screenGraphics.setClip(0, 0, 320, 240);
        sprites[131].draw(screenGraphics, 0, cursorPxX, cursorPxY, 0);
    }

    private static boolean canInteract() {
        // Interaction is off in alternate view, in states 3 and 7, and while a locked selection is
        // in attack mode 33 with buildProgress not zero.
        if (altView || (isDragLocked && attackMode == 33 && buildProgress != 0) || gameState == 3 || gameState == 7) {
            return false;
        }
        return true;
    }

    private static void moveSelection(int direction) {
        // Directions 4 to 7 walk units[0] in directions 0 to 3; for example, direction 6 becomes
        // walk(0, 2, -1). Other values are ignored.
        switch (direction) {
            case 4:
                units[0].walk(0, 0, -1);
                break;
            case 5:
                units[0].walk(0, 1, -1);
                break;
            case 6:
                units[0].walk(0, 2, -1);
                break;
            case 7:
                units[0].walk(0, 3, -1);
                break;
            default:
                break;
        }

    }

    /**
     * A point test against the current tileMask.
     */
    private static boolean isBlocked(int x, int y) {
        return isInsideTile(x, y, tileMask);
    }

    /**
     * Runs once per update while the menu is closed. It either picks a kind-3 target under a held
     * pointer, or drags and drops units[selectedSlot], charging and releasing it according to
     * actionMode.
     */
    private void updateInput() {
        if (menuOpen) {
            return;
        }

        int x;
        // x is assigned only when the earlier conditions pass. A held pointer on a kind-3 unit in
        // stage 4 or 5 queues action 3 on it and returns to state 2, then finishAction ends any
        // pending placement and no drag handling runs.
        if (!demoMode && isPointerHeld && (x = findClosestTarget()) > -1 && units[x].kind == 3 && (units[x].stage2 == 4 || units[x].stage2 == 5)) {
            drawUnitMarker(x);
            queueIfAbsent(units[x].posX, units[x].posY, 3, x);
            units[x].setFrame(1);
            setState(2);
            attackRange = 2;
            finishAction();
            return;
        }

        if (isDirty) {
            // The unit follows the pointer when a drag step arrives, or on every update once a
            // drag has started and is held. Its tile is the cursor shifted by the footprint
            // offsets from computeDeltaX and computeDeltaY.
            if (dragStep || dragActive && dragHeld) {
                dragActive = true;
                computeScreenDelta(cameraX4 + scrollX, cameraY3 + scrollY);
                cursorX3 += computeDeltaX(units[selectedSlot].width);
                cursorY2 += computeDeltaY(units[selectedSlot].height);
                units[selectedSlot].setTile(cursorX3, cursorY2);
                clampScroll();
            }
            // Cancelling ends the drag without placing. The unit stays where it was last moved.
            if (dragCancel) {
                isDirty = false;
                dragActive = false;
            }
            // Dropping needs a held pointer and a footprint that isAreaBlocked does not reject.
            // Otherwise the unit keeps following the pointer.
            if (isPointerHeld && !isAreaBlocked(units[selectedSlot].tileX, units[selectedSlot].tileY, units[selectedSlot].width, units[selectedSlot].height)) {
                units[selectedSlot].resetFrameToStart();
                if (units[selectedSlot].kind == 2) {
                    selectedUnit = units[selectedSlot];
                    units[selectedSlot].setLevelFlag(true);
                    selectedUnit.setWaitState(selectedUnit.prevWait);
                }
                drawActor(units[selectedSlot]);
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
                    } else if (isHeroType(units[selectedSlot].typeId) && !firstSpecialActionSeen) {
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
                    applyReward(computeReward());
                    actionMode = -1;
                    if (isTroopType(units[selectedSlot].typeId)) {
                        releaseTroop(selectedSlot);
                    } else if (isHeroType(units[selectedSlot].typeId)) {
                        releaseHero(selectedSlot);
                    } else if (isStructureType(units[selectedSlot].typeId)) {
                        releaseStructure(units[selectedSlot].typeId);
                    }
                    // In demo mode, a mode-3 drop clears the dialog and the message, marks the
                    // first actions as seen, and starts scene 17 in state 9.
                    if (demoMode) {
                        currentMessage = null;
                        dialogs[0] = null;
                        dialogIndex = 0;
                        firstActionsSeen = true;
                        demoMode = true;
                        sceneId = 17;
                        prepareScene();
                        setState(9);
                        startScene();
                    }
                    if (units[selectedSlot].kind == 1) {
                        if (hasPendingNotice()) {
                            postNotice(9);
                        }
                    } else if (units[selectedSlot].kind == 7) {
                        if (hasPendingNotice()) {
                            postNotice(10);
                        }
                    } else if (units[selectedSlot].kind == 2) {
                        if (hasPendingNotice()) {
                            int row = workerRow(units[selectedSlot].typeId);
                            postWorkerNotice(row);
                        }
                    } else if (units[selectedSlot].kind == 6 && hasPendingNotice()) {
                        int row = structureRow(units[selectedSlot].typeId);
                        postStructureNotice(row);
                    }
                } else if (2 == actionMode) {
                    playCue(29, 1);
                    if (units[selectedSlot].kind == 1) {
                        int cost = unitStat(units[selectedSlot].typeId, 2);
                        spendResources(-cost, units[selectedSlot]);
                        gainResources(unitStat(units[selectedSlot].typeId, 4), units[selectedSlot]);
                        if (isTroopType(units[selectedSlot].typeId)) {
                            releaseTroop(selectedSlot);
                        } else if (isHeroType(units[selectedSlot].typeId)) {
                            releaseHero(selectedSlot);
                        }
                        if (hasPendingNotice()) {
                            postNotice(9);
                        }
                    } else if (units[selectedSlot].kind == 2) {
                        int row = workerRow(selectedUnit.typeId);
                        short cost = workerTable[row][2];
                        spendResources(-cost, units[selectedSlot]);
                        gainResources(workerTable[row][6], units[selectedSlot]);
                        if (hasPendingNotice()) {
                            postWorkerNotice(row);
                        }
                    } else if (units[selectedSlot].kind == 6) {
                        int row = structureRow(units[selectedSlot].typeId);
                        short cost = structureTable[row][2];
                        spendResources(-cost, units[selectedSlot]);
                        gainResources(structureTable[row][4], units[selectedSlot]);
                        if (isStructureType(units[selectedSlot].typeId)) {
                            releaseStructure(units[selectedSlot].typeId);
                        }
                        if (hasPendingNotice()) {
                            postStructureNotice(row);
                        }
                    }
                    // actionPending is cleared only on a mode-2 drop.
                    actionPending = false;
                }
            }
        } else if (!isAnimating()) {
            // A click on a unit that can attack its target starts a drag. dragActive stays false,
            // so movement waits for a drag step.
            if (clickPending && units[selectedSlot] != null && units[selectedSlot].canAttackTarget()) {
                dragActive = false;
                isDirty = true;
            }
            // A held pointer on a unit that cannot attack its target moves it straight to the map
            // point under the pointer, which is the camera position plus the scroll offset.
            if (isPointerHeld && !units[selectedSlot].canAttackTarget()) {
                int mouseX = cameraX4 + scrollX;
                int mouseY = cameraY3 + scrollY;
                units[selectedSlot].placeAt(mouseX, mouseY);
            }
            if (dragStep) {
                menuRequested = true;
                openContextMenu();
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
            dialogs[0].setPosition(pointerX - cameraX4 - 10, pointerY - cameraY3 - 20);
        }
    }

    /**
     * Returns -(ceil(n / 2) - 3). For example, n = 4 gives +1 and n = 5 gives 0.
     */
    private static int computeDeltaX(int hoverValue) {
        int half = hoverValue / 2;
        if (hoverValue % 2 != 0) {
            half++;
        }
        half -= 3;
        int negated;
        return negated = -half;
    }

    /**
     * Returns -(ceil(n / 2) + 2). For example, n = 4 gives -4, and n = 3 also gives -4.
     */
    private static int computeDeltaY(int hoverValue) {
        int half = hoverValue / 2;
        if (hoverValue % 2 != 0) {
            half++;
        }
        half += 2;
        int negated;
        return negated = -half;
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
        // follows uses the kind of units[selectedIndex2].
        if (actionMode == 1) {
            units[selectedSlot].setTileImmediate(originTileX, originTileY);
            units[selectedSlot].resetFrameToStart();
            units[selectedSlot].placed = true;
            if (units[selectedIndex2].kind == 1) {
                drawUnitBody(selectedIndex2);
                return;
            }
            if (units[selectedIndex2].kind == 6) {
                drawUnitLayers(selectedIndex2);
                return;
            }
            if (units[selectedIndex2].kind == 7) {
                drawUnitShadow(selectedIndex2);
                return;
            }
        } else if (actionMode == 5) {
            currentUnit.attach(units[selectedSlot]);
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
     * example, pointerX = 500 with Screen.centerX = 160 gives cameraX4 = 340 before clamping.
     */
    private static void centerOnUnit(Unit unit) {
        if (isTextEntry) {
            return;
        }
        unit.centerCamera();
        int pointerXValue = pointerX;
        int pointerYValue = pointerY;
        int targetX = pointerXValue;
        if (!isTextEntry) {
            cameraX4 = targetX - Screen.centerX;
            cameraY3 = pointerYValue - Screen.centerY;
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
}
