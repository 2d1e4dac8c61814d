package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws whole images through Graphics.drawRegion(...),
 * mapping transform flags to a MIDP transform.
 */
public class ImageRegionDrawer {
	
	private Graphics g = null;

	/**
	 * @param srcImg image to draw
	 * @param x_dest x position of the top left corner
	 * @param y_dest y position of the top left corner
	 * @param anchor unused, the image is always anchored top left
	 * @param transform transform flags to map
	 */
	public void drawImageRegion(Image srcImg, int x_dest, int y_dest, int anchor, int transform) {
		// The results are the MIDP Sprite transform values: 0 none, 1 mirror+rot180, 2 mirror, 3
		// rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90. Flag combinations not listed
		// fall back to 0.
		int region = 0;
		switch (transform) {
			case 0: region = 0; break;
			case 1: region = 2; break;
			case 16: region = 1; break;
			case 18: region = 4; break;
			case 24: region = 7; break;
			default:
				if ((transform & 1) != 0) {
					switch (transform & 14) {
						case 2: region = 7; break;
						case 4: region = 1; break;
						case 8: region = 4; break;
					}
				} else {
					switch (transform) {
						case 2: region = 6; break;
						case 4: region = 3; break;
						case 8: region = 5; break;
					}
				}
				break;
		}
		g.drawRegion(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), region, x_dest, y_dest, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The argument is not stored; setGraphics must be called before drawImageRegion.
	 */
	protected ImageRegionDrawer(Graphics graphic) { }

	protected void setGraphics(Graphics graphics) { g = graphics; }

}
