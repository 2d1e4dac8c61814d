package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import main.PaintLock;

/**
 * Base canvas that draws a scene and passes input to the bound form.
 */
public abstract class GameScreen extends AbstractNode implements Activatable {

    Form scene;
    private static boolean paused = false;
    /**
     * GameScreen overlay for additional drawing.
     */
    private Painter overlay = null;
    public MIDlet midlet;
    /**
     * These are defaults until a screen is constructed; each constructor overwrites the shared
     * values with its own size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static long clock = 0;
    /**
     * Key bits: 0-9 number keys, 0x400 up, 0x800 down, 0x1000 left, 0x2000 right,
     * 0x4000 fire, 0x8000 star, 0x10000 pound, 0x20000 and 0x40000 soft keys, 0x80000 clear.
     */
    private int heldKeys = 0;
    /**
     * Measured in clock units and compared with 1000 by the repeat guard in isKeyPressed.
     */
    private long lastKeyTime;
    /**
     * Set on every key press, cleared when a key check succeeds.
     */
    private boolean keyChanged = true;
    /**
     * Keys pressed since the last frame finished drawing. paint clears this, so a press shorter
     * than a frame is still seen by one frame.
     */
    int pressedKeys = 0;
    /**
     * The pressed keys when the last frame's drawing began.
     */
    int seenKeys;

    /**
     * Creates the screen in full-screen mode.
     */
    public GameScreen(MIDlet m) {
        midlet = m;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Draws the scene, then the bound form with the overlay, then the overlay drawing.
     * An inactive form is made active again after 200 frames.
     */
    public final void paint(Graphics g) {
        // The snapshot is taken before pressedKeys is cleared below, so code run during this frame
        // can still read the presses.
        seenKeys = pressedKeys;
        try {
            renderScene(g);
            if (scene != null) {
                // Drawing the form waits for and holds the paint lock. The finally releases it
                // even if the form throws.
                lockPaint();
                try {
                    scene.paint(g, overlay); // use the overlay
                } finally {
                    PaintLock.busy = false;
                }
            }
            renderOverlay(g);

            // Cleared only after all drawing, so every part of this frame sees the same presses.
            pressedKeys = 0;


            if (scene == null) {
                return;
            }
            // The counter runs only while the form is inactive and restarts from zero whenever it
            // is active.
            if (Form.isActive()) {
                Form.stepCounter = 0;
                return;
            }
            // After 200 inactive frames in a row, the form is forced active and the screen is
            // unpaused.
            if (++Form.stepCounter < 200) {
                return;
            }
            Form.setActive(true);
            paused = false;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Waits until nothing draws or handles a packet, then takes the paint lock.
     */
    protected static synchronized void lockPaint() {
        while (PaintLock.busy) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        PaintLock.busy = true;
    }

    public static void setPaused(boolean b) {
        paused = b;
    }

    public static boolean getPaused() {
        return paused;
    }

    /**
     * Unbinds every node in the chain starting at the root form.
     */
    public final void resetScenes() {
        // Walks copy() from the topmost form until it returns null.
        Activatable _active = getTopScene();
        while (_active != null) {
            _active.bindForm(null);
            _active = _active.copy();
        }
    }

    /**
     * Checks if the screen is not paused and the bound form, if any, is active.
     *
     * @return souldProceed.
     */
    public final boolean isReady() {
        // Same test as canProceed().
        return !paused && (scene == null || Form.isActive());
    }

    /**
     * Main drawing.
     */
    public abstract void renderScene(Graphics graphics);

    /**
     * Draws after the bound form; does nothing by default.
     */
    public void renderOverlay(Graphics graphics) {
    }

    public final void pointerPressed(int x, int y) {
        lockPaint(); // a tap acts on the forms and the game as a frame does, not while a packet is handled
        try {
            if (scene != null) {
                scene.pointerPressed(x, y);
            } else {
                onPointerPressed(x, y);
            }
        } finally {
            PaintLock.busy = false;
        }
    }

    public void onPointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        if (scene != null) {
            scene.pointerReleased(x, y);
        } else {
            onPointerReleased(x, y);
        }
    }

    public void onPointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
        if (scene != null) {
            scene.pointerDragged(x, y);
        } else {
            onPointerDragged(x, y);
        }
    }

    public void onPointerDragged(int x, int y) {
    }

    /**
     * Records the press time for the repeat guard in isKeyPressed. Soft keys, clear and the number
     * keys are each matched by several platform codes and letter keys.
     */
    public void keyPressed(int keyCode) {
        lastKeyTime = clock;
        keyChanged = true;
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                heldKeys |= 0x40000;
                break;
            case -21:
            case -6:
            case 10:
            case 21:
                heldKeys |= 0x20000;
                break;
            case -8:
                heldKeys |= 0x80000;
                break;
            case Canvas.KEY_POUND:
            case 'j':
                heldKeys |= 0x10000;
                break;
            case Canvas.KEY_STAR:
            case 'u':
                heldKeys |= 0x8000;
                break;
            case Canvas.KEY_NUM0:
            case 'm':
                heldKeys |= 1;
                break;
            case Canvas.KEY_NUM1:
            case 'r':
                heldKeys |= 2;
                break;
            case Canvas.KEY_NUM2:
            case 't':
                heldKeys |= 4;
                break;
            case Canvas.KEY_NUM3:
            case 'y':
                heldKeys |= 8;
                break;
            case Canvas.KEY_NUM4:
            case 'f':
                heldKeys |= 0x10;
                break;
            case Canvas.KEY_NUM5:
            case 'g':
                heldKeys |= 0x20;
                break;
            case Canvas.KEY_NUM6:
            case 'h':
                heldKeys |= 0x40;
                break;
            case Canvas.KEY_NUM7:
            case 'v':
                heldKeys |= 0x80;
                break;
            case Canvas.KEY_NUM8:
            case 'b':
                heldKeys |= 0x100;
                break;
            case Canvas.KEY_NUM9:
            case 'n':
                heldKeys |= 0x200;
                break;
            default:
                break;
        }
        // Game-action bits are set only when no number-key bit (0x3ff) is held or pressed. The bit
        // for this key is already set at this point, so a number key that also maps to a direction
        // sets just its number bit.
        if (!hasGameActionKeys()) {

            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    heldKeys |= 0x400;
                    break;

                case Canvas.LEFT:
                    heldKeys |= 0x1000;
                    break;

                case Canvas.RIGHT:
                    heldKeys |= 0x2000;
                    break;

                case Canvas.DOWN:
                    heldKeys |= 0x800;
                    break;

                case Canvas.FIRE:
                    heldKeys |= 0x4000;
                    break;

                default:
                    break;
            }
        }
        // Every held key counts as pressed in this frame, not only the new one.
        pressedKeys = heldKeys;

    }

    public void keyReleased(int keyCode) {

        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                heldKeys &= ~0x40000;
                break;
            case -21:
            case -6:
            case 10:
            case 21:
                heldKeys &= ~0x20000;
                break;
            case -8:
                heldKeys &= ~0x80000;
                break;
            // Code -2 clears the down bit directly, whether or not other keys are held.
            case -2:
                heldKeys &= ~0x800;
                break;
            case Canvas.KEY_POUND:
            case 'j':
                heldKeys &= ~0x10000;
                break;
            case Canvas.KEY_STAR:
            case 'u':
                heldKeys &= ~0x8000;
                break;
            case Canvas.KEY_NUM0:
            case 'm':
                heldKeys &= ~1;
                break;
            case Canvas.KEY_NUM1:
            case 'r':
                heldKeys &= ~2;
                break;
            case Canvas.KEY_NUM2:
            case 't':
                heldKeys &= ~4;
                break;
            case Canvas.KEY_NUM3:
            case 'y':
                heldKeys &= ~8;
                break;
            case Canvas.KEY_NUM4:
            case 'f':
                heldKeys &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
            case 'g':
                heldKeys &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
            case 'h':
                heldKeys &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
            case 'v':
                heldKeys &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
            case 'b':
                heldKeys &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
            case 'n':
                heldKeys &= ~0x200;
                break;
            default:
                break;
        }

        // Game-action bits are released only while some bit above the number keys is set in the
        // held or pressed keys.
        if ((heldKeys & ~0x3ff) > 0 || (pressedKeys & ~0x3ff) > 0) {

            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    heldKeys &= ~0x400;
                    break;

                case Canvas.LEFT:
                    heldKeys &= ~0x1000;
                    break;

                case Canvas.RIGHT:
                    heldKeys &= ~0x2000;
                    break;

                case Canvas.DOWN:
                    heldKeys &= ~0x800;
                    break;

                case Canvas.FIRE:
                    heldKeys &= ~0x4000;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Clears held and pressed keys.
     */
    public final void clearKeys() {

        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Checks if required key is pressed.
     * Within a second of the last key press, a repeated check fails while a form is bound
     * and no key was pressed in this frame.
     *
     * @param key bit index of the key.
     * @return true if pressed.
     */
    public final boolean isKeyPressed(byte key) {

        long c = clock;
        long t = c - lastKeyTime;
        // Repeat guard. After one successful check, further checks fail until a new press, but
        // only within 1000 clock units of the last press, while a form is bound and no key is
        // pressed in this frame. Example: a press at 5000 is checked true at 5010. A check at 5500
        // on a frame with no presses fails; one at 6000 can succeed again.
        if (t < 1000 && !keyChanged && scene != null && pressedKeys == 0) {
            return false;
        }

        // A pressed bit is tested before a held bit. Either one resets keyChanged, so the guard
        // applies to the next check.
        boolean keyPressed = ((pressedKeys >>> key) & 1) == 1;
        if (keyPressed) {
            keyChanged = false;
            return true;
        }
        keyPressed = ((heldKeys >>> key) & 1) == 1;
        if (keyPressed) {
            keyChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Returns whether any key is held or was pressed in this frame.
     *
     * @return true if any key bit is set.
     */
    public final boolean hasAnyKey() {
        return !(heldKeys == 0 && pressedKeys == 0);
    }

    /**
     * Returns the lowest bit set in the held or pressed keys, or -1 when none is set. Example:
     * only up held (0x400) gives 10.
     */
    public final int getFirstKeyIndex() {
        int found = -1;
        for (int i = 0; i < 32; i++) {

            if (((heldKeys >> i) & 1) != 0 || ((pressedKeys >> i) & 1) != 0) {
                found = i;
                break;
            }

        }
        return found;
    }

    /**
     * True when any number-key bit (bits 0-9, mask 1023) is held or pressed.
     */
    public final boolean hasGameActionKeys() {
        return !((heldKeys & 1023) == 0 && (pressedKeys & 1023) == 0);
    }

    /**
     * Sets the painter passed to the bound form when it is drawn.
     * To disable overlay drawing, call this method with null parameter.
     *
     * @param painter Painter object that would be drawn as overlay, or null.
     */
    public final void setOverlay(Painter painter) {
        overlay = painter;
    }

    /**
     * Returns the bound form.
     *
     * @return form.
     */
    public final Form getScene() {
        return scene;
    }

    /**
     * Binds form to update.
     * Called when we move to the new form.
     *
     * @param f appeared form.
     */
    public final void bindForm(Form f) {
        // null unbinds. A non-null form is marked pendingOpen and given this screen as owner.
        scene = f;
        if (scene != null) {
            scene.pendingOpen = true;
            scene.setOwnerContainer(this);
        }
    }

    /**
     * Returns the topmost form of the chain that starts at the bound form.
     *
     * @return form or null.
     */
    public final Form getTopScene() {
        return scene != null ? scene.getTopmost() : null;
    }

    /**
     * Always returns null.
     *
     * @return nothing.
     */
    public final Activatable copy() {
        return null;
    }

    /**
     * Sets the form's active state and pauses the screen when inactive.
     */
    public final void setActive(boolean b) {
        // paused follows !b even with no bound form. Form's active state is static, so it is
        // shared by all forms.
        if (scene != null) {
            Form.setActive(b);
        }
        paused = !b;
    }

    public final boolean canProceed() {
        return !(scene != null && !Form.isActive() || paused);
    }

    public final Form findChild(String name) {
        if (scene != null) {
            return scene.findForm(name);
        }
        return null;
    }

    public final Form findSceneByName(String name) {
        if (scene != null) {
            // The bound form is matched first, then its siblings. When a form is bound, a null
            // name throws NullPointerException.
            return name.equals(scene.getName()) ? scene : scene.findSibling(name);
        }
        return null;
    }
}
