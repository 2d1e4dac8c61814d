/*
 * Drives the skill rules end to end through the emulator: each test starts from a login with six
 * skills and three monsters in the walk test's room, presses number keys or fire, then reads the
 * packets the game queued and the last message it shows. FrameClock.lastTime and GameScreen.clock
 * are pushed forward by hand to pass cool-downs and cast times. Messages are checked by their
 * exact text, for example 技能冷却时间未到！ while a cool-down still runs.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.ActorRegistry;
import unnamed.FrameClock;
import unnamed.Emulator;
import unnamed.GameScreen;
import unnamed.GameCharacter;
import unnamed.Npc;
import unnamed.PlayerCharacter;
import unnamed.Record;
import unnamed.Wire;

class SkillsTest {
    /**
     * Static, so every setup starts the clock a minute after the previous one and it never runs
     * back between tests.
     */
    static long now = 100000;
    PlayerCharacter player;
    GameCanvas canvas;

    @BeforeEach
    void enter() throws Exception {
        canvas = Emulator.canvas();
        FrameClock.lastTime = now += 60000;
        // Skill 3 needs power 500, skill 4 is at level 0 and skill 5 carries a direction 9;
        // eachRuleThatFailsSaysWhy relies on these to reach the mana, condition and equipment
        // messages.
        new Wire().login("村").player(7, 3 * 16 + 8, 3 * 16 + 8, 100,
                        Wire.skill("攻击", 1, 1000, 0, true, 0, 40),
                        Wire.skill("火球", 1, 3000, 0, true, 10, 80),
                        Wire.skill("治疗", 1, 4000, 1500, false, 15, 0),
                        Wire.skill("雷击", 1, 5000, 0, true, 500, 80),
                        Wire.skill("未学", 0, 1000, 0, true, 0, 80),
                        Wire.skill("剑气", 1, 1000, 0, true, 0, 80, 9))
                .map("村", WalkTest.ROOM).sheet("npc")
                .monster(20, 5, 3, true).monster(21, 3, 5, false).monster(22, 9, 1, true).send();
        player = PlayerCharacter.getInstance();
        Wire bar = new Wire();
        bar.begin(0x3001008).write(new byte[]{0, 1, 2, 3, 4, 5, -1, -1, 4, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1, -1});
        bar.send();
        // One frame settles the login, then queued packets and messages are drained so each test
        // sees only its own.
        Emulator.frame();
        Emulator.sent();
        GameCanvas.messages.removeAllElements();
    }

    /** Presses the number key of the slot and runs a frame. */
    String use(int slot) throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM1 + slot);
        Emulator.frame();
        canvas.clearKeys();
        // null means the key showed no message; otherwise the text of the newest one.
        return GameCanvas.messages.size() == 0 ? null
                : (String) ((Object[]) GameCanvas.messages.lastElement())[0];
    }

    void target(long id) {
        ActorRegistry.setTarget((GameCharacter) ActorRegistry.findById(id), false);
    }

    @Test
    void aSkillOnAHostileTargetInRangeIsSentThenCoolsDown() throws Exception {
        target(20);
        assertNull(use(1));
        DataInputStream sent = Emulator.packets();
        assertEquals(0x7000004, sent.readInt());
        sent.skipBytes(sent.readInt());
        assertEquals(0x7000001, sent.readInt());
        // 9 bytes: a skill byte and the target's long id, as NetConnection writes them for this
        // type.
        assertEquals(9, sent.readInt());
        assertEquals(1, sent.readByte());
        assertEquals(20, sent.readLong());
        assertEquals("技能冷却时间未到！", use(0), "the global cool-down");
        assertEquals("技能冷却时间未到！", use(1));
        // 1.5 s later the global cool-down is over but skill 1's 3000 ms one is not, so nothing is
        // sent.
        FrameClock.lastTime += 1500;
        use(1);
        assertEquals(0, Emulator.sent().length, "its own 3 s cool-down");
        player.moveToTile(6 * 16 + 8, 16 + 8);
        player.centerCamera();
        target(22);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE)); // three tiles away: out of reach
        Emulator.frame();
        canvas.clearKeys();
        Emulator.frames(10);
        sent = Emulator.packets();
        // Walking queues position packets first; whole packets are skipped until the skill one.
        while (sent.readInt() != 0x7000001) {
            sent.skipBytes(sent.readInt());
        }
        sent.readInt();
        assertEquals(0, sent.readByte(), "fire walks to the target, then its basic attack");
        FrameClock.lastTime += 2001;
        Emulator.frame();
        assertEquals(0x7000001, Emulator.packets().readInt(), "auto-fight attacks again");
        FrameClock.frameStep = 200; // the attack's pose plays out
        Emulator.frames(20);
        FrameClock.frameStep = 0;
        int x = player.getX();
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Emulator.frame();
        canvas.clearKeys();
        assertEquals(x - 4, player.getX(), "then a key walks again");
        canvas.keyPressed(Canvas.KEY_NUM9);
        Emulator.frame();
        canvas.clearKeys();
        assertFalse(player.autoFight, "key 9 ends auto-fight");
    }

    @Test
    void keyZeroSlidesTheBarToTheNextOfItsThreeTabs() throws Exception {
        String[] says = {"使用技能条件不满足!", "当前装备不满足！", null};
        target(20);
        Wire bar = new Wire();
        bar.begin(0x3001008).write(new byte[]{0, -1, 2, 3, 4, 5, -1, -1, 4, 4, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1, -1});
        bar.send();
        for (int i = 0; i < 3; i++) {
            Image shot = Emulator.frame();
            // Compares two pixels 20 apart on the bar row; only tab 1 is expected to draw them the
            // same.
            assertEquals(i == 1, Emulator.rgb(shot, 52, 205) == Emulator.rgb(shot, 72, 205), "slot 2 of tab " + i);
            GameCanvas.messages.removeAllElements();
            canvas.keyPressed(Canvas.KEY_NUM0);
            Emulator.frame();
            canvas.clearKeys();
            // Eight more frames let the slide finish before slot 0 is used.
            Emulator.frames(8);
            // The presses go to tab 1, tab 2, then back to tab 0, whose slot 0 skill is usable on
            // monster 20 and shows nothing.
            assertEquals(says[i], use(0));
        }
    }

    @Test
    void theMountPacketMountsAndResumesThenASkillAsksToGetOff() throws Exception {
        canvas.setActive(false); // as the mount key left it
        Wire w = new Wire();
        w.begin(0x17001000).writeBoolean(true);
        w.send();
        assertFalse(GameScreen.getPaused());
        target(20);
        use(1);
        // A skill while mounted queues 0x17000000 as its first packet.
        assertEquals(0x17000000, Emulator.packets().readInt());
    }

    @Test
    void aMessageIsShownAndTheReplyKeyAnswersItsSender() throws Exception {
        Wire w = new Wire();
        w.begin(0x1001001).writeUTF("你好");
        // The byte 0 and the sender's name follow the text; the name is what the reply later
        // sends.
        w.writeByte(0);
        w.writeUTF("李逍遥");
        w.send();
        // Puts action 51, the reply key, into slot 6 of tab 0.
        player.skillSlots[0][6] = 51;
        assertEquals("你好", use(6));
        DataInputStream sent = Emulator.packets();
        // The reply carries the sender's name as one UTF string after type and length.
        assertEquals(0x2000000e, sent.readInt());
        sent.readInt();
        assertEquals("李逍遥", sent.readUTF());
    }

    @Test
    void lootAllSendsItsModeAndItsCoolDownPacketHoldsTheKey() throws Exception {
        player.skillSlots[0][6] = 61;
        use(6);
        DataInputStream sent = Emulator.packets();
        // Skips the type and length ints, 4 bytes each.
        sent.skipBytes(8);
        assertEquals(1, sent.readByte(), "mode 1: all");
        // A server cool-down of 5000 ms for key 1; 3000 ms later the loot key still sends nothing.
        new Wire().cooldown(1, 5000).send();
        FrameClock.lastTime += 3000;
        use(6);
        assertEquals(0, Emulator.sent().length, "5 s");
    }

    @Test
    void fireOnAGatheringPointGathersItAfterASecond() throws Exception {
        ((Npc) ActorRegistry.findById(21)).effectType = 5;
        target(21);
        player.setFacing((byte) 1);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Emulator.frame();
        canvas.clearKeys();
        // Moves GameScreen.clock a second ahead so the gather completes on the next frame.
        GameScreen.clock = System.currentTimeMillis() + 1000;
        Emulator.frame();
        DataInputStream sent = Emulator.packets();
        assertEquals(0x8000005, sent.readInt());
        sent.readInt();
        assertEquals(21, sent.readLong());
        Emulator.frame();
        assertEquals(0, Emulator.sent().length, "once");
    }

    @Test
    void eachRuleThatFailsSaysWhy() throws Exception {
        target(20);
        // Taps x = 35 + 3·20 + 5 = 100, y = 204, reaching skill 3, which needs power 500 and is
        // refused with the mana message.
        player.onPointerDown(35 + 3 * 20 + 5, 220 - 16);
        assertEquals("当前法力值不足！", ((Object[]) GameCanvas.messages.lastElement())[0]);
        assertEquals("使用技能条件不满足!", use(4));
        assertEquals("当前装备不满足！", use(5));
        target(21);
        // Monster 21 was spawned with false and is refused as a target.
        assertEquals("当前目标不合法！", use(1));
        target(22);
        // Monster 22 stands on tile (9,1), six columns and two rows from the player on (3,3), out
        // of skill 1's reach.
        assertEquals("目标不在攻击范围内!", use(1));
        assertEquals(0, Emulator.sent().length);
    }

    @Test
    void aTimedCastShowsItsBarAndLandsWhenItsTimeIsUp() throws Exception {
        assertNull(use(2));
        // State 100 marks the cast in progress; 0 is idle again.
        assertEquals(100, player.state);
        assertEquals(0xb97b49, Emulator.rgb(Emulator.frame(), 88, 61), "the cast bar");
        assertEquals("技能在\u5464唱中!", use(2));
        hit(100, 0); // the answer to an attack still on its way
        assertEquals(100, player.state);
        Emulator.sent();
        // Both clocks advance by the 1500 in skill 2's tuple, which lands the cast on the next
        // frame.
        GameScreen.clock += 1500;
        FrameClock.lastTime += 1500;
        Emulator.frame();
        assertEquals(0, player.state);
        DataInputStream sent = Emulator.packets();
        assertEquals(0x7000001, sent.readInt());
        sent.readInt();
        assertEquals(2, sent.readByte());
    }

    void hit(int hp, int state) throws Exception {
        // Server hit on actor 7, the player, setting its life to hp; state 2 is used for the
        // killing hit below.
        new Wire().hit(7, 0, hp, 100, state).send();
    }

    @Test
    void aKillingHitOpensTheDeathPageAndARevivalClosesIt() throws Exception {
        player.skillSlots[0][6] = 61;
        new Wire().cooldown(1, 5000).send();
        hit(0, 2);
        Emulator.frame();
        assertEquals(0, player.life);
        assertNotNull(canvas.findSceneByName("death"));
        hit(60, 0);
        assertEquals(60, player.life);
        assertNull(canvas.findSceneByName("death"));
        // 2000 ms is well short of the 5000 ms cool-down, so a sent loot packet proves the revival
        // cleared it.
        FrameClock.lastTime += 2000;
        use(6);
        DataInputStream sent = Emulator.packets();
        assertTrue(sent.available() > 0, "the revival ended the 5 s cool-down");
        assertEquals(0x6000019, sent.readInt());
    }

    @Test
    void movingCancelsATimedCast() throws Exception {
        use(2);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        Emulator.frame();
        canvas.clearKeys();
        assertEquals(0, player.state);
        // Drains what the move sent, so only a late cast would show below.
        Emulator.sent();
        GameScreen.clock += 1500;
        FrameClock.lastTime += 1500;
        Emulator.frame();
        assertEquals(0, Emulator.sent().length);
    }

    @Test
    void loadSkillDataReadsADeflatedTableAndLinksChildren() throws Exception {
        byte[] child = Wire.skill("子", 1, 2000, 0, true, 7, 60, 9);
        child[2 + 3 + 2 + 3] = 0; // the parent index, after the title, the description and three bytes
        byte[] parent = Wire.skill("父", 1, 1000, 0, true, 0, 40);
        byte[] table = new byte[1 + parent.length + child.length];
        // The table starts with its record count, then the records back to back, deflated as
        // loadSkillData expects.
        table[0] = 2;
        System.arraycopy(parent, 0, table, 1, parent.length);
        System.arraycopy(child, 0, table, 1 + parent.length, child.length);
        PlayerCharacter.loadSkillData(Wire.deflate(table));
        Record[] skills = PlayerCharacter.getSkills();
        assertEquals(1, skills[1].skillId);
        assertEquals("子", skills[1].title);
        assertEquals(2000, skills[1].cooldownMs);
        assertEquals(7, skills[1].minPower);
        assertEquals(60, skills[1].targetMask);
        assertEquals(2, skills[1].effectCount);
        assertArrayEquals(new byte[]{9}, skills[1].directions);
        assertEquals(0, skills[1].parentIndex);
        assertEquals(1, skills[0].childIds[0], "the parent lists its child");
    }

    @Test
    void theSkillPageFromTheServerGetsEachSkillsLevel() throws Exception {
        StringBuffer page = new StringBuffer("<form nm='sk' w='160' h='160'>");
        for (int i = 0; i < 6; i++) {
            page.append("<a nm='").append(i).append("'>").append(i).append("</a><br/>");
        }
        Wire w = new Wire();
        w.begin(0x1001000).writeUTF(page.append("</form>").toString());
        w.send();
        java.lang.reflect.Field level = unnamed.Button.class.getDeclaredField("level");
        level.setAccessible(true);
        assertEquals(1, level.getInt(canvas.getScene().findByName("5")));
        assertEquals(0, level.getInt(canvas.getScene().findByName("4")), "not learnt");
    }

    @Test
    void aBrokenSkillTableLeavesTheOldOne() {
        Record[] before = PlayerCharacter.getSkills();
        // Three bytes are no valid deflate stream; the old array must stay, the same instance.
        PlayerCharacter.loadSkillData(new byte[]{1, 2, 3});
        assertSame(before, PlayerCharacter.getSkills());
    }
}
