/*
 * Runs one frame of map interaction for the game canvas. updateGame2 reads held key masks and the
 * pointer, moves and clamps a tile cursor, places a new unit on a free 4x4 block when the pointer
 * confirms it, and carries out the action chosen from a unit's menu. All state lives in static
 * fields shared by every method, chiefly the units array, the cursor pair cursorX/bumpCounter and
 * the helper outputs cursorX3/cursorY2 and pointerX/pointerY, so each output must be read right
 * after the call that writes it. handleUnitCommand runs the command for a tapped unit according to
 * its kind, typeId and stage2, and findUnitAt maps a map point to a unit index.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Canvas principal do jogo.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ===========================================
    // CAMPOS ESTÁTICOS
    // ===========================================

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
    private static StringBuffer textBuffer;
    private static boolean busy2;
    private static boolean inputLocked2;
    private static int dialogStage;
    /**
     * Every unit by index, with null for empty slots, and a slot becomes null after a merge. The
     * depth of units[0] selects the branch in updateGame2 and handleUnitCommand: 1 runs cursor
     * placement and 2 runs the ammo and actions path.
     */
    public static Unit[] units;
    private static int[] unitCounts;
    private static boolean audioOn;
    private static int animFrame;
    private static int animSpeed;
    private static boolean checkTurnFlags;
    private static long lastTickTime;
    private static boolean animating2;
    private static byte[] saveBuffer;
    private static byte[] tileData;
    private static byte[] byteTable;
    private static int[] healthTable;
    private static byte cursorMode;
    private static Sprite backgroundSprite;
    /**
     * Set when a unit's action menu is open; updateGame2 then reads the menu's choice each frame
     * and clears this flag once the confirm mask is held.
     */
    private static Unit selectedUnit;
    /**
     * Index of the unit a confirmed menu action applies to. It is copied from selectedIndex2 on
     * confirm, and action 8 overwrites it with the index of the newly spawned unit.
     */
    private static int selectedSlot;
    /**
     * Row of unitStats whose column 1 is the cost checked and charged when a stage-1 unit is
     * tapped in depth 2; it is also passed to queueTimed with that order.
     */
    private static int activeIndex;
    private static boolean battleMode;

    // ===========================================
    // DADOS DE CONFIGURAÇÃO
    // ===========================================

    public static short[][] unitStats;
    /**
     * Per-type rows located by findUnitRow; column 3 is the price checked and charged for menu
     * action 4.
     */
    public static short[][] unitCosts;
    public static short[][] buildingTemplates;
    /**
     * Rows located by findEffectRow; column 3 is the amount passed to applySpeedChange when a unit
     * is removed by action 3, and it replaces the token XXX in the kind-6 info text.
     */
    public static short[][] tileMap;
    private static short[][] armorTable;

    // ===========================================
    // ESTADO DE INTERAÇÃO
    // ===========================================

    private static boolean dirty2;
    private static boolean attackAllowed;
    private static boolean attacking;
    private static int dragMode;
    private static boolean confirmPending2;
    /**
     * When true in depth 2, each stage-1 tap also uses up one entry of ammoCount for the current
     * slot.
     */
    private static boolean busy;
    private static int actionMode;
    /**
     * Four values used as two screen points: the first is (50,100) and the second is panelWidth to
     * its right. Only the first, plus the camera offset, is turned back into a tile when the
     * cursor is reset.
     */
    private static int[] cursorTarget;
    /**
     * Tile x of the placement cursor; bumpCounter holds its tile y. Both are passed through
     * clampPosition every frame in placement mode.
     */
    private static int cursorX;
    private static int bumpCounter;
    /**
     * Screen point that projectIso gives for the cursor tile after a reset, a placement or a hop;
     * canPlaceTower is tested against this point, and the placement order is queued there.
     */
    private static int anchorX;
    private static int anchorY;
    private static boolean dragEnded;
    private static boolean needsRepaint;
    private static Dialog activeMenu;
    /**
     * Decremented by stage-1 taps in depth 2. Once it is zero or below and hasAmmo is set,
     * updateGame2 resets the depth of units[0] to -1.
     */
    private static int actionsLeft;
    private static boolean hasAmmo;
    /**
     * While true, the next placement frame puts the cursor back on the tile under screen point
     * (50,100) plus the camera, then clears this flag and dragActive.
     */
    private static boolean cursorMoved;
    private static byte cursorType;
    /**
     * Index of the unit under the held pointer for this frame, or -1. It is recomputed every
     * unpaused frame and never set while units[0] is in depth 1.
     */
    private static int hoverUnit;
    private static int inventoryLimit;
    private static Unit currentUnit;
    private static byte actionCode;
    private static int panelWidth;
    private static int cursorPxX;
    private static int cursorPxY;
    private static int[] anchorPoints;
    private static int hoverIndex;
    private static int hoverTimer;
    /**
     * Camera offset, with cameraY3 as its y partner; it is added to screen points to get map
     * points and subtracted from the projected cursor point.
     */
    public static int cameraX4;
    public static int cameraY3;
    private static int bonusTimer;
    public static int selectedIndex2;
    private static int[] menuActions;
    private static int attackMode;
    private static int buttonState;
    private static int hoverPrevX;
    private static int frameTicks;
    private static int animStep;
    private static boolean holdPending;
    private static boolean isPointerHeld;
    /**
     * Screen position of the cursor, bounded by clampScroll. Adding the camera to it gives the map
     * point used for the ground move order and for the timed stage-1 order.
     */
    private static int scrollX;
    private static int scrollY;
    public static int activeWeaponSlot;
    public static int langCode;
    public static int cursorMode3;
    private static byte direction;
    private static int[][] mapCells;
    private static int[] rowBuffer;
    /**
     * Width and height of the square tile map; cursor tiles count as on the map from 0 to mapSize
     * - 1.
     */
    public static int mapSize;
    private static int attackRange;
    private static Unit[] enemyUnits;
    public static int[] eventFlags;
    private static boolean dialogActive;
    private static byte attackReady;
    public static int campaignStage;
    private static int[] cursorX4;
    private static int[] cursorY3;
    /**
     * Uses left for each slot, indexed by currentSlotIndex. An entry of -1 is never decremented,
     * and an entry that reaches 0 causes its slot to be removed.
     */
    private static int[] ammoCount;
    public static int originX;
    public static int pointerX;
    public static int pointerY;
    /**
     * Tile result written by computeScreenDelta and clampPosition; pointerX and pointerY hold the
     * screen result of projectIso. Later calls overwrite all four values.
     */
    public static int cursorX3;
    public static int cursorY2;
    public static int[] buildingType;
    public static int currentLevel;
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
    private void updateGame2() {
        if (paused) {
            return;
        }
        if (battleMode) {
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
                if (true == cursorMoved) {
                    cursorTarget[0] = 50;
                    cursorTarget[1] = 100;
                    cursorTarget[2] = 50 + panelWidth;
                    cursorTarget[3] = 100;

                    // The cursor starts one tile left and two tiles up of the tile under the
                    // point. For example, a point that maps to tile (10,12) gives a start of
                    // (9,10). If clampPosition leaves that start unchanged it is used as is;
                    // otherwise the clamped tile is used and the view is recentred on it.
                    computeScreenDelta(cursorTarget[0] + cameraX4, cursorTarget[1] + cameraY3);
                    cursorX = cursorX3 - 1;
                    bumpCounter = cursorY2 - 2;
                    cursorPxX = 50;
                    cursorPxY = 100;
                    clampPosition(cursorX, bumpCounter);
                    if (cursorX == cursorX3 && bumpCounter == cursorY2) {
                        projectIso(cursorX, bumpCounter);
                    } else {
                        cursorX = cursorX3;
                        bumpCounter = cursorY2;
                        projectIso(cursorX, bumpCounter);
                        scrollToCenter(pointerX, pointerY);
                    }
                    anchorX = pointerX;
                    anchorY = pointerY;
                    cursorMoved = dragActive = false;
                }
                dirty2 = false;
                if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4)) {
                    dirty2 = true;
                }
                // A placement needs all of these: no pending reset, dragActive armed, the pointer
                // held, a free 4x4 area, canPlaceTower true at the anchor and a cost of 10
                // affordable. If everything holds except the cost, showAbout runs instead.
                if (!cursorMoved && dragActive && isPointerHeld) {
                    dirty2 = false;
                    if (true == isAreaBlocked(cursorX, bumpCounter, 4, 4)) {
                        dirty2 = true;
                    }
                    if (!dirty2 && canPlaceTower(anchorX, anchorY)) {
                        if (canAfford(10)) {
                            dirty2 = true;

                            // Creates a type-3 unit on the cursor tile and queues order 1 for it
                            // at the anchor point; every later call uses the returned index.
                            final int spawned = Unit.spawnNoPlacement((byte) 3, 5, 0, cursorX, bumpCounter);
                            projectIso(cursorX, bumpCounter);
                            anchorX = pointerX;
                            anchorY = pointerY;
                            queueIfAbsent(anchorX, anchorY, 1, spawned);
                            drawUnitFlag(spawned);
                            units[spawned].resetFrameToEnd();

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
                                    if (bestMatch != -1 && getMatchCount(bestMatch) >= 2) {
                                        cursorX3 = baseX;
                                        cursorY2 = baseY + 4;
                                    } else {
                                        findMatches(baseX + 4, baseY);
                                        if (bestMatch != -1 && getMatchCount(bestMatch) >= 2) {
                                            cursorX3 = baseX + 4;
                                            cursorY2 = baseY;
                                        } else {
                                            findMatches(baseX - 4, baseY);
                                            if (bestMatch != -1 && getMatchCount(bestMatch) >= 2) {
                                                cursorX3 = baseX - 4;
                                                cursorY2 = baseY;
                                            } else {
                                                findMatches(baseX, baseY - 4);
                                                if (bestMatch != -1 && getMatchCount(bestMatch) >= 2) {
                                                    cursorX3 = baseX;
                                                    cursorY2 = baseY - 4;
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
                                                            cursorX3 = baseX;
                                                            cursorY2 = baseY + 4;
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
                                                            cursorX3 = baseX + 4;
                                                            cursorY2 = baseY;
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
                                                            cursorX3 = baseX;
                                                            cursorY2 = baseY - 4;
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
                                                            cursorX3 = baseX - 4;
                                                            cursorY2 = baseY;
                                                        } else {
                                                            cursorX3 = baseX;
                                                            cursorY2 = baseY;
                                                        }
                                                    } else {
                                                        cursorX3 = baseX;
                                                        cursorY2 = baseY;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // When the cursor has hopped, dirty2 is cleared and the anchor
                                // point is recomputed from the new tile.
                                if (cursorX3 != cursorX || cursorY2 != bumpCounter) {
                                    dirty2 = false;
                                    cursorX = cursorX3;
                                    bumpCounter = cursorY2;
                                    projectIso(cursorX, bumpCounter);
                                    anchorX = pointerX;
                                    anchorY = pointerY;
                                }
                            }
                            units[spawned].placeState = 4;

                            // In mode one, applySpeedChange gets -10 for the new unit and cue 29
                            // plays. The label break then skips key movement for this frame.
                            if (isModeOne()) {
                                applySpeedChange(-10, units[spawned]);
                                playCue(29, 1);
                            }
                            break placement;
                        }
                        showAbout();
                    }
                }
                if (!cursorMoved && holdPending) {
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
                cursorX = cursorX3;
                bumpCounter = cursorY2;
                projectIso(cursorX, bumpCounter);
                scrollX = cursorPxX = pointerX - cameraX4 + 32;
                scrollY = cursorPxY = pointerY - cameraY3;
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
        if (false == hasPendingAction2()) {
            if (battleMode) {
                // The menu's current choice is read every frame but acted on only once mask 16416
                // is held.
                inventoryLimit = getChosenAction();
                if (isHeld(16416)) {
                    buttonState = -6;

                    // The choice is copied, the menu is closed and selectedSlot is fixed to the
                    // menu's unit before any branch runs. A kind-2 unit is first given the level
                    // flag and wait state 2, and is stopped.
                    final int action = inventoryLimit;
                    battleMode = false;
                    selectedSlot = selectedIndex2;
                    if (2 == units[selectedIndex2].kind) {
                        units[selectedIndex2].setLevelFlag(true);
                        units[selectedIndex2].moving = false;
                        units[selectedIndex2].setWaitState(2);
                    }
                    // Action 0 lifts the unit for moving only in campaign stage 1, for types other
                    // than 0, 3, 5 and 33 to 36, kind not 7 and spriteKind not 86. The old tile is
                    // kept in hoverIndex and hoverTimer, the unit's tiles are cleared, and state 4
                    // with actionMode 1 follows.
                    if (action == 0) {
                        if (1 == campaignStage && units[selectedIndex2].typeId != 5 && units[selectedIndex2].typeId != 0 && units[selectedIndex2].typeId != 3
                                && (units[selectedIndex2].typeId < 33 || units[selectedIndex2].typeId > 36) && units[selectedIndex2].kind != 7 && units[selectedIndex2].spriteKind != 86) {
                            hoverIndex = units[selectedIndex2].tileX;
                            hoverTimer = units[selectedIndex2].tileY;
                            units[selectedIndex2].resetFrameToEnd();
                            units[selectedIndex2].setWaitState(2);
                            units[selectedIndex2].clearTiles();
                            units[selectedIndex2].placed = false;
                            setState(4);
                            actionMode = 1;
                            if (units[selectedIndex2].kind == 1) {
                                drawUnitBody(selectedIndex2);
                            } else if (units[selectedIndex2].kind == 6) {
                                int sel = selectedIndex2;
                                isAreaBlocked(units[sel].parts[0].typeId, units[sel].parts[0].getCurrentFrame(), units[sel].posX, units[sel].posY);
                            } else if (7 == units[selectedIndex2].kind) {
                                drawUnitShadow(selectedIndex2);
                            }
                        }
                    } else if (action == 1) {
                        units[selectedIndex2].setWaitState(2);
                    } else if (action == 2) {
                        units[selectedIndex2].setWaitState(1);
                    } else if (action == 3) {
                        // Action 3 on a kind-6 unit in level 11 at stage 4 removes it. The tileMap
                        // column 3 value for its type goes to applySpeedChange, a downgrade is
                        // retreated first when present, counter 5 is incremented, event 11 fires
                        // and the sprite is removed. selectedSlot equals selectedIndex2 here.
                        if (11 == currentLevel && 4 == campaignStage && 6 == units[selectedIndex2].kind) {
                            short price = 0;
                            if (6 == units[selectedSlot].kind) {
                                price = tileMap[findEffectRow(units[selectedSlot].typeId)][3];
                                if (hasDowngrade(units[selectedSlot].typeId)) {
                                    retreatUnit(units[selectedSlot].typeId);
                                }
                                incrementCounter(5);
                            }
                            applySpeedChange(price, units[selectedSlot]);
                            playCue(17, 1);

                            if (6 == units[selectedSlot].kind) {
                                drawUnitLayers(selectedSlot);
                            }

                            onEvent(11, units[selectedSlot], 15);
                            removeSprite(units[selectedSlot].id);
                        } else {
                            selectedSlot = selectedIndex2;

                            Unit unit;
                            if ((unit = units[selectedSlot]).kind == 2) {
                                showUnitInfo(unit);
                            } else if (1 == unit.kind) {
                                final String displayName = GameCanvas.getText(findSkillRow(unit.typeId) + 1073, 1);
                                final String text = insertText(GameCanvas.getText(2076, 2), displayName);
                                queueMessage((byte) 3, GameCanvas.getText(2091, 2), text);
                            } else if (6 == unit.kind) {
                                final String displayName = Unit.getStringFor(unit.typeId);
                                final String text = replaceToken(insertText(GameCanvas.getText(2076, 2), displayName), "XXX", tileMap[findEffectRow(unit.typeId)][3]);
                                queueMessage((byte) 3, GameCanvas.getText(2091, 2), text);
                            }
                            setState(2);
                            resetMenu();
                        }
                    } else if (action != 15) {
                        // While a dialog is open, action 4 only ends the dialog, and only when
                        // attackReady is non-zero. Otherwise the unitCosts column 3 price is
                        // checked and charged to the unit and order 4 is queued; if the unit
                        // cannot afford it, showAbout runs. The state then returns to dialogStage
                        // unless a dialog is active or dialogStage is 1.
                        if (action == 4) {
                            if (dialogActive) {
                                if (attackReady != 0) {
                                    endDialog();
                                }
                            } else {
                                final int costRow = findUnitRow(units[selectedIndex2].typeId);
                                if (canAfford(unitCosts[costRow][3])) {
                                    playCue(29, 1);
                                    short cost = unitCosts[costRow][3];
                                    applySpeedChange(-cost, units[selectedIndex2]);
                                    units[selectedIndex2].setWaitState(2);
                                    queueIfAbsent(units[selectedIndex2].posX, units[selectedIndex2].posY, 4, selectedIndex2);
                                } else {
                                    showAbout();
                                }
                            }
                            if (!dialogActive && dialogStage != 1) {
                                setState(dialogStage);
                            }
                        } else if (action == 10) {
                            queueIfAbsent(units[selectedIndex2].posX, units[selectedIndex2].posY, 6, selectedIndex2);
                            units[selectedIndex2].setFrame(1);
                        } else if (action == 11) {
                            if (1 == units[selectedIndex2].kind) {
                                queueIfAbsent(units[selectedIndex2].posX, units[selectedIndex2].posY, 7, selectedIndex2);
                            } else if (6 == units[selectedIndex2].kind) {
                                queueIfAbsent(units[selectedIndex2].posX, units[selectedIndex2].posY, 8, selectedIndex2);
                                units[selectedIndex2].setFrame(1);
                                drawUnitLayers(selectedIndex2);
                            } else if (2 == units[selectedIndex2].kind && Unit.isQueueEmpty()) {
                                int count = 0;
                                for (int idx = 0; idx < 160; ++idx) {
                                    if (units[idx] != null && units[idx].placed && units[idx].kind == 6) {
                                        Unit.enqueueId(idx);
                                        ++count;
                                        units[idx].setFrame(1);
                                        drawUnitLayers(idx);
                                    }
                                }
                                if (count > 0) {
                                    applySpeedChange(count * -10, units[selectedIndex2]);
                                }
                            }
                        } else if (action == 12) {
                            // Action 12 merges the unit into a unit of the type given by
                            // mapTypeCode that is not full, picking the smallest count. The
                            // comparison is strict, so with counts 3, 1, 1 the first unit with 1
                            // wins. A unit with an upgrade is refused with a message; otherwise
                            // events 5, 13 and 28 fire, its tiles are cleared and its slot becomes
                            // null.
                            int wantedType = mapTypeCode(units[selectedIndex2].typeId);

                            int bestIndex = -1;
                            for (int idx = 0; idx < units.length; ++idx) {
                                if (units[idx] != null
                                        && units[idx].typeId == wantedType
                                        && !units[idx].isFull()
                                        && (-1 == bestIndex || units[idx].getCount() < units[bestIndex].getCount())) {
                                    bestIndex = idx;
                                }
                            }
                            int found = bestIndex;
                            if (bestIndex > 0) {
                                if (units[selectedIndex2].hasUpgrade()) {
                                    final String msg = GameCanvas.getText(2264, 2);
                                    queueMessage((byte) 18, GameCanvas.getText(2088, 2), msg);
                                } else {
                                    onEvent(5, units[selectedIndex2], 11);
                                    onEvent(13, units[selectedIndex2], 11);
                                    onEvent(28, units[selectedIndex2], 11);
                                    units[found].mergeFrom(units[selectedIndex2]);
                                    units[selectedIndex2].clearTiles();
                                    units[selectedIndex2] = null;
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
                            if (!(currentUnit = units[selectedIndex2]).isEmpty()) {
                                final int slotIndex = currentUnit.getSlotIndex();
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

                                selectedSlot = Unit.spawn((byte) 2, spawnType, 0, cameraX4 + 133, cameraY3 + 80);
                                currentUnit.attachUnit(slotIndex, units[selectedSlot]);
                                currentUnit.removeAt(slotIndex);

                                if (units[selectedSlot] != null) {
                                    if (12 == units[selectedSlot].typeId) {
                                        units[selectedSlot].parts[0].setFlags(1);
                                    }
                                }

                                units[selectedSlot].resetFrameToEnd();
                                actionMode = 5;
                                setState(4);
                            }
                        } else if (action == 9) {
                            // Action 9 sets wait state 2 and queues order 5 for the unit.
                            units[selectedIndex2].setWaitState(2);
                            queueIfAbsent(units[selectedIndex2].posX, units[selectedIndex2].posY, 5, selectedIndex2);
                        } else if (action == 14) {
                            // Action 14 shows the unit's range halved by a right shift, so a range
                            // of 7 displays as 3.
                            selectedSlot = selectedIndex2;

                            final Unit unit = units[selectedSlot];
                            final int range = unit.getRange();
                            String text = insertNumber(GameCanvas.getText(2139, 2), range >> 1);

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
                        if (hoverUnit != selectedIndex2) {
                            buttonState = -6;
                        }
                        handleUnitCommand(hoverUnit);
                    } else {
                        if (selectedIndex2 >= 0 && 2 == units[selectedIndex2].kind) {
                            units[selectedIndex2].setLevelFlag(true);
                            units[selectedIndex2].setWaitState(2);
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
            // A held tap on a point with no unit, where isBlocked is true, nothing is pending and
            // units[0] is not in depth 1, queues order 0 with no unit (-1) at that map point. It
            // then moves the cursor to the point's tile, sets choice 3 of the menu to -1 and
            // switches to state 2.
            if (-1 == hoverUnit && true == isBlocked(scrollX + cameraX4, scrollY + cameraY3) && false == hasPendingAction() && 1 != units[0].depth && isPointerHeld) {
                queueIfAbsent(scrollX + cameraX4, scrollY + cameraY3, 0, -1);
                needsRepaint = true;
                computeScreenDelta(scrollX + cameraX4, scrollY + cameraY3);
                projectIsoAlt(cursorX3, cursorY2);
                moveCursorTo(pointerX, pointerY);
                activeMenu.setChoice(3, -1);
                setState(2);
            }
        }
    }

    /**
     * Returns -1 when isBlocked rejects the point. Otherwise computeScreenDelta overwrites
     * cursorX3/cursorY2 with the point's tile, and the layer-0 value there is returned only if it
     * belongs to a typeId-5 unit and no action is pending.
     */
    private static int findUnitAt(final int x, final int y) {
        if (!isBlocked(x, y)) {
            return -1;
        }
        computeScreenDelta(x, y);

        // A negative cell value means no unit, and the check value >= 0 runs before that value is
        // used as an index into units.
        final short value = getCell(cursorX3, cursorY2, 0);
        if (false == hasPendingAction2() && value >= 0 && 5 == units[value].typeId) {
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
        // buildingType for the level is 4.
        if (3 == units[id].kind && 5 == units[id].typeId && 3 == campaignStage && (15 == currentLevel || 6 == currentLevel || 27 == currentLevel) && 4 != buildingType[currentLevel]) {
            return;
        }

        if (3 == units[id].kind || 6 == units[id].kind) {
            // A ready unit always returns here, so it never reaches the stage2 switch, even when
            // no action is in progress; with an action in progress it gets order 13, a redraw,
            // frame 1 and a blink.
            if (units[id].isInteractionReady()) {
                if (units[id].isActionInProgress()) {
                    queueIfAbsent(units[id].posX, units[id].posY, 13, id);
                    if (3 == units[id].kind) {
                        drawUnitMarker(id);
                    } else if (6 == units[id].kind) {
                        drawUnitLayers(id);
                    }
                    units[id].setFrame(1);
                    units[id].startBlink();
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
                            applySpeedChange(-10, units[id]);
                            queueIfAbsent(units[id].posX, units[id].posY, 1, id);
                            units[id].setFrame(1);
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
                        queueTimed(scrollX + cameraX4, scrollY + cameraY3, 2, id, activeIndex);
                        --actionsLeft;
                        units[id].setFrame(1);

                        // The unitStats cost is charged and cue 29 plays only in mode one.
                        if (isModeOne()) {
                            final short cost = unitStats[activeIndex][1];
                            applySpeedChange(-cost, units[id]);
                            playCue(29, 1);
                        }
                        break;
                    }
                    if (1 != units[0].depth && 1 == campaignStage) {
                        openMenu(0);
                        battleMode = false;
                        attackMode = 6;
                        setState(3);
                        battleMode = false;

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
                    units[id].setFrame(1);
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
                    units[id].setFrame(1);
                    setState(2);
                    attackRange = 2;
                    break;
                }
                // Stage 6 does nothing in campaign stage 2 on level 0, or on level 1 unless
                // buildingType is 4. Otherwise it queues order 1, always checking that 10 is
                // affordable but charging it only in mode one.
                case 6: {
                    if (!isQueued(id)) {
                        if (2 == campaignStage && 0 == currentLevel || 2 == campaignStage && 1 == currentLevel && 4 != buildingType[currentLevel]) {
                            break;
                        }
                        if (canAfford(10)) {
                            drawUnitMarker(id);
                            if (isModeOne()) {
                                playCue(29, 1);
                                applySpeedChange(-10, units[id]);
                            }
                            queueIfAbsent(units[id].posX, units[id].posY, 1, id);
                            units[id].setFrame(1);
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
            if (true == battleMode) {
                setState(2);
            }
            return;
        }
        // Units that are neither ready kind 3 or 6 nor typeId 5 are passed to updateUnit.
        updateUnit(units[id]);
    }
}
