/*
 * Shows one game canvas when the MIDlet starts or resumes, and stops its frame loop and packet
 * sender when the MIDlet is destroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: shows the game canvas.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // Made only once, so a resume after a pause keeps the same game state.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
