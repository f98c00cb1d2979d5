import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** Sprite's data format and text layout, on bytes laid out as Sprite.java's class comment gives them. */
public class SpriteTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private SpriteTest u8(int... values) {
        for (int v : values) {
            out.write(v);
        }
        return this;
    }

    private SpriteTest u16(int... values) {
        for (int v : values) {
            u8(v & 0xff, (v >> 8) & 0xff);
        }
        return this;
    }

    private Sprite load() {
        Sprite sprite = new Sprite();
        sprite.load(out.toByteArray(), 0);
        return sprite;
    }

    @Test
    public void loadsFramesPartsAndAnimations() {
        // 2 palettes of 2 colours; module 0 an image 2x3 (its 6 indices must be skipped), module 1 plain 8x4
        u8(2, 2).u16(0, 0, 0x00ff, 0xff00, 0, 0, 0xffff, 0xffff);
        u16(2).u16(2, 3).u8(255, 1, 0, 1, 0, 1, 0).u16(8, 4).u8(1);
        // frame 0: module 1 at (-4,-4) and module 0 at (5,0); frame 1: module 0 at (0,0)
        u16(2).u8(2).u8(1).u16(-4, -4).u8(0).u8(0).u16(5, 0).u8(0).u8(1).u8(0).u16(0, 0).u8(0);
        // animation 0: frame 1, then frame 0 mirrored and moved by (3,-1) for 5 ticks; animation 1: frame 0
        u16(2).u8(2).u8(1, 2).u16(0, 0).u8(0).u8(0, 5).u16(3, -1).u8(1);
        u8(1).u8(0, 2).u16(0, 0).u8(0);
        Sprite s = load();
        assertEquals(2, s.paletteCount());
        assertEquals(2, s.getFrameCount());
        assertArrayEquals(new int[] {-4, -4, 7, 3}, new int[] {s.frameLeft(0), s.frameTop(0), s.frameRight(0), s.frameBottom(0)});
        assertEquals(11, s.getFrameWidth(0));
        assertEquals(2, s.partCount(0));
        assertArrayEquals(new int[] {5, 0, 2, 3}, new int[] {s.partX(0, 1), s.partY(0, 1), s.partW(0, 1), s.partH(0, 1)});
        assertEquals(2, s.getSequenceLength(0));
        assertEquals(1, s.getSequenceLength(1));
        assertEquals(0, s.getFrameIndex(0, 1));
        assertEquals(5, s.frameDelay(0, 1));
        assertEquals(1, s.transformOf(0, 1));
        assertEquals(3, s.animOffsetX(0, 1));
        assertEquals(-1, s.animOffsetY(0, 1));
    }

    @Test
    public void layoutBreaksAtWidthSpacesAndLineBreakChar() {
        // glyph 0 (space) is 3 wide, glyph 1 (letters) 5 wide; char spacing 1 makes them 4 and 6
        u8(1, 2).u16(0, 0, 0, 0xff00).u16(2).u16(3, 8).u8(1).u16(5, 8).u8(1);
        u16(2).u8(1, 0).u16(0, 0).u8(0).u8(1, 1).u16(0, 0).u8(0).u16(0);
        Sprite font = load();
        short[] mapping = new short[128];
        for (int c = 0; c < 128; c++) {
            mapping[c] = (short) (c == ' ' ? 0 : 1);
        }
        font.setMapping(mapping);
        font.setCharSpacing(1);
        Sprite.setLineBreakChar('|');
        assertEquals(4, font.getCharWidth());
        assertArrayEquals(new short[] {4, 2, 12, 5, 12, 9, 18, 11, 6}, lines(font.layoutText("aa aa aaa|a", 20, 0)));
        // a word wider than the line breaks before the character that overflows
        assertArrayEquals(new short[] {2, 3, 18, 4, 6}, lines(font.layoutText("aaaa", 20, 0)));
        font.prepareText("aa|aaa");
        assertEquals(18, Sprite.scrollWidth);
    }

    private static short[] lines(short[] table) {
        short[] used = new short[2 * table[0] + 1];
        System.arraycopy(table, 0, used, 0, used.length);
        return used;
    }

    @Test
    public void transformRgbMirrorsAndTransposes() {
        int[] rgb = {1, 2, 3, 4, 5, 6}; // 3 wide, 2 high
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, Sprite.transformRgb(rgb, 3, 2, 1));
        assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, Sprite.transformRgb(rgb, 3, 2, 2));
        assertArrayEquals(new int[] {1, 4, 2, 5, 3, 6}, Sprite.transformRgb(rgb, 2, 3, 4));
    }
}
