/*
 * Holds the state shared by drawable game objects: visibility, frame, size, kind, text, flags and
 * a position kept in fixed point with 8 fractional bits. paint, update and setKnockback do nothing
 * here and are meant to be overridden, while getScreenX and getScreenY subtract the TileRenderer
 * scroll offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	
	public boolean visible = true;
	public short frame;
	public short width;
	/* Type of the sprite, 1 for animated sprites */
	public byte kind;
	
	public String text;
	public String label;
	
	public void paint(Graphics g) { }
	public void update() { }
	public int getScreenX() { return getX() - TileRenderer.scrollX; }
	public int getScreenY() { return getY() - TileRenderer.scrollY; }
	
	public boolean hostile;
	
	public static byte counter = 0;
	public byte state; /* Sprite states */
	public boolean flagL = false;
	public boolean flagM = false;
	public boolean flagN = false;
	public boolean flagO = false;
	
	public final boolean isVisible() { return visible; }
	
	public void setKnockback(byte amount) { }
	
	public short height;
	
	long xFixed;
	long yFixed;
	
	public long id;
	
	/********** Absolute position and movement (fixed point, 8 fractional bits) ************/
	
	public final int getX() { return (int) (xFixed >> 8); }
	public final int getY() { return (int) (yFixed >> 8); }

	/**
	 * x << 8 is computed as an int before widening, so x = 5 stores 1280 and getX returns 5; any
	 * fractional bits are cleared.
	 */
	public final void setX(int x) { xFixed = x << 8; }
	public final void setY(int y) { yFixed = y << 8; }

	public final void moveX(int x) { xFixed += x << 8; }
	public final void moveY(int y) { yFixed += y << 8; }

	private FramePlayer owner;

	public final FramePlayer getOwner() { return owner; }
	public final void setOwner(FramePlayer owner) { this.owner = owner; }

}
