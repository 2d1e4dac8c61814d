/*
 * A full-screen world map with static state. load reads named labels, selectable points and a grid
 * of 16-pixel tiles from a stream. drawMap draws and animates the view each frame and reads keys,
 * and close drops all loaded data and returns to state 4. Two point indexes drive the view: cursor
 * is where it should be and selectedIndex is where it is centered. While they differ, drawMap
 * scrolls 10 pixels per frame until they meet. Keys 10 to 13 pick the nearest of up to twelve
 * neighbours in y or x order, using the two tables that load sorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;
import main.Utils;

public final class WorldMap
{
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static TileSet tileset;
    public static String[] pointNames;
    private static short[] pointX;
    private static short[] pointY;
    private static short mapWidthTiles;
    private static short mapHeightTiles;
    private static int playerX;
    private static int playerY;
    /**
     * The point the view is centered on, drawn highlighted. It takes the cursor's value only when
     * a scroll finishes.
     */
    public static int selectedIndex;
    /**
     * The point whose name matched the pending message at load. Key 14 returns the cursor here.
     */
    private static int initialIndex;
    /**
     * Rows of point index and coordinate, sorted by coordinate in ascending order.
     */
    private static short[][] sortedByX;
    private static short[][] sortedByY;
    public static byte[][] tileMap;
    private static Image cursorImage;
    private static String[] labels;
    private static short[] labelX;
    private static short[] labelY;
    private static int startX;
    private static int startY;
    /**
     * The point a line is drawn to from the selection, or -1 for none. While keys are handled it
     * briefly holds a place in a sorted table.
     */
    public static int targetIndex;
    /**
     * Twelve slots of candidate point indexes, where -1 ends the list.
     */
    private static int[] path;
    private static int bestDist;
    private static int bestIndex;
    /**
     * True while the view moves toward the cursor. Keys are ignored meanwhile.
     */
    private static boolean scrolling = false;
    private static int cursor;
    /**
     * Clamped scroll position that centers the cursor point, which is the goal of each scroll.
     */
    private static int clipX = 0;
    private static int clipY = 0;

    /**
     * Draws one frame. When no scene is open and the view is at rest, it also handles one key and
     * ends the frame.
     */
    public static void drawMap(Graphics g) {
        // Map area height is the screen less the 28-pixel title bar and the 22-pixel bottom bar.
        // One extra tile row covers a partly shown row.
        int h1 = GameCanvas.screenHeight - 22 - 28;
        int h;
        int tilesLeft = (h = GameCanvas.screenWidth) / 16;
        int tilesTop = (h1) / 16 + 1;
        // At rest the view centers on the selected point, and the bounds are applied below.
        if (!scrolling) {
            scrollX = pointX[selectedIndex];
            scrollY = pointY[selectedIndex];
            scrollX -= h >> 1;
            scrollY -= (h1) >> 1;
        }
        clipX = pointX[cursor];
        clipY = pointY[cursor];
        clipX -= h >> 1;
        clipY -= (h1) >> 1;
        // Clamps to the map width in pixels less one screen and 16 pixels. A 40-tile map on a
        // screen 240 pixels wide gives at most 640 - 240 - 16 = 384.
        if (clipX < 0) {
            clipX = 0;
        }

        if (clipX > (mapWidthTiles << 4) - GameCanvas.screenWidth - 16) {
            clipX = (mapWidthTiles << 4) - GameCanvas.screenWidth - 16;
        }

        if (clipY < 0) {
            clipY = 0;
        }

        if (clipY > (mapHeightTiles << 4) - h1 - 16) {
            clipY = (mapHeightTiles << 4) - h1 - 16;
        }

        // Moves 10 pixels per frame and snaps once less than 10 remain: from 100 toward 135 it
        // goes 110, 120, 130, then 135. When both axes land, the cursor becomes the selection and
        // the next frame ends the scroll.
        if (selectedIndex != cursor) {
            scrolling = true;
            int dx;
            if (clipX > scrollX) {
                scrollX += 10;
            } else if (clipX < scrollX) {
                scrollX -= 10;
            }

            if (clipY > scrollY) {
                scrollY += 10;
            } else if (clipY < scrollY) {
                scrollY -= 10;
            }

            if ((dx = Math.abs(clipX - scrollX)) < 10) {
                scrollX = clipX;
            }

            if ((dx = Math.abs(clipY - scrollY)) < 10) {
                scrollY = clipY;
            }

            if (scrollX == clipX && scrollY == clipY) {
                selectedIndex = cursor;
            }
        } else {
            scrolling = false;
        }

        if (scrollX < 0) {
            scrollX = 0;
        }

        if (scrollX > (mapWidthTiles << 4) - GameCanvas.screenWidth - 16) {
            scrollX = (mapWidthTiles << 4) - GameCanvas.screenWidth - 16;
        }

        if (scrollY < 0) {
            scrollY = 0;
        }

        if (scrollY > (mapHeightTiles << 4) - h1 - 16) {
            scrollY = (mapHeightTiles << 4) - h1 - 16;
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int row;
        int y = 28;
        // Whole tiles are drawn from the tile holding the scroll position, so the part below 16
        // pixels is dropped. A stored value n is drawn as frame n - 1.
        for (row = scrollY / 16; row < scrollY / 16 + tilesTop; ++row) {
            int x = 0;
            for (int col = scrollX / 16; col < scrollX / 16 + tilesLeft; ++col) {
                tileset.drawFrame(g, x, y, tileMap[row][col] - 1, 0);
                x += 16;
            }

            y += 16;
        }

        int left = scrollX / 16 << 4; // the places are drawn on the tiles' grid
        int right = GameCanvas.screenWidth + left;
        int bottom = h1 + scrollY;
        g.translate(0, 28); // the places lie on the tiles, below the title bar
        g.setClip(0, 0, GameCanvas.screenWidth, h1);

        // Labels in view get grey text and a 4-by-4 red dot centered on their spot, placed
        // relative to the tile-aligned left edge.
        for (row = labelX.length - 1; row >= 0; --row) {
            if (labelX[row] >= left && labelX[row] <= right && labelY[row] >= scrollY && labelY[row] <= bottom) {
                Utils.drawText(g, labels[row], labelX[row] - (scrollX / 16 << 4), labelY[row] - (scrollY / 16 << 4), 0, 0x00808080, 33);
                g.setColor(0x0ff00000);
                g.fillRect(labelX[row] - (scrollX / 16 << 4) - 2, labelY[row] - (scrollY / 16 << 4) - 2, 4, 4);
            }
        }

        for (row = pointX.length - 1; row >= 0; --row) {
            if (pointX[row] >= left && pointX[row] <= right && pointY[row] >= scrollY && pointY[row] <= bottom) {
                int color = 0x00ffffff;
                // Points are drawn like labels but in white, and the selected point in green.
                if (row == selectedIndex) {
                    color = 0x0033ff33;
                }

                Utils.drawText(g, pointNames[row], pointX[row] - (scrollX / 16 << 4), pointY[row] - (scrollY / 16 << 4), 0, color, 33);
                g.setColor(0x0ff00000);
                g.fillRect(pointX[row] - (scrollX / 16 << 4) - 2, pointY[row] - (scrollY / 16 << 4) - 2, 4, 4);
            }
        }

        g.setColor(0x000000ff);
        if (targetIndex != -1) {
            g.drawLine(pointX[selectedIndex] - (scrollX / 16 << 4), pointY[selectedIndex] - (scrollY / 16 << 4), pointX[targetIndex] - (scrollX / 16 << 4), pointY[targetIndex] - (scrollY / 16 << 4));
        }

        // The marker bobs 10 pixels and switches every 4 frames, since frameCount & 7 is below 4
        // for half of each 8-frame cycle. Anchor 3 centers it about 20 pixels above the player's
        // spot.
        if (playerX > scrollX - 10 && playerY > scrollY && playerX < scrollX + GameCanvas.screenWidth + 10 && playerY < scrollY + h1 + 32) {
            if ((FrameClock.frameCount & 7) < 4) {
                g.drawImage(cursorImage, playerX - (scrollX / 16 << 4), playerY - (scrollY / 16 << 4) - 20 - 5, 3);
            } else {
                g.drawImage(cursorImage, playerX - (scrollX / 16 << 4), playerY - (scrollY / 16 << 4) - 20 + 5, 3);
            }
        }

        // Undoes the translate above so the bars and buttons are drawn in screen coordinates.
        g.translate(0, -28);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x001b1b1b);
        g.fillRect(0, GameCanvas.screenHeight - 22, GameCanvas.screenWidth, 22);
        GameCanvas.imageSet.drawFrame( g, 0, 0, GameCanvas.screenWidth-1, GameCanvas.screenHeight-24, 1 );
        g.setColor(0x00ffffff);
        // The shift binds after the subtraction, so y is (28 - lineHeight) / 2. A 14-pixel line
        // gives 7, which centers the title in the bar.
        g.drawString( "世界地图",  GameCanvas.screenWidth >> 1,  28 - TextBox.lineHeight >> 1,  17 );
        g.setColor(0x00ffffff);
        g.drawString("退出",  GameCanvas.screenWidth - 38, GameCanvas.screenHeight - 21, 20 );
        GameCanvas.imageSet.drawFrame( g, GameCanvas.screenWidth - 38 - 8, GameCanvas.screenHeight - 22, 16 + (TextBox.charWidth << 1), TextBox.lineHeight + 2, 3 );
        g.setColor(0x00ffffff);
        g.drawString("操作", 16, GameCanvas.screenHeight - 21, 20 );
        GameCanvas.imageSet.drawFrame( g, 8, GameCanvas.screenHeight - 22, 16 + (TextBox.charWidth << 1), TextBox.lineHeight + 2, 3 );
        if (GameCanvas.instance.getScene() == null) {
            if (GameCanvas.instance.isKeyPressed((byte) 18)) {
                close();
            } else if (!scrolling) {
                startX = pointX[selectedIndex];
                startY = pointY[selectedIndex];

                int w;
                for (w = 0; w < 12; ++w) {
                    path[w] = -1;
                }

                // Finds the selected point's place in y order and gathers up to twelve points
                // before it, closest in order first, then fills the rest with -1. From place 3 the
                // list holds the points at places 2, 1 and 0, and the nearest of these by distance
                // becomes the cursor. With no candidates the cursor stays put and targetIndex is
                // -1, so no line is drawn.
                if (GameCanvas.instance.isKeyPressed((byte) 10)) {
                    targetIndex = indexOfId(selectedIndex, sortedByY);

                    for (w = 0; w < 12; ++w) {
                        if (targetIndex > 0) {
                            --targetIndex;
                            path[w] = sortedByY[targetIndex][0];
                        } else {
                            path[w] = -1;
                        }
                    }

                    targetIndex = nearestIndex(path, startX, startY);
                    if (targetIndex != -1) {
                        cursor = targetIndex;
                    }
                } else if (GameCanvas.instance.isKeyPressed((byte) 11)) {
                    targetIndex = indexOfId(selectedIndex, sortedByY);

                    for (w = 0; w < 12; ++w) {
                        if (targetIndex < sortedByY.length - 1) {
                            ++targetIndex;
                            path[w] = sortedByY[targetIndex][0];
                        } else {
                            path[w] = -1;
                        }
                    }

                    targetIndex = nearestIndex(path, startX, startY);
                    if (targetIndex != -1) {
                        cursor = targetIndex;
                    }
                } else if (GameCanvas.instance.isKeyPressed((byte) 12)) {
                    targetIndex = indexOfId(selectedIndex, sortedByX);

                    for (w = 0; w < 12; ++w) {
                        if (targetIndex > 0) {
                            --targetIndex;
                            path[w] = sortedByX[targetIndex][0];
                        } else {
                            path[w] = -1;
                        }
                    }

                    targetIndex = nearestIndex(path, startX, startY);
                    if (targetIndex != -1) {
                        cursor = targetIndex;
                    }
                } else if (GameCanvas.instance.isKeyPressed((byte) 13)) {
                    targetIndex = indexOfId(selectedIndex, sortedByX);

                    for (w = 0; w < 12; ++w) {
                        if (targetIndex < sortedByX.length - 1) {
                            ++targetIndex;
                            path[w] = sortedByX[targetIndex][0];
                        } else {
                            path[w] = -1;
                        }
                    }

                    targetIndex = nearestIndex(path, startX, startY);
                    if (targetIndex != -1) {
                        cursor = targetIndex;
                    }
                } else if (GameCanvas.instance.isKeyPressed((byte) 14)) {
                    // Returns the cursor to the starting point and drops the line.
                    cursor = initialIndex;
                    targetIndex = -1;
                } else if (GameCanvas.instance.isKeyPressed((byte) 17)) {
                    GameCanvas.instance.showPage("/xml/worldMenu.xml");
                }

                GameCanvas.instance.endFrame();
            }
        }
    }

    /**
     * Sets state 4 and releases all loaded data. drawMap reads these arrays, so it must not run
     * again until load.
     */
    public static void close() {
        GameCanvas.gameState = 4;
        GameCanvas.instance.endFrame();
        tileset = null;
        tileMap = null;
        pointNames = null;
        pointY = null;
        pointX = null;
        sortedByX = null;
        sortedByY = null;
        cursorImage = null;
        labels = null;
        labelX = null;
        labelY = null;
        path = null;
    }

    /**
     * Reads labels, then points, then the tile grid. Any exception is printed and leaves the map
     * partly loaded.
     */
    public static void load(DataInputStream dis) {
        try {
            tileset = new TileSet(TileSet.loadImage("/map.png"), 16, 16);
            boolean found = false;
            short len;
            labels = new String[len = dis.readShort()];
            labelX = new short[len];
            labelY = new short[len];
            playerY = playerX = -1;
            for (int i = 0; i < len; ++i) {
                labels[i] = dis.readUTF();
                labelX[i] = dis.readShort();
                // Stored y values are shifted down 26 pixels at load.
                labelY[i] = (short) (dis.readShort() + 26);

                // The first label or point whose name equals TileMap.pendingMessage sets the
                // player marker. Only a point match also sets the selection and the start point.
                // With no match, the marker stays at -1 and selectedIndex keeps its earlier value.
                if (!found && TileMap.pendingMessage.equals(labels[i])) {
                    playerX = labelX[i];
                    playerY = labelY[i];
                    found = true;
                }
            }

            short count;
            pointNames = new String[count = dis.readShort()];
            pointX = new short[count];
            pointY = new short[count];
            for (int i = 0; i < count; ++i) {
                pointNames[i] = dis.readUTF();
                pointX[i] = dis.readShort();
                pointY[i] = (short) (dis.readShort() + 26);

                if (!found && TileMap.pendingMessage.equals(pointNames[i])) {
                    playerX = pointX[i];
                    playerY = pointY[i];
                    selectedIndex = i;
                    found = true;
                    initialIndex = selectedIndex;
                }
            }

            sortedByX = new short[count][2];
            sortedByY = new short[count][2];

            // 按 x 坐标排序，保存点的序号
            for (short s = 0; s < sortedByX.length; ++s) {
                sortedByX[s][0] = s;
                sortedByX[s][1] = pointX[s];
            }

            int last = sortedByX.length - 1;
            for (int pass = 0; pass < last; ++pass) {
                for (int j = 0; j < last - pass; ++j) {
                    // A bubble sort that swaps only on strictly greater, so equal coordinates keep
                    // their point order. For x values 50, 20 and 50, the rows end as points 1, 0
                    // and 2.
                    if (sortedByX[j][1] > sortedByX[j + 1][1]) {
                        short temp = sortedByX[j][1];
                        sortedByX[j][1] = sortedByX[j + 1][1];
                        sortedByX[j + 1][1] = temp;
                        short tempId = sortedByX[j][0];
                        sortedByX[j][0] = sortedByX[j + 1][0];
                        sortedByX[j + 1][0] = tempId;
                    }
                }
            }

            // 按 y 坐标排序，保存点的序号
            for (short s = 0; s < sortedByY.length; ++s) {
                sortedByY[s][0] = s;
                sortedByY[s][1] = pointY[s];
            }

            last = sortedByY.length - 1;
            for (int pass = 0; pass < last; ++pass) {
                for (int j = 0; j < last - pass; ++j) {
                    if (sortedByY[j][1] > sortedByY[j + 1][1]) {
                        short temp = sortedByY[j][1];
                        sortedByY[j][1] = sortedByY[j + 1][1];
                        sortedByY[j + 1][1] = temp;
                        short tempId = sortedByY[j][0];
                        sortedByY[j][0] = sortedByY[j + 1][0];
                        sortedByY[j + 1][0] = tempId;
                    }
                }
            }

            cursor = selectedIndex;
            targetIndex = -1;
            // Height is read before width, and the grid is indexed by row and then column.
            mapHeightTiles = dis.readShort();
            mapWidthTiles = dis.readShort();
            // The product is taken as long so it cannot overflow int before the check against the
            // bytes left.
            if ((long) mapHeightTiles * mapWidthTiles > dis.available()) {
                throw new EOFException();
            }
            tileMap = new byte[mapHeightTiles][mapWidthTiles];

            for (int i = 0; i < mapHeightTiles; ++i) {
                dis.readFully(tileMap[i]);
            }

            cursorImage = Image.createImage("/3.png");
            path = new int[12];
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Taps in the bottom 20 pixels act as the two corner buttons: the rightmost 40 pixels close
     * the map and the leftmost 40 open the world menu page.
     */
    public static void handleClick(int x, int y) {
        if (x > GameCanvas.screenWidth - 40 && y > GameCanvas.screenHeight - 20) {
            close();
        } else {
            if (x < 40 && y > GameCanvas.screenHeight - 20) {
                GameCanvas.instance.showPage("/xml/worldMenu.xml");
            }

        }
    }

    /**
     * Returns the row holding the given point id. The loop has no bound, so the id must be
     * present, which holds for any index below the point count.
     */
    private static int indexOfId(int id, short[][] table) {
        int i;
        for (i = 0; table[i][0] != id; ++i) {
            ;
        }

        return i;
    }

    /**
     * Scans the list up to the first -1 or twelve entries and returns the point with the smallest
     * squared distance to (x, y), or -1 if the list is empty. Ties keep the earlier entry, since
     * only a strictly smaller distance replaces it.
     */
    private static int nearestIndex(int[] array, int x, int y) {
        if (array[0] != -1) {
            bestIndex = array[0];
            bestDist = (pointX[bestIndex] - x) * (pointX[bestIndex] - x) + (pointY[bestIndex] - y) * (pointY[bestIndex] - y);

            int i;
            for (i = 1; i < 12 && array[i] != -1; ++i) {
                int dist;
                if ((dist = (pointX[array[i]] - x) * (pointX[array[i]] - x) + (pointY[array[i]] - y) * (pointY[array[i]] - y)) < bestDist) {
                    bestDist = dist;
                    bestIndex = array[i];
                }
            }

            return bestIndex;
        } else {
            return -1;
        }
    }
}
