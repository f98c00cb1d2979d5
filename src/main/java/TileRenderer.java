import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map's tile layers. Each layer draws its cells from a tileset sprite (frame i is tile i)
 * into an off-screen image that covers the view plus a margin, and redraws it when the view
 * leaves that image or the layer is invalidated.
 */
final class TileRenderer {

    private static final int LAYERS = 4;
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static Image[] images;
    private static Sprite[] tilesets;
    private static byte[][] cells;
    private static byte[][] cellFlags;
    private static int[] columns;
    private static int[] rows;
    private static boolean[] wrap;
    private static int[] margin;
    private static int[] speed;
    private static int[] speedDivisor;
    private static int[] viewX;
    private static int[] viewY;
    private static int[] imageX;
    private static int[] imageY;
    private static boolean[] dirty;

    private TileRenderer() {
    }

    /** Sets the view and tile sizes and empties every layer. */
    static void init(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
        images = new Image[LAYERS];
        tilesets = new Sprite[LAYERS];
        cells = new byte[LAYERS][];
        cellFlags = new byte[LAYERS][];
        columns = new int[LAYERS];
        rows = new int[LAYERS];
        wrap = new boolean[LAYERS];
        margin = new int[LAYERS];
        speed = new int[LAYERS];
        speedDivisor = new int[LAYERS];
        viewX = new int[LAYERS];
        viewY = new int[LAYERS];
        imageX = new int[LAYERS];
        imageY = new int[LAYERS];
        dirty = new boolean[LAYERS];
    }

    /**
     * Gives a layer its map: size holds the columns and rows (little-endian shorts), tiles one tile per cell (row by
     * row), flags the cells' mirror flags (or null). With wrap the map repeats past its edges; the
     * image reaches margin pixels past each side of the view, and the layer scrolls by
     * speed/divisor of the view position.
     */
    static void loadLayer(int layer, byte[] size, byte[] tiles, byte[] flags, Sprite tileset, boolean repeat,
            int pixels, int mul, int div) {
        columns[layer] = size[0] & 0xff | (size[1] & 0xff) << 8;
        rows[layer] = size[2] & 0xff | (size[3] & 0xff) << 8;
        cells[layer] = tiles;
        cellFlags[layer] = flags;
        tilesets[layer] = tileset;
        wrap[layer] = repeat;
        margin[layer] = pixels;
        speed[layer] = mul;
        speedDivisor[layer] = div;
        images[layer] = null;
        dirty[layer] = true;
    }

    static Image getLayerImage(int layer) {
        if (images[layer] == null) {
            images[layer] = Image.createImage(viewWidth + 2 * margin[layer], viewHeight + 2 * margin[layer]);
        }
        return images[layer];
    }

    static void setView(int layer, int x, int y) {
        viewX[layer] = speedDivisor[layer] == 0 ? x : x * speed[layer] / speedDivisor[layer];
        viewY[layer] = speedDivisor[layer] == 0 ? y : y * speed[layer] / speedDivisor[layer];
    }

    static void invalidate(int layer) {
        dirty[layer] = true;
    }

    /** Marks the layer for redrawing when its view has left the drawn image. */
    static void update(int layer) {
        int dx = viewX[layer] - imageX[layer];
        int dy = viewY[layer] - imageY[layer];
        if (dx < 0 || dy < 0 || dx > 2 * margin[layer] || dy > 2 * margin[layer]) {
            dirty[layer] = true;
        }
    }

    /** Redraws every layer marked for it. */
    static void commit() {
        for (int layer = 0; layer < LAYERS; layer++) {
            if (dirty[layer] && tilesets[layer] != null) {
                redraw(layer);
            }
        }
    }

    /** True when every layer with a map is drawn for its view. */
    static boolean isReady() {
        for (int layer = 0; layer < LAYERS; layer++) {
            if (dirty[layer] && tilesets[layer] != null) {
                return false;
            }
        }
        return true;
    }

    /** Draws the layer's view with its top left corner at (x, y). */
    static void draw(Graphics g, int layer, int x, int y) {
        if (images[layer] != null) {
            g.drawImage(images[layer], x - viewX[layer] + imageX[layer], y - viewY[layer] + imageY[layer],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void redraw(int layer) {
        Image image = getLayerImage(layer);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        imageX[layer] = viewX[layer] - margin[layer];
        imageY[layer] = viewY[layer] - margin[layer];
        int firstColumn = floorDiv(imageX[layer], tileWidth);
        int firstRow = floorDiv(imageY[layer], tileHeight);
        int lastColumn = floorDiv(imageX[layer] + image.getWidth() - 1, tileWidth);
        int lastRow = floorDiv(imageY[layer] + image.getHeight() - 1, tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int c = column;
                int r = row;
                if (wrap[layer]) {
                    c -= floorDiv(c, columns[layer]) * columns[layer];
                    r -= floorDiv(r, rows[layer]) * rows[layer];
                } else if (c < 0 || r < 0 || c >= columns[layer] || r >= rows[layer]) {
                    continue;
                }
                int i = r * columns[layer] + c;
                // A mirrored tile turns about its own corner, so it is moved back by one tile.
                int flags = cellFlags[layer] == null ? 0 : cellFlags[layer][i] & 3;
                tilesets[layer].drawFrame(g, cells[layer][i] & 0xff,
                        column * tileWidth - imageX[layer] + ((flags & 1) != 0 ? tileWidth : 0),
                        row * tileHeight - imageY[layer] + ((flags & 2) != 0 ? tileHeight : 0), flags);
            }
        }
        dirty[layer] = false;
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : (a - b + 1) / b;
    }
}
