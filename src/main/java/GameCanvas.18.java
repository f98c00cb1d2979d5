/*
 * Keeps the static state of an isometric tile view and provides the math and drawing helpers
 * around it: tile coordinates are projected to screen pixels, and screen points are mapped back to
 * tiles through line intersections and a table-driven square root. Most geometry methods return
 * their answer through shared static fields (resultX/resultY, gridU/gridV, the box fields) rather
 * than a return value, so a caller must read them before the next geometry call overwrites them.
 * The mark methods append the sprite frames a unit occupies to fixed dirty arrays, and flushDirty
 * then merges overlapping rectangles and hands them to RepaintQueue. Widgets live in a
 * panel/widget/field short table that animateWidgets advances each tick and the drawWidget
 * overloads render, and drawInventoryPage uses both to draw one page of items.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running;
    private static boolean needsRepaint;
    private static AnimSprite activeSprite;
    public static Unit[] units;
    static AnimSprite[] sprites;
    private static int scrollX;
    private static int scrollY;
    private static int scrollStep;
    private static long lastTickTime;
    private static byte[] mapData;
    public static short[][] groundLayer;
    public static short[][] objectLayer;
    private static short[][] overlayLayer;
    private static Unit selectedUnit;
    private static byte selectedSide;
    private static Unit targetUnit;
    private static byte targetSide;
    /**
     * Rise and run of the slope used by toGrid: it builds lines of slope plus and minus rise/run
     * through the tapped point, and the isAbove tests compare against that slope by
     * cross-multiplication.
     */
    private static int slopeRun;
    private static int slopeRise;
    public static boolean showGrid;
    private static int cursorX;
    private static int cursorY;
    private static int cursorMode;
    private static byte turnPhase;
    private static int[][] pathTable;
    private static String statusText;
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
    /**
     * Side length of the square map; inMap accepts 0 to mapSize-1 on both axes.
     */
    public static int mapSize;
    private static byte[][] mapCells;
    public static byte[] mapRow;
    private static short[] tileIds;
    public static World world;
    private static int[] itemIds;
    private static int[] itemCategories;
    private static int[] itemKinds;
    private static int[] itemCounts;
    private static int[] itemLevels;
    /**
     * Page number starting at 1; drawInventoryPage reads positions 8*(itemPage-1) through
     * 8*(itemPage-1)+7.
     */
    private static int itemPage;
    /**
     * The highlight is only drawn for 0..5, where slot n selects widget 7+n of panel 1.
     */
    private static int selectedSlot;
    /**
     * Screen pixel of tile (0,0); every projection, computeBox and toGrid work relative to it.
     */
    public static int originX;
    public static int originY;
    /**
     * Output of toScreen, toScreenCenter and intersect; every call overwrites it, including the
     * intersect calls made inside toGrid.
     */
    public static int resultX;
    public static int resultY;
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
     * for every mark made before flushDirty resets this to 0.
     */
    private static int dirtyCount;
    private static AnimSprite[] dirtySprites;
    private static short[] dirtyFrames;
    private static short[] dirtyX;
    private static short[] dirtyY;
    /**
     * widgets[panel][widget] is a short record; fields used here are [0] type (1 runs a frame
     * animation, 4 a counter), [5] sprite index, [6] frame, [7] animation, [13] elapsed time, [21]
     * delay, [22] delay counter, [11] and [12] counter guard and counter.
     */
    private static short[][][] widgets;
    /**
     * Multiplier applied to AnimSprite frame delays before they are compared with the accumulated
     * frameTime in animateWidgets.
     */
    private static int frameScale;
    public static Graphics gfx = null;
    static int frameTime;
    /**
     * Lookup for distance; its indices stay below 256, and the branch shifts only agree if entry i
     * holds 16 times the square root of i.
     */
    private static int[] sqrtTable;

    /**
     * Draws panel 1 with six slot sprites, the selection highlight and up to eight items of the
     * current page. For row i, the icon, name and value widgets are 13+i, 19+i and 25+i, and the
     * icon frame and name text are chosen by itemCategories and itemKinds.
     */
    private void drawInventoryPage() {
        drawPanel(gfx, 1, 0, 0, 0);
        drawWidget(gfx, text(2052, 2), 1, 4);
        for (int i = 7; i <= 12; i++) {
            // widget entry: [2] x, [3] y, [5] sprite index
            short[] widget = widgets[1][i];
            sprites[widget[5]].draw(gfx, 1, widget[2], widget[3], 0, 0, 0);
        }
        // The highlight is skipped while isLocked() holds or while selectedSlot is outside 0..5,
        // for example -1.
        if (!isLocked() && selectedSlot >= 0 && selectedSlot < 6) {
            drawWidget(1, 7 + selectedSlot);
        }
        for (int i = 0; i < 8; i++) {
            // itemAt gives -1 for an empty position, which leaves that row blank; for example,
            // page 2 with i 3 reads position 11.
            int item = itemAt(8 * (itemPage - 1) + i);
            if (item != -1) {
                int kind = itemKinds[item];
                int iconWidget = i + 13;
                int nameWidget = i + 19;
                int valueWidget = i + 25;
                switch (itemCategories[item]) {
                    // Category 1: nine listed kinds each have their own frame of sprites[59] and
                    // their own text, and any other kind falls back to frame 16 and text 1073.
                    case 1: {
                        AnimSprite sprite = sprites[59];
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
                        sprite.drawFrame(gfx, frame, widgetX(1, iconWidget), widgetY(1, iconWidget), 0);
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
                        drawWidget(text(textId, 1), 1, nameWidget);
                        break;
                    }
                    case 2: {
                        // Category 2 shows a count, and kinds other than 4 and 12 keep frame -1
                        // and text id -1. For example, kind 12 with count 3 draws frame 0, text
                        // 1060 and a value of text(2121, 2) followed by 3.
                        int count = itemCounts[item];
                        AnimSprite sprite = sprites[57];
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
                        sprite.drawFrame(gfx, frame, widgetX(1, iconWidget), widgetY(1, iconWidget), 0);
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
                        drawWidget(text(textId, 1), 1, nameWidget);
                        drawWidget(new StringBuffer().append(text(2121, 2)).append(String.valueOf(count)).toString(), 1, valueWidget);
                        break;
                    }
                    case 5: {
                        // Category 5 shows a level and leaves it out when it is -1. For example,
                        // kind 7 draws frame 7 and text 1046, while kind 25 falls back to frame 5
                        // and text 1039.
                        int level = itemLevels[item];
                        AnimSprite sprite = sprites[56];
                        // kinds 0..19 map straight to frames and to texts 1039..1058
                        boolean known = kind >= 0 && kind <= 19;
                        int frame = known ? kind : 5;
                        sprite.drawFrame(gfx, frame, widgetX(1, iconWidget), widgetY(1, iconWidget), 0);
                        int textId = known ? 1039 + kind : 1039;
                        drawWidget(text(textId, 1), 1, nameWidget);
                        if (level != -1) {
                            drawWidget(String.valueOf(level), 1, valueWidget);
                        }
                        break;
                    }
                    case 6: {
                        // Category 6 frames do not follow kind order (19 uses 4, 20 uses 2, 25
                        // uses 3); an unknown kind gets frame -1 but still the text 1068 shared
                        // with kind 15.
                        AnimSprite sprite = sprites[58];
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
                        sprite.drawFrame(gfx, frame, widgetX(1, iconWidget), widgetY(1, iconWidget), 0);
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
                        drawWidget(text(textId, 1), 1, nameWidget);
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
            drawWidget(5, 3, false);
        }
        drawWidget(5, 4, false);
    }

    /**
     * Isometric projection of tile (x, y) to its left corner in resultX/resultY. For example,
     * origin (100, 50), half sizes 16 and 8 and tile (2, 3) give (100 + 5*16, 50 + 1*8) = (180,
     * 58).
     */
    public static void toScreen(int x, int y) {
        resultX = originX + (y + x) * tileHalfWidth;
        resultY = originY + (y - x) * tileHalfHeight;
    }

    /**
     * Same as toScreen but one tileHalfWidth further right, the tile's horizontal middle; the tile
     * (2, 3) above gives (196, 58).
     */
    public static void toScreenCenter(int x, int y) {
        resultX = originX + (y + x + 1) * tileHalfWidth;
        resultY = originY + (y - x) * tileHalfHeight;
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
     * count. Along the way it overwrites resultX/resultY and lineA..lineC.
     */
    public static void toGrid(int x, int y) {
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
        int firstX = resultX;
        int firstY = resultY;
        intersect(risingA, risingB, risingC, lineA2, lineB2, lineC2);
        int distanceU = distance(x, y, resultX, resultY);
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

    // Intersection of the lines a1*x + b1*y + c1 and a2*x + b2*y + c2; result in resultX/resultY
    private static void intersect(int a1, int b1, int c1, int a2, int b2, int c2) {
        // Solves the pair in the form setLine builds, y + x*a/b + c = 0: equating the two lines
        // gives x = (c1-c2)*b1*b2/det, and y follows by back-substitution, both with integer
        // division.
        int dc = c1 - c2;
        int det = b1 * a2 - b2 * a1;
        int bb = b2 * b1;
        // Parallel lines give det 0; the result is then (0, 0) rather than a division by zero.
        if (det == 0) {
            resultX = 0;
            resultY = 0;
            return;
        }
        int x = dc * bb / det;
        int y = (a1 * b2 * c2 - a2 * b1 * c1) / det;
        resultX = x;
        resultY = y;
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
            boxLeft = resultX;
            boxMidY = resultY;
            boxRight = boxLeft + (tileHalfWidth << 1);
            boxTop = boxMidY - tileHalfHeight;
            boxBottom = boxMidY + tileHalfHeight;
            return;
        }
        toScreen(x, y);
        boxLeft = resultX;
        boxMidY = resultY;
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
    private static void addDirty(AnimSprite sprite, int frame, int x, int y) {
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

    public static void markUnitLayer(int unit) {
        addDirty(units[unit].layers[1].sprite, units[unit].layers[1].frame(), units[unit].x, units[unit].y);
    }

    /**
     * Shadow frames always come from sprites[91], whatever sprites the unit itself uses.
     */
    private static void markUnitShadow(int unit) {
        addDirty(sprites[91], units[unit].shadowFrame(), units[unit].x, units[unit].y);
    }

    /**
     * Marks both of the unit's layers, 0 and 1; markUnitLayer marks only layer 1.
     */
    public static void markUnitLayers(int unit) {
        addDirty(units[unit].layers[0].sprite, units[unit].layers[0].frame(), units[unit].x, units[unit].y);
        addDirty(units[unit].layers[1].sprite, units[unit].layers[1].frame(), units[unit].x, units[unit].y);
    }

    /**
     * Side 0 uses marker frame 0 of sprites[11], and any other side uses frame 1.
     */
    private static void markUnitMarker(int unit) {
        int frame;
        if (units[unit].side == 0) {
            frame = 0;
        } else {
            frame = 1;
        }
        int x = units[unit].x;
        int y = units[unit].y;
        addDirty(sprites[11], frame, x, y);
    }

    /**
     * Marks the weapon frame for the unit's current direction when weaponType is not -1, plus the
     * side marker, adding at most two dirty entries.
     */
    public static void markUnit(int unit) {
        int x = units[unit].x;
        int y = units[unit].y;
        if (units[unit].weaponType != -1) {
            int spriteIndex = units[unit].weaponSpriteIndex();
            int frame = Unit.directionFrame(units[unit].direction);
            addDirty(sprites[spriteIndex], frame, x, y);
        }
        int markerFrame;
        if (units[unit].side == 0) {
            markerFrame = 0;
        } else {
            markerFrame = 1;
        }
        addDirty(sprites[11], markerFrame, x, y);
    }

    /**
     * Marks the weapon frame for the given direction and then, through markUnit, the one for
     * units[unit].direction, so both images are repainted. The side marker is added twice, but the
     * identical rectangles merge in flushDirty. Needs room for four dirty entries.
     */
    public static void markUnitWithDirection(int unit, int direction) {
        int x = units[unit].x;
        int y = units[unit].y;
        if (units[unit].weaponType != -1) {
            int spriteIndex = units[unit].weaponSpriteIndex();
            int frame = Unit.directionFrame(direction);
            addDirty(sprites[spriteIndex], frame, x, y);
        }
        int markerFrame;
        if (units[unit].side == 0) {
            markerFrame = 0;
        } else {
            markerFrame = 1;
        }
        addDirty(sprites[11], markerFrame, x, y);
        markUnit(unit);
    }

    private static short getWidgetValue(int panel, int widget, int field) {
        return widgets[panel][widget][field];
    }

    /**
     * The value is narrowed to short, so anything outside -32768..32767 wraps.
     */
    private static void setWidgetValue(int panel, int widget, int field, int value) {
        widgets[panel][widget][field] = (short) value;
    }

    // Advances timers and frame animation of the widgets of one panel
    private static void animateWidgets(int panel) {
        // Called once per tick. A type 1 widget with a positive delay first counts widget[22] down
        // to 0 and only then animates. A negative delay makes widget[22] count up on every call
        // and never advances the frame, and a negative animation index also leaves the frame
        // alone.
        for (int i = 0; i < widgets[panel].length; i++) {
            short[] widget = widgets[panel][i];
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
                    AnimSprite sprite = sprites[spriteIndex];
                    if (sprite != null) {
                        // Elapsed time builds up by frameTime; once it reaches the frame's delay
                        // times frameScale, the frame advances cyclically and the excess is
                        // dropped. For example, frameTime 50, delay 3 and frameScale 40 give a
                        // threshold of 120, reached on the third call (50, 100, 150). The
                        // animation needs at least one frame, or the modulo fails.
                        int elapsed = widget[13] + frameTime;
                        int frameCount = sprite.frameCount(animation);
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
     * These overloads fill in defaults for the full drawWidget: the shared gfx unless a Graphics
     * is passed, no label, no highlight, zero offset and style 0.
     */
    private static void drawWidget(String label, int panel, int widget, boolean highlighted) {
        drawWidget(gfx, label, panel, widget, highlighted, 0, 0, 0);
    }

    private static void drawWidget(String label, int panel, int widget, boolean highlighted, int style) {
        drawWidget(gfx, label, panel, widget, highlighted, 0, 0, style);
    }

    private static void drawWidget(int panel, int widget) {
        drawWidget(gfx, null, panel, widget, false, 0, 0, 0);
    }

    private static void drawWidget(Graphics graphics, int panel, int widget) {
        drawWidget(graphics, null, panel, widget, false, 0, 0, 0);
    }

    private static void drawWidget(int panel, int widget, boolean highlighted) {
        drawWidget(gfx, null, panel, widget, highlighted, 0, 0, 0);
    }

    private static void drawWidget(int panel, int widget, boolean highlighted, int offsetX, int offsetY) {
        drawWidget(gfx, null, panel, widget, highlighted, offsetX, offsetY, 0);
    }
}
