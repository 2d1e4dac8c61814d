/*
 * Keeps a configured number of scrolling tile-map layers as static state and draws them through an
 * off-screen image used as a circular buffer. init sets the view and tile sizes and must run
 * first: loadLayer, render, setPosition and the layer queries do nothing or return -1 until it
 * has. loadLayer reads a layer's size in tiles, attaches its cell bytes, flag bytes and tileset,
 * and prepares the buffer. setPosition stores a layer's scroll position. render compares the tile
 * columns and rows that position needs with the range already in the buffer, has drawTiles paint
 * only the new strips, then copies the buffer to the screen in up to four clipped pieces where the
 * view crosses the buffer's edges. The remaining helpers read tile values and flags, or turn pixel
 * coordinates into cells of TileMap's script data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer{
	private static boolean ready = false;
	/**
	 * Sizes every array init allocates and bounds every layer range check; it is read from
	 * GameConfig.moveSpeed once, when the class initializes.
	 */
	private static int LayersCount = GameConfig.moveSpeed;
	// 0: view width, 1: view height, 2: tile width, 5: tile height
	private static int[] View;
	// per layer: 0 active, 1 visible, 2/3 size in tiles, 4/5 size in pixels, 6/7 buffer size,
	// 8-11 buffered column/row range, 12/13 scroll position, 14 flags
	private static int[][] Layers;
	/**
	 * Per layer, [0] holds the cell bytes row by row, with the layer width in tiles per row, and
	 * [1] holds flag bytes in the same order or null.
	 */
	private static byte[][][] TileData;
	/**
	 * Several layers can hold the same image object here, as loadLayer sets up.
	 */
	private static Image[][] Buffers;
	private static Graphics[][] BuffersG;
	private static SpriteSheet[] Tilesets;
	public static int scrollX;
	public static int scrollY;
	static boolean[] gameKeys = new boolean[4];
	/**
	 * v_x and v_y become the view width and height that buffer sizes and clamping use, and tiles
	 * are fixed at 16 by 16 pixels. Calling init again reallocates every array and drops all
	 * loaded layers.
	 */
	static void init(int v_x, int v_y, int v_width, int v_height){
        View = new int[8];
        Layers = new int[LayersCount][15];
        TileData = new byte[LayersCount][2][];
        Buffers = new Image[LayersCount][1];
        BuffersG = new Graphics[LayersCount][1];
        Tilesets = new SpriteSheet[LayersCount];
        View[0] = v_x;
        View[1] = v_y;
        View[2] = 16;
        View[4] = 0;
        View[5] = 16;
        View[7] = 0;
        ready = true;
    }
	/**
	 * Flag bits in slot 14: 1 repeats the layer horizontally, 2 repeats it vertically, 4 marks
	 * that a buffer is attached, and 8 measures y from the layer's bottom.
	 */
	private static final boolean hasFlag(int layer, int flag) {
        if ((Layers[layer][14] & flag) != 0) return true;
        return false;
    }
    private static final void setFlag(int layer, int flag, boolean t_value) {
        if (t_value) {
		Layers[layer][14] |= flag;
	} else
		Layers[layer][14] &= (~flag);
    }
    /**
     * Replaces the layer's whole slot. map_data supplies the width in tiles at offset 0 and the
     * height at offset 2; cells_data and flg_data are kept by reference, so later changes to those
     * arrays show up in drawing and lookups.
     */
    static void loadLayer(int layer, byte[] map_data, byte[] cells_data, byte[] flg_data,
			  SpriteSheet tilemap, boolean doubleBuffered, int xscroll, int yscroll,
			  int scroll_flags) {
	// With these defaults the layer starts active and visible, the repeat and bottom-up flags set
	// at the end all come out false, and layer 0 owns the buffer.
	int layerActive = 1, layerVisible = 1, scrollLooped = 0, scrollCircular = 0,
		yAxisMode = 16, bufferLayer = 0;
	    if (!ready) return;
	    if (!ready) return;
	    Layers[layer] = new int[15];
	    TileData[layer] = new byte[2][];
	    Tilesets[layer] = null;
	    TileData[layer][0] = cells_data;
	    TileData[layer][1] = flg_data;
	    Layers[layer][2] = FrameClock.readShortLE(map_data, 0);
	    Layers[layer][3] = FrameClock.readShortLE(map_data, 2);
	    // Pixel size is tiles times 16, so a layer 40 tiles wide is 640 pixels wide.
	    Layers[layer][4] = Layers[layer][2] * View[2];
	    Layers[layer][5] = Layers[layer][3] * View[5];
	    Tilesets[layer] = tilemap;

	    if (bufferLayer >= 0) {
		try {
		    // The buffer holds the view rounded down to whole tiles plus one spare tile, plus a
		    // second when the view is not a tile multiple, so a view at any sub-tile offset is
		    // covered: 176 gives 176 + 16 = 192, and 220 gives 208 + 2 × 16 = 240.
		    int xRemainder = View[0] % View[2];
		    Layers[layer][6] = View[0] - xRemainder +
			(1 + (xRemainder != 0 ? 1 : 0)) * View[2];
		    int yRemainder = View[1] % View[5];
		    Layers[layer][7] = View[1] - yRemainder +
			(1 + (yRemainder != 0 ? 1 : 0)) * View[5];
			// Layer 0 creates its image only when it is missing or of another size, so reloading
			// with the same view keeps it. Every other layer copies layer 0's image and Graphics
			// at load time, so one loaded before layer 0 gets null, and layers sharing it draw
			// into the same pixels.
			if (bufferLayer == layer) {
			    if ((Buffers[layer][0] == null) ||
				(Buffers[layer][0].getWidth() !=
				 Layers[layer][6]) ||
				(Buffers[layer][0].getHeight() !=
				 Layers[layer][7])) {
				Buffers[layer][0] =
				    Image.createImage(Layers[layer][6],
						      Layers[layer][7]);
				BuffersG[layer][0] =
				    Buffers[layer][0].getGraphics();
			    }
			} else {
			    // other layers share the circular buffer of bufferLayer
			    if (Buffers[bufferLayer][0] == null)
				new StringBuffer().append
				    ("GLLibPlayer.Tileset_LoadLayer. layer ").
				    append(bufferLayer).
				    append(" has no circular buffer allocated").
				    toString();
			    Buffers[layer][0] = Buffers[bufferLayer][0];
			    BuffersG[layer][0] = BuffersG[bufferLayer][0];
			}
			// Set only after the buffer step succeeds; if image creation throws, the flag stays
			// clear and render draws nothing for this layer.
			setFlag(layer, 4, true);
		} catch (Exception ex) {
		    new StringBuffer().append
			("GLLibPlayer.Tileset_LoadLayer.pb while ceating circular buffer : ").append
			(ex.toString()).toString();
		}
	    }
	    // A cached range of -1 to -1 never overlaps a real one: with begin 0 and end 11, the
	    // cached end -1 is below 0, so the first render fills the whole buffer.
	    Layers[layer][8] = -1;
	    Layers[layer][9] = -1;
	    Layers[layer][10] = -1;
	    Layers[layer][11] = -1;
	    Layers[layer][0] = layerActive;
	    Layers[layer][1] = layerVisible;
	    Layers[layer][12] = 0;
	    Layers[layer][13] = 0;
	    setFlag(layer, 1, scrollLooped == 1);
	    setFlag(layer, 2, scrollCircular == 1);
	    setFlag(layer, 8, yAxisMode == 32);
    }
    /**
     * Layer -1 renders every layer in index order, each restoring the clip itself. With a null
     * Graphics the buffer is still brought up to date but nothing is copied to the screen. The
     * caller's clip is saved because drawBuffer narrows it.
     */
    public static void render(Graphics g, int layer) {
	    if(!ready) return;
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        if (g != null) {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
        }
        int tileview_width_draw = View[0], tileview_height_draw = View[1];
        if (layer == -1) {
            for (int l = 0; l < LayersCount; l++)
                render(g, l);
            return;
        }
        if ((Layers[layer][0] != 1) || (Layers[layer][1] != 1))
            return;
        int posX = Layers[layer][12], posY = Layers[layer][13];
        if (hasFlag(layer, 4)) {
            	int tmposX = posX, tmposY = posY;
            	// Moving negative positions one tile further makes the truncating division land on
            	// the tile to the left: -5 becomes -21, giving column -1 rather than 0.
            	if (tmposX < 0)
                    tmposX -= View[2];
            	if (tmposY < 0)
                    tmposY -= View[5];
            	int column_begin = tmposX / View[2], row_begin = tmposY / View[5];
            	// The end is inclusive: a 192-pixel buffer holds 12 columns, so begin 2 gives end
            	// 13.
            	int	column_end = column_begin + (Layers[layer][6] / View[2]) - 1, row_end = row_begin + (Layers[layer][7] / View[5]) - 1;
                int mincolumn = 0, maxcolumn = 0, minrow = 0, maxrow = 0;
                // Works out which columns are new. Cached 0..11 and needed 2..13: the cached begin
                // is below 2 and the cached end 11 is not below 2, so only 12..13 are drawn.
                // Scrolling left draws from the new begin up to the old begin minus one, and a
                // jump with no overlap redraws the whole range.
                if ((Layers[layer][8] != column_begin) || (Layers[layer][10] != column_end)) {

                    if ((Layers[layer][8] >= column_begin) && (Layers[layer][10] >= column_end))
                        if (Layers[layer][8] > column_end) {
                            mincolumn = column_begin;
                            maxcolumn = column_end;
                        } else {
                            mincolumn = column_begin;
                            maxcolumn = Layers[layer][8] - 1;
                        } else if (Layers[layer][10] < column_begin) {
                            mincolumn = column_begin;
                            maxcolumn = column_end;
                        } else {
                            mincolumn = Layers[layer][10] + 1;
                            maxcolumn = column_end;
                        }
                    // Extents passed to drawTiles are last minus first, and it draws them
                    // inclusively, so 12..13 is passed as 1 and draws two columns over every
                    // buffered row.
                    drawTiles(BuffersG[layer][0], layer, mincolumn, row_begin,
                               maxcolumn - mincolumn, (row_end - row_begin), 0, 0);
                    Layers[layer][8] = column_begin;
                    Layers[layer][10] = column_end;
                }
                // Same test for rows; new rows are drawn across the full buffered column range.
                if ((Layers[layer][9] != row_begin) || (Layers[layer][11] != row_end)) {
                    if ((Layers[layer][9] >= row_begin) && (Layers[layer][11] >= row_end))
                        if (Layers[layer][9] > row_end) {
                            minrow = row_begin;
                            maxrow = row_end;
                        } else {
                            minrow = row_begin;
                            maxrow = Layers[layer][9] - 1;
                        } else if (Layers[layer][11] < row_begin) {
                            minrow = row_begin;
                            maxrow = row_end;
                        } else {
                            minrow = Layers[layer][11] + 1;
                            maxrow = row_end;
                        }
                    drawTiles(BuffersG[layer][0], layer, column_begin, minrow,
                               column_end - column_begin, maxrow - minrow, 0, 0);
                    Layers[layer][9] = row_begin;
                    Layers[layer][11] = row_end;
                }
                if (g != null) {
                    // Brings positions into the buffer's range so the remainders below are
                    // non-negative.
                    while (posX < 0)
                        posX += Layers[layer][6];
                    while (posY < 0)
                        posY += Layers[layer][7];
                    // wl and hl are the buffer coordinates of the view's top-left corner, wr and
                    // hr those of its far edges. With buffer 192, view 176 and posX 100, wl is 100
                    // and wr is 276 mod 192 = 84, so the view wraps.
                    int wl = posX % Layers[layer][6], hl = posY % Layers[layer][7];
                    int wr = (posX + tileview_width_draw) % Layers[layer][6], hr = (posY + tileview_height_draw) %
                        Layers[layer][7];
                    // the view may wrap around the circular buffer on either axis
                    if (wr > wl) {
                        // Neither axis wraps, so one copy covers the view.
                        if (hr > hl) {

                            drawBuffer(g, layer, wl, hl, tileview_width_draw, tileview_height_draw, 0, 0);
                        } else {
                           // Only the vertical axis wraps: the part from hl to the buffer bottom
                           // goes on top, and the part from the buffer top goes below it.
                           drawBuffer(g, layer, wl, hl, tileview_width_draw,
                                      tileview_height_draw - hr, 0, 0);
                            drawBuffer(g, layer, wl, 0, tileview_width_draw, hr, 0,
                                      tileview_height_draw - hr);
                        }
                    } else {
                        if (hr > hl) {

                            // Only the horizontal axis wraps. In the example, 92 pixels from
                            // buffer x 100 go to screen x 0, then 84 pixels from buffer x 0 go to
                            // screen x 92.
                            drawBuffer(g, layer, wl, hl, tileview_width_draw - wr,
                                      tileview_height_draw, 0, 0);
                            drawBuffer(g, layer, 0, hl, wr, tileview_height_draw,
                                      tileview_width_draw - wr, 0);
                        } else {
                            // Both axes wrap, so the four corners of the buffer are copied to the
                            // four quarters of the view.
                            drawBuffer(g, layer, wl, hl, tileview_width_draw - wr,
                                      tileview_height_draw - hr, 0, 0);
                            drawBuffer(g, layer, wl, 0, tileview_width_draw - wr, hr, 0,
                                      tileview_height_draw - hr);
                            drawBuffer(g, layer, 0, hl, wr, tileview_height_draw - hr,
                                      tileview_width_draw - wr, 0);
                            drawBuffer(g, layer, 0, 0, wr, hr, tileview_width_draw - wr,
                                      tileview_height_draw - hr);

                        }
                    }
                }
        }
        if (g != null)
            g.setClip(clipX, clipY, clipW, clipH);
    }
    /**
     * Clips to the target rectangle and draws the whole buffer shifted so buffer point (sx, sy)
     * lands on screen point (x, y); only the clipped part shows.
     */
    private static void drawBuffer(Graphics g, int layer, int sx, int sy,
					int tileview_width_draw, int tileview_height_draw, int x, int y) {
	g.setClip(x, y, tileview_width_draw, tileview_height_draw);
	g.drawImage(Buffers[layer][0], x - sx, y - sy, 0);
    }
    /**
     * Paints tiles into the buffer starting at tile (Xtile, Ytile), covering xTile_display + 1
     * columns and yTile_display + 1 rows, each at its position modulo the buffer size.
     */
    private static void drawTiles(Graphics g, int layer, int Xtile, int Ytile,
                               int xTile_display, int yTile_display, int x, int y) {
        boolean circular = hasFlag(layer, 4), xrepeat = hasFlag(layer, 1),
            yrepeat = hasFlag(layer, 2);
        int xtot = Layers[layer][2], ytot = Layers[layer][3];
        byte[] tile_data = TileData[layer][0];
        byte[] tile_flg_data = TileData[layer][1];
        int index, t_index, tile_flg;
        int x_inc = View[2],
            y_inc = View[5], x_buffer_inc = 0, y_buffer_inc = 0;
        // Tile coordinates map to buffer pixels modulo the buffer size: column -1 in a 192-pixel
        // buffer gives -16 mod 192 = -16, corrected to 176.
        if (circular) {
            x_buffer_inc = Xtile * View[2] % Layers[layer][6];
            y_buffer_inc = Ytile * View[5] % Layers[layer][7];
            if (x_buffer_inc < 0)
                x_buffer_inc += Layers[layer][6];
            if (y_buffer_inc < 0)
                y_buffer_inc += Layers[layer][7];
        }

                    // Repeating layers wrap the start tile into the map. Others trim the range: a
                    // start of -2 with extent 5 becomes start 0 with extent 3, and a range past
                    // the map's width is cut at its edge.
                    if (xrepeat) {
                        while (Xtile < 0)
                            Xtile += xtot;
                        while (Xtile >= xtot)
                            Xtile -= xtot;
                    } else {
                        if (Xtile < 0) {
                            xTile_display += Xtile;
                            Xtile = 0;
                        }
                        if (Xtile + xTile_display >= xtot)
                            xTile_display = xtot - Xtile;
                    }
		    if (yrepeat) {
			while (Ytile < 0)
			    Ytile += ytot;
			while (Ytile >= ytot)
			    Ytile -= ytot;
		    }else {
			if (Ytile < 0) {
			    yTile_display += Ytile;
			    Ytile = 0;
			}
			if (Ytile + yTile_display >= ytot) {
			    yTile_display = ytot - Ytile;
			    // When trimming leaves a row count of zero, nothing is drawn.
			    if(yTile_display == 0)
				    return;
			}
		    }
                // The post-decrement makes each loop run its count plus one times, matching the
                // inclusive extents from render.
                while (yTile_display-- >= 0) {
                    int xt = x_buffer_inc;
                    int xtd = xTile_display;
                    int xTile = Xtile;
                    while (xtd-- >= 0) {
                        // Nothing is drawn for indexes past the cell array or for a cell value of
                        // 255, but the buffer position still advances.
                        if (((index = xTile + Ytile * xtot) < tile_data.length) &&
                            ((t_index = (tile_data[index] & 0xFF)) != 255)) {
                            if (tile_flg_data == null)
                                tile_flg = 0;
                            else
                                tile_flg = tile_flg_data[(index)] & 0xFF;
                            int _x = xt;
                            int _y = y_buffer_inc;
                            // When GameConfig.OPT is set, flag bit 1 shifts the draw point one
                            // tile right and bit 2 one tile down before the flags are passed on to
                            // the tileset.
                            if (GameConfig.OPT) {
                                if ((tile_flg & 1) != 0) {
                                    _x += View[2];
                                }
                                if ((tile_flg & 2) != 0) {
                                    _y += View[5];
                                }
                            }
                            Tilesets[layer].drawPartsPlain(g, t_index, _x,
                                _y,
                                tile_flg);
                        }
                        xTile++;
                        // At the map's last column a repeating layer continues from column 0;
                        // otherwise the row ends.
                        if (xTile >= xtot) {
                            if (xrepeat)
                                xTile = 0;
                            else
                                break;
                        }
                        xt += x_inc;
                        // The buffer width is a whole number of tiles, so the wrap lands exactly
                        // on 0.
                        if (circular && (xt >= Layers[layer][6]))
                            xt = 0;
                    }
                    Ytile++;
                    if (Ytile >= ytot) {
                        if (yrepeat)
                            Ytile = 0;
                        else
                            break;
                    }
                    y_buffer_inc += y_inc;
                    if (circular && (y_buffer_inc >= Layers[layer][7]))
                        y_buffer_inc = 0;
                }
            }
    /**
     * For a bottom-up layer 640 pixels high with a 220-pixel view, y 0 becomes 420.
     */
    private static final int flipY(int layer, int y) {
        if (hasFlag(layer, 8))
            return Layers[layer][5] - View[1] - y;
        else
            return y;
    }
    /**
     * Inactive or hidden layers ignore the call. Without the repeat flag on an axis, the position
     * is clamped so the view stays on the layer: 320 wide with a 176 view clamps x 200 to 144, and
     * negative x to 0.
     */
    public static final void setPosition(int layer, int x, int y) {
	if (!ready) return;
	if ((layer < 0) || (layer >= LayersCount)) return;
	if ((Layers[layer][0] != 1) || (Layers[layer][1] != 1)) return;
	Layers[layer][12] = x;
	Layers[layer][13] = flipY(layer, y);
	if (!hasFlag(layer, 1))
	    if (Layers[layer][12] < 0)
		Layers[layer][12] = 0;
	    else if ((Layers[layer][12] + View[0]) >
		     Layers[layer][4])
		Layers[layer][12] =
		    Layers[layer][4] - View[0];
	if (!hasFlag(layer, 2))
	    if (Layers[layer][13] < 0)
		Layers[layer][13] = 0;
	    else if ((Layers[layer][13] +
		      View[1]) >
		     Layers[layer][5])
		Layers[layer][13] =
		    Layers[layer][5] - View[1];
    }
    /**
     * Returns -1 before init, for a layer out of range, or for one that is inactive or hidden;
     * otherwise the width in pixels.
     */
    static final int getLayerWidth(int layer) {
        if (!ready) return -1;
        if (layer < 0 || layer >= LayersCount) return -1;
        if (Layers[layer][0] != 1) return -1;
        if (Layers[layer][1] != 1) return -1;
        return Layers[layer][4];
    }
    static final int getLayerHeight(int layer) {
	if (!ready) return -1;
	if (layer < 0 || layer >= LayersCount) return -1;
	if ((Layers[layer][0] != 1) || (Layers[layer][1] != 1)) return -1;
	return Layers[layer][5];
    }
    /**
     * x and y are in tiles; returns the cell byte as 0 to 255, or -1 when the layer is unusable or
     * the tile lies outside the map.
     */
    static final int getTileIndex(int layer, int x, int y) {
	if (!ready) return -1;
	if (layer < 0 || layer >= LayersCount) return -1;
	if ((Layers[layer][0] != 1) || (Layers[layer][1] != 1)) return -1;
	int t_y = flipY(layer, y);
	if ((x < 0) || (x >= Layers[layer][2])) return -1;
	if ((t_y < 0) || (t_y >= Layers[layer][3])) return -1;
	return (TileData[layer][0][(t_y * Layers[layer][2]) + x]) & 0xFF;
    }
    /**
     * Same checks as getTileIndex; a layer loaded without a flag array reports 0 for every tile.
     */
    static final int getTileFlags(int layer, int x, int y) {
	if (!ready) return -1;
	if ((layer < 0) || (layer >= LayersCount)) return -1;
	if (Layers[layer][0] != 1 || Layers[layer][1] != 1) return -1;
	int t_y = flipY(layer, y);
	if ((x < 0) || (x >= Layers[layer][2])) return -1;
	if ((t_y < 0) || (t_y >= Layers[layer][3])) return -1;
	if (TileData[layer][1] == null) return 0;
	else return (TileData[layer][1][(t_y * Layers[layer][2]) + x]) & 0xFF;
    }
	/**
	 * Draws one tile straight to g at (x, y), with flip bits 1 and 2 moving the point 16 pixels
	 * right and down. Exceptions from the tileset lookup or draw are caught, so a missing tileset
	 * or bad layer draws nothing.
	 */
	public static void render(Graphics g, int layer, int index, int x, int y, int flip) {
		int x_resultTmp = x;
		int y_resultTmp = y;
		if ((flip & 1) != 0) {
			x_resultTmp += 16;
		}
		if ((flip & 2) != 0) {
			y_resultTmp += 16;
		}
		try {
			Tilesets[layer].drawPartsPlain(g, index, x_resultTmp, y_resultTmp,
					flip);
		} catch (Exception e) {
		}
	}
    /**
     * Converts pixel coordinates to a row-major cell index in TileMap's 16-pixel grid; (40, 33)
     * gives tile (2, 2), index 2 × mapWidth + 2. Negative or out-of-map coordinates give -1.
     */
    public static int toTileIndex(int t_x, int t_y) {
        int t_x0 = t_x;
        int t_y0 = t_y;
        if (t_x0 < 0 || t_y0 < 0) return -1;
        int txIndex = t_x0 / 16;
        int tyIndex = t_y0 / 16;
        if (txIndex >= TileMap.mapWidth || tyIndex >= TileMap.mapHeight)
            return -1;
        return (tyIndex * TileMap.mapWidth) + txIndex;
    }
    /**
     * Looks up the cell, leaves 17, 18, 19 and unlisted values unchanged, turns 24 and 25 into 20,
     * -1 into 31 and -2 into 30. A pixel outside the map gives index -1, which getCellTypeOf
     * answers with 30.
     */
    public static byte getCellType(int t_x, int t_y) {
		int ind = 0;
		ind = toTileIndex(t_x, t_y);
		byte cellType = getCellTypeOf(ind);
		if (cellType == 17 || cellType == 18 || cellType == 19) {
		} else if (cellType == 24 || cellType == 25) {
			cellType = 20;
		} else if (cellType == -1) {
			cellType = 31;
		} else if (cellType == -2) {
			cellType = 30;
		}
		return cellType;
    }
    /**
     * Any index outside the script data, including -1, yields 30.
     */
    public static byte getCellTypeOf(int i) {
		if (i < 0 || i >= TileMap.scriptData.length) return 30;
		return TileMap.scriptData[i];
    }
    /**
     * These offsets are plain storage; render takes layer positions from setPosition instead.
     */
    public static int getScrollX() {
        return scrollX;
    }
    public static int getScrollY() {
        return scrollY;
    }
    public static void setScrollX(int x) {
        scrollX = x;
    }
    public static void setScrollY(int y) {
        scrollY = y;
    }
}
