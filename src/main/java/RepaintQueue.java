/*
 * The screen area waiting to be repainted, as GameCanvas flushDirty hands over its merged dirty
 * rectangles (layer, x, y, width, height); the area grows to cover each one. GameCanvas repaints
 * the whole screen every frame (run: repaint, then serviceRepaints), which covers this area.
 */
final class RepaintQueue {
    /** Whether an area is queued, and its edges (right and bottom exclusive). */
    static boolean pending;
    static int left;
    static int top;
    static int right;
    static int bottom;

    /** Layer 0, the screen, is the only one the game uses. */
    static void add(int layer, int x, int y, int w, int h) {
        if (!pending || x < left) {
            left = x;
        }
        if (!pending || y < top) {
            top = y;
        }
        if (!pending || x + w > right) {
            right = x + w;
        }
        if (!pending || y + h > bottom) {
            bottom = y + h;
        }
        pending = true;
    }
}
