/*
 * Drives a guided sequence on a Canvas. updateGame advances a step machine keyed by stopThread:
 * each step sets its message on its first tick, reacts to taps on units or map tiles, keeps
 * on-screen markers pointing at their targets, and moves to a later step once its condition holds.
 * All state is static and shared by the methods. The dialogs and allies slot arrays run in
 * parallel, dialogIndex counts the markers still open, and stateEntered flags a step's first tick.
 * Every step change sets stopThread and then calls setupStage. drawState paints the overlay for
 * the current step, and releaseSprites hides whatever markers remain.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every piece of step, cursor and marker state below is static, so all instances of this canvas
 * share one sequence position, one placement cursor and one set of markers.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int cameraX;
    private static boolean running;
    private static boolean advancePending;
    public static int score;
    private static int cameraX2;
    private static int cameraY2;
    private static boolean paused;
    private static boolean loaded;
    private static Sprite currentMenu;
    private static Sprite textRenderer;
    private static Sprite activeFont;
    private static boolean inputLocked2;
    private static int gameState;
    public static Unit[] units;
    private static int[] unitCounts;
    private static boolean audioOn;
    private static int animSpeed;
    private static int gridH;
    private static int gridW;
    private static long lastTickTime;
    private static boolean isScrolling;
    private static boolean animating2;
    private boolean dirty;
    /**
     * Bytes for tile data; nothing in the shown methods reads them.
     */
    private static byte[] tileData;
    private static Sprite tileMap2;
    private static int[] sceneOrderE;
    private static Image bannerImage;
    private static Unit selectedUnit;
    private static int hoverSlot;
    private static int selectedSlot;
    private static int activeIndex;
    private static boolean battleMode;
    /**
     * In step 7, rows are indexed by activeIndex and column 1 holds the price that is checked with
     * canAfford and then charged.
     */
    public static short[][] unitStats;
    /**
     * Rows are found with findUnitRow from a unit's typeId, and column 3 is the price charged in
     * step 9.
     */
    public static short[][] unitCosts;
    public static short[][] tileMap;
    private static boolean dirty2;
    private static boolean attackAllowed;
    private static boolean attacking;
    private static boolean actionDone2;
    private static int currentPhase;
    private static int dragMode;
    /**
     * Four screen coordinates: left x, top y, right x, and the same y again. The width between
     * them is panelWidth. This is the rectangle passed to isInsideTile to test whether a tap hit
     * the placement cursor.
     */
    private static int[] cursorTarget;
    private static boolean isTextEntry;
    private static int cursorX;
    private static int bumpCounter;
    /**
     * Pixel position of the placement cursor, taken from pointerX/pointerY after projectIso. A
     * value of -1 means no cursor, and drawState then skips the diamond.
     */
    private static int anchorX;
    private static int anchorY;
    private static boolean dragEnded;
    private static boolean ended;
    private static int activeTable;
    private static byte cursorType;
    private static int hoveredUnit;
    private static int panelWidth;
    private static int boardHeight;
    private static int cursorPxX;
    private static int cursorPxY;
    public static int cameraX4;
    public static int cameraY3;
    private static int bonusTimer;
    private static boolean isAnimating;
    public static int selectedIndex2;
    private static int buttonState;
    private static boolean clickPending;
    private static boolean attackQueued;
    private static boolean holdPending;
    private static boolean isPointerHeld;
    private static int touchStartX;
    private static int touchStartY;
    private static int scrollX;
    private static int scrollY;
    public static int cursorMode3;
    private static int keysHeld;
    private static int bonusCount;
    private static byte direction;
    private static int frameCounter;
    private static int cursorMode2;
    private static boolean animating;
    private static boolean altView;
    private static int autoFireTicks;
    private static int autoFireTarget;
    private static Unit[] enemyUnits;
    public static boolean demoMode;
    /**
     * Current step of the guided sequence. The shown code uses values 0–3, 5–12 and 14–17, uses 4,
     * 16 and 18 for refreshes and drawing, and sets 100 to leave the sequence. No case handles
     * 100.
     */
    private static byte stopThread;
    /**
     * One marker per slot, kept parallel to allies. A slot is nulled once its task is done.
     */
    private static Dialog[] dialogs;
    /**
     * Count of markers still open. It is decremented each time a marker slot is nulled, and
     * several steps advance only when it reaches zero.
     */
    private static int dialogIndex;
    /**
     * True only on the first tick after a step is entered. Steps use it to set their message and
     * timer once.
     */
    private static boolean stateEntered;
    private static Unit[] allies;
    private static boolean exitRequested;
    private static String currentMessage;
    private static int messageTimer;
    private static int dialogStage2;
    private static int targetIndex;
    private static boolean dialogActive;
    /**
     * Answer byte read in step 12: 1 confirms and 2 cancels. While dialogActive is set, any
     * nonzero value closes the dialog instead.
     */
    private static byte attackReady;
    private static byte choiceCursor;
    private static byte buttonRow;
    private static int[] recordKinds;
    public static int pointerX;
    public static int pointerY;
    public static int cursorX3;
    public static int cursorY2;
    /**
     * Result rows from findMatches. Columns 1 and 2 of the row selected by bestMatch hold the tile
     * column and tile row the cursor snaps to.
     */
    private static int[][] matchGroups;
    private static int bestMatch;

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

        // While a dialog is open, no step logic runs this tick. A nonzero attackReady closes the
        // dialog, and the step resumes on the next tick.
        if (dialogActive)
        {
            if (attackReady != 0)
                endDialog();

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
        if (isPointerHeld && (touchedUnit = findClosestTarget()) > 0 && units[touchedUnit].isType(3))
            hoveredUnit = touchedUnit;

        if (battleMode)
            handleMenuInput();

        // These steps refresh the selection on every tick, before the per-step code runs.
        if (stopThread == 6 || stopThread == 12 || stopThread == 16 || stopThread == 4)
            refreshSelection();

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
                                    queueIfAbsent(scrollX + cameraX4, scrollY + cameraY3, 3, hoveredUnit);

                                    // The marker is removed only when isQueued confirms the unit
                                    // was taken. If queueing failed, the marker stays and the
                                    // player can tap again.
                                    if (isQueued(hoveredUnit))
                                    {
                                        drawUnitMarker(hoveredUnit);
                                        units[hoveredUnit].setFrame(1);
                                        dialogs[slot] = null;
                                        --dialogIndex;
                                    }
                                }

                                break;
                            }
                        }
                    }
                    else if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                    {
                        // Reached only when nothing was hit, nothing is pending and the tapped
                        // world point passes isBlocked. World coordinates are the screen point
                        // plus the camera offset.
                        queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                        refreshView(scrollX + cameraX4, scrollY + cameraY3);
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
                                        applySpeedChange(-10, units[hoveredUnit]);
                                        queueIfAbsent(scrollX + cameraX4, scrollY + cameraY3, 1, hoveredUnit);

                                        if (isQueued(hoveredUnit))
                                        {
                                            drawUnitFlag(hoveredUnit);
                                            units[hoveredUnit].setFrame(1);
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
                    else if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                    {
                        queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                        refreshView(scrollX + cameraX4, scrollY + cameraY3);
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
                    dialogs[0].moveTo(91, Camera.screenHeight - 20);
                else
                    dialogs[0].moveTo(16, Camera.screenHeight - 20);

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
                if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3) && isPointerHeld)
                {
                    queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                    refreshView(scrollX + cameraX4, scrollY + cameraY3);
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
                if (hasPendingAction2() || hasPendingAction() || getChosenAction() != -1)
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
                        // tile. dirty2 is then set, so this spot cannot be placed on and is drawn
                        // as blocked.
                        if (-1 != (targetUnit = findClosestTarget()) && units[targetUnit].typeId == 5)
                        {
                            if (!isQueued(targetUnit))
                            {
                                cursorX = units[targetUnit].tileX;
                                bumpCounter = units[targetUnit].tileY;
                                projectIso(cursorX, bumpCounter);
                                anchorX = pointerX;
                                anchorY = pointerY;
                                dirty2 = true;
                            }
                        }
                        else if (0 == (autoFireTicks != -1 ? 1 : 0) && -1 == targetUnit && false == hasPendingAction())
                        {
                            // Reached only when autoFireTicks is -1, no unit was hit and nothing
                            // is pending. A tap inside the cursor rectangle tries to place; a tap
                            // elsewhere moves the cursor.
                            if (insideCursor)
                            {
                                // Placing needs an unblocked area (dirty2 false), canPlaceTower to
                                // accept the anchor pixel, and 10 in funds.
                                if (!dirty2 && canPlaceTower(anchorX, anchorY))
                                {
                                    if (canAfford(10))
                                    {
                                        dirty2 = true;
                                        // The new unit is spawned at the cursor tile. The returned
                                        // index is kept in selectedSlot and used for the setup
                                        // calls that follow.
                                        selectedSlot = Unit.spawnNoPlacement((byte)3, 5, 0, cursorX, bumpCounter);
                                        units[selectedSlot].resetFrameToEnd();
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
                                        applySpeedChange(-10, units[selectedSlot]);
                                        drawUnitFlag(selectedSlot);
                                        playCue(29, 1);
                                        return;
                                    }
                                    else
                                        showAbout();
                                }
                            }
                            else if (isBlocked(touchStartX + cameraX4, touchStartY + cameraY3))
                            {
                                // computeScreenDelta turns the tapped world point into a tile in
                                // cursorX3/cursorY2. If findMatches finds a group, the cursor
                                // snaps to that group's tile. Otherwise the cursor is offset by
                                // (-1,-2): a tap on tile (10,12) with no match puts the cursor at
                                // (9,10).
                                computeScreenDelta(touchStartX + cameraX4, touchStartY + cameraY3);
                                int tileX = cursorX3;
                                int tileY = cursorY2;
                                findMatches(tileX, tileY);

                                if (bestMatch != -1)
                                {
                                    cursorX3 = matchGroups[bestMatch][1];
                                    cursorY2 = matchGroups[bestMatch][2];
                                    cursorX = cursorX3;
                                    bumpCounter = cursorY2;
                                }
                                else
                                {
                                    cursorX = tileX - 1;
                                    bumpCounter = tileY - 2;
                                }

                                projectIso(cursorX, bumpCounter);
                                anchorX = pointerX;
                                anchorY = pointerY;
                                dirty2 = false;

                                // dirty2 marks the 4x4 area starting at the cursor tile as
                                // blocked. drawState then draws diamond variant 1, and the
                                // placement branch refuses to place.
                                if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4))
                                    dirty2 = true;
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
                            refreshSelection();
                        }
                    }

                    if (dialogs[0] != null)
                        dialogs[0].moveTo(anchorX - cameraX4 + (panelWidth >> 1), anchorY - cameraY3);

                    return;
                }

                // Drag mode: the scroll point is clamped and turned into a tile, then a delta of 4
                // is added and passed to clampPosition. cursorX/bumpCounter are then reloaded from
                // cursorX3/cursorY2 and reprojected to a new anchor pixel.
                clampScroll();
                computeScreenDelta(scrollX + cameraX4, scrollY + cameraY3);
                cursorX = cursorX3 + computeDeltaX(4);
                bumpCounter = cursorY2 + computeDeltaY(4);
                clampPosition(cursorX, bumpCounter);
                cursorX = cursorX3;
                bumpCounter = cursorY2;
                projectIso(cursorX, bumpCounter);
                anchorX = pointerX;
                anchorY = pointerY;

                if (dialogs[0] != null)
                    dialogs[0].moveTo(anchorX - cameraX4 + (panelWidth >> 1), anchorY - cameraY3);

                // Blocked state is recomputed from scratch for the new cursor position on each
                // drag tick.
                dirty2 = false;

                if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4))
                    dirty2 = true;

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
                        dialogs[0].moveTo(161, Camera.screenHeight - 20);
                    else
                        dialogs[0].moveTo(16, Camera.screenHeight - 20);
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
                    openMenu(0);
                    playCue(20, 1);
                    stateEntered = true;
                    return;
                }

                if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3) && isPointerHeld)
                {
                    queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                    refreshView(scrollX + cameraX4, scrollY + cameraY3);
                    return;
                }

                return;

            // Step 6: activeIndex is reset to -1 each tick and handleInput may set it. Choosing
            // entry 0 moves on, and activeIndex stays 0 for step 7.
            case 6:
                activeIndex = -1;
                handleInput();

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
                                        queueTimed(scrollX + cameraX4, scrollY + cameraY3, 2, allies[slot].id, activeIndex);

                                        if (isQueued(hoveredUnit))
                                        {
                                            allies[slot].setFrame(1);
                                            playCue(29, 1);
                                            applySpeedChange(-unitStats[activeIndex][1], units[allies[slot].id]);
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
                    else if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                    {
                        queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                        refreshView(scrollX + cameraX4, scrollY + cameraY3);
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
                        focusUnit(selectedUnit.id);
                        battleMode = true;
                        showHint(selectedUnit, 0, -26);
                    }
                    else if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                    {
                        queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                        refreshView(scrollX + cameraX4, scrollY + cameraY3);
                    }
                }

                return;

            // Step 9: the marker is offset by Camera.markerOffsets[2] scaled by 53/26 with integer
            // division. An offset of 13 gives 689/26 = 26, and -13 gives -26 because division
            // truncates toward zero.
            case 9:
                if (dialogs[0] != null)
                {
                    selectedUnit.centerCamera();
                    dialogs[0].moveTo(Camera.markerOffsets[2][0] * 53 / 26 + pointerX - cameraX4, Camera.markerOffsets[2][1] * 53 / 26 + pointerY - cameraY3);
                }
                else if (isIdle())
                {
                    selectedUnit.setWaitState(2);
                    stopThread = 10;
                    setupStage();
                    stateEntered = true;
                }

                int action;

                if (battleMode)
                {
                    action = getChosenAction();

                    // Holding key mask 16416 with action 4 chosen buys the action. The price row
                    // comes from the unit at selectedIndex2, column 3, and the charge is applied
                    // to selectedUnit. The rank is reset to 0 and a kind-4 task is queued at
                    // selectedUnit's position.
                    if (isHeld(16416) && action == 4)
                    {
                        int costRow = findUnitRow(units[selectedIndex2].typeId);

                        if (canAfford(unitCosts[costRow][3]))
                        {
                            playCue(29, 1);
                            applySpeedChange(-unitCosts[costRow][3], selectedUnit);
                            selectedUnit.setWaitState(2);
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
                // selectedIndex2 gets its level flag set first. There is no return, so the tap
                // handling below still runs this tick.
                if (altView && battleMode)
                {
                    if (units[selectedIndex2].kind == 2)
                        units[selectedIndex2].setLevelFlag(true);

                    resetCounters();
                    stopThread = 8;
                    setupStage();
                }

                if (isPointerHeld)
                {
                    // An empty-tile tap with no chosen action moves the view. If selectedUnit
                    // ended up unqueued, the cursor returns to it and the step drops back to 8.
                    if ((action = getChosenAction()) == -1 && !hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                    {
                        queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                        refreshView(scrollX + cameraX4, scrollY + cameraY3);

                        if (battleMode)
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
                    focusUnit(selectedUnit.id);
                    battleMode = true;
                    showHint(selectedUnit, 0, -26);
                }
                else if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                {
                    queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                    refreshView(scrollX + cameraX4, scrollY + cameraY3);
                    return;
                }

                return;

            // Step 11: the marker uses markerOffsets[1] with the same 53/26 scaling as step 9.
            // When the marker is gone and isQueueEmpty2 holds, the message is cleared, the
            // submenus close and step 12 begins.
            case 11:
                if (dialogs[0] != null)
                {
                    selectedUnit.centerCamera();
                    dialogs[0].moveTo(Camera.markerOffsets[1][0] * 53 / 26 + pointerX - cameraX4, Camera.markerOffsets[1][1] * 53 / 26 + pointerY - cameraY3);
                }
                else if (isQueueEmpty2())
                {
                    stopThread = 12;
                    setupStage();
                    currentMessage = null;
                    leaveSubMenu2(selectedUnit);
                    resetMenu();
                }

                if (battleMode)
                {
                    int chosen;

                    // Action 3 with the key held clears the marker. The next tick can then take
                    // the isQueueEmpty2 path above.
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
                if (altView && battleMode)
                {
                    if (units[selectedIndex2].kind == 2)
                        units[selectedIndex2].setLevelFlag(true);

                    resetCounters();
                    stopThread = 10;
                    setupStage();
                    return;
                }

                return;

            // Step 12 waits on the answer in attackReady; 0 keeps waiting.
            case 12:
                byte answer;

                // A yes answer sells the unit. The refund is the per-unit value times its count,
                // for example 15 × 3 = 45. It is passed to applySpeedChange as a positive amount,
                // whereas purchases pass negative amounts.
                if ((answer = attackReady) == 1)
                {
                    endDialog();
                    int unitPrice = unitValue(selectedUnit.typeId, 4);
                    int refund = unitPrice * selectedUnit.count;
                    playCue(17, 1);
                    applySpeedChange(refund, selectedUnit);
                    removeSprite(selectedUnit.id);
                    incrementCounter(2);
                    stopThread = 14;
                    setupStage();
                    stateEntered = true;
                }
                else if (answer == 2)
                {
                    // A no answer returns to step 10 without setting stateEntered, so step 10's
                    // message and timer are not reset.
                    endDialog();
                    selectedUnit.setWaitState(2);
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
                                    queueIfAbsent(scrollX + cameraX4, scrollY + cameraY3, 3, hoveredUnit);

                                    if (isQueued(hoveredUnit))
                                    {
                                        allies[slot].setFrame(1);
                                        drawUnitMarker(hoveredUnit);
                                        dialogs[slot] = null;
                                        --dialogIndex;
                                    }
                                }

                                break;
                            }
                        }
                    }
                    else if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3))
                    {
                        queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                        refreshView(scrollX + cameraX4, scrollY + cameraY3);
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
                        dialogs[0].moveTo(196, Camera.screenHeight - 20);
                    else
                        dialogs[0].moveTo(16, Camera.screenHeight - 20);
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

                if (!hasPendingAction2() && touchedUnit == -1 && isBlocked(scrollX + cameraX4, scrollY + cameraY3) && isPointerHeld)
                {
                    queueTask(scrollX + cameraX4, scrollY + cameraY3, 0);
                    refreshView(scrollX + cameraX4, scrollY + cameraY3);
                    return;
                }

                return;

            // Step 16 delegates to handleInput2. An exit request sets game state 9, returns to
            // step 15, resumes animating and hides everything. exitRequested is cleared so this
            // fires only once per request.
            case 16:
                handleInput2();

                if (exitRequested)
                {
                    gameState = 9;
                    exitRequested = false;
                    dialogs[0] = null;
                    stopThread = 15;
                    setupStage();
                    animating = true;
                    hideAll();
                }

                return;

            // Step 17 waits until the target unit stops pathing, then leaves the sequence.
            // stopThread becomes 100, which no case handles. The marker and ally arrays are
            // dropped, table 3 is released, every unit is deselected and state 2 is set.
            case 17:
                if (!units[targetIndex].isPathing())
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
                        resetGridState(0);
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
                // The 4x4 diamond is drawn only while a cursor exists, using variant 1 when dirty2
                // marks the area as blocked and variant 0 otherwise.
                if (anchorX >= 0 && anchorY >= 0)
                {
                    if (dirty2)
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
                drawSidebar();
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
                    dialogs[slot].hide();
            }
        }
    }

}
