/*
 * Before each test, feeds the client a world map reply built with Wire, then drives the canvas
 * with key and pointer events, running one emulator frame between press and release. The tests
 * check the parsed place names and grid and the place chosen from TileMap.pendingMessage. They
 * also check that the direction keys pick a target place and that the soft keys open the menu or
 * close the map.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import main.GameCanvas;

class WorldMapTest {
    GameCanvas canvas;

    @BeforeEach
    void open() throws Exception {
        canvas = Emulator.canvas();
        // 野外 is index 1 of the names below, so the map opens with selectedIndex 1.
        TileMap.pendingMessage = "野外";
        Wire w = new Wire();
        w.begin(0x2001004).writeShort(1);
        w.writeUTF("东海");
        w.writeShort(250);
        w.writeShort(40);
        String[] names = {"新手村", "野外", "主城", "港口", "山谷"};
        // Place i lies at (xy[2i], xy[2i+1]); for example, 港口 is at (220, 140).
        int[] xy = {60, 60, 150, 80, 100, 150, 220, 140, 40, 190};
        w.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            w.writeUTF(names[i]);
            w.writeShort(xy[2 * i]);
            w.writeShort(xy[2 * i + 1]);
        }
        // The first short gives the outer size of tileMap (16) and the second the inner size (20),
        // as the first test asserts.
        w.writeShort(16);
        w.writeShort(20);
        byte[] tiles = new byte[16 * 20];
        java.util.Arrays.fill(tiles, (byte) 1);
        w.write(tiles);
        w.send();
    }

    /**
     * Holding the key across one frame lets the game loop see it pressed.
     */
    void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Emulator.frame();
        canvas.keyReleased(keyCode);
    }

    @Test
    void loadReadsThePlacesAndFindsThePlayersPlace() throws Exception {
        assertEquals(7, GameCanvas.gameState);
        assertEquals(5, WorldMap.pointNames.length);
        assertEquals("港口", WorldMap.pointNames[3]);
        assertEquals(1, WorldMap.selectedIndex);
        assertEquals(-1, WorldMap.targetIndex); // no way drawn before a key is pressed
        assertEquals(16, WorldMap.tileMap.length);
        assertEquals(20, WorldMap.tileMap[0].length);
        Image shot = Emulator.frame();
        assertEquals(0x1e4628, Emulator.rgb(shot, 8, 28 + 8), "a tile of the world map");
        press(-6);
        assertEquals("worldMenu", canvas.getScene().getName());
        press(Canvas.KEY_NUM1);
        assertEquals(4, GameCanvas.gameState, "its first line closes the map");
    }

    @Test
    void theKeysMoveToTheNearestPlaceThatWayAndTheSoftKeyCloses() throws Exception {
        // From 野外 at (150, 80), the places below are 主城 (100, 150), about 86 px away, 港口 (220,
        // 140), about 92, and 山谷 (40, 190), about 156, so 主城 (index 2) is expected.
        press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(2, WorldMap.targetIndex);
        // Gives the selection up to 40 frames to reach the target.
        for (int i = 0; i < 40 && WorldMap.selectedIndex != 2; i++) {
            Emulator.frame();
        }
        assertEquals(2, WorldMap.selectedIndex);
        // From 主城 at (100, 150), 野外 (150, 80) is about 86 px to the right and 港口 (220, 140) about
        // 120, so index 1 is expected.
        press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(1, WorldMap.targetIndex);
        Emulator.frames(40);
        press(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, WorldMap.targetIndex, "up: the only place above");
        Emulator.frames(40);
        press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(4, WorldMap.targetIndex, "left: the only place that way");
        canvas.pointerPressed(10, 215);
        assertNotNull(canvas.getScene(), "a tap on the left soft key opens the menu");
        assertEquals("worldMenu", canvas.getScene().getName());
        // Clears the opened menu so the next key reaches the world map again.
        canvas.resetScenes();
        press(-7);
        assertEquals(4, GameCanvas.gameState);
    }
}
