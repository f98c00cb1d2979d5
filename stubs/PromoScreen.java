/*
 * Stand-in for the maker's cross-promotion ("more games") service, which is not rebuilt. It shows
 * one plain screen, the title the game passes over a line saying that the service is not there,
 * and returns on a confirm or back key. The game also calls it PlatformLinks (GameCanvas pause
 * menu: its open is showOptions here) and Dialog2 (main menu).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class PromoScreen {
    private static boolean initialized;
    private static Display display;
    private static int width;
    private static int height;
    private static String title;
    private static boolean showing;

    static void init(MIDlet midlet, Display d, int w, int h) {
        initialized = true;
        display = d;
        width = w;
        height = h;
    }

    /** The "more games" entry: the game opens the screen inside its own canvas (scene 9). */
    static boolean isEnabled() {
        return initialized;
    }

    /** Whether showOptions can show the screen on the display by itself. */
    static boolean isSupported() {
        return display != null;
    }

    /** Opens the screen inside the game's canvas, which then calls handleKey and paint. */
    static void open(String text, int language) {
        title = text;
        showing = true;
    }

    /** An opened screen that was left and can be shown again. */
    static boolean isReady() {
        return title != null && !showing;
    }

    static void resume() {
        showing = true;
    }

    /** Game key codes: 25 confirm, 26 back (21, 32, 23, 24 are the arrows). True when done. */
    static boolean handleKey(int key) {
        if (key == 25 || key == 26) {
            showing = false;
            return true;
        }
        return false;
    }

    static void paint(Graphics g) {
        int w = width > 0 ? width : g.getClipWidth();
        int h = height > 0 ? height : g.getClipHeight();
        Font font = Font.getDefaultFont();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(title == null ? "" : title, w / 2, h / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString("(service not available)", w / 2, h / 2 + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Opens the screen on the display by itself; any key gives the display back. */
    static void showOptions(String text, int language) {
        open(text, language);
        if (display == null) {
            return;
        }
        final Displayable previous = display.getCurrent();
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                PromoScreen.paint(g);
            }

            protected void keyPressed(int keyCode) {
                showing = false;
                display.setCurrent(previous);
            }
        });
    }

    static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
