/*
 * Keeps the whole play field in static state: a fixed table of 160 unit slots, the camera
 * position, per-frame draw buckets and a set of dialogs. Each frame, updateSpritesRoundRobin ticks
 * a third of the slots, collectVisible splits the placed, visible units into buckets, sorts them
 * by tile position and draws the cached ones, and drawSprites then updates and draws the rest.
 * setupStage builds and starts the dialogs for the current dialogState, usually placing each one
 * at pointerX/pointerY after centering on a unit, then subtracting the camera to get screen
 * coordinates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static Sprite[] sprites;

    private static boolean running;
    private static boolean paused;
    private static boolean inputLocked2;

    // Coordinates
    public static int cursorX3, cursorY2;

    // Game state
    private static byte dialogState;

    /**
     * Frame time handed to every setPartState call during collection and drawing.
     */
    static int frameDelta;
    private static long lastTickTime;

    // === Assets ===
    private static Image bannerImage;

    // === Game objects ===
    public static Unit[] units;
    private static Unit selectedUnit;
    private static boolean battleMode;
    private static boolean dirty2;
    private static int cursorX;
    private static int bumpCounter;
    private static int anchorX;
    private static int anchorY;
    private static Unit cursor;
    private static boolean cursorMoved;
    private static int cellSize;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;

    // === Camera ===
    public static int cameraX4;
    public static int cameraY3;
    private static boolean isAnimating;
    private static int attackMode;
    private static int menuDrawY;
    private static int offsetX;
    private static int offsetY;
    private static byte sceneMode;

    // === Scene ===
    private static byte direction;
    private static int[][] moveTable;
    public static int mapSize;
    private static boolean altView;

    // === Units ===
    private static int updateTick;

    // === Draw buckets and dialogs ===
    private static Unit[] menuItems;
    /**
     * Units updated and drawn through drawSprites each frame; filled by collectVisible.
     */
    private static Unit[] drawList;
    private static Unit[] overlayList;
    /**
     * Non-alerted kind-6 and kind-7 units seen this frame, counted by edgeCount; only those near
     * the cursor move on to drawList.
     */
    private static Unit[] enemyUnits;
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
    /**
     * In cases 0, 1, 7 and 14 of setupStage, entries share their index with allies, so the array
     * can have gaps and dialogIndex counts only the filled ones.
     */
    private static Dialog[] dialogs;
    private static int dialogIndex;
    private static Unit[] allies;
    private static String currentMessage;
    private static int dialogStage2;
    private static int targetIndex;
    private static int cursorCol;
    private static int cursorRow;

    // === Pointer position ===
    public static int pointerX;
    public static int pointerY;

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
            if (!u.isInView()) continue;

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
                                || (lastViewY < cameraY3 ? !u.isAboveView() : lastViewY <= cameraY3 || !u.isBelowView()))
                        && (lastViewY != cameraY3
                                || (lastViewX < cameraX4 ? !u.isLeftOfView() : lastViewX <= cameraX4 || !u.isRightOfView()))
                        && !u.isOnScreen()) {
                    menuItems[updateCount++] = u;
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
        boolean shouldNotDraw;

        for (int i = 0; i < edgeCount; i++) {
            if (flags[i] != 0) continue;

            Unit cur = cursor;
            Unit other = enemyUnits[i];
            // An enemy is drawn when it lies left of the cursor by at most 10 tiles and within 10
            // rows either way; for example, the cursor at (20,15) and an enemy at (12,10) give 8,
            // 5 and -5, so it is drawn.
            shouldNotDraw = (cur.tileX > other.tileX)
                    && ((cur.tileX - other.tileX) <= 10)
                    && ((cur.tileY - other.tileY) <= 10)
                    && ((other.tileY - cur.tileY) <= 10);

            if (shouldNotDraw) {
                flags[i] = (byte) 1;
                drawList[drawCount++] = enemyUnits[i];
            }
        }

        // Move relevant overlays over to the main draw list
        for (int i = 0; i < overlayCount; i++) {
            drawList[drawCount++] = overlayList[i];
        }

        // sort the update list now
        if (Cache.isEnabled()) {
            sortSprites(menuItems, 0, updateCount - 1);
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
                u = menuItems[i];
                u.setPartState(frameDelta);
                if (u.kind == 3) {
                    u.drawIcon();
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
            // Kinds 6 and 3 also refresh their drawing after update.
            if (drawList[i] != cursor) {
                drawList[i].setPartState(frameDelta);
                drawList[i].update();
                if (drawList[i].kind == 6 || drawList[i].kind == 3) {
                    drawList[i].updateDrawing();
                }
            } else {
                // the cursor is updated before its part state is set
                drawList[i].update();
                drawList[i].setPartState(frameDelta);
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

        int width = sprite.frameWidth(index);
        int height = sprite.frameHeight(index);
        int xOffset = sprite.frameOffsetX(index);
        int yOffset = sprite.frameOffsetY(index);

        region[0] = xOffset + x;
        region[1] = yOffset + y;
        region[2] = region[0] + width;
        region[3] = region[1] + height;
    }

    private void setupStage() {
        // Each case fills dialogs and sets dialogIndex; the loop at the end then starts whatever
        // entries are non-null.
        switch (dialogState) {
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
            dialogs[0] = new Dialog(sprites[8], 56, Camera.hudBottom - 20);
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
            projectIso(cursorX, bumpCounter);
            anchorX = pointerX;
            anchorY = pointerY;
            // Scrolls so that the point half a panel width right of the anchor is centered, and
            // the dialog is placed at that same point.
            scrollToCenter(anchorX + (panelWidth >> 1), anchorY);
            boolean valid = false;
            cursorMoved = false;

            dialogs[0] = new Dialog(sprites[8], anchorX + (panelWidth >> 1) - cameraX4, anchorY - cameraY3);

            dialogIndex = 1;
            getText(3087, 3);
            break;
        case 5:
            // The dialog starts 85 px above hudBottom - 20 and, unless altView is set, is moved
            // down to hudBottom - 20.
            dialogs[0] = new Dialog(sprites[8], 16, Camera.hudBottom + 20 - 105);
            if (!altView) {
                dialogs[0].moveTo(16, Camera.hudBottom - 20);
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
            selectedUnit.stopWork();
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
            dialogs[0] = new Dialog(sprites[8], (Camera.anchorTable[3][0] * 53 / 26 * attackMode / 100 + pointerX - cameraX4), (Camera.anchorTable[3][1] * 53 / 26 * attackMode / 100 + menuDrawY + pointerY - cameraY3));
            initUnitMenu(selectedUnit.id);
            battleMode = true;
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
                // getCostA(1), and their pointer positions are summed to find a centroid.
                if ((allies[i] != null) && (allies[i].stage == 1)) {
                    allies[i].setProgress(4);
                    allies[i].setStageFromLevel(4);
                    allies[i].counter = 4 * Unit.getCostA(1);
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
                boolean centered = (avgX <= (cameraX4 + (Camera.screenWidth >> 1))) && (avgX >= (cameraX4 + (Camera.screenWidth >> 2))) && (avgY <= (cameraY3 + ((Camera.screenHeight >> 2) * 3))) && (avgY >= cameraY3 + (Camera.screenHeight >> 2));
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
            dialogs[0] = new Dialog(sprites[8], 16, Camera.hudBottom - 20);
            if (altView) {
                dialogs[0].moveTo(16, Camera.hudBottom - 20);
            }
            break;
        case 16:
            resetCursor();
            dialogs[0] = new Dialog(sprites[8], 90, 83);
            dialogIndex = 1;
            break;
        case 17: {
            // The new unit is created unplaced, then given a destination near units[0].
            targetIndex = Unit.spawnNoPlacement((byte) 4, 30, 0, cursorCol, cursorRow);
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
                                cursorX3 = (byte) x;
                                cursorY2 = (byte) y;
                                break search;
                            }
                        }
                    }
                }
                // then below it
                for (int x = unitX - 1; x < unitX + 3; x++) {
                    for (int y = unitY + 3; y < unitY + 5; y++) {
                        if (x >= 0 && x < mapSize && y >= 0 && y < mapSize && getCell(x, y, 1) <= 0) {
                            cursorX3 = (byte) x;
                            cursorY2 = (byte) y;
                            break search;
                        }
                    }
                }
                // Reached only when neither search found a tile.
                units[0].findSpawnTile(9);
            }
            units[targetIndex].setPath(cursorX3, cursorY2);
            units[targetIndex].setPartAnim(0, 5, -1);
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
                    dialogs[i].start(2, -1);
                }
            }
        }
    }

}
