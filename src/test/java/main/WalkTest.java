/*
 * Checks walking in a small walled room through the emulator: path finding, key steps that bump
 * into walls, taps that walk to a tile, paths sent by the server, and zone rectangles that send an
 * enter-zone packet. Each test logs in at tile (6,2) with a pet and two zones and starts with no
 * queued packets or messages. A cell number is column · mapHeight + row, so cell / mapHeight gives
 * the column and cell % mapHeight the row.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.ActorRegistry;
import unnamed.FrameClock;
import unnamed.Emulator;
import unnamed.PlayerCharacter;
import unnamed.Segment;
import unnamed.TileMap;
import unnamed.TileRenderer;
import unnamed.Wire;

class WalkTest {
    /**
     * Rows top to bottom, twelve columns each; '#' is a wall. SkillsTest uses the same room.
     */
    static final String[] ROOM = {
        "############",
        "#..........#",
        "#....#.....#",
        "#....#..####",
        "#....#..#..#",
        "#.......#..#",
        "#.......####",
        "############"};
    PlayerCharacter player;

    @BeforeEach
    void enter() throws Exception {
        Emulator.canvas();
        // The player starts centred on tile (6,2): 6·16+8 = 104 and 2·16+8 = 40 pixels.
        new Wire().login("村").player(7, 6 * 16 + 8, 2 * 16 + 8, 100, Wire.skill("攻击", 1, 1000, 0, true, 0, 40))
                .map("村", ROOM, new int[]{1, 6, 1, 1}, new int[]{9, 1, 2, 1}).pet(7).send();
        player = PlayerCharacter.getInstance();
        GameCanvas.messages.removeAllElements();
        GameCanvas.setSubState((byte) 0); // out of the zone that a test entered, its packets gone
        Emulator.sent();
    }

    @Test
    void findPathGoesAroundTheWall() {
        // The wall in column 5 blocks rows 2 to 4, so from (2,2) to (7,2) the way over row 1 takes
        // 7 steps and the way under, through row 5, takes 11.
        Vector path = TileMap.findPath(2, 2, 7, 2);
        int mapHeight = TileMap.mapHeight;
        // The path is stored goal first, so the loop below walks it backwards from the start.
        assertEquals(7 * mapHeight + 2, ((Segment) path.firstElement()).weight);
        int previous = 2 * mapHeight + 2;
        for (int i = path.size() - 1; i >= 0; i--) {
            int cell = ((Segment) path.elementAt(i)).weight;
            assertTrue(TileMap.isTileOpen(cell / mapHeight, cell % mapHeight), "open " + cell);
            int d = Math.abs(cell / mapHeight - previous / mapHeight) + Math.abs(cell % mapHeight - previous % mapHeight);
            assertEquals(1, d, "steps are adjacent");
            previous = cell;
        }
        assertEquals(7, path.size(), "the shortest way around, over row 1");
        // A path to the start tile still holds that one tile.
        assertEquals(1, TileMap.findPath(2, 2, 2, 2).size(), "to the tile it starts on");
    }

    @Test
    void anUnreachableTileGivesNoPathAndATooFarMessage() {
        // Column 10, row 4 lies in the walled pocket on the right, so no path exists.
        assertEquals(0, TileMap.findPath(2, 2, 10, 4).size());
        assertEquals(1, GameCanvas.messages.size());
        String text = (String) ((Object[]) GameCanvas.messages.elementAt(0))[0];
        // The text is one of several, and the check only needs it to appear inside this
        // concatenation.
        assertTrue("路太远,无法到达 你去买个传送符吧！ 你确定你没指错路？ 走的人多了就有路，看来这没人走。".indexOf(text) >= 0, text);
    }

    @Test
    void aKeyStepIntoAWallIsUndoneAndAFreeStepMoves() {
        GameCanvas canvas = GameCanvas.instance;
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        // Column 5 of row 2 is a wall, so the left step is undone and x stays 104.
        player.update();
        canvas.clearKeys();
        assertEquals(6 * 16 + 8, player.getX());
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        player.update();
        canvas.clearKeys();
        // One step moves 4 pixels; facing 3 follows the right key.
        assertEquals(6 * 16 + 8 + 4, player.getX());
        assertEquals(3, player.facing);
        player.moveToTile(4 * 16 + 8, 16 + 8); // along the top of a wall
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        player.update();
        canvas.clearKeys();
        assertEquals(4 * 16 + 8 + 4, player.getX());
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        player.update();
        canvas.clearKeys();
        assertEquals(16 - 4, TileRenderer.scrollX, "the view follows the step");
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertTrue(canvas.isKeyPressed((byte) 14), "fire, held, stays held with down");
        canvas.clearKeys();
    }

    @Test
    void anArrowKeyEndsAWalkToATappedTile() throws Exception {
        // Screen coordinates of tile (6,5): the tile centre minus the scroll.
        player.onPointerDown(6 * 16 + 8 - TileRenderer.scrollX, 5 * 16 + 8 - TileRenderer.scrollY);
        Emulator.frame();
        // One frame moves one 4-pixel step toward the tapped tile, from y 40 to 44.
        assertEquals(2 * 16 + 8 + 4, player.getY(), "the tap walks down");
        GameCanvas canvas = GameCanvas.instance;
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        Emulator.frame();
        canvas.clearKeys();
        Emulator.frames(30);
        assertEquals(2, player.height, "still on row 2");
    }

    @Test
    void aServerPathIsWalkedAndATapOnTheWayAsksToLeaveIt() throws Exception {
        int h = TileMap.mapHeight;
        // Cells of column 7, rows 2 to 4.
        new Wire().path(7 * h + 2, 7 * h + 3, 7 * h + 4).send();
        Emulator.frames(2);
        assertEquals(7, player.frame, "on the path's first cell");
        Emulator.sent();
        FrameClock.lastTime += 1000;
        player.update();
        assertEquals(0x3000000, Emulator.packets().readInt(), "the position once a second");
        player.onPointerDown(40, 40);
        GameCanvas canvas = GameCanvas.instance;
        // A tap while on a server path opens the stopLPath scene instead of walking; key 1
        // confirms and closes it.
        assertEquals("stopLPath", canvas.getScene().getName());
        canvas.keyPressed(Canvas.KEY_NUM1);
        Emulator.frame();
        assertNull(canvas.getScene());
        int y = player.getY();
        Emulator.frames(6);
        assertEquals(y, player.getY(), "stopped");
    }

    @Test
    void aServerPathToTheExitEndsInItsZone() throws Exception {
        int h = TileMap.mapHeight;
        // Columns 7 to 9 along row 1, ending on tile (9,1), which lies in the second zone.
        new Wire().path(7 * h + 1, 8 * h + 1, 9 * h + 1).send();
        Emulator.frames(40);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    void enteringAZoneSyncsThePositionAndAsksForTheZone() throws Exception {
        // 176 is the screen width: 104 − 88 = 16.
        assertEquals(6 * 16 + 8 - 176 / 2, TileRenderer.scrollX, "the camera centred on the player");
        Image shot = Emulator.frame();
        assertEquals(0x287828, Emulator.rgb(shot, 40, 40), "the map is drawn");
        assertEquals(0x466ee6, Emulator.rgb(shot, player.getX() - TileRenderer.scrollX, player.getY() - TileRenderer.scrollY - 8), "the player's sprite is drawn");
        assertNotNull(ActorRegistry.findById(0), "his pet, that came while he entered");
        player.moveToTile(9 * 16 + 8, 16 + 8);
        player.centerCamera();
        // Also 16: the map is 12·16 = 192 pixels wide, and the view stops at 192 − 176.
        assertEquals(12 * 16 - 176, TileRenderer.scrollX, "the camera stops at the map's right edge");
        player.update();
        assertEquals(1, GameCanvas.subState);
        DataInputStream sent = Emulator.packets();
        // Position packet: type, length, x 152, y 24, a facing byte; then the enter-zone packet
        // with length 1 and zone index 1.
        assertEquals(0x3000000, sent.readInt());
        sent.readInt();
        assertEquals(9 * 16 + 8, sent.readInt());
        assertEquals(16 + 8, sent.readInt());
        sent.readByte();
        assertEquals(0x2000001, sent.readInt());
        assertEquals(1, sent.readInt());
        assertEquals(1, sent.readByte(), "the second zone");
        // 0x2001002 from the server clears subState, allowing another zone entry.
        new Wire().begin(0x2001002).send();
        assertEquals(0, GameCanvas.subState, "the next zone can be entered");
        player.update();
        assertEquals(0, GameCanvas.subState, "not by standing in this one");
        // Stepping to column 8, outside the zone, and back to 9 enters again.
        for (int col = 8; col <= 9; col++) {
            player.moveToTile(col * 16 + 8, 16 + 8);
            player.centerCamera();
            player.update();
        }
        assertEquals(1, GameCanvas.subState, "but by stepping out and in again");
        new Wire().map("村", ROOM).pet(7).send();
        assertNotNull(ActorRegistry.findById(0), "his pet after the zone change");
        GameCanvas.gameState = 7; // the world map shows
        new Wire().map("村", ROOM).pet(7).send();
        GameCanvas.gameState = 4;
        assertNotNull(ActorRegistry.findById(0), "and after one while the world map shows");
    }
}
