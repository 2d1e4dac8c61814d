/*
 * Decodes one server message: the type code picks a case, and each case reads its fields from the
 * byte array in a fixed order. The results go into shared static state in TileMap, WorldMap,
 * PlayerCharacter and GameCanvas. Map data comes in two steps, sections and sprites and then the
 * compressed tile grid. Types with no case read nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import main.GameCanvas;
import main.Utils;
import main.Decompressor;

public final class PacketHandler
{   
    public static boolean spriteLoaded;

    /**
     * Reads must follow the sender's field order exactly, and unused fields are still read so that
     * later ones line up. A short read throws IOException to the caller, and any fields set before
     * it keep their new values.
     */
    public static void handlePacket(int type, byte[] data) throws IOException {
        ByteArrayInputStream bain;
        DataInputStream dis = new DataInputStream(bain = new ByteArrayInputStream(data));

        switch(type) {
            case 0x2001001 :
                // Closing the world map drops its data and sets state 4, so it comes before the
                // switch to state 3 below.
                WorldMap.close();
                SpriteRegistry.clearCache();
                TileMap.version = dis.readUTF();
                TileMap.pendingMessage = dis.readUTF();
                dis.readUTF();
                PlayerCharacter.getInstance().setSelected(dis.readInt());
                PlayerCharacter.getInstance().setIndex(dis.readInt());
                dis.readInt();
                dis.readInt();
                GameCanvas.enterState((byte) 3);
                break;
            case 0x2001007 : {
                int datLen = dis.readInt();
                // The declared length is checked against the bytes left before allocating. A
                // length of 1,000,000 with 40 bytes left throws EOFException instead of allocating
                // the array.
                if (datLen < 0 || datLen > bain.available())
                    throw new EOFException();
                byte[] dat = new byte[ datLen ];
                dis.readFully(dat);
                TileMap.mapName = dis.readUTF();
                String ts = dis.readUTF();
                // A text of zero or one character leaves the loading text unchanged.
                if (ts.length()>1)
                    Utils.setLoadingText(ts);
                TileMap.loadSections(dat);
                Utils.loadSprite(false, dat,TileMap.mapName);
            }
                break;
            case 0x2001008 :
                TileMap.readPath(dis);
                break;

            case 0x2001000 :
                TileMap.pendingMessage = dis.readUTF();
                dis.readByte();
                dis.readByte();
                // The count is a signed byte, so there are at most 127 zones. The three arrays are
                // rebuilt together, so index i in each refers to the same zone.
                byte objCount = dis.readByte();
                TileMap.zones = null;
                TileMap.zones = new int[objCount][4];
                TileMap.labels = new String[objCount];
                TileMap.visited = new boolean[objCount];
                for (int i = 0; i < objCount; i++) {
                    TileMap.zones[i][0] = dis.readInt();
                    TileMap.zones[i][1] = dis.readInt();
                    TileMap.zones[i][2] = dis.readInt();
                    TileMap.zones[i][3] = dis.readInt();
                    TileMap.labels[i] = dis.readUTF();
                    TileMap.visited[i] = dis.readBoolean();
                }
                PlayerCharacter.idleFlag = false;
                int mLen = dis.readInt();
                if (mLen < 0 || mLen > bain.available())
                    throw new EOFException();
                byte[] map = new byte[mLen];
                dis.readFully(map);
                String nl = dis.readUTF();
                dis.readBoolean();
                boolean cache = dis.readBoolean();
                // Sections and sprites are reloaded only when the map name changes. The cache flag
                // picks a bundled .bsprite resource over Utils.loadSprite.
                if (!nl.equals(TileMap.mapName)) {
                    byte[] sprite;
                    TileMap.mapName = nl;
                    if (cache)
                        sprite=Utils.readResource(new StringBuffer().append("/").append(nl).append(".bsprite").toString());
                    else
                        sprite=Utils.loadSprite(true, null, nl);

                    TileMap.loadSections(sprite);
                }
                TileMap.loadMap(new Decompressor().decompress(map));
                spriteLoaded = true;

                break;

            case 0x2001004 ://地图界面
                WorldMap.load(dis);
                GameCanvas.gameState = 7;
                GameCanvas.instance.setActive(true);
                GameCanvas.instance.refresh();
                break;

            case 0x2001014 :
                Utils.setLoadingText(dis.readUTF());
                break;

            case 0x2001002 : {
                GameCanvas.setSubState((byte) 0);
                PlayerCharacter.canMove = false;
            }
                break;

            case 0x2001003 : {
                dis.readByte();
            }
                break;
        }

        dis.close();
        bain.close();
    }
}
