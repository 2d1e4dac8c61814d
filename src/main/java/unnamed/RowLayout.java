package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;

import org.xmlpull.v1.XmlPullParser;

/**
 * Children must be TableCellWidget and the parent a TableView, as the casts below require.
 */
public final class RowLayout extends Container {
	private int bgColor = 0xFFFFFFFF;
	

	public RowLayout(Element parent) {
		this.parent = parent;
	}

	public final TextBox render(Graphics g, TextBox box) {
		
		/* If the Element is not visible, 
		 * skip rendering Element and children
		 */
		if (!visible) return box;

		/***** set container's width to parent's width *****/
		paddingTop = parent.lineHeight;
		
		/***** Remove down line ***/
		lineHeight = (short) (paddingTop - 1);
		// The row takes the parent's x and is one pixel narrower than it. paddingLeft holds the
		// declared height "h", the row's minimum height.
		cachedWidth = marginTop = (short) parent.cachedWidth;
		
		/* Top position of the row, the cells are placed from here */
		short cellLeft = box.left;
		
		/* Row height, at least the declared height */
		int maxHeight, maxWidth;
		maxHeight = maxWidth = paddingLeft;
		
		/***** Background *****/
		if (bgColor != 0xFFFFFFFF) {
			g.setColor(bgColor);
			g.fillRect(marginTop, box.left, lineHeight, paddingLeft);
		}

		int count = getChildCount();
		if (count > 0) {
			/** Build the cell Width array */
			int[] widths = new int[count];
			int overall = 0;
			int defined = 0;
			for (int i = 0; i < count; i++) {
				TableCellWidget cell = (TableCellWidget) childAt(i);
				if (cell.widthUnit == 1) {
					/* width in percent */
					widths[i] = lineHeight * cell.width / 100;
					overall += widths[i];
					defined++;
				} else if (cell.widthUnit == 2) {
					/* width in pixels */
					widths[i] = cell.width;
					overall += widths[i];
					defined++;
				}
			}
			if (count - defined > 0) {
				// Cells with no width, or a width of 0, share what is left equally, e.g. (200 -
				// 50) / 3 = 50. The division remainder stays unused, and the share is negative if
				// the set widths exceed the row.
				int defaultLen = (lineHeight - overall) / (count - defined);
				for (int i = 0; i < count; i++) {
					if (widths[i] == 0) widths[i] = defaultLen;
				}
			}

			/* Set cells's width to rows width */
			int left = marginTop;
			for (int i = 0; i < count; i++) {
				Element node = childAt(i);
				
				node.marginTop = (short) left;
				node.marginLeft = (short) cellLeft;
				// The cell content starts one pixel inside the cell frame and is two pixels
				// narrower than it.
				node.cachedWidth = (short) (node.marginTop + 1);
				node.cachedHeight = (short) (node.marginLeft + 1);
			
				/* set cell's width and height */
				node.paddingTop = (short) widths[i];
				node.lineHeight = (short) (node.paddingTop - 2);
				left += node.paddingTop;
				
				box.baseline = node.cachedWidth;
				box.left = node.cachedHeight;
				box.width = 0;
	
				/***** Render the cell *****/
				box = node.render(g, box);
				
				/* Save max height for final draw */
				int h; if ((h = (box.left + box.width - cellLeft)) <= 0) h = 1;
				if (maxWidth < h) maxWidth = h;
				if (maxHeight < maxWidth) maxHeight = maxWidth;
				if (maxHeight < paddingLeft) maxHeight = paddingLeft;
				node.baseline = (short) maxHeight;
			}
			
			/* Reset position to the row's top 
			 * and set the row's height
			 */
			box.left = cellLeft;
			box.width = (short) maxHeight;
			
			/***** Draw border: 
			 *  Loop through all the TableCellWidgets 
			 */
			int cellX = marginTop;
			// Borders are drawn only when the row is on screen and the table has "ln"="h". The
			// clip is widened to the whole screen first.
			if(box.overlapsView()){
				g.setColor(0xB07B50);
				for(int j = 0; j < count; j++){
					TableCellWidget child = (TableCellWidget) childAt(j);
					child.baseline = (short) maxHeight;
					
					if(((TableView)parent).horizontal){
						/* Draw maxHeight border to each cell */
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						g.drawRect(cellX, cellLeft, widths[j], maxHeight);
					}
					cellX += widths[j];
					
				}
			}
		}
		
		// The next element starts directly below the row.
		box.baseline = parent.cachedWidth;
		box.left = (short) (cellLeft + maxHeight);
		box.width = 0;
		return box;
	}
	
	public final void parseContent(TagReader data) {

		anchor = data.getDepth();
		
		readName(data);
		
		String str;
		if ((str = data.getAttributeValue(null, "h")) != null) {
			paddingLeft = Short.parseShort(str);
		}
		
		if ((str = data.getAttributeValue(null, "bc")) != null && !str.equals("")) {
			bgColor = Integer.parseInt(str, 16);
		}
		
		// Only a closing tr at the starting depth ends the loop, so a nested tr does not.
		do {
			data.next();
			String name = data.getName();
			if (data.getEventType() == XmlPullParser.START_TAG) {
				parseElement(data);
				data.require(XmlPullParser.END_TAG, null, name);
			}
		} while ( ! ( data.getEventType() == XmlPullParser.END_TAG 
				&& data.getName().equals("tr") 
				&& anchor == data.getDepth()));
	}

}
