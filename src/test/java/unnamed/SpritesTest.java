/*
 * Tests the sprite sheets: reading the character sheet and a frame built from a PNG, and how
 * OtherPlayer picks weapon sprites with fallbacks, a shared cache and release packets. Further
 * tests cover taking a part off a type-6 body and where a part drawn with a transform lands.
 * Sheets are either loaded from resources or written byte by byte with DataOutputStream, and
 * pixels are read with colour or Emulator.rgb.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpritesTest {

    @BeforeEach
    void setUp() throws Exception {
        Emulator.canvas();
    }

    @Test
    void readFromGivesTheAnimationsAndTheImagesThatTheSheetHolds() {
        // The character sheet holds 36 values and 150 image slots, some of them empty since they
        // belong to other sheets.
        SpriteSheet sheet = SpriteRegistry.getCharacterSprite();
        assertEquals(36, sheet.values.length);
        assertEquals(150, sheet.images.length);
        assertNotNull(sheet.images[0]);
        assertNull(sheet.images[20], "a body part of another sheet");
        assertNull(sheet.images[44], "a head of another sheet");
        assertEquals(16, sheet.images[107].getWidth());
        assertEquals(28, sheet.images[107].getHeight());
        assertEquals(28, sheet.getCellMode(sheet.getQuadId(0, 0)));
        FramePlayer player = new FramePlayer();
        // A FramePlayer with no sheet yet must play without error and stay on frame 0.
        player.play(0); // before it has a sheet
        assertEquals(0, player.getFrame());
    }

    @Test
    void aFrameLargerThanTheSharedBufferIsRead() throws Exception {
        // A 200 by 200 indexed image of seeded noise gives a PNG whose data hardly compresses,
        // with the same bytes on every run.
        java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED);
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) noise.setRGB(x, y, random.nextInt());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(noise, "png", png);
        byte[] b = png.toByteArray();
        String text = new String(b, "ISO-8859-1");
        // A PNG chunk's four-byte length comes just before its type, so 4 is taken off each type's
        // offset; idat and end then mark where the IDAT and IEND chunks begin.
        int idat = text.indexOf("IDAT") - 4, end = text.indexOf("IEND") - 4;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.write(new byte[]{0, (byte) 200, (byte) 200, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1}); // one frame; no parts, groups, quads or values; its image, of one palette
        // The PNG signature and the IHDR chunk take 33 bytes, so the chunks from 33 up to IDAT go
        // in first, preceded by their length.
        out.writeShort(idat - 33); // the palette chunk
        out.write(b, 33, idat - 33);
        // From offset 16, past the signature and IHDR's length and type, the next 17 bytes are its
        // 13 data bytes and its CRC.
        out.write(b, 16, 17); // the header chunk's data
        // Then come the IDAT chunks up to IEND, again preceded by their length.
        out.writeShort(end - idat);
        out.write(b, idat, end - idat);
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadFromBytes(bytes.toByteArray());
        assertEquals(200, sheet.images[0].getWidth());
    }

    static int colour(Image image) {
        int[] rgb = new int[1];
        // Reads the top-left pixel, with the alpha masked off.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    OtherPlayer wearing(int weapon) {
        OtherPlayer other = new OtherPlayer();
        // Eleven stats: entry 1 is 7, entry 7 is the weapon and the rest are -1; the type-6 test
        // below changes entry 1.
        other.applyStats(new short[]{0, 7, -1, -1, -1, -1, -1, (short) weapon, -1, -1, -1});
        return other;
    }

    @Test
    void aWeaponFallsBackToItsRangesBaseAndTheLastReleaseTellsTheServer() throws Exception {
        OtherPlayer first = wearing(201);
        OtherPlayer second = wearing(201);
        assertEquals(0xE6E6E6, colour(first.frames[5][0]), "the sprite of 201");
        // Two players wearing 201 get the same frames array from the cache.
        assertSame(first.frames[5], second.frames[5]);
        Image[] worn = first.frames[5];
        Emulator.sent();
        first.applyStats(new short[]{0, 7, -1, -1, -1, -1, -1, 450, -1, -1, -1});
        // 450 has no sprite of its own and falls back to 401; no packet goes out, since second
        // still wears 201.
        assertEquals(0xF07800, colour(first.frames[5][0]), "450 falls back to the sprite of 401");
        assertEquals(0, Emulator.sent().length, "201 is still worn");
        second.applyStats(new short[]{0, 7, -1, -1, -1, -1, -1, 150, -1, -1, -1});
        assertEquals(0x5AC85A, colour(second.frames[5][0]), "150 falls back to the sprite of 1");
        // Once second drops 201, no one wears it any more: a packet of type 67112977 carries 201,
        // and a new wearer gets a fresh array.
        DataInputStream sent = Emulator.packets();
        assertEquals(67112977, sent.readInt());
        sent.readInt();
        assertEquals("201", sent.readUTF());
        assertNotSame(worn, wearing(201).frames[5], "the released images left the cache");
        first.applyStats(new short[]{0, 7, -1, -1, -1, -1, -1, 150, -1, -1, -1});
        sent = Emulator.packets();
        // After the two ints are skipped, the packet names 450, the id first had on, not its
        // fallback 401.
        sent.skipBytes(8);
        assertEquals("450", sent.readUTF(), "the worn id is released, not its range's base");
        Wire w = new Wire();
        // A packet of type 0x4001000 with id 300 and the bytes of 401's sprite gives 300 a sprite
        // of its own, drawn in 401's colour instead of the fallback 201's.
        w.begin(0x4001000).writeInt(300);
        w.write(main.Utils.readResource("/tempgl/401.bsprite"));
        w.send();
        assertEquals(0xF07800, colour(wearing(300).frames[5][0]), "the server's sprite of 300, not the base 201");
    }

    @Test
    void aBodyOfType6TakesItsPartOffWithMinusOne() {
        OtherPlayer other = new OtherPlayer();
        // Entry 2 of a type-6 body set to 201 fills frames[0][15]; -1 there must empty it again.
        other.applyStats(new short[]{0, 6, 201, -1, -1, -1, -1, -1, -1, -1, -1});
        assertNotNull(other.frames[0][15]);
        other.applyStats(new short[]{0, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        assertNull(other.frames[0][15], "no base sprite in its place");
    }

    @Test
    void aPartDrawnFlippedLandsAtItsMirrorPlace() throws Exception {
        int[] transforms = {0, 1, 2, 5};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 257 entries, so that index 256 exists; the assertion messages call it frame 256.
        out.writeShort(257);
        for (int i = 0; i < 257; i++) {
            out.write(new byte[]{0, 4, 4});
        }
        out.writeShort(1);
        out.write(new byte[]{0, 0, 1, 2, 0x40});
        out.writeShort(1);
        out.write(new byte[]{1, 0, 0, 0, 0, 4, 4});
        out.writeShort(transforms.length);
        for (int i = 0; i < transforms.length; i++) {
            // Four quads that differ only in their last byte, the transform: 0, 1, 2 and 5.
            out.write(new byte[]{0, 0, 1, 0, 0, (byte) transforms[i]});
        }
        out.writeShort(transforms.length);
        for (int i = 0; i < transforms.length; i++) {
            out.write(new byte[]{1, 0, (byte) i});
        }
        out.writeBoolean(false);
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadFromBytes(bytes.toByteArray());
        // The loaded images are replaced by a 4 by 4 mutable image at 256, which MIDP fills white,
        // so its edges show up on the red background.
        sheet.images = new Image[257];
        sheet.images[256] = Image.createImage(4, 4);
        // The part's expected top-left, measured from the draw point (10,10). Unflipped it is
        // (1,2), covering x 11 to 14 and y 12 to 15. Flipped sideways, x becomes -(1 + 4) = -5;
        // flipped vertically, y becomes -(2 + 4) = -6; transform 5 gives (-6, 1).
        int[][] topLeft = {{1, 2}, {1, -6}, {-5, 2}, {-6, 1}};
        for (int i = 0; i < transforms.length; i++) {
            Image shot = Image.createImage(20, 20);
            Graphics g = shot.getGraphics();
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 20, 20);
            sheet.drawCell(g, i, 0, 10, 10, null);
            int x = 10 + topLeft[i][0], y = 10 + topLeft[i][1];
            String at = "the part of frame 256 drawn with transform " + transforms[i];
            // Both corners of the 4 by 4 part are white and the pixel above and left of it is not,
            // so the part starts exactly at the expected place.
            assertEquals(0xFFFFFF, Emulator.rgb(shot, x, y), at);
            assertEquals(0xFFFFFF, Emulator.rgb(shot, x + 3, y + 3), at);
            assertNotEquals(0xFFFFFF, Emulator.rgb(shot, x - 1, y - 1), at);
        }
    }
}
