/*
 * Runs the local player: it reads the player's state from a server stream, unpacks the skill
 * table, and each frame turns keys and taps into movement, target choice, skill casts and network
 * sends. Three tabs of eight slots hold a skill record index below 50 or a command code of 50 or
 * more. The cast paths (useSkill, castSkill and the basic attack in pickUp) write absolute end
 * times into cooldownEnds and nextReadyTimes, and paintSkillBar reads them back as overlay
 * heights. A timed cast puts the player in state 100, and update fires castSkill once castDuration
 * has passed. loadSkillData reads the singleton field directly, so getInstance must have run
 * before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Decompressor;
import main.GameCanvas;
import main.Utils;

/**
 * Most timing and skill state here is static, so it is shared by every object of this class; the
 * rest of the program reaches the player through getInstance.
 */
public final class PlayerCharacter extends GameCharacter {

    /**
     * Set once the basic attack in pickUp goes out.
     */
    public static boolean inBattle;
    /**
     * When set and the player is not on its home tile, update skips the zone scan, and a tap
     * during a queued walk opens the stop page instead of acting.
     */
    public static boolean pathMode;
    public static volatile boolean running;
    /**
     * Blocks entering a zone while false; update sets it back to true whenever the player stands
     * outside every zone.
     */
    public static boolean canMove;
    /**
     * Decoded skill table; null before loadSkillData and after resetData with any mode but 1.
     */
    public static RecordTable skillData;
    /**
     * Four target entries. Null marks a free entry, and addTarget fills the lowest free one.
     */
    public GameCharacter[] targets;
    private static PlayerCharacter instance;
    /**
     * Drives the green line on the skill bar together with maxProgress; paintSkillBar replaces a
     * maxProgress of 0 with 1 before dividing.
     */
    public int progress;
    public int maxProgress;
    /**
     * Last tile row and column sent to the server; update sends again only when the tile differs
     * and at least 1000 ms have passed.
     */
    private short lastTileY;
    private short lastTileX;
    /**
     * Global cooldowns in ms (1000 and 2000 from the static block): skillCooldown follows any
     * regular skill except record 0, and longCooldown follows commands 60 and 61.
     */
    private static int skillCooldown;
    private static int longCooldown;
    /**
     * Start times of those global cooldowns; 0 means none has started, and the painter then draws
     * no global overlay.
     */
    private static long lastSkillTime;
    private static long lastLongSkillTime;
    /**
     * Indexed by skill record, not by slot, so slots holding the same skill share one end time;
     * resetCooldowns copies from it back into cooldownEnds.
     */
    private static long[] nextReadyTimes;
    /**
     * Absolute end time of each tab and slot's own cooldown, compared with FrameClock.lastTime; a
     * slot is ready when its value is not greater than the clock.
     */
    private long[][] cooldownEnds;
    /**
     * Three tabs of eight entries: -1 is empty, 0 to 49 index skillData.records, 50 and above are
     * command codes dispatched in useSkill.
     */
    public byte[][] skillSlots;
    /**
     * findKeyPressed subtracts a base from these codes: soft keys 10 to 13 with base 10 become
     * directions 0 to 3, and number keys 1 to 8 with base 1 become slots 0 to 7.
     */
    private static byte[] softKeys;
    private static byte[] numberKeys;
    /**
     * Tab shown on the bar, 0 to 2; the slide animation and castSkill change it.
     */
    private byte currentTab;
    private byte selectedSlot;
    private byte pressedKey;
    /**
     * Markup for one target row; buildTargetForm fills its $name, $pid, $id and $m placeholders.
     */
    private String itemTemplate;
    public int selectedIndex;
    public static byte[][] skillState;
    /**
     * Id of the item to pick up; it is set just before each pickup request is sent.
     */
    public static long pickupId;
    /**
     * 0 for command 60 and 1 for command 61; it is set before the shared request is sent.
     */
    public static byte pickMode;
    /**
     * A timed cast measured on GameScreen.clock; update ends the cast once the clock minus
     * castStartTime reaches castDuration.
     */
    private long castStartTime;
    private long castDuration;
    /**
     * 0 while no gather runs. interact sets it, and paintGather clears it after 1000 ms, as does
     * any key press other than key 14.
     */
    private long gatherStartTime;
    /**
     * Tab, slot and condition of the pending timed cast, saved so update can finish or cancel it
     * even after the bar changes tab.
     */
    private byte castTab;
    private byte castSlot;
    private byte castType;
    private byte castFlag;
    private byte castTargetType;
    /**
     * While set and a target exists, update calls pickUp every frame, which repeats the basic
     * attack; a successful attack sets it from autoFight.
     */
    public boolean moveQueued;
    /**
     * Set when the player walks toward a target that is out of attack range.
     */
    public boolean stopPending;
    private long lastUpdateTime;
    /**
     * Distance for the basic attack; readState overwrites the default of 30.
     */
    public static byte interactRange;
    /**
     * While false, a zone hit is ignored, and standing outside every zone sets it to true, so a
     * zone fires only after the player has been outside all zones.
     */
    public static boolean idleFlag;
    /**
     * True only while pickUp's attack send runs.
     */
    public boolean castingNow;
    public boolean autoFight;
    /**
     * Length of the cooldown for commands 60 and 61, set by setCooldown to the given duration
     * minus 500; the painter uses longCooldown when it is not positive.
     */
    private int currentCooldown;
    /**
     * Slide state of the tab switch: slideOpen starts it, and slideReturn marks the phase after
     * the tab has changed.
     */
    private int barSlide;
    private boolean slideOpen;
    private boolean slideReturn;
    /**
     * Offscreen bar of slot icons, (screenWidth - 69) by 23 px, built again by redrawSkillBar.
     */
    private static Image barImage;
    /**
     * Y of the current press, -1 after release; onPointerDragged compares new positions with it.
     */
    private int mouseY;
    /**
     * Steps of screen shake left on each axis; paint counts them down.
     */
    private byte shakeX;
    private byte shakeY;
    /**
     * Blocks bar taps and every skill except the one whose skillId is 0.
     */
    public boolean silenced;
    /**
     * Makes canAct false while set.
     */
    public boolean actionLocked;
    /**
     * Command 51 sends only while this is non-null.
     */
    public String targetName;

    public PlayerCharacter() {
        cooldownEnds = new long[3][8];
        skillSlots = new byte[3][8];
        itemTemplate = "<a pic='$pid'pl='min' cmd='r1:$m:$id' type='typeno' oc='setOpe(false)'>$name</a>`";
        lastUpdateTime = 0L;
        castingNow = false;
        autoFight = true;
        currentCooldown = 0;
        barSlide = 32;
        shakeX = 0;
        shakeY = 0;
        kind = 5;
        targets = new GameCharacter[4];
        // Slots on tabs 0 and 1 start with an end time of 1000, so they read as ready once
        // FrameClock.lastTime passes 1000; tab 2 keeps 0.
        for (int i = 0; i < 2; i++) {
            for (int i1 = 0; i1 < 8; i1++) {
                cooldownEnds[i][i1] = 1000L;
            }
        }
        // Entry 0 (read by getRank) starts at 0 and the rest at -1, so checkDirection's type 4
        // test fails until stats[3] is set.
        stats = (new short[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
    }

    /**
     * Creates the shared player on the first call; every later call returns the same object.
     */
    public static PlayerCharacter getInstance() {
        if (instance == null) {
            instance = new PlayerCharacter();
        }
        return instance;
    }

    /**
     * Reads the fields in a fixed order that the stream must match: two progress ints, the id,
     * three bytes, a short, three strings, four ints, the state byte, the speed bytes, the range
     * and an 11-byte packed skill table. On IOException the trace is printed, and fields read
     * before the failure keep their new values.
     */
    public final void readState(DataInputStream dataStream) {
        try {
            mounted = false;
            lastUpdateTime = FrameClock.lastTime;
            progress = dataStream.readInt();
            maxProgress = dataStream.readInt();
            id = dataStream.readLong();
            // A negative id marks the player as kind 4 and any other id as kind 5.
            if (id < 0L) {
                kind = 4;
            } else {
                kind = 5;
            }
            GameCanvas.applyCache(id);
            variant = dataStream.readByte();
            tier = dataStream.readByte();
            level = dataStream.readByte();
            hitPoints = dataStream.readShort();
            text = dataStream.readUTF();
            subtitle = dataStream.readUTF();
            // An empty subtitle becomes null, so getInfoOffset gives 0 and the target rows are not
            // pushed down.
            if (subtitle.equals("")) {
                subtitle = null;
            }
            title = dataStream.readUTF();
            // The shown title is the read title with the name in text appended.
            title = (new StringBuffer()).append(title).append(text).toString();
            life = dataStream.readInt();
            mana = dataStream.readInt();
            maxLife = dataStream.readInt();
            maxMana = dataStream.readInt();
            state = dataStream.readByte();
            // State 2 is stored by the assignment above without going through setState2.
            if (state != 2) {
                setState2(state);
            }
            // The read speed and its half are replaced by 4 on both entries below, and the next
            // byte is read only to keep the stream aligned.
            moveSpeeds[0] = dataStream.readByte();
            moveSpeeds[1] = (byte) (moveSpeeds[0] >> 1);
            dataStream.readByte();
            interactRange = dataStream.readByte();
            moveSpeeds[0] = moveSpeeds[1] = 4;
            loadSkillData(Utils.readBytes(dataStream, 11));
            getInstance().resetTargets();
            labelOffset = (byte) getTileIndex();
            // Only the first time this id appears does the player get a default state, facing and
            // animation, a sprite, and an entry in the registry; a later call keeps the existing
            // sprite.
            if (ActorRegistry.findById(id) == null) {
                setState2((byte) 0);
                setFacing((byte) 1);
                setAnimState(0);
                initSprite();
                ActorRegistry.add(this);
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Decompresses the packed bytes, reads a record count byte and then every record, and sizes
     * skillState and nextReadyTimes to match. The new nextReadyTimes is all zeros, so every skill
     * reads as ready. Afterward slot 4 of tab 0 is checked: a skill index past the table end is
     * cleared, and so is one whose record has cost 0. For example, slot value 7 with a 5-record
     * table becomes -1. On IOException a message and the trace are printed.
     */
    public static final void loadSkillData(byte[] packed) {
        try {
            Decompressor dec = new Decompressor();
            byte data[] = dec.decompress(packed);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dstream = new DataInputStream(bais);
            skillData = new RecordTable(dstream.readByte());
            skillData.readAll(dstream);
            dstream.close();
            bais.close();
            skillState = new byte[skillData.records.length][2];
            nextReadyTimes = new long[skillData.records.length];
            byte skillId;
            // an empty slot (-1) has no record to check
            if ((skillId = instance.skillSlots[0][4]) < 50 && skillId >= 0) {
                if (skillId >= skillData.records.length) {
                    instance.skillSlots[0][4] = -1;
                    return;
                }
                if (skillData.records[skillId].cost > 0) {
                    return;
                } else {
                    instance.skillSlots[0][4] = -1;
                }
                return;
            }
        } catch (IOException ioexception) {
            System.out.println("\u6280\u80fd\u6570\u636e\u8f7d\u5165\u9519\u8bef");
            ioexception.printStackTrace();
        }
    }

    /**
     * Returns null until loadSkillData has run and after resetData has dropped the table; callers
     * index it without a null check.
     */
    public static Record[] getSkills() {
        if (skillData == null) {
            return null;
        } else {
            return skillData.records;
        }
    }

    /**
     * Counts the skills whose second state byte is positive; skillState must already exist.
     */
    public static byte countActiveSkills() {
        byte count = 0;
        for (int i = 0; i < skillState.length; i++) {
            if (skillState[i][1] > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * A record with no parent is always available. A record with a parent is available when its
     * levelReq is at most the parent's cost and its statReq is at most the player's hitPoints. For
     * example, levelReq 2, parent cost 3, statReq 10 and hitPoints 12 give available. If the "sk"
     * form is open, each button named by skillId shows the cost as its level and tint 15 when
     * unavailable, else 0. Finally every skillState row is reset to -1 and 0, so countActiveSkills
     * returns 0.
     */
    public final void refreshSkills() {
        Form form = GameCanvas.instance.findChild("sk");
        int id = getSkills().length;
        for (int j = 0; j < id; j++) {
            Record record = getSkills()[j];
            if (record.parentIndex >= 0) {
                if (record.parentIndex >= getSkills().length) {
                    System.out.println("error");
                }
                Record record1 = getSkills()[record.parentIndex];
                if (record.levelReq <= record1.cost && record.statReq <= getInstance().hitPoints) {
                    record.available = true;
                } else {
                    record.available = false;
                }
            } else {
                record.available = true;
            }
        }

        if (form != null) {
            id = getSkills().length;
            for (int k = 0; k < id; k++) {
                Record record1 = getSkills()[k];
                ((Button) form.findByName(Integer.toString(record1.skillId))).setLevel(record1.cost);
                if (!record1.available) {
                    ((Button) form.findByName(Integer.toString(record1.skillId))).setTint(15);
                } else {
                    ((Button) form.findByName(Integer.toString(record1.skillId))).setTint(0);
                }
            }

        }
        if (skillState != null) {
            for (int l = 0; l < skillState.length; l++) {
                skillState[l][0] = -1;
                skillState[l][1] = 0;
            }

        }
        PlayerCharacter player = getInstance();
        player.selectedIndex = 0;
        GameCanvas.instance.setActive(true);
    }

    static {
        canMove = true;
        skillCooldown = 1000;
        longCooldown = 2000;
        // Set at class load; the bar image size depends on GameCanvas.screenWidth already holding
        // the real width.
        softKeys = new byte[]{10, 11, 12, 13};
        numberKeys = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        interactRange = 30;
        barImage = Image.createImage(GameCanvas.screenWidth - 69, 23);
    }

    /**
     * Draws the cast bar only during a timed cast (state 100).
     */
    public final void drawSprites(Graphics graphics) {
        if (state == 100) {
            drawProgressBar(graphics, GameScreen.clock, castStartTime, castDuration);
        }
    }

    /**
     * Draws nothing once elapsed time l - l1 reaches the total l2. Otherwise it layers rounded
     * rectangles into a 56 by 8 frame centered horizontally at y 60, and fills elapsed * 50 /
     * total px of a 50 px track. For example, 300 ms into a 1200 ms cast fills 12 px.
     */
    private static void drawProgressBar(Graphics graphics, long l, long l1, long l2) {
        if (l - l1 < l2) {
            graphics.setColor(0x1b1b1b);
            int i = GameCanvas.screenWidth - 56 >> 1;
            graphics.fillRoundRect(i, 60, 56, 8, 8, 8);
            graphics.setColor(0x4a3b3a);
            graphics.fillRoundRect(i + 1, 61, 54, 6, 6, 6);
            graphics.setColor(0xb97b49);
            graphics.fillRoundRect(i + 1, 61, 54, 3, 3, 3);
            graphics.setColor(0x1b1b1b);
            graphics.fillRoundRect(i + 2, 62, 52, 4, 4, 4);
            graphics.setColor(0);
            graphics.fillRoundRect(i + 3, 63, 50, 2, 2, 2);
            int j = (int) ((int) (l - l1) * 50 / l2);
            graphics.setColor(0x73c0ff);
            graphics.fillRoundRect(i + 3, 63, j, 1, 1, 1);
            graphics.setColor(0x7adc);
            graphics.fillRoundRect(i + 3, 64, j, 1, 1, 1);
        }
    }

    /**
     * Paints slot icons for the current tab into barImage. The stride is (screenWidth - 74) / 8
     * with a floor of 20: a 240 px screen gives 166 / 8 = 20, and a 176 px screen gives 12, raised
     * to 20. Icons are drawn only after the skill table has loaded.
     */
    public final void redrawSkillBar() {
        Graphics graphics = barImage.getGraphics();
        graphics.setColor(0x1e171e);
        graphics.fillRect(0, 0, GameCanvas.screenWidth - 69, 23);
        int x = 1;

        int slotStride;
        if ((slotStride = (GameCanvas.screenWidth - 74) / skillSlots[0].length) < 20) {
            slotStride = 20;
        }
        boolean flag = getSkills() != null;

        int n = skillSlots[0].length;
        for (int j = 0; j < n; j++) {
            GameCanvas.imageSet.draw(graphics, 215, x, 0, 0);
            byte skillId = skillSlots[currentTab][j];
            if (flag && skillId != -1) {
                // A skill uses its record's icon. A command code takes its icon number from
                // Utils.entries row code - 50: icons 227 to 240 are drawn inset at 4,3, icon 239
                // also gets an overlay chosen by the code, and any other icon is drawn at 2,1.
                if (skillId < 50) {
                    GameCanvas.imageSet.draw(graphics, getSkills()[skillId].iconIndex, x + 4, 3, 0);
                } else {
                    int icon = Integer.parseInt(Utils.entries[skillId - 50][1]);
                    if (226 < icon && icon < 241) {
                        GameCanvas.imageSet.draw(graphics, icon, x + 4, 3, 0);
                        if (icon == 239) {
                            GameCanvas.imageSet.draw(graphics, skillId - 71 + 299, x + 5, 3, 0);
                        }
                    } else {
                        GameCanvas.imageSet.draw(graphics, icon, x + 2, 1, 0);
                    }
                }
            }
            x += slotStride;
        }

        int right = barImage.getWidth() - 8;
        GameCanvas.imageSet.draw(graphics, 249, right, 1, 0);
        GameCanvas.imageSet.draw(graphics, 16, right + 1, 6, 0);
        GameCanvas.imageSet.draw(graphics, 250, right, 12, 0);
        GameCanvas.imageSet.draw(graphics, 0, 13, slotStride);
    }

    /**
     * Called each frame. The bar first runs the tab slide, then the progress line, then cooldown
     * overlays over the cached barImage, then the frame and tab markers. The overlays are
     * recomputed from the clock each frame, so they shrink without any timer.
     */
    public final void paintSkillBar(Graphics g) {

        // The slide drops 10 per frame; at 0 or below it switches to the next tab modulo 3,
        // redraws the icons and starts returning, and the return adds 10 until it reaches 20. From
        // 32: 22, 12, 2, then -8 clamps to 0 and the tab changes; then 10 and 20 end the slide.
        if (slideOpen) {
            if (slideReturn) {
                barSlide += 10;
                if (barSlide >= 20) {
                    slideOpen = false;
                    slideReturn = false;
                }
            } else {
                barSlide -= 10;
            }
            if (barSlide <= 0) {
                barSlide = 0;
                slideReturn = true;
                currentTab = (byte) (++currentTab % 3);
                redrawSkillBar();
            }
        }

        g.setColor(0x1e171e);
        int i = GameCanvas.screenHeight - 32;
        g.fillRect(25, i, GameCanvas.screenWidth - 50, 32);
        if (maxProgress == 0) {
            maxProgress = 1;
            progress = 0;
        }

        int progressWidth = 0;
        // The track width is rounded down to a multiple of 10 and centered, with ten ticks a tenth
        // of the width apart. On a 240 px screen the width is 170 and x is 35, and progress 50 of
        // 200 gives 42 px of green. Progress at or above the maximum leaves the fill at 0.
        int width = (GameCanvas.screenWidth - 70) / 10 * 10;

        int x = GameCanvas.screenWidth - width >> 1;

        int treeWidth = width / 10;

        if (progress < maxProgress) {
            progressWidth = progress * width / maxProgress;
        }

        g.setColor(0x3bbb30);
        g.fillRect(x, i + 5, progressWidth, 2);

        g.setColor(0xee9243);
        g.drawLine(x, i + 3, GameCanvas.screenWidth - x, i + 3);
        g.setColor(0x432211);
        g.drawLine(x, i + 7, GameCanvas.screenWidth - x, i + 7);
        g.setColor(0x9f4c22);
        i += 4;
        g.drawLine(GameCanvas.screenWidth - x, i, GameCanvas.screenWidth - x, i + 2);

        for (width = 0; width < 10; width++) {
            g.drawLine(x, i, x, i + 2);
            x += treeWidth;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Same stride as in redrawSkillBar, so the overlays line up with the icons drawn there.
        width = (GameCanvas.screenWidth - 74) / skillSlots[0].length;
        if (width < 20) {
            width = 20;
        }
        i = GameCanvas.screenHeight - 32;
        g.drawImage(barImage, 34, i + 9, 0);

        x = 34;
        int j = 0;
        int k = skillSlots[currentTab].length;
        while (j < k) {

            boolean flag2 = skillSlots[currentTab][j] < 50;
            int progressBarWidth1 = 0;
            int progressBarWidth2 = 0;

            // Only skill slots and commands 60 and 61 get overlays. Each height is 18 * remaining
            // / total, drawn up from the bottom of an 18 px cell. For example, 1000 ms left of a
            // 4000 ms cooldown gives 4 px. A second overlay shows the matching global cooldown,
            // and a negative height after expiry is not drawn.
            if (skillSlots[currentTab][j] != -1 && flag2 || isLongSkill(skillSlots[currentTab][j])) {
                if (flag2) {
                    Record record = getSkills()[skillSlots[currentTab][j]];
                    if (FrameClock.lastTime < cooldownEnds[currentTab][j]) {
                        progressBarWidth1 = (int) (18L * (cooldownEnds[currentTab][j] - FrameClock.lastTime) / record.cooldownMs);
                    }
                    if (lastSkillTime > 0L && FrameClock.lastTime - skillCooldown < lastSkillTime) {
                        progressBarWidth2 = (int) (18L * (skillCooldown + lastSkillTime - FrameClock.lastTime) / skillCooldown);
                    }
                } else {
                    if (currentCooldown <= 0) {
                        currentCooldown = longCooldown;
                    }
                    progressBarWidth1 = (int) (18L * (cooldownEnds[currentTab][j] - FrameClock.lastTime) / currentCooldown);

                    if (lastLongSkillTime > 0L && FrameClock.lastTime - longCooldown < lastLongSkillTime) {
                        progressBarWidth2 = (int) (18L * (longCooldown + lastLongSkillTime - FrameClock.lastTime) / longCooldown);
                    }
                }

                if (progressBarWidth1 > 0) {
                    Utils.drawBar(x + 1, i + 9 + 18 - progressBarWidth1, 18, progressBarWidth1, g);
                }
                if (progressBarWidth2 > 0) {
                    Utils.drawBar(x + 1, i + 9 + 18 - progressBarWidth2, 18, progressBarWidth2, g);
                }
            }

            j++;
            x += width;
        }

        GameCanvas.imageSet.draw(g, 217, 1, i + 1, 0);
        GameCanvas.imageSet.draw(g, 248, GameCanvas.screenWidth - 25, i + 1, 0);

        // The variant picks between two portrait images.
        if (variant == 0) {
            GameCanvas.imageSet.draw(g, 246, 5, i + 4, 0);
        } else {
            GameCanvas.imageSet.draw(g, 247, 5, i + 4, 0);
        }

        // Three stacked markers show the tabs; the current tab's marker uses a different image
        // from the other two.
        if (currentTab == 0) {
            GameCanvas.imageSet.draw(g, 17, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 28, 0);
            GameCanvas.imageSet.draw(g, 252, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 18, 0);
            GameCanvas.imageSet.draw(g, 253, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 8, 0);
        } else if (currentTab == 1) {
            GameCanvas.imageSet.draw(g, 251, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 28, 0);
            GameCanvas.imageSet.draw(g, 18, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 18, 0);
            GameCanvas.imageSet.draw(g, 253, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 8, 0);
        } else {
            GameCanvas.imageSet.draw(g, 251, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 28, 0);
            GameCanvas.imageSet.draw(g, 252, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 18, 0);
            GameCanvas.imageSet.draw(g, 19, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 8, 0);
        }
    }

    /**
     * Draws each non-null entry in a row 34 px below the previous one, starting at y 34; a null
     * entry leaves its row empty, and a subtitle pushes every row down 11 px.
     */
    public final void paintTargets(Graphics graphics) {
        int i = 34;
        int j = 0;
        int k;
        for (k = 4; j < k; j++) {
            if (targets[j] != null) {
                GameCanvas.paintPlayerInfo(graphics, targets[j], 10, i + getInfoOffset() * 11, 18);
            }
            i += 34;
        }

    }

    /**
     * Puts the character into the lowest free entry and makes it visible; when all four are taken
     * the call does nothing.
     */
    public final void addTarget(GameCharacter monster) {
        for (int i = 0; i < 4; i++) {
            if (targets[i] == null) {
                targets[i] = monster;
                targets[i].visible = true;
                return;
            }
        }

    }

    public final boolean hasTargets() {
        for (int i = 0; i < 4; i++) {
            if (targets[i] != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first entry with this id. The character is hidden only when the registry
     * still holds it and counter is 3. For another player, the entry is cleared before onTick
     * runs.
     */
    public final void removeTarget(long id) {
        for (int i = 0; i < 4; i++) {
            if (targets[i] != null && targets[i].id == id) {
                if (ActorRegistry.findById(id) != null && counter == 3) {
                    targets[i].visible = false;
                }
                if (targets[i] instanceof OtherPlayer) {
                    OtherPlayer other = (OtherPlayer) targets[i];
                    targets[i] = null;
                    other.onTick();
                }

                targets[i] = null;
                return;
            }
        }
    }

    public final void setIndex(int index) {
        selectedIndex = index;
    }

    // the team list starts one line lower when the player's own panel shows a subtitle
    public final int getInfoOffset() {
        return subtitle != null ? 1 : 0;
    }

    /**
     * Clears all four entries and the player's own selection mark, and sets the canvas active.
     */
    public final void resetTargets() {
        GameCanvas.instance.setActive(true);
        for (int i = 0; i < 4; i++) {
            targets[i] = null;
        }

        if (flagged) {
            flagged = false;
        }

    }

    /**
     * The player's own id returns the player itself; an id that is neither the player nor in the
     * list returns null.
     */
    public final GameCharacter findTarget(long id) {
        if (id == this.id) {
            return this;
        }
        for (int i = 0; i < 4; i++) {
            if (targets[i] != null && targets[i].id == id) {
                return targets[i];
            }
        }

        return null;
    }

    /**
     * Marks the player or the matching entry and clears the mark on all others, so buildTargetForm
     * highlights only the selection.
     */
    public final void setSelected(long id) {
        if (id == this.id) {
            flagged = true;
        } else {
            flagged = false;
        }
        for (int i = 0; i < 4; i++) {
            if (targets[i] != null) {
                if (targets[i].id == id) {
                    targets[i].flagged = true;
                } else {
                    targets[i].flagged = false;
                }
            }
        }

    }

    /**
     * Builds one row per non-null entry from itemTemplate. Flagged entries get pid 282 and others
     * -1, and $m is replaced by the given command. For example, a target with id 42 and command c
     * gets cmd='r1:c:42'.
     */
    public final String buildTargetForm(String command) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<form  w='80' h='100'>");
        for (int i = 0; i < 4; i++) {
            if (targets[i] != null) {
                String s = Painter.replace(itemTemplate, "$name", targets[i].text);
                if (targets[i].flagged) {
                    s = Painter.replace(s, "$pid", "282");
                } else {
                    s = Painter.replace(s, "$pid", "-1");
                }
                s = Painter.replace(s, "$id", Long.toString(targets[i].id));
                s = Painter.replace(s, "$m", command);
                stringbuffer.append(s);
            }
        }

        stringbuffer.append("</form>");
        return stringbuffer.toString();
    }

    /**
     * The state picks the per-frame work: 0, 1 and 10 handle position reports, zones, input and
     * scrolling, 2 handles death, and 100 runs a timed cast. Every case ends in super.update,
     * after which the player is clamped to the layer bounds on the axis it is facing.
     */
    public final void update() {
        switch (state) {
            case 0: // '\0'
            case 1: // '\001'
            case 10: // '\n'
                // Reports the position at most once per 1000 ms and only after the tile changes.
                // With the last report at 5000, a move at 5600 waits until the clock reaches 6000.
                if (FrameClock.lastTime - lastUpdateTime >= 1000L && (lastTileY != height || lastTileX != frame)) {
                    lastTileY = height;
                    lastTileX = frame;
                    GameCanvas.netConnection.send(0x3000000, null);
                    lastUpdateTime = FrameClock.lastTime;
                }
                if (GameCanvas.subState == 0) {

                    int screenX = getScreenX();
                    int screenY = getScreenY();
                    int scanX = screenX;
                    boolean enterZone;

                    // Zones are scanned only when path mode is off or the player stands on its
                    // home tile. Zone rectangles are in tiles, multiplied by 16 and shifted by the
                    // scroll into screen pixels, and a hit needs tx <= x <= tx + w and the same
                    // test on y. For example, a zone at tile 3,2 of size 2 by 1 with no scroll
                    // covers x 48 to 80 and y 32 to 48.
                    if (!pathMode || getInstance().homeX == getInstance().frame && getInstance().homeY == getInstance().height) {
                        boolean inZone = false;
                        for (int i = 0; i < TileMap.zones.length; i++) {
                            int w = TileMap.zones[i][2] << 4;
                            int h = TileMap.zones[i][3] << 4;
                            int tx = (TileMap.zones[i][0] << 4) - TileRenderer.scrollX;
                            int ty = (TileMap.zones[i][1] << 4) - TileRenderer.scrollY;

                            if (scanX >= tx && scanX - w <= tx && screenY >= ty && screenY - h <= ty) {
                                inZone = true;
                                TileMap.zoneIndex = (byte) i;
                                break;
                            }
                        }

                        if (!idleFlag) {
                            if (inZone) {
                                inZone = false;
                            } else {
                                idleFlag = true;
                            }
                        }
                        if (inZone) {
                            if (!canMove) {
                                enterZone = false;
                            } else {
                                enterZone = inZone;
                            }
                        } else {
                            canMove = true;
                            enterZone = inZone;
                        }

                    } else {
                        idleFlag = true;
                        enterZone = false;
                    }

                    // Entering a zone switches the canvas substate and sends two requests.
                    if (enterZone) {
                        GameCanvas.setSubState((byte) 1);
                        GameCanvas.netConnection.send(0x3000000, null);
                        GameCanvas.netConnection.send(0x2000001, null);
                    }
                }
                // Input is read only when no scene is open or the open scene is compact, the
                // canvas is ready, the map is loaded and canAct allows it.
                if ((GameCanvas.instance.getScene() == null || GameCanvas.instance.getScene().compact)
                        && GameCanvas.instance.isReady() && isBlocked()) {
                    if (canAct()) {
                        // Any key other than key 14 cancels a running gather.
                        if (GameCanvas.instance.hasAnyKey() && !GameCanvas.instance.isKeyPressed((byte) 14)) {
                            gatherStartTime = 0L;
                        }
                        // Only the first match in this chain acts each frame: direction, key 14
                        // pick up or attack, key 16 next target, number slot, key 0 tab slide, key
                        // 9 auto-fight toggle, key 17 interact. With no key, the idle animation is
                        // restored when the player stands on its home tile and is not attacking.
                        if ((pressedKey = findKeyPressed(softKeys, (byte) 10)) != -1) {
                            startMove(pressedKey);
                        } else if (GameCanvas.instance.isKeyPressed((byte) 14)) {
                            pickUp();
                        } else if (GameCanvas.instance.isKeyPressed((byte) 16)) {
                            ActorRegistry.selectNext();
                            if (this != ActorRegistry.currentTarget) {
                                faceToward(this, ActorRegistry.currentTarget);
                            }
                            GameCanvas.instance.clearKeys();
                        } else if ((selectedSlot = findKeyPressed(numberKeys, (byte) 1)) != -1) {
                            useSkill(selectedSlot);
                        } else if (GameCanvas.instance.isKeyPressed((byte) 0)) {
                            slideOpen = true;
                        } else if (GameCanvas.instance.isKeyPressed((byte) 9)) {
                            autoFight = !autoFight;
                            GameCanvas.instance.clearKeys();
                        } else if (GameCanvas.instance.isKeyPressed((byte) 17)) {
                            interact();
                        } else if (!isAttackAnim(animState) && homeX == frame && homeY == height) {
                            setAnimState(0);
                        }
                        // With a target other than the player, a queued attack runs again through
                        // pickUp; with no target, both movement flags are cleared.
                        if (ActorRegistry.currentTarget != null && ActorRegistry.currentTarget != this) {
                            if (moveQueued) {
                                pickUp();
                            }
                        } else {
                            moveQueued = false;
                            stopPending = false;
                        }
                    }
                }
                // scroll the view one step in a direction that was blocked while moving
                byte step = moveSpeeds[0];
                int scrollX = TileRenderer.getScrollX();
                int scrollY = TileRenderer.getScrollY();
                // Each flag is cleared as it is handled. The break leaves the switch, so at most
                // one direction scrolls per frame, and the scroll moves only while it stays within
                // 0 and the layer size minus the view size.
                if (TileRenderer.gameKeys[0]) {
                    TileRenderer.gameKeys[0] = !TileRenderer.gameKeys[0];
                    int next;
                    if ((next = scrollY - step) >= 0 && getY() <= TileRenderer.getLayerHeight(0) - GameConfig.halfViewHeight) {
                        TileRenderer.setScrollY(next);
                    }
                    break;
                }
                if (TileRenderer.gameKeys[1]) {
                    TileRenderer.gameKeys[1] = !TileRenderer.gameKeys[1];
                    int next;
                    if ((next = scrollY + step) <= TileRenderer.getLayerHeight(0) - GameConfig.viewHeight && getY() >= GameConfig.halfViewHeight) {
                        TileRenderer.setScrollY(next);
                    }
                    break;
                }
                if (TileRenderer.gameKeys[2]) {
                    TileRenderer.gameKeys[2] = !TileRenderer.gameKeys[2];
                    int next;
                    if ((next = scrollX - step) >= 0 && getX() <= TileRenderer.getLayerWidth(0) - GameConfig.halfViewWidth) {
                        TileRenderer.setScrollX(next);
                    }
                    break;
                }
                if (TileRenderer.gameKeys[3]) {
                    TileRenderer.gameKeys[3] = !TileRenderer.gameKeys[3];
                    int next;
                    if ((next = scrollX + step) <= TileRenderer.getLayerWidth(0) - GameConfig.viewWidth && getX() >= GameConfig.halfViewWidth) {
                        TileRenderer.setScrollX(next);
                    }
                }
                break;

            case 2: // '\002'
                // A death page is shown unless a scene named "death" is already open.
                if (GameCanvas.instance.findSceneByName("death") == null) {
                    GameCanvas.instance.showPage("/xml/deathatn.xml");
                }
                reset();
                break;

            case 100: // 'd'
                if (ActorRegistry.currentTarget != null && ActorRegistry.currentTarget != this) {
                    faceToward(this, ActorRegistry.currentTarget);
                    setAnimState(0);
                }
                // Once the full duration has passed the skill fires from its saved tab and slot,
                // and the state returns to 0.
                if (GameScreen.clock - castStartTime >= castDuration) {
                    castSkill(castTab, castSlot);
                    setState2((byte) 0);
                }
                // Moving, key 14 or key 16 still act and cancel the cast. A number key goes to
                // useSkill, which only reports the cast in progress while the state is still 100.
                if ((pressedKey = findKeyPressed(softKeys, (byte) 10)) != -1) {
                    startMove(pressedKey);
                    endCast();
                } else if (GameCanvas.instance.isKeyPressed((byte) 14)) {
                    pickUp();
                    endCast();
                } else if (GameCanvas.instance.isKeyPressed((byte) 16)) {
                    ActorRegistry.selectNext();
                    endCast();
                } else {
                    byte idx;
                    if ((idx = findKeyPressed(numberKeys, (byte) 1)) != -1) {
                        selectedSlot = idx;
                        useSkill(selectedSlot);
                    }
                }
                // The cast also ends when the target is gone or no longer meets the saved
                // condition.
                if (ActorRegistry.currentTarget == null || !checkCondition(castType, castTargetType, castFlag)) {
                    endCast();
                }
                reset();
                break;

            default:
                reset();
                break;
        }

        super.update();

        // Keeps the player within the layer on the axis it faces: up and left stop at 0, down and
        // right stop at the layer height or width.
        if (facing == 0) {
            if (getY() < 0) setY(0);
        } else if (facing == 1) {
            if ((getY()) > TileRenderer.getLayerHeight(0)) {
                setY(TileRenderer.getLayerHeight(0));
            }
        } else if (facing == 2) {
            if (getX() < 0) {
                setX(0);
            }
        } else if (facing == 3) {
            if (getX() > TileRenderer.getLayerWidth(0)) {
                setX(TileRenderer.getLayerWidth(0));
            }
        }
    }

    /**
     * A tap in the lower-left corner (x 1 to 29, below the view) toggles auto-fight. Map taps act
     * only with no scene open, the canvas ready, the map loaded, canAct true and no walk to
     * confirm. Bar taps pick a slot or the tab button.
     */
    public final void onPointerDown(int x, int y) {
        mouseY = y;
        if (x > 0 && x < 30 && y > GameConfig.viewHeight) {
            autoFight = !autoFight;
            return;
        }

        if (GameCanvas.instance.getScene() != null || !GameCanvas.instance.isReady() || !isBlocked()
        ) {
            return;
        }
        if (!canAct()) {
            return;
        } else if (handleLeavePath()) {
            return;
        }

        // A tap within the map clears queued moves, then converts the tap position plus scroll to
        // a tile.
        if (y <= TileMap.viewHeight - 5) {
            moveQueued = false;
            stopPending = false;
            short tileRow = TileMap.pixelToTileY(y + TileRenderer.scrollY);
            short tileCol = TileMap.pixelToTileX(x + TileRenderer.scrollX);
            Sprite entity;
            if ((entity = ActorRegistry.findAt(tileRow, tileCol)) != null) {
                // A tap on the current target interacts with it, and falls back to pickUp, which
                // can attack, when interact returns false.
                if (entity == ActorRegistry.currentTarget) {
                    if (!interact()) {
                        pickUp();
                        return;
                    }
                    return;
                }
                if (entity.kind == 1) {
                    pickupId = entity.id;
                    GameCanvas.netConnection.send(0x6000018, null);
                    return;
                }
                // A character within range becomes the target. One out of range falls through to a
                // walk to the tapped tile, which is marked with effect 9.
                if (ActorRegistry.isNear((GameCharacter) entity, ActorRegistry.range)) {
                    ActorRegistry.setTarget((GameCharacter) entity, true);
                    faceToward(this, (GameCharacter) entity);

                    return;
                }
            }

            moveTo(tileRow, tileCol);
            Effects.addEffect(x + TileRenderer.scrollX, y + TileRenderer.scrollY, 9, true);
            return;
        }
        if (y > GameCanvas.screenHeight - 32 && y < GameCanvas.screenHeight - 2) {
            if (!canAct()) {
                return;
            } else if (silenced) {
                return;
            }
            // The slot is (x - 35) / max(20, (screenWidth - 74) / 8). On a 240 px screen a tap at
            // x 100 gives 65 / 20 = 3, and an index of 8 or more is ignored by useSkill.
            if (x > 35 && x < GameCanvas.screenWidth - 47) {
                selectedSlot = (byte) ((x - 35) / Math.max(20, (GameCanvas.screenWidth - 74) / 8));
                useSkill(selectedSlot);
            } else if (x > GameCanvas.screenWidth - 33 && x < GameCanvas.screenWidth - 25) {
                slideOpen = true;
            }
        }
    }

    /**
     * While path mode has queued steps, shows the stop page and reports true so the caller drops
     * the tap.
     */
    public final boolean handleLeavePath() {
        if (pathMode && moveQueue.size() > 0) {
            GameCanvas.instance.showPage("/xml/stopLPath.xml");
            GameCanvas.instance.clearKeys();
            return true;
        } else {
            return false;
        }
    }

    public final void onPointerReleased() {
        mouseY = -1;
    }

    /**
     * A press that starts in the bottom 35 px and is dragged more than 6 px down starts the tab
     * slide.
     */
    public final void onPointerDragged(int y) {
        if (mouseY > GameCanvas.screenHeight - 35 && y - mouseY > 6) {
            slideOpen = true;
            return;
        } else {
            return;
        }
    }

    /**
     * False until the map has loaded, while actionLocked is set, and in states 2 and 99.
     */
    private boolean canAct() {
        if (!isBlocked()) {
            return false;
        }
        return !(actionLocked || state == 2 || state == 99);
    }

    /**
     * Returns true when the non-hostile current target was handled. Other players get a menu file
     * chosen by their kind and variant, with $id filled in, loaded as a form. An Npc with
     * effectType 9 or 5 starts a one-second gather and a second call cancels it; any other Npc
     * gets a request. A hostile target or none returns false, which lets pickUp attack.
     */
    private boolean interact() {
        reset();
        GameCanvas.instance.clearKeys();
        if (ActorRegistry.currentTarget != null && ActorRegistry.currentTarget != this) {
            faceToward(this, ActorRegistry.currentTarget);
            if (!ActorRegistry.currentTarget.hostile) {
                if (ActorRegistry.currentTarget.kind == 2) {
                    Npc node;
                    if ((node = (Npc) ActorRegistry.currentTarget).effectType != 9 && node.effectType != 5) {
                        GameCanvas.netConnection.send(0xc000001, null);
                    } else if (gatherStartTime == 0L) {
                        // Gathering is refused with a message while mounted or beyond sightRange,
                        // and the call then returns false.
                        if (mounted) {
                            GameCanvas.addMessage("\u9a91\u4e58\u65f6\u65e0\u6cd5\u91c7\u96c6\uff01", 4);
                            return false;
                        }
                        if (!ActorRegistry.isNear(node, ActorRegistry.sightRange)) {
                            GameCanvas.addMessage("\u76ee\u6807\u592a\u8fdc\u65e0\u6cd5\u91c7\u96c6\uff01", 4);
                            return false;
                        }
                        gatherStartTime = System.currentTimeMillis();
                    } else {
                        gatherStartTime = 0L;
                    }
                    moveQueued = false;
                    stopPending = false;
                    return true;
                }
                String s = "";
                if (ActorRegistry.currentTarget.kind == 0) {
                    if (ActorRegistry.currentTarget.variant == variant) {
                        s = Utils.readText("/xml/leftMenu1.xml");
                    } else {
                        s = Utils.readText("/xml/leftMenu2.xml");
                    }
                } else if (ActorRegistry.currentTarget.kind == 3) {
                    s = Utils.readText("/xml/leftMenu3.xml");
                }
                InputStream inputstream = Painter.open(Painter.replace(s, "$id",
                        Long.toString(ActorRegistry.currentTarget.id)));
                GameCanvas.instance.loadForm(inputstream);
                moveQueued = false;
                stopPending = false;
                return true;
            }
        }
        return false;
    }

    /**
     * First looks for a blinking dropped item on the player's own tile and requests it. While
     * mounted a message is shown and the scan stops, but the attack path below still runs. With no
     * pickup, and when advanceTarget and interact both return false, a basic attack runs against a
     * hostile, living target.
     */
    private void pickUp() {
        boolean flag = false;
        int i = ActorRegistry.size();
        for (int j = 0; j < i; j++) {
            Sprite entity = ActorRegistry.get(j);
            if (entity.kind == 1 && entity.frame == frame && entity.height == height) {
                if (((DroppedItem) entity).isBlinking()) {
                    if (!mounted) {
                        pickupId = entity.id;
                        GameCanvas.netConnection.send(0x6000018, null);
                        GameCanvas.instance.clearKeys();
                        ((DroppedItem) entity).resetBlink();
                        flag = true;
                        break;
                    }
                    GameCanvas.addMessage("\u9a91\u4e58\u65f6\u65e0\u6cd5\u62fe\u53d6\u7269\u54c1\uff01", 4);
                    break;
                }
            }
        }

        if (!flag && !ActorRegistry.advanceTarget() && !interact()) {
            faceToward(this, ActorRegistry.currentTarget);
            if (ActorRegistry.currentTarget != null && ActorRegistry.currentTarget != this && ActorRegistry.currentTarget.state != 2) {
                GameCharacter target = ActorRegistry.currentTarget;
                // The basic attack needs record 0's own ready time and the global skill cooldown
                // to have passed. A target beyond interactRange makes the player walk to its tile
                // with stopPending set instead.
                if (target.hostile && FrameClock.lastTime > nextReadyTimes[0] && FrameClock.lastTime > lastSkillTime + skillCooldown) {
                    if (!checkTarget((byte) 2, (short) interactRange)) {
                        stopPending = true;
                        moveTo(ActorRegistry.currentTarget.height, ActorRegistry.currentTarget.frame);
                    } else {
                        // Record 0's cooldown is set to 2000 each attack. At clock 10000 the
                        // attack is ready again at 12000, and every slot holding record 0 gets
                        // that end time. moveQueued takes autoFight so update repeats the attack.
                        skillData.records[0].cooldownMs = 2000;
                        // While mounted a request is sent in place of the attack and the call
                        // returns.
                        if (mounted) {
                            setAnimState(0);
                            GameCanvas.instance.setActive(false);
                            GameCanvas.netConnection.send(0x17000000, null);
                            return;
                        }
                        byte[] effects = getSkillEffects((byte) 0, (byte) 0, false);
                        setAnimState(skillData.records[0].castAnim);
                        if (skillData.records[0].selfEffect != -1) {
                            Effects.addEffect(this, skillData.records[0].selfEffect, true, skillData.records[0].selfEffectArg, effects[0], effects[1]);
                        }
                        if (skillData.records[0].targetEffect != -1) {
                            Effects.addEffect(ActorRegistry.currentTarget, skillData.records[0].targetEffect, true, skillData.records[0].targetEffectArg, effects[2], effects[3]);
                        }
                        castingNow = true;
                        GameCanvas.netConnection.send(0x7000001, null);
                        castingNow = false;
                        nextReadyTimes[0] = FrameClock.lastTime + skillData.records[0].cooldownMs;
                        moveQueued = autoFight;
                        stopPending = false;
                        inBattle = true;
                        faceToward(this, ActorRegistry.currentTarget);
                        for (int k = 0; k < skillSlots.length; k++) {
                            for (int i1 = 0; i1 < 8; i1++) {
                                if (0 == skillSlots[k][i1]) {
                                    cooldownEnds[k][i1] = nextReadyTimes[skillSlots[k][i1]] = FrameClock.lastTime +
                                            skillData.records[skillSlots[k][i1]].cooldownMs;
                                }
                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Checks the codes in array order and returns the first pressed code minus base; for example,
     * key 12 with base 10 gives 2. Returns -1 when none is pressed.
     */
    private static byte findKeyPressed(byte keyCodes[], byte base) {
        int n = keyCodes.length;
        for (int i = 0; i < n; i++) {
            if (GameCanvas.instance.isKeyPressed(keyCodes[i])) {
                return (byte) (keyCodes[i] - base);
            }
        }
        return -1;
    }

    /**
     * condType 0 with rangeType 0 passes for flags 0 and 2 and fails for 1, without needing a
     * target. Every other case needs a target. With rangeType 1, flag 0 needs a non-hostile
     * target, flag 1 a hostile one, and flag 2 any target. Any other condType with rangeType 0
     * passes for flags 0 to 2. Combinations not listed return false.
     */
    private static boolean checkCondition(byte condType, byte rangeType, byte flag) {
        switch (condType) {
            case 0:
                switch (rangeType) {
                    case 0:
                        switch (flag) {
                            case 0:
                            case 2:
                                return true;

                            case 1:
                                return false;
                        }
                        break;

                    case 1:
                        if (ActorRegistry.currentTarget == null) {
                            return false;
                        }
                        switch (flag) {

                            case 0:
                                if (!ActorRegistry.currentTarget.hostile) {
                                    return true;
                                }
                                return false;
                            case 1:
                                return ActorRegistry.currentTarget.hostile;
                            case 2:
                                return true;
                        }
                        break;
                }
                break;
            default:
                if (ActorRegistry.currentTarget == null) {
                    return false;
                }
                switch (rangeType) {
                    case 0:
                        switch (flag) {
                            case 0:
                            case 1:
                            case 2:
                                return true;
                        }
                        break;

                    case 1: {
                        switch (flag) {
                            case 0: {
                                if (!ActorRegistry.currentTarget.hostile) {
                                    return true;
                                }
                                return false;
                            }

                            case 1:
                                return ActorRegistry.currentTarget.hostile;
                            case 2:
                                return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Only target class 2 is checked against range; any other class passes.
     */
    public static boolean checkTarget(byte targetClass, short range) {
        if (targetClass == 2 && !ActorRegistry.isNear(ActorRegistry.currentTarget, range)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Command codes of 50 and more run their action and return. Skill slots go through the mount,
     * silence, cast-state, cooldown, equipment, mana, condition and range checks, and a failure
     * shows the message for the first failing check. A passing skill either fires at once (zero
     * duration) or starts a timed cast that update finishes.
     */
    private void useSkill(byte slotIndex) {
        if (slotIndex >= 8) {
            return;
        }
        if (skillSlots[currentTab][slotIndex] == -1) {
            return;
        }
        if (skillSlots[currentTab][slotIndex] >= 50) {
            // A command cancels any timed cast first. Commands 60 and 61 are blocked while their
            // slot cooldown or the long global cooldown runs.
            endCast();
            if (isLongSkill(skillSlots[currentTab][slotIndex]) && (cooldownEnds[currentTab][slotIndex] > FrameClock.lastTime ||
                    FrameClock.lastTime < lastLongSkillTime + (long) longCooldown)) {
                return;
            }
            switch (skillSlots[currentTab][slotIndex]) {
                case 51:
                    if (getInstance().targetName != null) {
                        GameCanvas.netConnection.send(0x2000000e, null);
                    }
                    GameCanvas.instance.clearKeys();
                    break;

                case 52:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0x6000000, null);
                    GameCanvas.instance.clearKeys();
                    break;

                case 53:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0x3000002, null);
                    GameCanvas.instance.clearKeys();
                    break;

                case 54:
                    GameCanvas.instance.showTeamPage();
                    GameCanvas.instance.clearKeys();
                    break;

                case 55:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0x9000004, null);
                    GameCanvas.instance.clearKeys();
                    break;

                case 56:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0xb000005, null);
                    break;

                case 57:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0x17000000, null);
                    GameCanvas.instance.clearKeys();
                    break;

                case 58:
                    counter = (byte) ((counter + 1) % 4);
                    GameCanvas.addMessage(Utils.menuItems[3][counter], 4);
                    GameCanvas.instance.clearKeys();
                    break;

                case 59:
                    pickUp();
                    break;

                case 60:
                    pickMode = 0;
                    GameCanvas.netConnection.send(0x6000019, null);
                    break;

                case 61:
                    pickMode = 1;
                    GameCanvas.netConnection.send(0x6000019, null);
                    break;

                case 62:
                    ActorRegistry.selectNext();
                    if (this != ActorRegistry.currentTarget) {
                        faceToward(this, ActorRegistry.currentTarget);
                    }
                    GameCanvas.instance.clearKeys();
                    break;

                case 63:
                    GameCanvas.instance.showWorldMap();
                    GameCanvas.instance.clearKeys();
                    break;

                case 64:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0xc000003, null);
                    GameCanvas.instance.clearKeys();
                    break;

                // Codes 65 to 68 step in direction 0 to 3, like the soft keys, but only with no
                // scene open.
                case 65:
                case 66:
                case 67:
                case 68:
                    if (GameCanvas.instance.getScene() == null) {
                        startMove((byte) (skillSlots[currentTab][slotIndex] - 65));
                    }
                    break;

                case 69:
                    ActorRegistry.setTarget(this, true);
                    break;

                case 70:
                    GameCanvas.instance.setActive(false);
                    GameCanvas.netConnection.send(0xd000000, null);
                    GameCanvas.instance.clearKeys();
                    break;

                // Codes 71 to 74 select target entry 0 to 3 when it exists and is within range.
                case 71:
                case 72:
                case 73:
                case 74:
                    int j = skillSlots[currentTab][slotIndex] - 71;
                    if (targets != null && targets[j] != null && ActorRegistry.isNear(targets[j], ActorRegistry.range)) {
                        ActorRegistry.setTarget(targets[j], true);
                    }
                    break;
            }
            // A command 60 or 61 starts the long global cooldown and gives every slot holding the
            // same code an end time of now plus currentCooldown.
            if (isLongSkill(skillSlots[currentTab][slotIndex])) {
                lastLongSkillTime = FrameClock.lastTime;
                for (int i2 = 0; i2 < skillSlots.length; i2++) {
                    for (int j2 = 0; j2 < 8; j2++) {
                        if (skillSlots[currentTab][slotIndex] != skillSlots[i2][j2]) {
                            continue;
                        }
                        switch (skillSlots[i2][j2]) {
                            case 60: // '<'
                            case 61: // '='
                                cooldownEnds[i2][j2] = FrameClock.lastTime + (long) currentCooldown;
                                break;
                        }
                    }

                }

            }
            return;
        }
        // While mounted a skill sends a request instead and does nothing else.
        if (mounted) {
            GameCanvas.instance.setActive(false);
            GameCanvas.netConnection.send(0x17000000, null);
            return;
        }
        byte slot = slotIndex;
        Record rec = getSkills()[skillSlots[currentTab][slot]];
        boolean flag = false;
        // Silence blocks every skill except the one whose skillId is 0; a blocked skill shows no
        // message.
        if (!silenced || rec.skillId == 0) {
            if (state == 100) {
                GameCanvas.addMessage("\u6280\u80fd\u5728\u5464\u5531\u4e2d!", 4);
            } else if (canAct() && rec.cost > 0 && FrameClock.lastTime >= lastSkillTime + (long) skillCooldown
                    && cooldownEnds[currentTab][slot] <= FrameClock.lastTime
                    && checkDirection(rec.directionType, rec.directions)
                    && mana >= rec.minPower && checkCondition(rec.targetType, rec.rangeType, rec.targetFlag)) {
                // For rangeType 1 the low byte of targetMask, read as 0 to 255, is the allowed
                // distance.
                if (rec.rangeType == 1 && !checkTarget(rec.targetClass, (short) (rec.targetMask & 0xff))) {
                    GameCanvas.addMessage("\u76ee\u6807\u4e0d\u5728\u653b\u51fb\u8303\u56f4\u5185!", 4);
                } else {
                    castDuration = rec.durationMs;
                    castType = rec.targetType;
                    castTargetType = rec.rangeType;
                    castFlag = rec.targetFlag;
                    flag = true;
                }
            } else if (FrameClock.lastTime >= lastSkillTime + (long) skillCooldown && cooldownEnds[currentTab][slot] <= FrameClock.lastTime) {
                if (!checkDirection(rec.directionType, rec.directions)) {
                    GameCanvas.addMessage("\u5f53\u524d\u88c5\u5907\u4e0d\u6ee1\u8db3\uff01", 4);
                } else if (mana < rec.minPower) {
                    GameCanvas.addMessage("\u5f53\u524d\u6cd5\u529b\u503c\u4e0d\u8db3\uff01", 4);
                } else if (!checkCondition(rec.targetType, rec.rangeType, rec.targetFlag)) {
                    GameCanvas.addMessage("\u5f53\u524d\u76ee\u6807\u4e0d\u5408\u6cd5\uff01", 4);
                } else {
                    GameCanvas.addMessage("\u4f7f\u7528\u6280\u80fd\u6761\u4ef6\u4e0d\u6ee1\u8db3!", 4);
                }
            } else {
                GameCanvas.addMessage("\u6280\u80fd\u51b7\u5374\u65f6\u95f4\u672a\u5230\uff01", 4);
            }
        }
        if (flag) {
            // A zero duration sends and casts at once; endCast then changes nothing unless the
            // state is already 100. Any other duration saves the tab and slot, enters state 100
            // and sends.
            if (castDuration == 0L) {
                GameCanvas.netConnection.send(0x7000004, null);
                castSkill(currentTab, slotIndex);
                endCast();
            } else {
                castTab = currentTab;
                castSlot = slotIndex;
                castStartTime = GameScreen.clock;
                setState2((byte) 100);
                GameCanvas.netConnection.send(0x7000004, null);
            }
            GameCanvas.instance.clearKeys();
        }
    }

    /**
     * Returns four values: entries 0 and 1 carry the self-side parameters and entries 2 and 3 the
     * target-side ones, with -1 elsewhere. animateCast false reads record 0 and true reads the
     * slotted record. For example, effectSide 2 with parameters 5 and 7 gives -1, -1, 5, 7.
     */
    private byte[] getSkillEffects(byte tabIndex, byte orderIndex, boolean animateCast) {
        byte effects[] = {-1, -1, -1, -1};
        byte recordIndex = 0;
        if (animateCast) {
            recordIndex = skillSlots[tabIndex][orderIndex];
        }
        if (skillData.records[recordIndex].effectSide == 1) {
            effects[0] = skillData.records[recordIndex].effectParam1;
            effects[1] = skillData.records[recordIndex].effectParam2;
        } else if (skillData.records[recordIndex].effectSide == 2) {
            effects[2] = skillData.records[recordIndex].effectParam1;
            effects[3] = skillData.records[recordIndex].effectParam2;
        }

        return effects;
    }

    /**
     * Plays the effects of the slotted skill, sends the cast, then starts cooldowns. Record 0's
     * cooldown is set to 2000 here as well.
     */
    private void castSkill(byte tab, byte slot) {
        skillData.records[0].cooldownMs = 2000;
        currentTab = tab;
        redrawSkillBar(); // a timed cast lands on its own tab: the bar shows that tab again
        selectedSlot = slot;
        if (ActorRegistry.currentTarget != null && ActorRegistry.currentTarget != this) {
            faceToward(this, ActorRegistry.currentTarget);
        }
        byte effects[] = getSkillEffects(tab, slot, true);
        setAnimState(skillData.records[skillSlots[tab][slot]].castAnim);
        // Three or more effects go through one combined call; when the effects are on the target
        // side, the target parameter is moved into entry 1 for it.
        if (skillData.records[skillSlots[tab][slot]].effectCount >= 3) {
            if (skillData.records[skillSlots[tab][slot]].effectSide == 2) {
                effects[1] = effects[3];
            }
            Effects.addEffect(this, ActorRegistry.currentTarget, skillData.records[skillSlots[tab][slot]].selfEffect, true,
                    skillData.records[skillSlots[tab][slot]].selfEffectArg, skillData.records[skillSlots[tab][slot]].effectCount, effects[1],
                    skillData.records[skillSlots[tab][slot]].targetEffect, skillData.records[skillSlots[tab][slot]].targetEffectArg);
        } else {
            if (skillData.records[skillSlots[tab][slot]].selfEffect != -1) {
                Effects.addEffect(this, skillData.records[skillSlots[tab][slot]].selfEffect, true,
                        skillData.records[skillSlots[tab][slot]].selfEffectArg, effects[0], effects[1]);
            }
            // targetType 0 attaches the target effect to the target; any other type places it at
            // the target's current position.
            switch (skillData.records[skillSlots[tab][slot]].targetType) {
                default:
                    if (skillData.records[skillSlots[tab][slot]].targetEffect != -1) {
                        Effects.addEffect(ActorRegistry.currentTarget.getX(), ActorRegistry.currentTarget.getY(),
                                skillData.records[skillSlots[tab][slot]].targetEffect, true, skillData.records[skillSlots[tab][slot]].targetEffectArg,
                                effects[2], effects[3]);
                    }
                    break;

                case 0: {
                    if (skillData.records[skillSlots[tab][slot]].targetEffect != -1) {
                        Effects.addEffect(ActorRegistry.currentTarget, skillData.records[skillSlots[tab][slot]].targetEffect, true,
                                skillData.records[skillSlots[tab][slot]].targetEffectArg, effects[2], effects[3]);
                    }
                    break;
                }
            }
        }
        GameCanvas.netConnection.send(0x7000001, null);
        // Every slot on any tab that holds the same record gets the same end time. For example,
        // record 3 in tab 0 slot 2 and tab 1 slot 5, with a 6000 ms cooldown at clock 20000, both
        // end at 26000. Any record except 0 also starts the global cooldown.
        for (int i1 = 0; i1 < skillSlots.length; i1++) {
            for (int j1 = 0; j1 < 8; j1++) {
                if (skillSlots[tab][slot] == skillSlots[i1][j1]) {
                    cooldownEnds[i1][j1] = nextReadyTimes[skillSlots[i1][j1]] = FrameClock.lastTime +
                            skillData.records[skillSlots[i1][j1]].cooldownMs;
                    if (skillSlots[tab][slot] != 0) {
                        lastSkillTime = FrameClock.lastTime;
                    }
                }
            }
        }
    }


    public final byte currentSkillId() {
        return skillData.records[skillSlots[currentTab][selectedSlot]].skillId;
    }

    /**
     * Leaves only state 100; any other state is kept as it is.
     */
    public final void endCast() {
        if (state == 100) {
            state = 0;
            setAnimState(0);
        }
    }

    /**
     * Every mode clears movement flags, the five popup buffers and the move queue. Mode 1 stops
     * there; any other mode also drops the skill table and ready times, zeroes slots, calls
     * resetAll and clears Painter.
     */
    public final void resetData(byte mode) {
        moveQueued = false;
        stopPending = false;
        popupTypes = new byte[5];
        popupValues = new int[5];
        popupAges = new byte[5];
        moveQueue.removeAllElements();
        if (mode == 1) {
            return;
        }
        skillData = null;
        nextReadyTimes = null;
        int lenSlots = slots.length;
        for (int slotIdx = 0; slotIdx < lenSlots; slotIdx++) {
            slots[slotIdx] = 0;
        }
        resetAll();

        Painter.clear();
    }

    /**
     * Without a skill table every slot is ready now. Otherwise skill slots take their record's
     * ready time from nextReadyTimes, and empty or command slots are ready now.
     */
    public final void resetCooldowns() {
        if (nextReadyTimes == null) {
            for (int lenCool = cooldownEnds.length, coolRow = 0; coolRow < lenCool; coolRow++) {
                for (int lenRow = cooldownEnds[coolRow].length, coolCol = 0; coolCol < lenRow; coolCol++) {
                    cooldownEnds[coolRow][coolCol] = FrameClock.lastTime;
                }

            }

            return;
        }
        for (int j = skillSlots.length, row = 0; row < j; row++) {
            int cols = skillSlots[row].length;
            for (int col = 0; col < cols; col++) {
                if (skillSlots[row][col] >= 0 && skillSlots[row][col] < 50) {
                    cooldownEnds[row][col] = nextReadyTimes[skillSlots[row][col]];
                } else {
                    cooldownEnds[row][col] = FrameClock.lastTime;
                }
            }
        }
    }

    /**
     * Slot 0 matches code 60 and slot 1 code 61. currentCooldown becomes duration minus 500, so
     * 3000 gives 2500, and flag false makes the slot ready at once. The long global cooldown is
     * dated 500 ms back, so with longCooldown 2000 it ends 1500 ms from now.
     */
    public final void setCooldown(byte slot, boolean flag, int duration) {
        for (int i = 0; i < skillSlots.length; i++) {
            for (int j = 0; j < 8; j++) {
                if (skillSlots[i][j] == slot + 60) {
                    currentCooldown = duration - 500;
                    cooldownEnds[i][j] = FrameClock.lastTime + (long) currentCooldown;
                    if (!flag) {
                        cooldownEnds[i][j] = FrameClock.lastTime;
                    }
                }
            }

        }

        lastLongSkillTime = FrameClock.lastTime - 500L;
    }

    private static boolean isLongSkill(byte idx) {
        if (idx == 60 || idx == 61) {
            return true;
        }
        return false;
    }

    /**
     * The player listens to its own frame player. The current animation state is applied again
     * after the sheet is set, so it shows with the new sheet.
     */
    public final void initSprite() {
        FramePlayer framePlayer = new FramePlayer();
        framePlayer.setListener(this);
        setOwner(framePlayer);
        sheet = SpriteRegistry.getCharacterSprite();
        getOwner().setSheet(sheet);
        setAnimState(animState);
        initFrames();
    }

    /**
     * Ignored while flagL is set or an attack animation plays. The full step is applied first as a
     * probe. When canMoveDirection rejects it, the moved position stays and the direction is
     * flagged in gameKeys for update. When it is accepted, the step is taken back: on foot in one
     * move, mounted in two halves with a second check between them. With step 4 mounted: +4, -2,
     * and then either a flag (net +2) or another -2 (net 0).
     */
    private void startMove(byte i) {
        if (flagL || isAttackAnim(animState)) {
            return;
        }
        int i2 = moveSpeeds[0];

        facing = i;
        boolean horizontal = i == 2 || i == 3;
        if (i == 0 || i == 2) {
            i2 = -moveSpeeds[0];
        }

        moveQueued = false;
        stopPending = false;
        setAnimState(1);
        if (horizontal) {
            moveX(i2);
        } else {
            moveY(i2);
        }
        if (!canMoveDirection(i)) {
            TileRenderer.gameKeys[i] = true;
        } else if (mounted) {
            if (horizontal) {
                moveX(-(i2 >> 1));
            } else {
                moveY(-(i2 >> 1));
            }
            if (!canMoveDirection(i)) {
                TileRenderer.gameKeys[i] = true;
            } else if (horizontal) {
                moveX(-(i2 >> 1));
            } else {
                moveY(-(i2 >> 1));
            }
        } else if (horizontal) {
            moveX(-i2);
        } else {
            moveY(-i2);

        }

        homeY = targetX = height = TileMap.pixelToTileY(getY()); // a key ends a walk to a tapped tile
        homeX = targetY = frame = TileMap.pixelToTileX(getX());
    }


    /**
     * Sets every tile field, including the last reported tile, to the current tile, so update
     * sends no report until the player moves. The scroll then centers the player and is clamped to
     * 0 and the layer size minus the view size. For example, a 240 px view on a 1000 px layer with
     * the player at x 500 scrolls to 380.
     */
    public final void centerCamera() {
        short tileCol = TileMap.pixelToTileX(getX());
        frame = tileCol;
        lastTileX = tileCol;
        targetY = tileCol;
        homeX = tileCol;
        short tileRow = TileMap.pixelToTileY(getY());
        height = tileRow;
        lastTileY = tileRow;
        targetX = tileRow;
        homeY = tileRow;
        if (getX() > TileRenderer.getLayerWidth(0) - GameConfig.halfViewWidth) {
            TileRenderer.scrollX = TileRenderer.getLayerWidth(0) - GameConfig.viewWidth;
        } else {
            int rlx = 0;
            if ((rlx = getX() - (GameConfig.viewWidth >> 1)) < 0) {
                TileRenderer.scrollX = 0;

            } else if (rlx > TileRenderer.getLayerWidth(0) - GameConfig.viewWidth) {
                TileRenderer.scrollX = TileRenderer.getLayerWidth(0) - GameConfig.viewWidth;
            } else {
                TileRenderer.scrollX = rlx;
            }
        }


        if (getY() > TileRenderer.getLayerHeight(0) - GameConfig.halfViewHeight) {
            TileRenderer.scrollY = TileRenderer.getLayerHeight(0) - GameConfig.viewHeight;

        } else {
            int ryx = 0;
            if ((ryx = getY() - (GameConfig.viewHeight >> 1)) < 0) {
                ryx = 0;
            }
            if (ryx < 0) {
                TileRenderer.scrollY = 0;
            } else if (ryx > TileRenderer.getLayerHeight(0) - GameConfig.viewHeight) {
                TileRenderer.scrollY = TileRenderer.getLayerHeight(0) - GameConfig.viewHeight;
            } else {
                TileRenderer.scrollY = ryx;
            }
        }

        getOwner().setPosition(getX() - TileRenderer.scrollX, getY() - TileRenderer.scrollY);
    }

    /**
     * Type -1 always passes. Type 2 passes when any listed value equals the low byte of stats[1].
     * Type 4 passes when the list holds 4, 5 or 6 and stats[3] is not -1. Any other type fails.
     */
    private boolean checkDirection(byte directionType, byte directions[]) {
        if (directionType == -1) {
            return true;
        }
        if (directionType == 2) {
            for (byte b_ = 0; b_ < directions.length; b_++) {
                if (directions[b_] == (byte) stats[1]) {
                    return true;
                }
            }
        } else if (directionType == 4) {
            boolean handState = false;
            for (byte b_ = 0; b_ < directions.length; b_++) {
                if (directions[b_] == 4 || directions[b_] == 5 || directions[b_] == 6) {
                    handState = true;
                    break;
                }
            }
            if (handState && (byte) stats[3] != -1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The low byte of stats[0], which starts at 0.
     */
    public final byte getRank() {
        return (byte) stats[0];
    }

    // the player takes input once its map has loaded
    public final boolean isBlocked() {
        return PacketHandler.spriteLoaded;
    }

    /**
     * Starts six steps of shake on both axes unless a shake is still running.
     */
    public final void shakeScreen(byte x, byte y) {
        if (shakeX == 0 && shakeY == 0) {
            shakeX = 6;
            shakeY = 6;
            return;
        }
    }

    /**
     * Each frame with shake left the scroll moves 8 px: +8 while the count is odd and -8 while it
     * is even. From 6 that gives -8, +8, -8, +8, -8, +8, ending where it started. It is clamped to
     * the layer using the screen width horizontally and the view height vertically.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        if (shakeY > 0) {
            TileRenderer.scrollY += ((shakeY & 1) != 1) ? -8 : 8;
            shakeY--;
        }
        if (shakeX > 0) {
            TileRenderer.scrollX += ((shakeX & 1) != 1) ? -8 : 8;
            shakeX--;
        }

        if (shakeY > 0 || shakeX > 0) {
            if (TileRenderer.scrollX < 0) {
                TileRenderer.scrollX = 0;
            }
            if (TileRenderer.scrollX > TileRenderer.getLayerWidth(0) - GameCanvas.screenWidth) {
                TileRenderer.scrollX = TileRenderer.getLayerWidth(0) - GameCanvas.screenWidth;
            }
            if (TileRenderer.scrollY < 0) {
                TileRenderer.scrollY = 0;
            }
            if (TileRenderer.scrollY > TileRenderer.getLayerHeight(0) - GameConfig.viewHeight) {
                TileRenderer.scrollY = TileRenderer.getLayerHeight(0) - GameConfig.viewHeight;
            }
        }
    }

    /**
     * Draws a 1000 ms bar from the gather start. When the time is up it sends the gather request
     * once and clears the start, which stops the bar.
     */
    public final void paintGather(Graphics graphics) {
        if (gatherStartTime == 0L) {
            return;
        }
        drawProgressBar(graphics, GameScreen.clock, gatherStartTime, 1000L);

        if (GameScreen.clock - gatherStartTime >= 1000L) {
            GameCanvas.netConnection.send(0x8000005, null);
            gatherStartTime = 0L;
        }
    }

}
