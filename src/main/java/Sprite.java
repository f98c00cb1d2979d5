import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own sprite and bitmap font (not javax.microedition.lcdui.game.Sprite).
 *
 * Data, as load reads it (little-endian, like the game's archives):
 * <pre>
 * u8 paletteCount, u8 colourCount; paletteCount x colourCount s32 ARGB colours
 * u16 moduleCount; per module: u16 w, u16 h, u8 colour
 *     colour 255: w*h bytes of colour indices follow (an image; index 0 is transparent);
 *     any other colour: the module is a plain rectangle of that colour (colour 0 draws nothing)
 * u16 frameCount; per frame: u8 partCount; per part: u8 module, s16 x, s16 y, u8 flags
 * u16 animCount; per animation: u8 entryCount; per entry: u8 frame, u8 delay, s16 x, s16 y, u8 flags
 * </pre>
 * A frame is drawn from its anchor point: a part at (x, y) covers x..x+w, y..y+h. Flags bit 1
 * mirrors horizontally and bit 2 vertically. An entry shows a frame, moved by its x and y, for
 * delay ticks of 50 ms. A font is a sprite whose frames are its glyphs; a glyph made of a plain
 * rectangle is drawn as the character in the system font, in the rectangle's colour.
 */
final class Sprite {

    /** Width of the text given to the last prepareText. */
    static int scrollWidth;

    /** True: load builds the images of every palette itself and frees the colour indices. */
    private static boolean loadMode;
    private static char lineBreak = '\n';
    private static long lastCallTime;

    /** Mirror flags 0..3 as drawRegion transforms: none, MIRROR, MIRROR_ROT180, ROT180. */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    /** First entry of each animation, with one more at the end; entries are indexed from it. */
    int[] animStart;
    /** Frame shown by each entry (read &0xff). */
    byte[] entryFrames;
    /** Mirror flags of each entry. */
    byte[] entryFlags;
    private byte[] entryDelays;
    private short[] entryX;
    private short[] entryY;

    private int[][] palettes;
    private int palette;
    private int[] moduleWidth;
    private int[] moduleHeight;
    private int[] moduleColour;
    private byte[][] pixels;
    private Image[][] images;
    /** Per frame: module, x, y, flags for each part. */
    private int[][] parts;
    /** Per frame: left, top, right, bottom. */
    private int[][] bounds;
    private byte[][] states;
    private int interval;
    private int time;

    private short[] mapping;
    private int firstChar;
    private int lineSpacing;
    private int charSpacing;
    private int fixedWidth;
    private int lineHeight;

    private byte[] data;
    private int pos;

    static void setLoadMode(boolean buildImages) {
        loadMode = buildImages;
    }

    static void setLineBreakChar(char c) {
        lineBreak = c;
    }

    /** Milliseconds since the previous call (0 on the first). */
    static int getDuration() {
        long now = System.currentTimeMillis();
        int duration = lastCallTime == 0 ? 0 : (int) (now - lastCallTime);
        lastCallTime = now;
        return duration;
    }

    /**
     * Returns the pixels of a w x h picture (the size after the transform) mirrored by bits 1
     * (horizontal) and 2 (vertical) and, with bit 4, transposed: the source then is h wide.
     */
    static int[] transformRgb(int[] rgb, int w, int h, int transform) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int mx = (transform & 1) != 0 ? w - 1 - x : x;
                int my = (transform & 2) != 0 ? h - 1 - y : y;
                out[y * w + x] = (transform & 4) != 0 ? rgb[mx * h + my] : rgb[my * w + mx];
            }
        }
        return out;
    }

    void load(byte[] bytes, int offset) {
        data = bytes;
        pos = offset;
        palettes = new int[u8()][u8()];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = u16() | u16() << 16;
            }
        }
        int count = u16();
        moduleWidth = new int[count];
        moduleHeight = new int[count];
        moduleColour = new int[count];
        pixels = new byte[count][];
        images = new Image[palettes.length][count];
        for (int m = 0; m < count; m++) {
            moduleWidth[m] = u16();
            moduleHeight[m] = u16();
            if ((moduleColour[m] = u8()) == 255) {
                pixels[m] = new byte[moduleWidth[m] * moduleHeight[m]];
                System.arraycopy(data, pos, pixels[m], 0, pixels[m].length);
                pos += pixels[m].length;
            }
        }
        count = u16();
        parts = new int[count][];
        bounds = new int[count][4];
        lineHeight = 0;
        for (int f = 0; f < count; f++) {
            int[] part = parts[f] = new int[u8() * 4];
            int[] box = bounds[f];
            for (int i = 0; i < part.length; i += 4) {
                part[i] = u8();
                part[i + 1] = (short) u16();
                part[i + 2] = (short) u16();
                part[i + 3] = u8();
                int right = part[i + 1] + moduleWidth[part[i]];
                int bottom = part[i + 2] + moduleHeight[part[i]];
                if (i == 0 || part[i + 1] < box[0]) {
                    box[0] = part[i + 1];
                }
                if (i == 0 || part[i + 2] < box[1]) {
                    box[1] = part[i + 2];
                }
                if (i == 0 || right > box[2]) {
                    box[2] = right;
                }
                if (i == 0 || bottom > box[3]) {
                    box[3] = bottom;
                }
            }
            lineHeight = Math.max(lineHeight, box[3] - box[1]);
        }
        count = u16();
        animStart = new int[count + 1];
        int start = pos;
        for (int a = 0; a < count; a++) {
            animStart[a + 1] = animStart[a] + u8();
            pos += 7 * (animStart[a + 1] - animStart[a]);
        }
        pos = start;
        int entries = animStart[count];
        entryFrames = new byte[entries];
        entryDelays = new byte[entries];
        entryX = new short[entries];
        entryY = new short[entries];
        entryFlags = new byte[entries];
        for (int a = 0; a < count; a++) {
            pos++;
            for (int e = animStart[a]; e < animStart[a + 1]; e++) {
                entryFrames[e] = (byte) u8();
                entryDelays[e] = (byte) u8();
                entryX[e] = (short) u16();
                entryY[e] = (short) u16();
                entryFlags[e] = (byte) u8();
            }
        }
        data = null;
        if (loadMode) {
            for (int p = 0; p < palettes.length; p++) {
                buildCache(p, 0, -1, -1);
            }
            finish();
        }
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        return u8() | u8() << 8;
    }

    /** Loads a font from a resource holding sprite data. */
    void loadFont(String path) {
        try {
            InputStream in = Sprite.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            load(out.toByteArray(), 0);
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    /**
     * Builds the images of modules first..last (last -1: to the end) in the given palette. The
     * fourth argument is not used (callers pass -1).
     */
    void buildCache(int palette, int first, int last, int unused) {
        if (last < 0) {
            last = pixels.length - 1;
        }
        for (int m = first; m <= last; m++) {
            image(palette, m);
        }
    }

    private Image image(int palette, int m) {
        if (images[palette][m] == null && pixels[m] != null) {
            int[] rgb = new int[pixels[m].length];
            for (int i = 0; i < rgb.length; i++) {
                int c = pixels[m][i] & 0xff;
                rgb[i] = c == 0 ? 0 : palettes[palette][c];
            }
            images[palette][m] = Image.createRGBImage(rgb, moduleWidth[m], moduleHeight[m], true);
        }
        return images[palette][m];
    }

    /** Frees the colour indices: palettes whose images were not built draw no image modules. */
    void finish() {
        for (int m = 0; m < pixels.length; m++) {
            pixels[m] = null;
        }
    }

    void release() {
        finish();
        images = new Image[palettes.length][pixels.length];
    }

    /** Keeps other sprite data under an index, for setState. */
    void setData(int index, byte[] bytes) {
        if (states == null || states.length <= index) {
            byte[][] grown = new byte[index + 1][];
            if (states != null) {
                System.arraycopy(states, 0, grown, 0, states.length);
            }
            states = grown;
        }
        states[index] = bytes;
    }

    /** Loads the data kept by setData under the index. */
    void setState(int index) {
        load(states[index], 0);
    }

    int paletteCount() {
        return palettes.length;
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    /** Replaces the colours of the current palette; null keeps them. */
    void setColors(int[] colors) {
        if (colors != null) {
            palettes[palette] = colors;
            images[palette] = new Image[pixels.length];
        }
    }

    int getFrameCount() {
        return parts.length;
    }

    int getFrameWidth(int frame) {
        return bounds[frame][2] - bounds[frame][0];
    }

    int getFrameHeight(int frame) {
        return bounds[frame][3] - bounds[frame][1];
    }

    int frameLeft(int frame) {
        return bounds[frame][0];
    }

    int frameTop(int frame) {
        return bounds[frame][1];
    }

    int frameRight(int frame) {
        return bounds[frame][2];
    }

    int frameBottom(int frame) {
        return bounds[frame][3];
    }

    int partCount(int frame) {
        return parts[frame].length / 4;
    }

    int partX(int frame, int i) {
        return parts[frame][i * 4 + 1];
    }

    int partY(int frame, int i) {
        return parts[frame][i * 4 + 2];
    }

    int partW(int frame, int i) {
        return moduleWidth[parts[frame][i * 4]];
    }

    int partH(int frame, int i) {
        return moduleHeight[parts[frame][i * 4]];
    }

    int getSequenceLength(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    int getFrameIndex(int anim, int entry) {
        return entryFrames[animStart[anim] + entry] & 0xff;
    }

    /** Delay of an entry, in ticks. */
    int frameDelay(int anim, int entry) {
        return entryDelays[animStart[anim] + entry];
    }

    int transformOf(int anim, int entry) {
        return entryFlags[animStart[anim] + entry] & 3;
    }

    int animOffsetX(int anim, int entry) {
        return entryX[animStart[anim] + entry];
    }

    int animOffsetY(int anim, int entry) {
        return entryY[animStart[anim] + entry];
    }

    /** Milliseconds per entry with which drawAnimFrame plays on from the given entry; 0 stops. */
    int getInterval() {
        return interval;
    }

    void setInterval(int interval) {
        this.interval = interval;
    }

    /** Moves the sprite's clock on by the given milliseconds. */
    void advance(int millis) {
        time += millis;
    }

    /** Draws a frame at (x, y), mirrored by transform bits 1 and 2. */
    void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        int[] part = parts[frame];
        for (int i = 0; i < part.length; i += 4) {
            int m = part[i];
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int px = (transform & 1) != 0 ? -part[i + 1] - w : part[i + 1];
            int py = (transform & 2) != 0 ? -part[i + 2] - h : part[i + 2];
            if (moduleColour[m] == 255) {
                Image img = image(palette, m);
                if (img != null) {
                    g.drawRegion(img, 0, 0, w, h, TRANSFORMS[(part[i + 3] ^ transform) & 3], x + px, y + py,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else if (moduleColour[m] != 0) {
                g.setColor(palettes[palette][moduleColour[m]]);
                g.fillRect(x + px, y + py, w, h);
            }
        }
    }

    /** Draws an entry of an animation; with an interval set, the clock moves it on from there. */
    void drawAnimFrame(Graphics g, int anim, int entry, int x, int y, int transform) {
        if (interval > 0) {
            entry = (entry + time / interval) % getSequenceLength(anim);
        }
        int e = animStart[anim] + entry;
        drawFrame(g, entryFrames[e] & 0xff, x + entryX[e], y + entryY[e], (entryFlags[e] ^ transform) & 3);
    }

    /** Sets the glyph of each character from firstChar on; -1 has none. */
    void setMapping(short[] mapping) {
        this.mapping = mapping;
    }

    /** The character of glyph 0 (or of mapping entry 0). */
    void setFirstChar(int c) {
        firstChar = c;
    }

    void setLineSpacing(int pixels) {
        lineSpacing = pixels;
    }

    void setCharSpacing(int pixels) {
        charSpacing = pixels;
    }

    /** Gives every character the same width; resetLayout goes back to the glyph widths. */
    void setWidth(int pixels) {
        fixedWidth = pixels;
    }

    void resetLayout() {
        fixedWidth = 0;
    }

    int getHeight() {
        return lineHeight;
    }

    int getLineGap() {
        return lineSpacing;
    }

    /** Width of a space. */
    int getCharWidth() {
        return charWidth(' ');
    }

    private int glyph(char c) {
        int i = c - firstChar;
        if (mapping != null) {
            return i >= 0 && i < mapping.length ? mapping[i] : -1;
        }
        return i >= 0 && i < parts.length ? i : -1;
    }

    private int charWidth(char c) {
        if (fixedWidth > 0) {
            return fixedWidth;
        }
        int f = glyph(c);
        return f < 0 ? 0 : getFrameWidth(f) + charSpacing;
    }

    /**
     * Breaks the text into lines at the line-break character and, past the width, after the last
     * space (or before the character when the line has none). Returns {count, end of line 1, width
     * of line 1, end of line 2, ...}. The height does not limit the lines: callers scroll them.
     */
    short[] layoutText(String text, int width, int height) {
        int length = text.length();
        short[] lines = new short[2 * length + 3];
        int n = 0;
        int start = 0;
        int lineWidth = 0;
        int space = -1;
        int spaceWidth = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == lineBreak) {
                lines[++n * 2 - 1] = (short) i;
                lines[n * 2] = (short) lineWidth;
                start = i + 1;
                lineWidth = 0;
                space = -1;
                continue;
            }
            int w = charWidth(c);
            if (c == ' ') {
                space = i;
                spaceWidth = lineWidth;
            } else if (lineWidth + w > width && i > start) {
                if (space >= start) {
                    lines[++n * 2 - 1] = (short) space;
                    lines[n * 2] = (short) spaceWidth;
                    lineWidth -= spaceWidth + charWidth(' ');
                    start = space + 1;
                } else {
                    lines[++n * 2 - 1] = (short) i;
                    lines[n * 2] = (short) lineWidth;
                    lineWidth = 0;
                    start = i;
                }
                space = -1;
            }
            lineWidth += w;
        }
        lines[++n * 2 - 1] = (short) length;
        lines[n * 2] = (short) lineWidth;
        lines[0] = (short) n;
        return lines;
    }

    /**
     * Draws lines first..last (last -1 or past the end: to the end) of a layoutText table. The
     * anchor's Graphics bits place each line sideways and the block of lines up or down.
     */
    void drawLayout(Graphics g, String text, short[] lines, int x, int y, int first, int last, int anchor) {
        if (last < 0 || last >= lines[0]) {
            last = lines[0] - 1;
        }
        int step = lineHeight + lineSpacing;
        int block = (last - first + 1) * step - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= block / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= block;
        }
        int start = 0;
        for (int k = 0; k <= last; k++) {
            int end = lines[2 * k + 1];
            if (k >= first) {
                int lineX = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    lineX -= lines[2 * k + 2] / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    lineX -= lines[2 * k + 2];
                }
                for (int i = start; i < end; i++) {
                    char c = text.charAt(i);
                    drawChar(g, c, lineX, y);
                    lineX += charWidth(c);
                }
                y += step;
            }
            start = end < text.length() && (text.charAt(end) == lineBreak || text.charAt(end) == ' ') ? end + 1 : end;
        }
    }

    private void drawChar(Graphics g, char c, int x, int y) {
        int f = glyph(c);
        if (f < 0 || parts[f].length == 0) {
            return;
        }
        int colour = moduleColour[parts[f][0]];
        if (colour == 255) {
            drawFrame(g, f, x, y, 0);
        } else if (colour != 0) {
            g.setColor(palettes[palette][colour]);
            g.drawChar(c, x + parts[f][1], y + parts[f][2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the text, broken only at the line-break character. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLayout(g, text, layoutText(text, Short.MAX_VALUE, 0), x, y, 0, -1, anchor);
    }

    /** Sets scrollWidth to the width of the text's widest line. */
    void prepareText(String text) {
        short[] lines = layoutText(text, Short.MAX_VALUE, 0);
        scrollWidth = 0;
        for (int k = 1; k <= lines[0]; k++) {
            scrollWidth = Math.max(scrollWidth, lines[2 * k]);
        }
    }
}
