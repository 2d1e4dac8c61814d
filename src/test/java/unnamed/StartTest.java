/*
 * Starts the MIDlet in the emulator against a local HTTP server that counts requests and answers
 * each with an empty 200. It checks that the display shows the game canvas, that GameScreen.clock
 * advances and that polls reach the server. After destroyApp it checks that neither the clock nor
 * the poll count moves, so the loop and its polling end with the MIDlet.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import main.GameCanvas;
import main.GameMIDlet;

class StartTest {
    @Test
    void midletShowsTheCanvasAndTheLoopAdvancesTheClock() throws Exception {
        Emulator.setUp();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array, because the handler lambda cannot assign a captured local.
        int[] polls = new int[1];
        server.createContext("/", exchange -> {
            polls[0]++;
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        HttpFetcher.gateway = "127.0.0.1:" + server.getAddress().getPort(); // no JAD here: not the default gateway
        GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Display display = Display.getDisplay(midlet);
        // Waits at most 100 × 50 ms = 5 s for startApp to set the current displayable.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) Thread.sleep(50);
        assertSame(GameCanvas.instance, display.getCurrent());
        long first = GameScreen.clock;
        Thread.sleep(500);
        assertTrue(GameScreen.clock > first);
        assertTrue(GameCanvas.lastRequestTime > 0 && polls[0] > 0, "the client polls the server");
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        Thread.sleep(300);
        long last = GameScreen.clock;
        int polled = polls[0];
        Thread.sleep(1500);
        assertEquals(last, GameScreen.clock, "the destroyed MIDlet's loop has ended");
        assertEquals(polled, polls[0], "and so have its polls");
        server.stop(0);
    }
}
