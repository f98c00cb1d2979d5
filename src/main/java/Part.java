import javax.microedition.lcdui.Graphics;

/**
 * One animated layer of a Unit: plays an animation of its sprite at a screen position, drawing
 * it into GameCanvas.screenGraphics on each advance.
 */
final class Part {

    int x;
    int y;
    private Sprite sprite;
    private int animation = -1;
    private int frame;
    private int loops;
    private int time;
    /** Milliseconds that one advance moves the animation on. */
    private int step = 50;
    private int palette = -1;
    private boolean done;

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    Sprite sprite() {
        return sprite;
    }

    /**
     * Plays an animation loops times (-1 for ever; -1 as the animation shows nothing). Asking for
     * the animation that is already playing leaves it running.
     */
    void setAnimation(int animation, int loops) {
        if (animation == this.animation && loops == this.loops && !done) {
            return;
        }
        this.animation = animation;
        this.loops = loops;
        restart();
    }

    int getAnimation() {
        return animation;
    }

    /** Entry of the animation being shown, -1 without an animation. */
    int getFrame() {
        return animation < 0 ? -1 : frame;
    }

    /** Sprite frame being shown, -1 without an animation. */
    int spriteFrame() {
        return animation < 0 || sprite == null ? -1 : sprite.getFrameIndex(animation, frame);
    }

    void setFrame(int entry) {
        frame = entry;
        time = 0;
    }

    void restart() {
        frame = 0;
        time = 0;
        done = false;
    }

    /** True once a counted animation has played out, or without an animation. */
    boolean isDone() {
        return animation < 0 || done;
    }

    /** Palette the part is drawn with: the sprite's own while none is set (below 0). */
    int getPalette() {
        return palette < 0 && sprite != null ? sprite.getPalette() : palette;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    void setStep(int millis) {
        step = millis;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current entry, then moves the animation on by one step's time. */
    void advance() {
        if (animation < 0 || sprite == null) {
            return;
        }
        Graphics g = GameCanvas.screenGraphics;
        if (g != null) {
            int saved = sprite.getPalette();
            if (palette >= 0) {
                sprite.setPalette(palette);
            }
            sprite.drawAnimFrame(g, animation, frame, x, y, 0);
            sprite.setPalette(saved);
        }
        time += step;
        int delay;
        while (!done && time >= (delay = Math.max(1, sprite.frameDelay(animation, frame)) * 50)) {
            time -= delay;
            if (frame + 1 < sprite.getSequenceLength(animation)) {
                frame++;
            } else if (loops > 0 && --loops == 0) {
                done = true;
            } else {
                frame = 0;
            }
        }
    }
}
