package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/** Builds server replies for the tests: packets of int type, int length, bytes. */
public final class Wire extends DataOutputStream {
    /**
     * Packets are built in the stream passed to super and moved here, framed, by end(). type -1
     * means no packet is open.
     */
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private int type = -1;

    public Wire() {
        super(new ByteArrayOutputStream());
    }

    /**
     * Closes the previous packet first, so chained begin calls build a reply of several packets.
     * The caller writes the body afterwards.
     */
    public Wire begin(int packetType) throws IOException {
        end();
        type = packetType;
        return this;
    }

    private void end() throws IOException {
        if (type != -1) {
            // The cast holds because the constructor always passes a ByteArrayOutputStream.
            ByteArrayOutputStream body = (ByteArrayOutputStream) out;
            DataOutputStream r = new DataOutputStream(replies);
            r.writeInt(type);
            r.writeInt(body.size());
            body.writeTo(r);
            body.reset();
            type = -1;
        }
    }

    /**
     * replies is never reset, so a second call, or a second send(), returns every packet written
     * since construction.
     */
    byte[] bytes() throws IOException {
        end();
        return replies.toByteArray();
    }

    public void send() throws IOException {
        GameEngine.handleReply(bytes());
    }

    /**
     * DeflaterOutputStream writes zlib-wrapped data; close() finishes the stream before its bytes
     * are read.
     */
    public static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(b);
        d.write(data);
        d.close();
        return b.toByteArray();
    }

    /** Login into the place. */
    public Wire login(String place) throws IOException {
        begin(0x2001001);
        writeUTF("1");
        writeUTF(place);
        writeUTF("");
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        return this;
    }

    /** The player at pixel x, y with the skill records given. */
    public Wire player(long id, int x, int y, int mp, byte[]... skills) throws IOException {
        // Writes two packets: the player's state, then his position in a 0x3001009 packet.
        begin(0x3001000);
        writeInt(40);
        writeInt(100);
        writeLong(id);
        writeByte(0);
        writeByte(0);
        writeByte(10);
        writeShort(10);
        writeUTF("玩家");
        writeUTF("");
        writeUTF("[新手]");
        writeInt(100);
        writeInt(mp);
        writeInt(100);
        writeInt(100);
        writeByte(0);
        writeByte(4);
        writeByte(0);
        writeByte(30);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // write(int) keeps only the low byte, so the count holds for at most 255 skills.
        table.write(skills.length);
        for (int i = 0; i < skills.length; i++) {
            table.write(skills[i]);
        }
        byte[] packed = deflate(table.toByteArray());
        writeInt(packed.length);
        write(packed);
        begin(0x3001009);
        writeInt(x);
        writeInt(y);
        return this;
    }

    /** A skill record: learned level, cool-down, cast time, needs a hostile target in range, mana, range. */
    public static byte[] skill(String title, int learned, int cooldown, int cast, boolean ranged, int mana, int range) throws IOException {
        return skill(title, learned, cooldown, cast, ranged, mana, range, -1);
    }

    /** The same, for the weapon style given (-1: any). */
    public static byte[] skill(String title, int learned, int cooldown, int cast, boolean ranged, int mana, int range, int weapon) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(title);
        d.writeUTF("");
        d.write(new byte[]{0, 0, 0, -1, (byte) (ranged ? 1 : 0), (byte) (ranged ? 1 : 0), (byte) learned});
        d.writeInt(cooldown);
        d.writeInt(cast);
        d.write(new byte[]{(byte) (ranged ? 2 : 0), (byte) (weapon < 0 ? -1 : 2), 20, 4, -1, 0, 1, 0, 0, 0, 0});
        // A weapon byte follows only after a 1 flag; any weapon writes the single 0.
        d.write(weapon < 0 ? new byte[]{0} : new byte[]{1, (byte) weapon});
        d.writeShort(mana);
        d.writeShort(range);
        d.write(new byte[]{0, 0});
        return b.toByteArray();
    }

    /** The sheet of the NPCs and monsters, under name. */
    public Wire sheet(String name) throws IOException {
        begin(0x4001001);
        writeUTF(name);
        write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/npc.bsprite")));
        return this;
    }

    /** A monster (hostile) or an NPC on the tile, with 50 hit points. */
    public Wire monster(long id, int col, int row, boolean hostile) throws IOException {
        begin(0x3001002);
        writeLong(id);
        writeUTF("npc");
        // Tiles are 16 pixels wide and the actor stands at the tile's centre: col 3 gives 3 × 16 +
        // 8 = 56.
        writeInt(col * 16 + 8);
        writeInt(row * 16 + 8);
        writeByte(hostile ? 1 : 0);
        writeByte(0);
        writeShort(1);
        writeUTF("怪" + id);
        writeShort(0);
        writeInt(50);
        writeInt(0);
        writeInt(50);
        writeInt(0);
        writeByte(0);
        writeByte(2);
        writeByte(0);
        writeBoolean(true);
        writeBoolean(false);
        return this;
    }

    /** A hit on the actor: its damage number (0 for none), then its hit points, mana and state (2 dead). */
    public Wire hit(long id, int value, int hp, int mp, int state) throws IOException {
        begin(0x7001000);
        writeLong(id);
        writeByte(0);
        writeInt(value);
        writeInt(hp);
        writeInt(mp);
        writeByte(state);
        return this;
    }

    /** A cool-down of the slots holding shortcut 60 + key, running for ms. */
    public Wire cooldown(int key, int ms) throws IOException {
        begin(0x7001001).writeByte(key);
        writeBoolean(true);
        writeInt(ms);
        return this;
    }

    /** A path from the server, as cells col * mapHeight + row. */
    public Wire path(int... cells) throws IOException {
        // A cell number is col * mapHeight + row: on a map 10 tiles high, col 2 row 3 is 23.
        begin(0x2001008).writeBoolean(true);
        writeShort(cells.length);
        for (int i = 0; i < cells.length; i++) {
            writeShort(cells[i]);
        }
        return this;
    }

    /** Another player on the tile, of the side given, wearing nothing. */
    public Wire other(long id, int col, int row, int side) throws IOException {
        begin(0x3001001);
        writeLong(id);
        writeInt(col * 16 + 8);
        writeInt(row * 16 + 8);
        write(new byte[]{0, (byte) side, 0, 1});
        writeShort(1);
        writeUTF("侠" + id);
        writeUTF("");
        writeUTF("");
        for (int i = 0; i < 4; i++) {
            writeInt(50);
        }
        write(new byte[]{0, 4, 0});
        for (int i = 0; i < 11; i++) {
            // Index 0 is 0 and the other ten are -1, which is what "wearing nothing" means here.
            writeShort(i == 0 ? 0 : -1);
        }
        return this;
    }

    /** The pet of the owner. */
    public Wire pet(long owner) throws IOException {
        begin(0x3001003);
        writeLong(owner);
        writeShort(1);
        writeUTF("宠" + owner);
        writeShort(1);
        writeInt(0xFFFFFF);
        return this;
    }

    /** A map of the bundled sheet; rows of '#' walls and '.' free cells; zones as x, y, w, h in tiles. */
    public Wire map(String place, String[] rows, int[]... zones) throws IOException {
        return map(place, rows, "tiles", true, zones);
    }

    /** The same on the sheet given, bundled in the jar or not. */
    public Wire map(String place, String[] rows, String sheet, boolean bundled, int[]... zones) throws IOException {
        // The width comes from the first row, so rows must be non-empty and all as long as it; a
        // shorter row makes charAt throw.
        int w = rows[0].length();
        int h = rows.length;
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(m);
        // Width and height go little-endian, low byte first (300 gives 44, 1), unlike the
        // big-endian int lengths of the blocks.
        d.write(new byte[]{(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8)});
        byte[] tiles = new byte[w * h];
        byte[] cells = new byte[w * h];
        for (int i = 0; i < tiles.length; i++) {
            boolean wall = rows[i / w].charAt(i % w) == '#';
            // A wall is tile 1 on cell type 20 and a free cell is 0 on 0, the same values
            // GameServer.GameMap.wall writes.
            cells[i] = (byte) (wall ? 20 : 0);
            tiles[i] = (byte) (wall ? 1 : 0);
        }
        byte[] empty = new byte[w * h];
        java.util.Arrays.fill(empty, (byte) 255);
        // Five blocks of w * h bytes, each after its int length; the third is all 255.
        byte[][] blocks = {tiles, new byte[w * h], empty, new byte[w * h], cells};
        for (int i = 0; i < blocks.length; i++) {
            d.writeInt(blocks[i].length);
            d.write(blocks[i]);
        }
        byte[] packed = deflate(m.toByteArray());
        begin(0x2001000);
        writeUTF(place);
        writeByte(0);
        writeByte(0);
        writeByte(zones.length);
        for (int i = 0; i < zones.length; i++) {
            for (int j = 0; j < 4; j++) {
                writeInt(zones[i][j]);
            }
            writeUTF("zone" + i);
            writeBoolean(false);
        }
        writeInt(packed.length);
        write(packed);
        writeUTF(sheet);
        writeBoolean(false);
        writeBoolean(bundled);
        return this;
    }
}
