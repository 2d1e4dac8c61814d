/*
 * Draws a decorative strip, line or checkerboard for a line element, choosing the shape from the
 * style parsed by parseContent, which fills every field render reads. Styles 1 and 3 stack nine
 * horizontal bands mirrored from the top and bottom edges, style 5 paints a grid of alternating
 * shades, style 6 draws a vertical line of graded segments, and any other style draws a horizontal
 * one. Styles 2, 3 and 5 may take y from the box's left field, and the box is returned unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 线条/底纹装饰小部件（line 元素）
 */
public final class LineWidget extends Element {
	private int x;
	private int y;
	private int width;
	private int height;
	private int style;
	private int rows;
	private int cols;
	private int cellWidth;
	private int rowHeight;

	public LineWidget(Element parent) {
		this.parent = parent;
	}

	/**
	 * 按样式绘制线条或底纹
	 */
	public final TextBox render(Graphics g, TextBox box) {
		if (!this.visible) {
			return box;
		}

		if (this.style == 1 || this.style == 3) {
			if (this.style == 3) {
				// Style 3 always replaces any uiy value with the box's left field.
				this.y = box.left;
			}

			// Each band is a ninth of the height, with four from each edge plus a fifth in the
			// middle; height 90 gives nine 10-pixel bands covering the strip, while height 95
			// leaves a 5-pixel gap just above the bottom bands.
			int segmentHeight = this.height / 9;
			g.setColor(0x2C2030);
			g.fillRect(this.x, this.y, this.width, segmentHeight);
			g.fillRect(this.x, this.height + this.y - segmentHeight, this.width, segmentHeight);
			g.setColor(0x32253A);
			g.fillRect(this.x, this.y + segmentHeight, this.width, segmentHeight);
			g.fillRect(this.x, this.height + this.y - (segmentHeight << 1), this.width, segmentHeight);
			g.setColor(0x3A2945);
			g.fillRect(this.x, this.y + (segmentHeight << 1), this.width, segmentHeight);
			g.fillRect(this.x, this.height + this.y - segmentHeight * 3, this.width, segmentHeight);
			g.setColor(0x442F53);
			g.fillRect(this.x, this.y + segmentHeight * 3, this.width, segmentHeight);
			g.fillRect(this.x, this.height + this.y - (segmentHeight << 2), this.width, segmentHeight);
			g.setColor(0x593C6F);
			g.fillRect(this.x, this.y + (segmentHeight << 2), this.width, segmentHeight);
		} else if (this.style == 5) {
			// Style 5 uses the box's left field only when uiy was absent or not positive.
			if (this.y <= 0) {
				this.y = box.left;
			}

			// 棋盘格交替底色
			for (int row = 0; row < this.rows; row++) {
				for (int col = 0; col < this.cols; col++) {
					if ((row + col) % 2 == 0) {
						g.setColor(0x202020);
					} else {
						g.setColor(0x2E2E2E);
					}

					// Columns start at the box's baseline field, so uix has no effect for this
					// style.
					g.fillRect(box.baseline + col * this.cellWidth, this.y + row * this.rowHeight, this.cellWidth,
							this.rowHeight);
				}
			}
		} else if (this.style == 6) {
			// Height is stored rounded down to a multiple of 11, e.g. 100 becomes 99 with segment
			// 9, so later renders keep the same value.
			this.height = this.height / 11 * 11;
			int segment = this.height / 11;
			g.setColor(0x261C2A);
			// Six pieces run down from the top and five up from the bottom; with segment 9 the two
			// sets meet at y+54, covering the full height.
			g.drawLine(this.x, this.y, this.x, this.y + segment);
			g.drawLine(this.x, this.height + this.y, this.x, this.y + this.height - segment);
			g.setColor(0x432211);
			g.drawLine(this.x, this.y + segment, this.x, this.y + (segment << 1));
			g.drawLine(this.x, this.height + this.y - segment, this.x, this.y + this.height - (segment << 1));
			g.setColor(0x9F4C22);
			g.drawLine(this.x, this.y + (segment << 1), this.x, this.y + segment * 3);
			g.drawLine(this.x, this.height + this.y - (segment << 1), this.x, this.y + this.height - segment * 3);
			g.setColor(0xEE9243);
			g.drawLine(this.x, this.y + segment * 3, this.x, this.y + (segment << 2));
			g.drawLine(this.x, this.height + this.y - segment * 3, this.x, this.y + this.height - (segment << 2));
			g.setColor(0xFCCC9D);
			g.drawLine(this.x, this.y + (segment << 2), this.x, this.y + segment * 5);
			g.drawLine(this.x, this.height + this.y - (segment << 2), this.x, this.y + this.height - segment * 5);
			g.setColor(0xFFFFCE);
			g.drawLine(this.x, this.y + segment * 5, this.x, this.y + segment * 6);
		} else {
			int width;
			if (this.style == 2) {
				this.y = box.left;
				width = this.width;
			} else {
				// Other styles ignore uiw and span the screen width rounded down to a multiple of
				// 11, e.g. 240 becomes 231.
				width = GameScreen.screenWidth / 11 * 11;
			}

			int segment = width / 11;
			// Centres the pattern using the pixels left over after eleven segments: style 2 with
			// width 105 gives segment 9, 6 spare pixels and a shift of 3, while the rounded screen
			// width always gives a shift of 0.
			int offsetX = this.x + (width - segment * 11 >> 1);
			g.setColor(0x261C2A);
			g.drawLine(offsetX, this.y, offsetX + segment, this.y);
			g.drawLine(width + offsetX - segment, this.y, width + offsetX, this.y);
			g.setColor(0x432211);
			g.drawLine(offsetX + segment, this.y, offsetX + (segment << 1), this.y);
			g.drawLine(width + offsetX - (segment << 1), this.y, width + offsetX - segment, this.y);
			g.setColor(0x9F4C22);
			g.drawLine(offsetX + (segment << 1), this.y, offsetX + segment * 3, this.y);
			g.drawLine(width + offsetX - segment * 3, this.y, width + offsetX - (segment << 1), this.y);
			g.setColor(0xEE9243);
			g.drawLine(offsetX + segment * 3, this.y, offsetX + (segment << 2), this.y);
			g.drawLine(width + offsetX - (segment << 2), this.y, width + offsetX - segment * 3, this.y);
			g.setColor(0xFCCC9D);
			g.drawLine(offsetX + (segment << 2), this.y, offsetX + segment * 5, this.y);
			g.drawLine(width + offsetX - segment * 5, this.y, width + offsetX - (segment << 2), this.y);
			g.setColor(0xFFFFCE);
			g.drawLine(offsetX + segment * 5, this.y, offsetX + segment * 6, this.y);
		}

		return box;
	}

	/**
	 * 读取 line 元素的属性
	 * 
	 * @param reader 标签读取器
	 */
	public final void parseContent(TagReader reader) {
		int attrCount = reader.getAttributeCount();

		for (int i = 0; i < attrCount; i++) {
			String attrName = reader.getAttributeName(i);
			String attrValue = reader.getAttributeValue(i);
			if (attrName.equals("uix")) {
				// Short.parseShort throws NumberFormatException for non-numeric or out-of-range
				// values, which ends parseContent early.
				this.x = Short.parseShort(attrValue);
			} else if (attrName.equals("uiy")) {
				this.y = Short.parseShort(attrValue);
			} else if (attrName.equals("uiw")) {
				this.width = Short.parseShort(attrValue);
				if (this.width >= 220) {
					this.width = GameScreen.screenWidth - 20;
				}
			} else if (attrName.equals("uih")) {
				this.height = Short.parseShort(attrValue);
			} else if (attrName.equals("uistyle")) {
				this.style = Short.parseShort(attrValue);
			} else if (attrName.equals("uiRows")) {
				this.rows = Short.parseShort(attrValue);
			} else if (attrName.equals("uiCols")) {
				this.cols = Short.parseShort(attrValue);
			} else if (attrName.equals("uiCW")) {
				this.cellWidth = Short.parseShort(attrValue);
			} else if (attrName.equals("uiRH")) {
				this.rowHeight = Short.parseShort(attrValue);
			} else if (attrName.equals("nm")) {
				this.name = attrValue;
			}
		}

		skipUntil(reader, "line");
	}
}
