/*
 * Reads a table cell's style, background colour and width from its attributes, then reads its
 * nested content up to its own closing td. render fills a rounded background, renders the children
 * in order while passing the TextBox along, draws a bar on top for style 1 and increments the
 * box's width field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.Utils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 表格单元格小部件
 * 支持不同样式和宽度的单元格
 */
public final class TableCellWidget extends Container {
	/**
	 * The value -32768 marks no usable width and is also stored for percentages of 100 or more.
	 */
	short width = -32768;
	byte widthUnit = 0;
	public byte cellStyle;
	private int backgroundColor = -1;

	public TableCellWidget(Element parent) {
		this.parent = parent;
	}

	/**
	 * 渲染单元格
	 */
	public final TextBox render(Graphics g, TextBox box) {
		if (!this.visible) {
			return box;
		}

		if (this.backgroundColor != -1) {
			g.setColor(this.backgroundColor);
			g.fillRoundRect(this.cachedWidth, this.cachedHeight, this.lineHeight, this.baseline, 5, 5);
		} else if (this.cellStyle == 2) {
			g.setColor(0x202020);
			g.fillRoundRect(this.cachedWidth, this.cachedHeight, this.lineHeight, this.baseline, 5, 5);
		} else if (this.cellStyle == 3) {
			g.setColor(0x363636);
			g.fillRoundRect(this.cachedWidth, this.cachedHeight, this.lineHeight, this.baseline, 5, 5);
		}

		for (int i = 0; i < this.getChildCount(); i++) {
			box = this.childAt(i).render(g, box);
		}

		if (this.cellStyle == 1) {
			Utils.drawBar(this.cachedWidth + 3, this.cachedHeight + 3, this.paddingTop - 7, this.baseline - 6, g);
		}

		box.width++;
		return box;
	}

	/**
	 * 解析单元格内容
	 * 
	 * @param reader 标签读取器
	 */
	public final void parseContent(TagReader reader) {
		this.anchor = reader.getDepth();
		this.readName(reader);
		String tdStyle = null;
		// Empty values are skipped; tdstyle and bc are parsed outside the try, so bad numbers
		// throw out of parseContent.
		if ((tdStyle = reader.getAttributeValue(null, "tdstyle")) != null && !tdStyle.equals("")) {
			this.cellStyle = Byte.parseByte(tdStyle);
		}

		String bc = null;
		if ((bc = reader.getAttributeValue(null, "bc")) != null && !bc.equals("")) {
			this.backgroundColor = Integer.parseInt(bc, 16);
		}

		String wStr = null;
		if ((wStr = reader.getAttributeValue(null, "w")) != null) {
			String trimmed = wStr.trim();
			if (trimmed.length() != 0) {
				try {
					int width;
					if (trimmed.indexOf('%') >= 0) {
						// Only the last character is dropped, so 50% gives 50, but 5%0 leaves 5%,
						// which fails to parse and resets widthUnit to 0.
						String num = trimmed.substring(0, trimmed.length() - 1);
						this.widthUnit = 1; // 百分比

						if ((width = Integer.parseInt(num)) >= 100) {
							width = -32768; // 默认宽度
						}
					} else {
						this.widthUnit = 2; // 像素
						width = Integer.parseInt(trimmed);
					}

					this.width = (short) width;
				} catch (Exception e) {
					this.widthUnit = 0;
				}
			}
		}
		// Ends only on a td end tag at the entry depth, so a nested td does not end it; child
		// start tags go to parseElement, which must leave the reader on the matching end tag or
		// require throws.
		do {
			reader.next();
			String tagName = reader.getName();
			this.addText(reader);
			if (reader.getEventType() == XmlPullParser.START_TAG) {
				this.parseElement(reader);
				reader.require(XmlPullParser.END_TAG, null, tagName);
			}
		} while (!(reader.getEventType() == XmlPullParser.END_TAG && reader.getName().equals("td") && this.anchor == reader.getDepth()));
	}
}
