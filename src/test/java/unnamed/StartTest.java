package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import main.GameCanvas;
import main.GameMIDlet;

class StartTest {
    @Test
    void midletShowsTheCanvasAndTheLoopAdvancesTheClock() throws Exception {
        Emulator.setUp();
        GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) Thread.sleep(50);
        assertSame(GameCanvas.instance, display.getCurrent());
        long first = GameScreen.clock;
        Thread.sleep(500);
        assertTrue(GameScreen.clock > first);
        assertTrue(GameCanvas.lastRequestTime > 0, "the client polls the server");
    }
}
