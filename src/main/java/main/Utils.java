package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Helpers of the game: the loading text, resources, the map sheet cache in RMS,
 * labels, shades and the tables of the shortcut actions.
 */
public final class Utils {

    /** The shortcut actions 50-74: [1] is the icon. */
    public static String[][] entries = {
        {null, "226"}, {null, "227"}, {null, "228"}, {null, "229"}, {null, "230"},
        {null, "231"}, {null, "232"}, {null, "233"}, {null, "234"}, {null, "235"},
        {null, "236"}, {null, "237"}, {null, "238"}, {null, "240"}, {null, "241"},
        {null, "242"}, {null, "243"}, {null, "244"}, {null, "245"}, {null, "246"},
        {null, "247"}, {null, "239"}, {null, "239"}, {null, "239"}, {null, "239"}
    };
    /** Row 3: the messages of the four name-display modes. */
    public static String[][] menuItems = {null, null, null, {"显示全部名字", "简略显示名字", "隐藏他人宠物", "隐藏他人名字"}};
    /**
     * Drawn by the canvas in every state but 4 and 7.
     */
    static String text = "正在连接服务器...";
    private static Random generator = new Random();

    public static void setLoadingText(String s) {
        text = s;
    }

    public static int random(int n) {
        // Returns 0 to n-1; n must be positive, as Random.nextInt throws otherwise.
        return generator.nextInt(n);
    }

    /**
     * Whether equipment sprites load from the resources by their own id before their range's base id.
     */
    public static boolean isLocalLoadEnabled() {
        return true;
    }

    /**
     * Draws a label over its outline colour.
     */
    public static void drawText(Graphics g, String s, int x, int y, int outline, int color, int anchor) {
        g.setColor(outline);
        // The outline copy sits one pixel right and down and is drawn first, so the label covers
        // it.
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int outline, int color, int anchor) {
        drawText(g, String.valueOf(c), x, y, outline, color, anchor);
    }

    /**
     * Shades a rectangle half dark, within the clip.
     */
    public static void drawBar(int x, int y, int w, int h, Graphics g) {
        // Cut to the clip first so the buffer covers only what can show: x=-10, w=50 with the clip
        // at 0 gives x=0, w=40.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w > 0 && h > 0) {
            int[] shade = new int[w * h];
            for (int i = shade.length - 1; i >= 0; i--) {
                // Black at alpha 0x80, about half opaque; drawRGB is told to process alpha.
                shade[i] = 0x80000000;
            }
            g.drawRGB(shade, 0, w, x, y, w, h, true);
        }
    }

    public static short[] read(DataInputStream dis, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }

    /**
     * Reads a block: an int length, then its bytes.
     */
    public static byte[] readBytes(DataInputStream dis, int n) throws IOException {
        // The length comes from the stream; a negative one throws, and readFully throws
        // EOFException when the data ends early.
        byte[] block = new byte[dis.readInt()];
        dis.readFully(block);
        return block;
    }

    public static byte[] readResource(String path) {
        try {
            // A missing or unreadable resource gives null.
            return readAll("".getClass().getResourceAsStream(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static String readText(String path) {
        try {
            return new String(readResource(path), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The map sheet cache: with load, returns the sheet stored under name (null when none);
     * else stores data under name and returns it.
     */
    public static byte[] loadSprite(boolean load, byte[] data, String name) {
        try {
            // Each name is its own store, created on first use; the sheet is always record 1, the
            // first one added.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (load) {
                    data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
                } else if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the data passed in comes back unchanged.
        return data;
    }
}
