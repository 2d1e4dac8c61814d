package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.LoadingIcon;

public final class AnimatedSprite extends Sprite {

	int color = 0xFF00;
	private byte blinkTimer = -108;
	
	public AnimatedSprite() {
		this.kind = 1;
	}
	
	public final void paint(Graphics g) {
		GameCanvas.imageSet.drawFrame(g, width, getX() - Offsets.offsetX - 8, getY() - Offsets.offsetY - 8, 0);
		if ((frame != GameCanvas.instance.player.frame || height != GameCanvas.instance.player.height ) 
				&&  blinkTimer + 128 > 30) 
			return;
		
		LoadingIcon.drawText(g, text, getX() - Offsets.offsetX + 8, getY() - Offsets.offsetY - 40, 0, color, 17);
	}
	
	public final void update() {
		blinkTimer++; if (blinkTimer == 127) blinkTimer = -108;
	}
	
	public final void resetBlink() { this.blinkTimer = -128; }	
	public final boolean isBlinking() { return blinkTimer > -108 ? true : false; }

}
