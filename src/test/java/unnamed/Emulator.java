package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import main.GameCanvas;
import main.GameMIDlet;

/** Sets MicroEmulator up once, without a display, for the tests. */
public final class Emulator {
    /**
     * Once set, this also marks that setUp has run; every later call returns at once.
     */
    private static Common common;
    private static GameCanvas canvas;

    /** The game canvas, made once and never shown, so that no frame loop runs. */
    public static synchronized GameCanvas canvas() throws Exception {
        // setUp comes first, so the canvas is built on a device already in place.
        setUp();
        if (canvas == null) {
            canvas = new GameCanvas(new GameMIDlet());
        }
        return canvas;
    }

    /** Runs one frame of the game: it updates as it draws. */
    public static Image frame() throws Exception {
        // Each call draws onto a fresh 176 by 220 image, so no two frames share pixels.
        Image shot = Image.createImage(176, 220);
        canvas().paint(shot.getGraphics());
        return shot;
    }

    /** Runs n frames. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** The colour of a pixel of a frame. */
    public static int rgb(Image shot, int x, int y) {
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The packets queued for the server since the last call. */
    public static byte[] sent() {
        return GameCanvas.netConnection.take();
    }

    /** The same, to be read. */
    public static DataInputStream packets() {
        return new DataInputStream(new ByteArrayInputStream(sent()));
    }

    /**
     * Idempotent and synchronized, so any test, in any order, may call it; it runs only once per
     * JVM.
     */
    public static synchronized void setUp() throws Exception {
        if (common != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
            // No URL is ever opened from the tests.
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx);
        // Record stores live in memory, so whatever one test stores lasts until the JVM ends and
        // is seen by later tests.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(ctx, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }
}
