/**
 * Draws the map's units: a sprite frame at world coordinates, onto GameCanvas.screenGraphics
 * shifted by the camera.
 */
final class Painter {

    private Painter() {
    }

    /** Layer 0, the world, is the only layer. A frame below 0 draws nothing. */
    static void paint(int layer, Sprite sprite, int frame, int x, int y, int transform) {
        if (sprite != null && frame >= 0 && GameCanvas.screenGraphics != null) {
            sprite.drawFrame(GameCanvas.screenGraphics, frame, x - GameCanvas.cameraX4, y - GameCanvas.cameraY3, transform);
        }
    }
}
