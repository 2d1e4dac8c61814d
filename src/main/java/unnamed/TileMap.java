/*
 * Loads a map from a byte blob, keeps its size and script bytes in static fields, paints it
 * through TileRenderer, and plans grid paths for the player. loadSections must run before loadMap,
 * because loadMap passes sections[0] to both layers. loadMap reads a four-byte width/height
 * header, then five length-prefixed blocks: tiles and collisions for two layers, then the script.
 * findPath runs an A*-style search over cells numbered as one int, and readPath builds a move
 * queue from a stream; both feed PlayerCharacter. isTileOpen and isWalkableTerrain answer the
 * search's cell tests from TileRenderer cell types.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;
import main.Utils;

/**
 * Tile-based map and pathfinding manager. Handles tile data, collision, and A* pathfinding.
 */
public final class TileMap {
    public static int viewHeight;

    public static String mapName;

    public static String version = "1";

    public static String pendingMessage = "";

    public static int[][] zones;

    public static String[] labels;

    public static boolean[] visited;

    public static byte zoneIndex;

    /**
     * Only index 0 is ever created, and it stays null until loadSections runs.
     */
    private static SpriteSheet[] sections;

    public static int mapWidth;

    public static int mapHeight;

    /**
     * Raw bytes of the fifth block, replaced only when a load gets that far.
     */
    public static byte[] scriptData;

    public static void loadSections(byte[] aData) {
        ByteArrayInputStream bai = new ByteArrayInputStream(aData);
        DataInputStream dis = new DataInputStream(bai);
        sections = new SpriteSheet[1];
        sections[0] = new SpriteSheet();

        sections[0].readFrom(dis);
    }

    public static void loadMap(byte[] aData) {
        byte[] header = new byte[4];
        try {
            ByteArrayInputStream bai = new ByteArrayInputStream(aData);
            DataInputStream dis = new DataInputStream(bai);

            // The whole header is kept because loadLayer receives it too; width sits at offset 0
            // and height at offset 2.
            dis.read(header);
            TileMap.mapWidth = FrameClock.readShortLE(header, 0);
            TileMap.mapHeight = FrameClock.readShortLE(header, 2);

            // Each block is an int length read by readInt, followed by that many bytes; a bad
            // length throws before any array is allocated.
            int graphicsSize = checkBlockSize(dis.readInt(), dis);
            byte[] tiles = new byte[graphicsSize];
            dis.read(tiles);

            int collisionSize = checkBlockSize(dis.readInt(), dis);
            byte[] collisions = new byte[collisionSize];
            dis.read(collisions);

            // Cells are 16 by 16 pixels, matching the shift by 4 in tileToPixelX and tileToPixelY.
            TileRenderer.init(GameConfig.viewWidth, GameConfig.viewHeight, 16, 16);

            TileRenderer.loadLayer(0, header, tiles, collisions, sections[0], true, 16, 0, 0);

            graphicsSize = checkBlockSize(dis.readInt(), dis);
            tiles = new byte[graphicsSize];
            dis.read(tiles);
            collisionSize = checkBlockSize(dis.readInt(), dis);
            collisions = new byte[collisionSize];
            dis.read(collisions);

            TileRenderer.loadLayer(1, header, tiles, collisions, sections[0], true, 16, 0, 0);

            int scriptSize = checkBlockSize(dis.readInt(), dis);
            byte[] script = new byte[scriptSize];
            dis.read(script);
            scriptData = script;

            // Any exception jumps to the catch, which only prints it, so a failure partway leaves
            // the layers already loaded and the previous actor list and scriptData in place.
            ActorRegistry.clear();
            ActorRegistry.add(PlayerCharacter.getInstance());

            PlayerCharacter.getInstance().centerCamera();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rejects a negative length or one larger than the bytes left; for example, size 300 with 200
     * bytes available throws IOException.
     */
    private static int checkBlockSize(int size, DataInputStream dis) throws IOException {
        if (size < 0 || size > dis.available()) {
            throw new IOException("Invalid block size: " + size);
        }
        return size;
    }

    public static void paintMap(int x, int y, Graphics g) {
        // Both layers get the same offset so they scroll together.
        TileRenderer.setPosition(0, x, y);
        TileRenderer.setPosition(1, x, y);

        TileRenderer.render(g, -1);
    }

    public static final int getMapHeight() {
        return mapHeight;
    }

    /**
     * Reads a boolean (true clears running), a short count, then that many short cell numbers.
     * Each is inserted at index 0, so stream order a, b, c becomes [c, b, a]. A count of zero or
     * less leaves the player untouched.
     */
    public static final void readPath(DataInputStream dis) throws IOException {
        if (dis.readBoolean()) {
            PlayerCharacter.running = false;
        }
        short pathLen = dis.readShort();

        Vector path = new Vector(pathLen);
        for (int i = 0; i < pathLen; i++) {
            Segment s = new Segment(dis.readShort(), 0, 0);

            path.insertElementAt(s, 0);
        }

        if (path.size() > 0) {
            PlayerCharacter.getInstance().pathDirty = false;
            PlayerCharacter.pathMode = true;

            PlayerCharacter.getInstance().moveQueue = path;

            Segment first = (Segment) path.firstElement();

            // With mapHeight 10, cell 37 gives targetX 7 and targetY 3.
            PlayerCharacter.getInstance().targetX = (short) (first.weight % mapHeight);
            PlayerCharacter.getInstance().targetY = (short) (first.weight / mapHeight);
        }

    }

    /**
     * Cells are numbered x * mapHeight + y, so with mapHeight 20, (3, 5) is 65. The result runs
     * from the goal back toward the start, without the start cell, and is empty when no path is
     * found.
     */
    public static final Vector findPath(int xf, int yf, int x, int y) {
        int start = xf * mapHeight + yf;
        int end = x * mapHeight + y;
        Vector open = new Vector();
        Vector closed = new Vector();
        Vector path = new Vector();

        Segment current = new Segment(start, 0, 0);
        open.addElement(current);

        int loopCount = 0;
        // Iteration budget scales with free memory, clamped to [100, 1000]
        int maxIter = (int) ((java.lang.Runtime.getRuntime().freeMemory() - 20480) / 200);
        // With 60,480 bytes free the budget is 200; below 40,480 it clamps to 100.
        if (maxIter < 100) {
            maxIter = 100;
        } else if (maxIter > 1000) {
            maxIter = 1000;
        }

        boolean found = false;

        // The post-increment test allows maxIter + 1 iterations, and running out of budget ends
        // the same way as an empty open list.
        while (open.size() != 0 && loopCount++ <= maxIter) {
            // pollLowestCost only selects; it does not remove, which is why the next line does.
            current = pollLowestCost(open);
            open.removeElement(current);
            closed.addElement(current);

            if (current.weight == end) {
                found = true;
                break;
            }

            for (int dir = 0; dir <= 4; dir++) {
                int ox = 0, oy = 0;
                switch (dir) {
                    case 0:
                        ox = -1;
                        oy = 0;
                        break;
                    case 1:
                        ox = 0;
                        oy = 0;
                        break;
                    case 2:
                        ox = 1;
                        oy = 0;
                        break;
                    case 3:
                        ox = 0;
                        oy = -1;
                        break;
                    case 4:
                        ox = 0;
                        oy = 1;
                        break;
                }
                // With mapHeight 20 and current 65, dir 0 gives 64, dir 3 gives 45, dir 4 gives 85
                // and dir 1 gives 65 itself.
                int w = current.weight + oy * mapHeight + ox;

                // For cell 85 and mapHeight 20, division gives 4 and modulo gives 5.
                int oldY = current.weight / mapHeight;
                int oldX = current.weight % mapHeight;
                int newY = w / mapHeight;
                int newX = w % mapHeight;

                // When the neighbour is the current cell itself, the isTileOpen test is skipped;
                // closed cells are never revisited.
                if (w > 0 && w < mapHeight * mapWidth && (newY == oldY && newX == oldX || isTileOpen(newY, newX))
                        && findClosedNode(closed, w) == null) {
                    Segment node = findOpenNode(open, w);

                    if (node == null) {
                        int hx = w % mapHeight;
                        int hy = w / mapHeight;
                        int ex = end % mapHeight;
                        int ey = end / mapHeight;
                        // Manhattan distance times 10, while each step costs 16. With mapHeight
                        // 20, cell 85 splits to (5, 4) and goal 130 to (10, 6), so h = (5 + 2) *
                        // 10 = 70.
                        int h = (Math.abs(ex - hx) + Math.abs(ey - hy)) * 10;

                        node = new Segment(w, current.start + 16, h);
                        // The next link points back to the parent, which the path walk below
                        // follows.
                        node.next = current;
                        open.addElement(node);
                    } else {
                        int t = current.start + 16;

                        // Re-parents only when the new cost is strictly lower, then recomputes
                        // end, the key pollLowestCost compares.
                        if (node.start > t) {
                            node.next = current;
                            node.start = t;
                            node.end = node.start + node.length;
                        }
                    }
                }
            }
        }

        if (found) {

            // The goal is the last closed node, because the loop breaks right after closing it.
            current = (Segment) closed.elementAt(closed.size() - 1);
            path.addElement(current);

            Segment node = current.next;
            // Stops at the start cell or at a node with no parent.
            while (node != null && node.weight != start) {
                path.addElement(node);

                node = node.next;
            }
        } else {

            // No message appears while the player has stopPending set; values 2, 3 and 4 choose
            // specific texts and any other value uses the default.
            if (!PlayerCharacter.getInstance().stopPending) {
                byte whyCant = (byte) Utils.random(5);
                switch (whyCant) {
                    case 2:
                        GameCanvas.addMessage(
                                "\u8d70\u7684\u4eba\u591a\u4e86\u5c31\u6709\u8def\uff0c\u770b\u6765\u8fd9\u6ca1\u4eba\u8d70\u3002",
                                4);
                        break;

                    case 3:
                        GameCanvas.addMessage("\u4f60\u786e\u5b9a\u4f60\u6ca1\u6307\u9519\u8def\uff1f", 4);

                        break;

                    case 4:
                        GameCanvas.addMessage("\u4f60\u53bb\u4e70\u4e2a\u4f20\u9001\u7b26\u5427\uff01", 4);

                        break;

                    default:
                        GameCanvas.addMessage("\u8def\u592a\u8fdc,\u65e0\u6cd5\u5230\u8fbe", 4);
                }
            }
        }

        return path;
    }

    /**
     * Requires a non-empty vector; on ties, the earliest node wins because only a strictly lower
     * end replaces the current best.
     */
    private static Segment pollLowestCost(Vector v) {
        Segment lowestCost = (Segment) v.elementAt(0);

        int size = v.size();
        for (int i = 0; i < size; i++) {
            Segment node = (Segment) v.elementAt(i);

            if (node.end < lowestCost.end) {
                lowestCost = node;
            }
        }

        return lowestCost;
    }

    /**
     * Linear scan by cell number, so each neighbour test costs time proportional to the open list.
     */
    private static Segment findOpenNode(Vector v, int w) {
        int size = v.size();
        for (int i = 0; i < size; i++) {
            Segment node = (Segment) v.elementAt(i);

            if (node.weight == w) {
                return node;
            }
        }

        return null;
    }

    /**
     * Same linear scan as findOpenNode, applied to the closed list.
     */
    private static Segment findClosedNode(Vector v, int w) {
        int size = v.size();
        for (int i = 0; i < size; i++) {
            Segment node = (Segment) v.elementAt(i);

            if (node.weight == w) {
                return node;
            }
        }

        return null;
    }

    public static final boolean isWalkableTerrain(int x, int y, int terrain) {
        // The inputs are pixel positions scaled by 256; shifting right by 8 drops that scale
        // before the cell lookup.
        byte t = TileRenderer.getCellType(x >> 8, y >> 8);

        // True only for these five cell type codes.
        return t == 20 || t == 24 || t == 25 || t == 12 || t == 13;
    }

    public static final boolean isTileOpen(int xf, int y) {
        // The bounds are strict, so row 0 and column 0 count as not open.
        if (xf > 0 && xf < mapWidth && y > 0 && y < mapHeight) {
            // A tile index is shifted by 4 to get its top-left pixel, then by 8 to get the scaled
            // form isWalkableTerrain expects.
            return !isWalkableTerrain(xf << 4 << 8, y << 4 << 8, 0);
        } else {
            return false;
        }
    }

    public static int tileToPixelX(int x) {
        // Returns the tile's centre pixel: tile 3 gives 48 + 8 = 56.
        return (x << 4) + 8;
    }

    public static int tileToPixelY(int y) {
        return (y << 4) + 8;
    }

    public static final short pixelToTileX(int x) {
        // Integer division truncates: pixel 56 gives tile 3, and -5 gives 0 because it rounds
        // toward zero.
        return (short) (x / 16);
    }

    public static final short pixelToTileY(int y) {
        return (short) (y / 16);
    }
}
