/*
 * Draws a sprite image, picked from GameCanvas.imageSet by width and shifted by the scroll
 * offsets, with a coloured text label above it; update advances a byte counter that decides when
 * the label shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.Utils;

public final class DroppedItem extends Sprite {

	int color = 0xFF00;
	private byte blinkTimer = -108;
	
	public DroppedItem() {
		this.kind = 1;
	}
	
	public final void paint(Graphics g) {
		GameCanvas.imageSet.draw(g, width, getX() - TileRenderer.scrollX - 8, getY() - TileRenderer.scrollY - 8, 0);
		// The label is skipped unless frame and height both match the player's, or blinkTimer is
		// at most -98, which gives 31 ticks after resetBlink.
		if ((frame != PlayerCharacter.getInstance().frame || height != PlayerCharacter.getInstance().height ) 
				&&  blinkTimer + 128 > 30) 
			return;
		
		Utils.drawText(g, text, getX() - TileRenderer.scrollX + 8, getY() - TileRenderer.scrollY - 40, 0, color, 17);
	}
	
	public final void update() {
		blinkTimer++; if (blinkTimer == 127) blinkTimer = -108;
	}
	
	public final void resetBlink() { this.blinkTimer = -128; }	
	public final boolean isBlinking() { return blinkTimer > -108 ? true : false; }

}
