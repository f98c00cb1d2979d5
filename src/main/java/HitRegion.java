/**
 * A rectangle of the screen that the wrapper has checked for a touch.
 */
public class HitRegion
{
    private int x;
    private int y;
    private int width;
    private int height;

    public HitRegion(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Whether this region lies inside r.
     */
    public boolean isInside(HitRegion r)
    {
        return x >= r.x && y >= r.y && x + width <= r.x + r.width && y + height <= r.y + r.height;
    }
}
