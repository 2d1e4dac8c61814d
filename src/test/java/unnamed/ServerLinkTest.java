/*
 * Tests the link to the game server against a local HttpServer, which answers with fixed bytes.
 * For each request it records the path, the X-Online-Host header and the body read as ISO-8859-1.
 * The tests cover the packet sender posting the queue and feeding the reply back, the gateway
 * mode, and dropping a WML reply after three tries. They also cover the reading of login, map,
 * player and tile sheet packets built by Wire.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import main.GameCanvas;
import main.Utils;

class ServerLinkTest {
    private HttpServer server;
    /**
     * Filled on the server's own thread and read by the tests; Vector's methods are synchronized.
     */
    private final Vector requests = new Vector();

    /** A local server that records each request and answers with reply. */
    private String serve(final byte[] reply) throws Exception {
        Emulator.setUp();
        // Port 0 lets the system pick a free port, which goes back in the host:port string.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            requests.addElement(new String[]{exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-Online-Host"), body.toString("ISO-8859-1")});
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static HttpFetcher fetch(String url, byte[] post, int mode) throws Exception {
        HttpFetcher fetcher = new HttpFetcher(url, post, (byte) mode);
        fetcher.startFetch();
        // join waits at most ten seconds for the fetch to end.
        fetcher.join(10000);
        return fetcher;
    }

    @Test
    void theSenderPostsTheQueueDirectlyAndHandsTheReplyOn() throws Exception {
        Wire reply = new Wire();
        // The reply is a packet of type 0x3001009 carrying 40 and 56, which the test expects to
        // become the player's x and y.
        reply.begin(0x3001009).writeInt(40);
        reply.writeInt(56);
        GameEngine.serverUrl = "http://" + serve(reply.bytes()) + "/game";
        GameEngine.netMode = 1;
        GameCanvas.netConnection.send(0x1000000, "abc");
        // Up to 100 rounds, 50 ms apart, about five seconds, until the reply has moved the player
        // to x 40.
        for (int i = 0; i < 100 && PlayerCharacter.getInstance().getX() != 40; i++) {
            GameEngine.sendPackets(Emulator.canvas());
            Thread.sleep(50);
        }
        assertEquals(56, PlayerCharacter.getInstance().getY());
        assertTrue(((String[]) requests.elementAt(0))[2].endsWith("abc"));
        // In direct mode no X-Online-Host header is sent.
        assertNull(((String[]) requests.elementAt(0))[1]);
        // With lastRequestTime moved back a second, the next round sends a poll with an empty
        // body.
        GameCanvas.lastRequestTime -= 1000; // a second without a request
        for (int i = 0; i < 100 && requests.size() < 2; i++) {
            GameEngine.sendPackets(Emulator.canvas());
            Thread.sleep(50);
        }
        assertEquals("", ((String[]) requests.elementAt(1))[2], "an empty poll");
    }

    @Test
    void gatewayModeGoesToTheGatewayWithTheHostHeader() throws Exception {
        // gateway holds the local server's host:port; in mode 0 the request goes there, keeping
        // the path and putting the real host in X-Online-Host.
        HttpFetcher.gateway = serve("ok".getBytes());
        HttpFetcher fetcher = fetch("http://game.example:9000/path/game", "x".getBytes(), 0);
        assertEquals(1, fetcher.getStatus());
        String[] request = (String[]) requests.elementAt(0);
        assertEquals("/path/game", request[0]);
        assertEquals("game.example:9000", request[1]);
    }

    @Test
    void aWmlReplyIsDiscardedAndAfterThreeTriesTheStatusIsFailed() throws Exception {
        String host = serve("<html><wml>gateway page</wml>".getBytes());
        // In mode 1 a reply starting with <html><wml> must end as status 2 with no result, after
        // exactly three requests.
        HttpFetcher fetcher = fetch("http://" + host + "/game", new byte[0], 1);
        assertEquals(2, fetcher.getStatus());
        assertNull(fetcher.getResult());
        assertEquals(3, requests.size());
    }

    @Test
    void loginMapAndPlayerStateAreHandedToTheirReaders() throws Exception {
        serve(new byte[0]);
        Emulator.canvas();
        Wire w = new Wire().login("村");
        // Login with only a loading text: gameState stays 3, and Utils' private text field, read
        // by reflection, holds that text.
        w.begin(0x2001014).writeUTF("进入村...");
        w.send();
        Emulator.frame();
        assertEquals(3, GameCanvas.gameState, "the loading screen stays until the map has come");
        java.lang.reflect.Field text = Utils.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("进入村...", text.get(null), "the text it shows");
        new Wire()
                .player(77, 5 * 16 + 8, 3 * 16 + 8, 50, Wire.skill("攻击", 1, 1000, 0, true, 0, 40), Wire.skill("火球", 1, 3000, 0, true, 10, 80))
                .map("村", new String[]{"##########", "#........#", "#........#", "#........#", "#........#", "##########"},
                        new int[]{7, 2, 3, 1})
                .send();
        // The map is 10 by 6, so a tile at column 10, at row 6 or on layer 3 is out of range and
        // gives -1.
        assertEquals(10, TileMap.mapWidth);
        assertEquals(6, TileMap.mapHeight);
        assertEquals(-1, TileRenderer.getTileIndex(0, 10, 1), "no tile past the right edge");
        assertEquals(-1, TileRenderer.getTileFlags(0, 0, 6), "nor past the bottom");
        assertEquals(-1, TileRenderer.getTileFlags(3, 0, 0), "nor on a layer that is not there");
        assertEquals(1, TileMap.zones.length);
        // The zone array sent with the map is kept as given.
        assertArrayEquals(new int[]{7, 2, 3, 1}, TileMap.zones[0]);
        PlayerCharacter player = PlayerCharacter.getInstance();
        assertEquals(77, player.id);
        assertEquals(5 * 16 + 8, player.getX());
        assertEquals(3 * 16 + 8, player.getY());
        assertEquals(2, PlayerCharacter.getSkills().length);
        assertSame(player, ActorRegistry.findById(77));
        assertTrue(PacketHandler.spriteLoaded);
    }

    @Test
    void aTileSheetSentOnceIsKeptInRmsForALaterMap() throws Exception {
        serve(new byte[0]);
        Emulator.canvas();
        byte[] sheet = Utils.readResource("/tiles.bsprite");
        Wire w = new Wire();
        // A sheet packet holds the length, the bytes, then the name cave and an empty string.
        w.begin(0x2001007).writeInt(sheet.length);
        w.write(sheet);
        w.writeUTF("cave");
        w.writeUTF("");
        w.login("村").player(77, 24, 24, 50, Wire.skill("攻击", 1, 1000, 0, true, 0, 40))
                .map("村", new String[]{"#####", "#...#", "#...#", "#####"}).send();
        // The first map still uses tiles; the second, which names cave, must find the sheet sent
        // before and be 6 wide.
        assertEquals("tiles", TileMap.mapName);
        new Wire().map("洞", new String[]{"######", "#....#", "######"}, "cave", false).send();
        assertEquals("cave", TileMap.mapName);
        assertEquals(6, TileMap.mapWidth);
    }
}
