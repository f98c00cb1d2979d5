import java.util.Vector;

/**
 * An on-screen marker or pop-up: an animation of a sprite at a screen position. Every marker
 * made is kept in a list that tick plays each frame, until it is closed or its counted
 * animation has played out.
 */
final class Dialog {

    private static final Vector open = new Vector();
    private static long lastTick;
    private final Part part = new Part();

    Dialog(Sprite sprite, int x, int y) {
        part.setSprite(sprite);
        part.setPosition(x, y);
        open.addElement(this);
    }

    /** Plays an animation loops times (-1 for ever); animation -1 hides the marker. */
    void playAnimation(int animation, int loops) {
        part.setAnimation(animation, loops);
        if (!open.contains(this)) {
            open.addElement(this);
        }
    }

    void moveTo(int x, int y) {
        part.setPosition(x, y);
    }

    /** Draws the marker and moves its animation on by the given milliseconds. */
    void update(long millis) {
        part.setStep((int) millis);
        part.advance();
    }

    /** Starts the animation again from its first entry. */
    void reset() {
        part.restart();
    }

    void close() {
        open.removeElement(this);
    }

    /** Plays every open marker by the time since the last tick. */
    static void tick() {
        long now = System.currentTimeMillis();
        long millis = lastTick == 0 ? 0 : now - lastTick;
        lastTick = now;
        for (int i = 0; i < open.size();) {
            Dialog dialog = (Dialog) open.elementAt(i);
            if (dialog.part.isDone()) {
                open.removeElementAt(i);
            } else {
                dialog.update(millis);
                i++;
            }
        }
    }
}
