package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import main.GameCanvas;
import main.Utils;
import main.PaintLock;

/**
 * The game canvas's engine: runs the frame loop and the packet sender, posts the
 * queued packets to the server and hands each reply packet on.
 */
public abstract class GameEngine extends GameScreen {

    /** Milliseconds of one frame. */
    private static final int FRAME_TIME = 80;
    /** Milliseconds after the last request when an empty poll goes out. */
    private static final int POLL_TIME = 1000;

    /** Settings, from the JAD properties Server-URL, Gateway and Net-Mode (0: through the WAP gateway). */
    public static String serverUrl = "http://127.0.0.1:8787/game";
    public static byte netMode = 0;
    private static String session;
    private static HttpFetcher fetcher;
    private GameLoopThread loop;
    private PacketSenderThread sender;

    public GameEngine(MIDlet m) {
        super(m);
        String s;
        if ((s = m.getAppProperty("Server-URL")) != null) {
            serverUrl = s;
        }
        if ((s = m.getAppProperty("Gateway")) != null) {
            HttpFetcher.gateway = s;
        }
        if ((s = m.getAppProperty("Net-Mode")) != null) {
            netMode = Byte.parseByte(s);
        }
        // Each engine gets its own session id, the start time in milliseconds as text; it goes out
        // as the X-Session header of every request.
        session = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Starts the frame loop and the packet sender when the canvas is first shown.
     */
    protected void showNotify() {
        // showNotify can run each time the canvas is shown again, so the two threads are made only
        // once. The loop and the sender are always set together.
        if (loop == null) {
            loop = new GameLoopThread(this);
            sender = new PacketSenderThread(this);
        }
    }

    /**
     * Ends the frame loop and the packet sender when the MIDlet is destroyed.
     */
    public void stop() {
        // Before the first showNotify there is nothing to stop. Since sender is set along with
        // loop, it is not null here.
        if (loop != null) {
            loop.stop();
            sender.stop();
        }
    }

    /**
     * Waits out the last frame, sets the clocks (the time of day, and the game's time since its start)
     * and draws one frame; the game updates as it draws.
     */
    static void processFrame(GameEngine engine) {
        // clock holds the start of the last frame, so the sleep covers only what is left of it.
        // For example, a frame begun at 1000 and done at 1050 sleeps 30 ms. A frame that ran over
        // 80 ms does not sleep.
        long rest = clock + FRAME_TIME - System.currentTimeMillis(); // the rest of the last frame
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
        long now = System.currentTimeMillis();
        // startTime is set once, on the first frame, so lastTime counts from there.
        if (FrameClock.startTime == 0) {
            FrameClock.startTime = now;
        }
        // On the first frame clock is still 0, so the step is 0, not the whole time of day.
        FrameClock.frameStep = clock == 0 ? 0 : (int) (now - clock);
        clock = now;
        FrameClock.lastTime = now - FrameClock.startTime;
        FrameClock.frameCount++;
        // serviceRepaints blocks until the paint is done, so the frame is drawn on this thread
        // before the next wait begins.
        engine.repaint();
        engine.serviceRepaints();
    }

    /**
     * Ends the frame: the key presses that its drawing began with are used up; one pressed since is kept for the next.
     */
    public void endFrame() {
        // For example, pressed 0b101 with seen 0b001 leaves 0b100 for the next frame.
        pressedKeys &= ~seenKeys;
    }

    /**
     * After a failed frame or request the screen takes input again.
     */
    public void handleError() {
        setActive(true);
    }

    /**
     * Hands on the reply of the last request, then posts the queued packets,
     * or an empty poll when one is due.
     */
    static void sendPackets(GameEngine engine) throws IOException {
        if (fetcher != null) {
            // Only one request is in flight at a time. While it is still fetching, nothing new is
            // posted.
            if (fetcher.getStatus() == 0) {
                return;
            }
            byte[] reply = fetcher.getResult();
            // The fetcher is cleared before the null check, so a failed request throws once and
            // the next call can post again.
            fetcher = null;
            if (reply == null) {
                throw new IOException("no reply");
            }
            handleReply(reply);
        }
        byte[] packets = GameCanvas.netConnection.take();
        // With nothing queued, a request goes out only once 1000 ms have passed since
        // GameCanvas.lastRequestTime.
        if (packets.length > 0 || System.currentTimeMillis() - GameCanvas.lastRequestTime >= POLL_TIME) {
            fetcher = new HttpFetcher(serverUrl, packets, netMode);
            fetcher.setHeader("X-Session", session);
            fetcher.startFetch();
        }
    }

    /**
     * Hands each packet of a reply on, holding the paint lock.
     */
    public static void handleReply(byte[] reply) throws IOException {
        // A reply is a run of records: an int type, an int length, then that many bytes. A record
        // cut short throws EOFException, and the packets after it are dropped.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
        while (in.available() > 0) {
            int type = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // The lock is taken for each packet and dropped in finally even when dispatch throws,
            // so frames can draw between packets.
            lockPaint();
            try {
                dispatch(type, data);
            } finally {
                PaintLock.busy = false;
            }
        }
    }

    private static void dispatch(int type, byte[] data) throws IOException {
        // The mask keeps the bits 12 to 27 and ignores the low 12 bits. Any type from 0x2001000 to
        // 0x2001fff goes to PacketHandler.
        if ((type & 0xffff000) == 0x2001000) {
            PacketHandler.handlePacket(type, data);
            return;
        }
        // Each packet has its own stream, so a case that reads less than its data does not shift
        // the next packet. A type with no case is skipped.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        PlayerCharacter player = PlayerCharacter.getInstance();
        switch (type) {
            case 0x3001000: // the player
                player.readState(dis);
                break;
            case 0x3001009: // the player's place: x, y
                // Java evaluates the arguments left to right, so x is read before y.
                player.moveToTile(dis.readInt(), dis.readInt());
                break;
            case 0x3001001: // another player
                new OtherPlayer().readState(dis);
                break;
            case 0x3001002: // an NPC or monster
                new Npc().readState(dis);
                break;
            case 0x3001003: { // a pet
                Pet pet = new Pet(dis);
                if (GameCanvas.gameState == 7 && pet.playerId == player.id) {
                    pet.resetPosition(); // the world map shows: the player's pet joins the new map now
                }
                break;
            }
            case 0x3001004: { // an item: id, x, y, name, icon
                DroppedItem item = new DroppedItem();
                item.id = dis.readLong();
                item.setX(dis.readInt());
                item.setY(dis.readInt());
                item.frame = TileMap.pixelToTileY(item.getX());
                item.height = TileMap.pixelToTileX(item.getY());
                item.text = dis.readUTF();
                item.width = dis.readShort();
                ActorRegistry.add(item);
                break;
            }
            case 0x3001005: // a move: id, row, column
                ((GameCharacter) ActorRegistry.findById(dis.readLong())).moveTo(dis.readShort(), dis.readShort());
                break;
            case 0x3001006: { // a removal; the actor's pet leaves with it
                Sprite sp = ActorRegistry.findById(dis.readLong());
                if (sp != null) {
                    ActorRegistry.remove(sp);
                    if (sp instanceof GameCharacter && ((GameCharacter) sp).sprite != null) {
                        ActorRegistry.remove(((GameCharacter) sp).sprite);
                    }
                }
                break;
            }
            case 0x3001007: // equipment: id, 11 stats
                ((GameCharacter) ActorRegistry.findById(dis.readLong())).applyStats(Utils.read(dis, 11));
                break;
            case 0x3001008: // the skill bar: three tabs of eight slots
                for (int tab = 0; tab < 3; tab++) {
                    // readFully fills each tab's array whole, so the array length decides how many
                    // bytes each tab takes.
                    dis.readFully(player.skillSlots[tab]);
                }
                player.redrawSkillBar();
                break;
            case 0x7001000: { // a hit: id, popup type, value, hit points, mana, state
                GameCharacter m = (GameCharacter) ActorRegistry.findById(dis.readLong());
                byte popup = dis.readByte();
                int value = dis.readInt();
                if (value > 0) {
                    PaintLock.busy = false; // the popup waits its turn while the frames go on
                    m.addPopup(popup, value);
                    // The lock is taken back so the rest of the hit applies under it.
                    lockPaint();
                }
                m.life = dis.readInt();
                m.mana = dis.readInt();
                byte state = dis.readByte();
                if (state != 0 || m.state == 2) { // only a death or a revival: a cast goes on
                    m.setState2(state);
                }
                break;
            }
            case 0x7001001: // a cool-down: slot, on, duration
                player.setCooldown(dis.readByte(), dis.readBoolean(), dis.readInt());
                break;
            case 0x7001002: { // the player's locks
                byte locks = dis.readByte();
                player.silenced = (locks & 1) != 0;
                player.flagL = (locks & 2) != 0; // held: no key step, no walk along a path
                player.actionLocked = (locks & 4) != 0;
                break;
            }
            case 0x1001000: // a form page
                GameCanvas.instance.loadForm(Painter.open(dis.readUTF()));
                GameCanvas.instance.setActive(true);
                if (GameCanvas.instance.findChild("sk") != null) {
                    player.refreshSkills();
                }
                break;
            case 0x1001001: { // a message: text, kind, sender
                GameCanvas.addMessage(dis.readUTF(), dis.readByte());
                String sender = dis.readUTF();
                // An empty sender keeps the previous target name.
                if (sender.length() > 0) {
                    player.targetName = sender;
                }
                break;
            }
            case 0x4001000: { // equipment sprite bytes: id, bytes
                int id = dis.readInt();
                // The sprite bytes are everything left in the packet after the id.
                byte[] bytes = new byte[dis.available()];
                dis.readFully(bytes);
                GameCharacter.cacheSprite(id, bytes);
                break;
            }
            case 0x4001001: { // a character sheet: name, bytes
                String name = dis.readUTF();
                SpriteSheet sheet = new SpriteSheet();
                sheet.readFrom(dis);
                SpriteRegistry.register(name, sheet);
                break;
            }
            case 0x17001000: // mounted or not
                player.mounted = dis.readBoolean();
                player.setAnimState(0);
                GameCanvas.instance.setActive(true);
                break;
            case 0xa001000: // the team: joined, id
                // The flag comes first, then the id in either branch.
                if (dis.readBoolean()) {
                    player.addTarget((GameCharacter) ActorRegistry.findById(dis.readLong()));
                } else {
                    player.removeTarget(dis.readLong());
                }
                break;
        }
    }
}
