package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the icons of the icon sheet and the frames of forms and buttons.
 */
public final class Painter {

    /**
     * Shared by every Painter. The first path drawn loads them, and other paths are not read until
     * clear() runs.
     */
    private static Image[] icons;
    private String path;

    public Painter(String path) {
        this.path = path;
    }

    /**
     * Draws icon id at x, y; transform takes the flip flags of ImageRegionDrawer.
     */
    public final void draw(Graphics g, int id, int x, int y, int transform) {
        if (icons == null) {
            SpriteSheet sheet = new SpriteSheet();
            sheet.loadFromResource(path);
            icons = sheet.images;
        }
        ScreenPainter.beginPaint(g).drawImageRegion(icons[id], x, y, 0, transform);
    }

    public final void draw(Graphics g, int id, int x, int y) {
        draw(g, id, x, y, 0);
    }

    /**
     * Draws a frame: style 1 around a titled form, 2 around the screen, 3 around a button.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        // Only style 3 gets its own colour. drawRect outlines w + 1 by h + 1 pixels.
        g.setColor(style == 3 ? 0x9F4C22 : 0xEE9243);
        g.drawRect(x, y, w, h);
    }

    /**
     * from must not be empty, or indexOf returns start every time and the loop never ends.
     */
    public static String replace(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int at;
        while ((at = text.indexOf(from, start)) >= 0) {
            sb.append(text.substring(start, at)).append(to);
            start = at + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    public static InputStream open(String text) {
        try {
            return new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            return new ByteArrayInputStream(text.getBytes());
        }
    }

    /**
     * Releases the icons; they load again when next drawn.
     */
    public static void clear() {
        icons = null;
    }
}
