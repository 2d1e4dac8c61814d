/*
 * Tests the actors on a map. Before each test, Wire logs in to a walled 12 by 7 field with the
 * player, three monsters, two other players and a pet, and one frame runs. The tests then change
 * targets, tap on the map, and feed packets for hits, equipment, moves, removals, items and the
 * team. They check the actor registry, the frames drawn and the packets queued. Places are given
 * as column * 16 + 8 and row * 16 + 8, the middle of a 16-pixel tile, and a tap takes off
 * TileRenderer's scroll to turn a map place into a screen point.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import main.GameCanvas;

class OthersTest {
    /**
     * Twelve columns by seven rows, with # on the border and . inside.
     */
    static final String[] FIELD = {
        "############",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "#..........#",
        "############"};
    PlayerCharacter player;

    @BeforeEach
    void enter() throws Exception {
        Emulator.canvas();
        // The player, id 7, stands at column 5, row 3. The monsters are 20 at (7,3), 21 at (3,3)
        // and 22 at (8,4); the tests treat 21, built with false, as the NPC. 30 stands at (5,5)
        // and has a pet, and 31 is at (2,1).
        new Wire().login("村").player(7, 5 * 16 + 8, 3 * 16 + 8, 100, Wire.skill("攻击", 1, 1000, 0, true, 0, 40))
                .map("村", FIELD).sheet("npc")
                .monster(20, 7, 3, true).monster(21, 3, 3, false).monster(22, 8, 4, true)
                .other(30, 5, 5, 0).pet(30).other(31, 2, 1, 1).send();
        player = PlayerCharacter.getInstance();
        // counter is the name display mode, which the name test sets to 2 and 3; each test starts
        // it at 0.
        Sprite.counter = 0;
        Emulator.frame();
    }

    @Test
    void advanceTargetTakesTheNearestInTheFacingDirection() throws Exception {
        // Facing 3 is right, as the comment below reads it: 20 at column 7 is ahead on row 3,
        // while facing 2 finds 21 at column 3.
        player.setFacing((byte) 3);
        ActorRegistry.setTarget(player, false);
        assertTrue(ActorRegistry.advanceTarget());
        assertEquals(20, ActorRegistry.currentTarget.id);
        player.setFacing((byte) 2);
        ActorRegistry.setTarget(player, false);
        ActorRegistry.advanceTarget();
        assertEquals(21, ActorRegistry.currentTarget.id);
        // 23 at column 4 is one tile away but behind, and 24 at (6,4) is off row 3, so 20, two
        // tiles ahead, must be taken again.
        new Wire().monster(23, 4, 3, true).monster(24, 6, 4, true).send(); // nearer, but behind when facing right; 24 nearer, but off the facing line
        player.setFacing((byte) 3);
        ActorRegistry.setTarget(player, false);
        ActorRegistry.advanceTarget();
        assertEquals(20, ActorRegistry.currentTarget.id);
        // The tap is at the middle of 22's tile, (8,4), turned into screen terms.
        player.onPointerDown(8 * 16 + 8 - TileRenderer.scrollX, 4 * 16 + 8 - TileRenderer.scrollY);
        assertEquals(22, ActorRegistry.currentTarget.id, "a tap targets");
        // # is pressed and the player's update reads it, moving the target off 22.
        GameCanvas.instance.keyPressed(Canvas.KEY_POUND);
        player.update();
        assertNotEquals(22, ActorRegistry.currentTarget.id, "# moves on");
    }

    @Test
    void aTapOnTheTargetOpensThePlayersMenuOrTalksToTheNpc() throws Exception {
        ActorRegistry.setTarget((GameCharacter) ActorRegistry.findById(30), false);
        // Tapping the player 30, who is already the target, opens a page titled 玩家 rather than
        // targeting again.
        player.onPointerDown(5 * 16 + 8 - TileRenderer.scrollX, 5 * 16 + 8 - TileRenderer.scrollY);
        assertEquals("玩家", GameCanvas.instance.getScene().title, "the menu of a player of the same side");
        Emulator.sent();
        // Key 1 on that page sends a command packet holding 0x1000000, an int the test skips, then
        // team:30.
        GameCanvas.instance.keyPressed(Canvas.KEY_NUM1);
        Emulator.frame();
        DataInputStream sent = Emulator.packets();
        assertEquals(0x1000000, sent.readInt());
        sent.readInt();
        assertEquals("team:30", sent.readUTF(), "its commands name the player");
        GameCanvas.instance.resetScenes();
        Emulator.sent();
        // Tapping the targeted NPC 21 sends a packet of type 0xc000001 whose long, after the
        // skipped int, is 21.
        ActorRegistry.setTarget((GameCharacter) ActorRegistry.findById(21), false);
        player.onPointerDown(3 * 16 + 8 - TileRenderer.scrollX, 3 * 16 + 8 - TileRenderer.scrollY);
        sent = Emulator.packets();
        assertEquals(0xc000001, sent.readInt(), "talk to the NPC");
        sent.readInt();
        assertEquals(21, sent.readLong());
    }

    @Test
    void aHitPutsItsDamageNumberOverTheMonster() throws Exception {
        // A hit of 12 on monster 20 fills its first popup slot, and the pixel at (120,106) of the
        // next frame must have the colour the test expects of that number.
        new Wire().hit(20, 12, 38, 0, 0).send();
        assertEquals(12, ((GameCharacter) ActorRegistry.findById(20)).popupValues[0]);
        assertEquals(0x96783c, Emulator.rgb(Emulator.frame(), 120, 106), "the number drawn over the monster");
        // A second hit while the first number is still up leaves slot 0 holding 12.
        new Wire().hit(20, 5, 33, 0, 0).send();
        assertEquals(12, ((GameCharacter) ActorRegistry.findById(20)).popupValues[0], "the next number goes beside it");
    }

    @Test
    void theNameDisplayModesHideOthersPetsThenPlayersOutsideTheTeam() throws Exception {
        Sprite pet = null;
        // The pet is found as the actor of kind 9; if there were several, the last one found would
        // be kept.
        for (int i = 0; i < ActorRegistry.size(); i++) {
            if (ActorRegistry.get(i).kind == 9) {
                pet = ActorRegistry.get(i);
            }
        }
        assertTrue(pet.visible);
        // The player gets a pet of his own, so mode 2 can be seen to hide only the pets of others.
        new Wire().pet(7).send();
        Sprite.counter = 2;
        ActorRegistry.refresh();
        assertFalse(pet.visible);
        assertTrue(player.sprite.visible, "the player's own pet stays");
        ActorRegistry.remove(player.sprite);
        player.sprite = null;
        assertTrue(ActorRegistry.findById(31).visible);
        // 30 is added to the player's targets, so in mode 3 only 31 is hidden, while 30, monster
        // 20 and NPC 21 stay visible.
        player.addTarget((GameCharacter) ActorRegistry.findById(30));
        Sprite.counter = 3;
        ActorRegistry.refresh();
        assertFalse(ActorRegistry.findById(31).visible);
        assertTrue(ActorRegistry.findById(30).visible);
        assertTrue(ActorRegistry.findById(20).visible);
        assertTrue(ActorRegistry.findById(21).visible, "the NPC");
    }

    @Test
    void anEquipmentPacketDressesTheCharacter() throws Exception {
        Wire w = new Wire();
        w.begin(0x3001007).writeLong(30);
        // Eleven stats, with 401 as entry 7; frames[5] of 30 must then draw in the colour
        // SpritesTest expects of sprite 401.
        for (short stat : new short[]{0, 7, -1, -1, -1, -1, -1, 401, -1, -1, -1}) {
            w.writeShort(stat);
        }
        w.send();
        assertEquals(0xF07800, SpritesTest.colour(((OtherPlayer) ActorRegistry.findById(30)).frames[5][0]));
    }

    @Test
    void aSecondStateOfAnActorReplacesIt() throws Exception {
        int size = ActorRegistry.size();
        // The same id 20 comes again, now at (8,5): the registry keeps its size and the actor
        // takes the new state, its frame field reading 8.
        new Wire().monster(20, 8, 5, true).send();
        assertEquals(size, ActorRegistry.size());
        assertEquals(8, ActorRegistry.findById(20).frame);
    }

    @Test
    void aCharacterMovesWithItsPetAndARemovalTakesThemAndTheTargetAway() throws Exception {
        Wire w = new Wire();
        w.begin(0x3001005).writeLong(30);
        w.writeShort(5); // row, column
        w.writeShort(8);
        w.send();
        // Thirty frames give the walk from column 5 to column 8 time to end; the pet then stands
        // 10 pixels left of its owner and plays frame 4 + 3, which the test takes as walking
        // right.
        Emulator.frames(30);
        GameCharacter owner = (GameCharacter) ActorRegistry.findById(30);
        assertEquals(8, owner.frame);
        assertEquals(owner.getX() - 10, owner.sprite.getX(), "the pet follows");
        assertEquals(4 + 3, owner.sprite.getOwner().getFrame(), "walking right, as its owner did");
        ActorRegistry.setTarget((GameCharacter) ActorRegistry.findById(22), false);
        w = new Wire();
        // Removing 22, the current target, clears currentTarget.
        w.begin(0x3001006).writeLong(22);
        w.send();
        assertNull(ActorRegistry.currentTarget);
        w = new Wire();
        // Removing 30 must also take its pet away; 22, removed just before, is not found any more.
        w.begin(0x3001006).writeLong(30);
        w.send();
        assertNull(ActorRegistry.findById(22));
        ActorRegistry.selectNext(); // # before the next frame targets the player again
        assertNotNull(ActorRegistry.currentTarget);
        for (int i = 0; i < ActorRegistry.size(); i++) {
            assertNotEquals(9, ActorRegistry.get(i).kind, "the pet left with its owner");
        }
    }

    @Test
    void anItemUnderThePlayerIsPickedUpWithFireAndAnotherWithATap() throws Exception {
        Wire w = new Wire();
        for (int id = 40; id <= 41; id++) {
            // Each item packet holds the id, x and y as tile-centre pixels, a name and a short. 40
            // lies under the player at (5,3) and 41 at (9,2).
            w.begin(0x3001004).writeLong(id);
            w.writeInt((id == 40 ? 5 : 9) * 16 + 8);
            w.writeInt((id == 40 ? 3 : 2) * 16 + 8);
            w.writeUTF("药");
            w.writeShort(1);
        }
        w.send();
        Emulator.frame();
        Emulator.sent();
        GameCharacter target = ActorRegistry.currentTarget;
        // Fire on the item under the player picks it up and leaves the target as it was.
        GameCanvas.instance.keyPressed(GameCanvas.instance.getKeyCode(Canvas.FIRE));
        Emulator.frame();
        assertSame(target, ActorRegistry.currentTarget, "fire picks up, and targets nothing");
        player.onPointerDown(9 * 16 + 8 - TileRenderer.scrollX, 2 * 16 + 8 - TileRenderer.scrollY);
        DataInputStream sent = Emulator.packets();
        // Both pickups queue a 0x6000018 packet, fire's first then the tap's, each carrying the
        // item's id.
        for (int id = 40; id <= 41; id++) {
            assertEquals(0x6000018, sent.readInt());
            sent.readInt();
            assertEquals(id, sent.readLong());
        }
    }

    @Test
    void aTeamPacketPutsTheMemberOnTheTeamPageAndALeavingOneTakesHimOff() throws Exception {
        Wire w = new Wire();
        // A team packet holds a boolean, true here to join, then the member's id.
        w.begin(0xa001000).writeBoolean(true);
        w.writeLong(30);
        w.send();
        // The page built for team must name the member 侠30 and link to r1:team:30.
        String page = player.buildTargetForm("team");
        assertTrue(page.indexOf("侠30") > 0 && page.indexOf("r1:team:30'") > 0, "the page's link names the member and his id");
        Image shot = Emulator.frame();
        // The bar's y starts at 46 and moves down 11 pixels for each step of getInfoOffset.
        assertEquals(0xE03030, Emulator.rgb(shot, 10, 34 + 12 + player.getInfoOffset() * 11), "the member's life bar");
        // 71 in the first shortcut slot, which key 1 fires, must target the first team member.
        player.skillSlots[0][0] = 71;
        GameCanvas.instance.keyPressed(Canvas.KEY_NUM1);
        Emulator.frame();
        assertEquals(30, ActorRegistry.currentTarget.id, "shortcut 71 targets the first member");
        w = new Wire();
        // false takes 30 off the team again, leaving the player no targets.
        w.begin(0xa001000).writeBoolean(false);
        w.writeLong(30);
        w.send();
        assertFalse(player.hasTargets());
    }
}
