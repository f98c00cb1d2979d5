/*
 * Drives the unit in slot 0 of units through a queue of commands, one step per updateState call,
 * as a four-state machine kept in startThread. State 0 takes the command at commandIndex, works
 * out a destination tile, asks pathFinder for a route and reserves the first cell. State 1 slides
 * the unit toward each path cell and picks its walking animation. State 2 starts the action
 * animation for the command, and state 3 waits for that animation to end before applying the
 * command's effects to the target unit. Helpers such as computeScreenDelta, tileToScreen and
 * findSpawnTile return their results through static fields, so each result is read back at once,
 * before the next helper call overwrites it.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every instance and every static helper works on the same unit array,
 * command queue and path.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {
    private static boolean running;
    /**
     * When set, updateState returns at once and the state machine stays exactly where it was.
     */
    private static boolean paused;
    private static StringBuffer textBuffer;
    private static boolean busy2;
    /**
     * Slot 0 is the unit that updateState walks and animates. Other slots are command targets,
     * addressed by the values stored in commandTarget.
     */
    public static Unit[] units;
    static Sprite[] sprites;
    private static int animSpeed;
    private static String message;
    private static byte[] saveBuffer;
    private static byte cursorMode;
    private static Unit selectedUnit;
    public static short[][] unitStats;
    public static short[][] tileMap;
    private static short[][] statTable;
    private static int bumpCounter;
    private static int actionsLeft;
    private static boolean hasAmmo;
    private static Unit cursor;
    private static int inventoryLimit;
    private static Unit currentUnit;
    private static byte actionCode;
    private static int panelWidth;
    /**
     * Mode of the command state machine in updateState. 0 plans a route, 1 walks it, 2 starts the
     * action and 3 finishes it.
     */
    private static int frameTimer;
    private static byte direction;
    private static int[][] mapCells;
    public static int mapSize;
    private static int clearBuffers;
    /**
     * Route cells for the current walk, each encoded as y * mapSize + x. For example, with mapSize
     * 40, the value 85 decodes to x 5, y 2.
     */
    private static short[] frameCells;
    /**
     * Index of the next route cell to step onto. It counts down from pathLength - 2 to 0, and -1
     * means the walk is over.
     */
    private static int pathLength;
    public static PathFinder pathFinder;
    private static int cursorIndex;
    /**
     * Eight-way direction from unit 0 to the command's screen point, or -1 when the point is on
     * the unit. It is worked out in state 0 and used in state 1 to choose the walking pose.
     */
    private static int enemyDirection;
    private static byte startThread;
    /**
     * Tile that unit 0 is currently stepping onto; targetCost holds that tile's earlier value so
     * it can be written back later.
     */
    private static int targetX;
    private static int targetY;
    private static int targetCost;
    private static Unit[] enemyUnits;
    /**
     * Parallel queue arrays, all indexed by commandIndex. They hold the screen point of each
     * command, its type, and the unit it targets (-1 for none).
     */
    public static int[] eventFlags;
    private static byte buttonRow;
    public static int campaignStage;
    private static int[] cursorX4;
    private static int[] cursorY3;
    private static int[] commandType;
    private static int[] commandTarget;
    private static int commandIndex;
    public static int pointerX;
    public static int pointerY;
    public static int cursorX3;
    /**
     * Results of computeScreenDelta and findSpawnTile, read right after those calls as a
     * destination tile.
     */
    public static int cursorY2;
    public static int rangeX;
    /**
     * Horizontal and vertical dead zone around unit 0 used when the direction to a command point
     * is classified.
     */
    public static int rangeY;
    public static int[] buildingType;
    public static int currentLevel;
    private static Dialog bottomPanel;
    private static int buildingIndex;
    /**
     * Bit mask with one bit per job id. Bits are cleared as jobs of unit type 5 are started, and
     * counter 17 is bumped when the last bit goes.
     */
    private static int offsetA;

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
        if (((commandIndex <= commandTarget.length - 2) && (0 == commandType[commandIndex]) && (commandType[(commandIndex + 1)] >= 0)) || ((0 == commandType[(commandTarget.length - 1)]) && (commandType[0] >= 0))) {
            if ((frameCells != null) && (frameCells.length > 0) && (clearBuffers >= 0)) {
                targetX = (frameCells[clearBuffers] % mapSize);
                targetY = (frameCells[clearBuffers] / mapSize);
                setCell(targetX, targetY, 0, targetCost);
            }
            setCell(units[0].tileX, units[0].tileY, 0, targetCost);

            popQueue();
            startThread = 0;
        }

        switch (startThread) {
            case 0: {
                // Does nothing while the queue is empty, so state 0 simply waits for a command.
                if (!isQueueEmpty2()) {
                    // computeScreenDelta turns the command's screen point into a tile, left in
                    // cursorX3/cursorY2.
                    computeScreenDelta(cursorX4[commandIndex], cursorY3[commandIndex]);
                    int destX = cursorX3;
                    int destY = cursorY2;
                    // A destination outside the map leaves both the state and the queue untouched,
                    // so the same command is tried again on the next tick.
                    if ((destX < 0) || (destY < 0) || (destX >= mapSize) || (destY >= mapSize)) {
                        return;
                    }
                    // A command aimed at a unit replaces the tapped tile with one derived from
                    // that unit. Kind 3 targets use a fixed offset of +3, +2 from the unit's tile;
                    // other targets call findSpawnTile and read the result back from
                    // cursorX3/cursorY2.
                    cursorIndex = commandTarget[commandIndex];
                    if (cursorIndex != -1) {
                        if (units[cursorIndex].kind == 3) {
                            destX = units[cursorIndex].tileX + 3;
                            destY = units[cursorIndex].tileY + 2;
                        } else {
                            units[cursorIndex].findSpawnTile(commandType[commandIndex]);
                            destX = cursorX3;
                            destY = cursorY2;
                        }
                    }
                    int screenX = cursorX4[commandIndex];
                    int screenY = cursorY3[commandIndex];
                    // Classifies the command point relative to unit 0, using rangeX/rangeY as a
                    // dead zone. Outside the zone on x, it gives 7, 5 or 3 to the right and 6, 4
                    // or 2 to the left, depending on y. Inside the zone, it gives 1 or 0 by y,
                    // then 2 or 3 by x, and -1 on an exact match. For example, a point 20 pixels
                    // right of and 20 above the unit, with both ranges 8, gives 5.
                    enemyDirection = (screenX > units[0].posX + rangeX ? screenY > units[0].posY + rangeY ? 7 : screenY < units[0].posY - rangeY ? 5 : 3 : screenX < units[0].posX - rangeX ? screenY > units[0].posY + rangeY ? 6 : screenY < units[0].posY - rangeY ? 4 : 2 : screenY > units[0].posY ? 1 : screenY < units[0].posY ? 0 : screenX < units[0].posX ? 2 : screenX > units[0].posX ? 3 : -1);
                    if (cursorIndex >= 0) {
                        // Bounds hold x1, y1, x2, y2, running from the target's posX to posX +
                        // panelWidth, with both y values equal to posY.
                        int[] bounds = new int[4];
                        bounds[0] = units[cursorIndex].posX;
                        bounds[1] = units[cursorIndex].posY;
                        bounds[2] = (units[cursorIndex].posX + panelWidth);
                        bounds[3] = units[cursorIndex].posY;

                        tileToScreen(units[cursorIndex].tileX, units[cursorIndex].tileY);
                        int unitScreenX = pointerX;
                        int unitScreenY = pointerY;
                        // For unit type 5, when both the command point and the target's own tile
                        // (converted to screen through pointerX/pointerY) fall inside these
                        // bounds, the destination becomes the +3, +2 tile, the same as for kind 3
                        // targets.
                        if ((5 == units[cursorIndex].typeId) && (true == isInsideRect(screenX, screenY, bounds)) && (true == isInsideRect(unitScreenX, unitScreenY, bounds))) {
                            destX = units[cursorIndex].tileX + 3;
                            destY = units[cursorIndex].tileY + 2;
                        }
                    }
                    int startX = units[0].tileX;
                    int startY = units[0].tileY;
                    // The route starts from unit 0's current tile. The result is copied into
                    // frameCells, and pathLength is set to match.
                    pathFinder.findPath(startX, startY, 1, destX, destY);
                    short[] path = pathFinder.getPath();
                    frameCells = new short[pathLength = pathFinder.getPathLength()];
                    for (int j = 0; j < pathLength; j++) {
                        frameCells[j] = path[j];
                    }
                    // The walk begins at index pathLength - 2, so the route's last entry is never
                    // stepped onto. With pathLength 5, cells 3, 2, 1 and 0 are visited; with
                    // pathLength 1 or 0 the index is already negative and state 1 arrives at once.
                    clearBuffers = (pathLength - 2);
                    // Only targets above slot 0 are checked. A rejected command restores unit 0's
                    // pose through moveSelection and is popped before any cell is reserved.
                    if ((cursorIndex > 0) && (!isCommandAllowed(commandType[commandIndex], units[cursorIndex]))) {
                        moveSelection(units[0].getPartFrame(0));
                        popQueue();
                        startThread = 0;
                        return;
                    }
                    // Reserves the first step. The cell's value from getCell(..., 1) is saved in
                    // targetCost, then the cell is set to 2, and targetCost is written back once
                    // unit 0 reaches it or the move is cancelled.
                    if ((clearBuffers >= 0) && (frameCells != null) && (pathLength > 0)) {
                        // When unit 0 stands on a cell that reads 2, drawHealthBar is called for
                        // that tile with 0 before the walk starts.
                        if (2 == getCell(units[0].tileX, units[0].tileY, 1)) {
                            drawHealthBar(units[0].tileX, units[0].tileY, 0);
                        }
                        targetX = (frameCells[clearBuffers] % mapSize);
                        targetY = (frameCells[clearBuffers] / mapSize);
                        targetCost = getCell(targetX, targetY, 1);
                        setCell(targetX, targetY, 0, 2);
                    }
                    startThread = 1;
                }
                break;
            }
            case 1: {
                // Walk step. It is skipped when there is no route, so control falls through to the
                // arrival check below.
                if ((clearBuffers >= 0) && (frameCells != null) && (pathLength > 0)) {
                    tileToScreen(targetX, targetY);
                    int stepX = pointerX;
                    int stepY = pointerY;
                    // Same eight-way classification as enemyDirection, but toward the next cell
                    // and without a dead zone. It gives -1 when the cell lies exactly at the
                    // unit's position on y and x is also equal; a pure horizontal step gives 3 or
                    // 2.
                    int facing = stepX > units[0].posX ? stepY > units[0].posY ? 7 : stepY < units[0].posY ? 5 : 3 : stepX < units[0].posX ? stepY > units[0].posY ? 6 : stepY < units[0].posY ? 4 : 2 : stepY > units[0].posY ? 1 : stepY < units[0].posY ? 0 : -1;

                    cursor.setFacing(facing);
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
                            if (4 != enemyDirection) {
                                if (5 == enemyDirection) {
                                    units[0].setPartAnim(0, 7, -1);
                                } else if (enemyDirection == 0) {
                                    if ((4 == units[0].getPartFrame(0)) || (0 == units[0].getPartFrame(0)) || (6 == units[0].getPartFrame(0)) || (2 == units[0].getPartFrame(0))) {
                                        units[0].setPartAnim(0, 6, -1);
                                    } else if ((5 == units[0].getPartFrame(0)) || (1 == units[0].getPartFrame(0)) || (7 == units[0].getPartFrame(0)) || (3 == units[0].getPartFrame(0))) {
                                        units[0].setPartAnim(0, 7, -1);
                                    }
                                }
                            } else {
                                units[0].setPartAnim(0, 6, -1);
                            }
                            break;
                        case 1:
                            if (6 == enemyDirection) {
                                units[0].setPartAnim(0, 4, -1);
                            } else if (7 == enemyDirection) {
                                units[0].setPartAnim(0, 5, -1);
                            } else if (1 == enemyDirection) {
                                if ((4 == units[0].getPartFrame(0)) || (0 == units[0].getPartFrame(0)) || (6 == units[0].getPartFrame(0)) || (2 == units[0].getPartFrame(0))) {
                                    units[0].setPartAnim(0, 4, -1);
                                } else if ((5 == units[0].getPartFrame(0)) || (1 == units[0].getPartFrame(0)) || (7 == units[0].getPartFrame(0)) || (3 == units[0].getPartFrame(0))) {
                                    units[0].setPartAnim(0, 5, -1);
                                }
                            }
                            break;
                        case 2:
                            if (6 == enemyDirection) {
                                units[0].setPartAnim(0, 4, -1);
                            } else if (4 == enemyDirection) {
                                units[0].setPartAnim(0, 6, -1);
                            } else if (2 == enemyDirection) {
                                if ((5 == units[0].getPartFrame(0)) || (1 == units[0].getPartFrame(0)) || (4 == units[0].getPartFrame(0)) || (0 == units[0].getPartFrame(0))) {
                                    units[0].setPartAnim(0, 4, -1);
                                } else if ((7 == units[0].getPartFrame(0)) || (3 == units[0].getPartFrame(0)) || (6 == units[0].getPartFrame(0)) || (2 == units[0].getPartFrame(0))) {
                                    units[0].setPartAnim(0, 6, -1);
                                }
                            }
                            break;
                        case 3:
                            if (7 == enemyDirection) {
                                units[0].setPartAnim(0, 5, -1);
                            } else if (5 == enemyDirection) {
                                units[0].setPartAnim(0, 7, -1);
                            } else if (3 == enemyDirection) {
                                if ((5 == units[0].getPartFrame(0)) || (1 == units[0].getPartFrame(0)) || (4 == units[0].getPartFrame(0)) || (0 == units[0].getPartFrame(0))) {
                                    units[0].setPartAnim(0, 5, -1);
                                } else if ((7 == units[0].getPartFrame(0)) || (3 == units[0].getPartFrame(0)) || (6 == units[0].getPartFrame(0)) || (2 == units[0].getPartFrame(0))) {
                                    units[0].setPartAnim(0, 7, -1);
                                }
                            }
                            break;
                        case 4:
                            units[0].setPartAnim(0, 6, -1);
                            break;
                        case 5:
                            units[0].setPartAnim(0, 7, -1);
                            break;
                        case 6:
                            units[0].setPartAnim(0, 4, -1);
                            break;
                        case 7:
                            units[0].setPartAnim(0, 5, -1);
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
                        cursor.setFacing(-1);

                        units[0].setTileImmediate(targetX, targetY);
                        setCell(targetX, targetY, 0, targetCost);

                        clearBuffers--;
                        // The target is checked again after every cell, because it can change
                        // while unit 0 walks. On failure the walk stops where it is, and the path
                        // state is left for the next plan to replace.
                        if ((cursorIndex > 0) && (!isCommandAllowed(commandType[commandIndex], units[cursorIndex]))) {
                            moveSelection(units[0].getPartFrame(0));
                            popQueue();
                            startThread = 0;
                            return;
                        }
                        // If cells remain, drawHealthBar is called for the tile just reached with
                        // its saved value, and then the next cell is decoded and reserved the same
                        // way as in state 0.
                        if (clearBuffers >= 0) {
                            drawHealthBar(units[0].tileX, units[0].tileY, targetCost);
                            targetX = (frameCells[clearBuffers] % mapSize);
                            targetY = (frameCells[clearBuffers] / mapSize);
                            targetCost = getCell(targetX, targetY, 1);
                            setCell(targetX, targetY, 0, 2);
                        }
                    }
                }
                // Arrival. A plain move calls onArrival, and a cell under unit 0 that reads 0 is
                // set to 2. The route is cleared so that a later cancel test finds no frameCells
                // to restore.
                if (clearBuffers < 0) {
                    if (0 == commandType[commandIndex]) {
                        onArrival();
                    }
                    if (0 == getCell(units[0].tileX, units[0].tileY, 1)) {
                        setCell(units[0].tileX, units[0].tileY, 0, 2);
                    }
                    clearBuffers = -1;
                    frameCells = null;
                    pathLength = 0;
                    startThread = 2;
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
                    moveSelection(units[0].getPartFrame(0));
                } else {
                    if ((cursorIndex > 0) && (!isCommandAllowed(commandType[commandIndex], units[cursorIndex]))) {
                        moveSelection(units[0].getPartFrame(0));
                        popQueue();
                        startThread = 0;
                        return;
                    }
                    // The action animation is started with 1 rather than the -1 used for walking
                    // poses, and state 3 waits on parts[0].isAnimDone() for it.
                    units[0].setPartAnim(0, anim, 1);

                    if (cursorIndex >= 0) {
                        int command = commandType[commandIndex];
                        if (command == 6) {
                            playSound(27, 1);
                        }
                        if ((units[cursorIndex] != null) && (5 == units[cursorIndex].typeId) && (2 == command)) {
                            playSound(25, 1);
                        }
                        // For kind 3 targets, the sound depends on the target's jobState. States
                        // -1, 0 and 6 play the same sound, while states 4 and 5 play one only for
                        // command type 3.
                        if ((units[cursorIndex] != null) && (3 == units[cursorIndex].kind)) {
                            switch (units[cursorIndex].jobState) {
                                case -1:
                                    playSound(23, 1);
                                    break;
                                case 0:
                                    playSound(23, 1);
                                    break;
                                case 4:
                                    if (command == 3) {
                                        playSound(18, 1);
                                    }
                                    break;
                                case 5:
                                    if (command == 3) {
                                        playSound(18, 1);
                                    }
                                    break;
                                case 6:
                                    playSound(23, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                startThread = 3;
                break;
            }
            case 3: {
                // Moves and type 9 have nothing to finish, so they are popped straight away.
                if ((0 == commandType[commandIndex]) || (9 == commandType[commandIndex])) {
                    popQueue();
                    startThread = 0;
                } else {
                    // Effects are applied only once unit 0's action animation has ended. Until
                    // then, state 3 repeats on every tick.
                    if (true == units[0].parts[0].isAnimDone()) {
                        if (cursorIndex >= 0) {
                            if (commandType[commandIndex] == 4) {
                                // A target in mode 1 gets prevAction and then 3 pushed and
                                // restarted, with its step and ticks reset to 0. Otherwise, a unit
                                // that classifyUnit puts in class 0 pays a coin. Its count rises
                                // only while it is below 10, so 9 becomes 10 and 10 stays 10.
                                if (units[cursorIndex].mode == 1) {
                                    units[cursorIndex].pushAction(units[cursorIndex].prevAction);
                                    units[cursorIndex].pushAction(3);
                                    units[cursorIndex].startActions();
                                    units[cursorIndex].setStep(0);
                                    units[cursorIndex].ticks = 0L;
                                } else if (classifyUnit(cursorIndex) == 0) {
                                    queueCoins(1, units[cursorIndex]);
                                    if (units[cursorIndex].count < 10) {
                                        units[cursorIndex].incrementCount();
                                    }
                                    units[cursorIndex].resetTicksOnly();
                                    units[cursorIndex].setPhase(0);
                                    units[cursorIndex].pushAction(units[cursorIndex].prevAction);
                                    units[cursorIndex].pushAction(3);
                                    units[cursorIndex].startActions();
                                }
                                // On levels 12, 9, 31 and 35, the event fires and the target is
                                // marked only when campaignStage equals column 21 of that level's
                                // row in statTable.
                                if (((currentLevel == 12) || (currentLevel == 9) || (currentLevel == 31) || (currentLevel == 35)) && (campaignStage == statTable[currentLevel][21])) {
                                    onEvent(currentLevel, units[cursorIndex], 4);
                                    units[cursorIndex].setMarked(true);
                                }
                                incrementCounter(3);
                            } else if (commandType[commandIndex] == 5) {
                                queueCoins(10, units[cursorIndex]);

                                // Sets bit 1 of the target's flags while keeping its other bits.
                                units[cursorIndex].flags |= 2;
                            } else if (commandType[commandIndex] == 2) {
                                queueCoins(1, units[cursorIndex]);
                                onEvent(2, units[cursorIndex], 2);
                                onEvent(18, units[cursorIndex], 2);
                                if ((currentLevel == 2) && (campaignStage == 2)) {
                                    units[cursorIndex].setMarked(true);

                                    if (currentLevel == 2) {
                                        bottomPanel = null;
                                        buildingIndex = -1;
                                    }
                                }
                                // currentLevel is range-checked to 0 to 35 before buildingType and
                                // statTable are indexed. The target joins group currentLevel only
                                // when that level's building type is 4 and its stage column
                                // matches campaignStage.
                                if ((currentLevel >= 0) && (currentLevel < 36) && (buildingType[currentLevel] == 4) && (statTable[currentLevel][21] == campaignStage)) {
                                    units[cursorIndex].setGroup(currentLevel);
                                }
                            } else if (commandType[commandIndex] == 1) {
                                queueCoins(1, units[cursorIndex]);
                                onEvent(1, units[cursorIndex], 1);
                                onEvent(17, units[cursorIndex], 1);
                                if ((currentLevel == 1) && (campaignStage == 2)) {
                                    bottomPanel = null;
                                    buildingIndex = -1;
                                }
                            } else if (commandType[commandIndex] == 6) {
                                onEvent(29, units[cursorIndex], 6);
                                queueCoins(1, units[cursorIndex]);

                                units[cursorIndex].startDefend();
                                incrementCounter(6);
                                units[cursorIndex].setFrame(0);
                            } else if (commandType[commandIndex] == 7) {
                                drawUnitBody(cursorIndex);
                                queueCoins(1, units[cursorIndex]);
                                playSound(17, 1);
                                currentUnit = units[cursorIndex];
                                currentUnit.setIdleState();
                                // The target's getProduction value is applied through
                                // applySpeedChange after its idle state is set.
                                applySpeedChange(currentUnit.getProduction(), currentUnit);
                            } else if (commandType[commandIndex] == 8) {
                                // Type 8 has an effect only on units that classifyUnit puts in
                                // class 2. A delay of 0 or less skips applySpeedChange, but the
                                // step still advances.
                                if (classifyUnit(cursorIndex) == 2) {
                                    queueCoins(1, units[cursorIndex]);
                                    playSound(17, 1);
                                    Unit unit = units[cursorIndex];
                                    int delay = unit.getAttackDelay();
                                    if (delay > 0) {
                                        applySpeedChange(delay, unit);
                                    }
                                    unit.advanceStep();
                                    drawUnitLayers(cursorIndex);
                                    onEvent(11, units[cursorIndex], 8);
                                    onEvent(14, units[cursorIndex], 8);
                                    incrementCounter(7);
                                    units[cursorIndex].setFrame(0);
                                }
                            } else if (commandType[commandIndex] == 13) {
                                // Type 13 sets a cooldown of 2 on the target, and isCommandAllowed
                                // later checks that cooldown for kind 3 and kind 6 units.
                                units[cursorIndex].setCooldown(2);
                            }
                            // Starting a job on a type 5 unit resets its counter, sets stage 3,
                            // and gives it a task priced from the static cost tables for its
                            // jobId.
                            if ((units[cursorIndex] != null) && (5 == units[cursorIndex].typeId) && (2 == commandType[commandIndex])) {
                                int job = units[cursorIndex].jobId;
                                units[cursorIndex].counter = 0;
                                units[cursorIndex].setStage2((byte) 3);
                                units[cursorIndex].setTask(Unit.getCostA(job), Unit.getCostB(job), 0, 0L);
                                drawUnitFlag(cursorIndex);
                                if ((isModeOne()) && (offsetA != 0)) {
                                    // The shift is done before the XOR, so this clears only bit
                                    // job. For example, with job 2 and offsetA 4, the mask is ~4,
                                    // offsetA drops to 0, and counter 17 is bumped. The offsetA !=
                                    // 0 guard makes that bump happen only on the change to zero.
                                    offsetA &= (1 << job ^ 0xFFFFFFFF);
                                    if (offsetA == 0) {
                                        incrementCounter(17);
                                    }
                                }
                            }
                            // Kind 3 targets move on according to their jobState. States 0, -1 and
                            // 6 start a job with animation 1; states 4 and 5 finish one with
                            // animation 0. States 0, -1 and 6 also raise actionsLeft and set
                            // hasAmmo when unit 0's depth is 2.
                            if ((units[cursorIndex] != null) && (3 == units[cursorIndex].kind)) {
                                units[cursorIndex].setFrame(0);
                                switch (units[cursorIndex].jobState) {
                                    case 0:
                                        if (units[0].depth == 2) {
                                            actionsLeft += 1;
                                            hasAmmo = true;
                                        }
                                        drawUnitFlag(cursorIndex);
                                        units[cursorIndex].setStage2((byte) 1);
                                        units[cursorIndex].parts[0].playAnim(1, -1);
                                        units[cursorIndex].setProgress(0);
                                        incrementCounter(0);
                                        break;
                                    case 1:
                                        drawUnitMarker(cursorIndex);
                                        units[cursorIndex].setStage2((byte) 1);
                                        units[cursorIndex].parts[0].playAnim(1, -1);
                                        units[cursorIndex].setProgress(0);
                                        break;
                                    case -1:
                                        drawUnitFlag(cursorIndex);
                                        units[cursorIndex].parts[0].playAnim(1, -1);
                                        units[cursorIndex].setStage2((byte) 1);
                                        incrementCounter(0);
                                        if (units[0].depth == 2) {
                                            actionsLeft += 1;
                                            hasAmmo = true;
                                        }
                                        break;
                                    case 4:
                                        drawUnitMarker(cursorIndex);
                                        // Only command type 3 pays out. The payout speed change
                                        // applies in campaign stage 1, or when the target is not
                                        // the level objective. The reward is column 4 of unitStats
                                        // for the target's job, doubled by a left shift when
                                        // doubleReward is set; for example, 15 becomes 30.
                                        if (commandType[commandIndex] == 3) {
                                            playSound(17, 1);

                                            if ((campaignStage == 1) || (!isLevelObjective(units[cursorIndex], currentLevel))) {
                                                applySpeedChange(units[cursorIndex].getPayout(), units[cursorIndex]);
                                            }
                                            int reward = unitStats[units[cursorIndex].jobId][4];
                                            if (units[cursorIndex].doubleReward) {
                                                reward <<= 1;
                                            }
                                            queueCoins(reward, units[cursorIndex]);
                                        }
                                        units[cursorIndex].setStage2((byte) 0);
                                        units[cursorIndex].setProgress(0);
                                        units[cursorIndex].counter = 0;
                                        units[cursorIndex].doubleReward = false;
                                        units[cursorIndex].parts[0].playAnim(0, -1);
                                        // finishJob and the reward lookup both read jobId, so
                                        // jobId is cleared to -1 only at the end of the case.
                                        // After that, the target has no job left to pay for again.
                                        finishJob(units[cursorIndex].jobId);
                                        incrementCounter(1);
                                        onEvent(0, units[cursorIndex], 3);
                                        onEvent(3, units[cursorIndex], 3);
                                        onEvent(4, units[cursorIndex], 3);
                                        onEvent(6, units[cursorIndex], 3);
                                        onEvent(8, units[cursorIndex], 3);
                                        onEvent(10, units[cursorIndex], 3);
                                        onEvent(12, units[cursorIndex], 3);
                                        onEvent(15, units[cursorIndex], 3);
                                        onEvent(19, units[cursorIndex], 3);
                                        onEvent(20, units[cursorIndex], 3);
                                        onEvent(22, units[cursorIndex], 3);
                                        onEvent(23, units[cursorIndex], 3);
                                        onEvent(24, units[cursorIndex], 3);
                                        onEvent(25, units[cursorIndex], 3);
                                        onEvent(26, units[cursorIndex], 3);
                                        onEvent(27, units[cursorIndex], 3);
                                        onEvent(30, units[cursorIndex], 3);
                                        onEvent(33, units[cursorIndex], 3);
                                        onEvent(34, units[cursorIndex], 3);

                                        units[cursorIndex].jobId = -1;
                                        break;
                                    // Same completion as jobState 4, with the reset calls in a
                                    // slightly different order.
                                    case 5:
                                        drawUnitMarker(cursorIndex);
                                        if (commandType[commandIndex] == 3) {
                                            playSound(17, 1);

                                            if ((campaignStage == 1) || (!isLevelObjective(units[cursorIndex], currentLevel))) {
                                                applySpeedChange(units[cursorIndex].getPayout(), units[cursorIndex]);
                                            }
                                            int reward = unitStats[units[cursorIndex].jobId][4];
                                            if (units[cursorIndex].doubleReward) {
                                                reward <<= 1;
                                            }
                                            queueCoins(reward, units[cursorIndex]);
                                        }
                                        units[cursorIndex].setStage2((byte) 0);
                                        units[cursorIndex].parts[0].playAnim(0, -1);
                                        units[cursorIndex].setProgress(0);
                                        units[cursorIndex].counter = 0;
                                        units[cursorIndex].doubleReward = false;
                                        finishJob(units[cursorIndex].jobId);
                                        incrementCounter(1);
                                        onEvent(0, units[cursorIndex], 3);
                                        onEvent(3, units[cursorIndex], 3);
                                        onEvent(4, units[cursorIndex], 3);
                                        onEvent(6, units[cursorIndex], 3);
                                        onEvent(8, units[cursorIndex], 3);
                                        onEvent(10, units[cursorIndex], 3);
                                        onEvent(12, units[cursorIndex], 3);
                                        onEvent(15, units[cursorIndex], 3);
                                        onEvent(19, units[cursorIndex], 3);
                                        onEvent(20, units[cursorIndex], 3);
                                        onEvent(22, units[cursorIndex], 3);
                                        onEvent(23, units[cursorIndex], 3);
                                        onEvent(24, units[cursorIndex], 3);
                                        onEvent(25, units[cursorIndex], 3);
                                        onEvent(26, units[cursorIndex], 3);
                                        onEvent(27, units[cursorIndex], 3);
                                        onEvent(30, units[cursorIndex], 3);
                                        onEvent(33, units[cursorIndex], 3);
                                        onEvent(34, units[cursorIndex], 3);

                                        units[cursorIndex].jobId = -1;
                                        break;
                                    case 6:
                                        if (units[0].depth == 2) {
                                            actionsLeft += 1;
                                            hasAmmo = true;
                                        }
                                        drawUnitMarker(cursorIndex);
                                        units[cursorIndex].setStage2((byte) 1);
                                        units[cursorIndex].parts[0].playAnim(1, -1);
                                        units[cursorIndex].setProgress(0);
                                        units[cursorIndex].counter = 0;
                                        units[cursorIndex].jobId = -1;
                                        incrementCounter(0);
                                        break;
                                }
                            }
                        }
                        // Returns unit 0 to a resting pose. Type 12 keeps its current frame, type
                        // 19 and types up to 8 (and 13) use animation 0, and the other types above
                        // 8 use animation 3.
                        if (commandType[commandIndex] == 12) {
                            int frame = units[0].getPartFrame(0);
                            units[0].setPartAnim(0, frame, -1);
                        } else if (commandType[commandIndex] == 19) {
                            units[0].setPartAnim(0, 0, -1);
                        } else if ((commandType[commandIndex] > 8) && (commandType[commandIndex] != 13)) {
                            units[0].setPartAnim(0, 3, -1);
                        } else {
                            units[0].setPartAnim(0, 0, -1);
                        }
                        startThread = 0;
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
            units[unitIndex].parts[0].setAnimFrame(0);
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
        if ((command == 13) && ((unit.kind == 3) || (unit.kind == 6)) && (!unit.isCooldownActive())) {
            return false;
        }
        return true;
    }
}
