/*
 * Parses a table element and its rows from a TagReader, sizes it against its parent in render and
 * draws its children from the top down, and moves focus between rows in findNeighbour. When
 * scrollable, render shifts the children up by scrollOffset rows and clips them to rowHeight;
 * RowLayout reads horizontal to decide whether cell borders are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;

import org.xmlpull.v1.XmlPullParser;

public final class TableView extends Container {
	
	public short visibleRows, totalRows;
	private int backgroundColor = 0xFFFFFFFF;
	/**
	 * Positive values are a pixel width, negative values a percentage of the parent's lineHeight,
	 * and zero takes the parent's full width.
	 */
	private short widthSpec;
	private int rowHeight;
	boolean horizontal;
	private boolean scrollable;
	int scrollOffset = 0;

	public TableView(Element parent) {
		this.parent = parent;
	}

	public final TextBox render(Graphics g, TextBox box) {

		if (!visible) return box;

		/***** set Elements width to container's width *****/
		if (parent != null) {
			if (widthSpec != 0) {
				if (widthSpec > 0) {
					lineHeight = paddingTop = widthSpec;
					// Centres the table: with parent lineHeight 200 and widthSpec 120 the offset
					// is (200 - 120) / 2 = 40.
					cachedWidth = marginTop = (short)(parent.cachedWidth + (parent.lineHeight - lineHeight) / 2);
				} else {
					/* If width in percent */
					lineHeight = paddingTop = (short)(parent.lineHeight * -widthSpec / 100);
					// In the percent branch, widthSpec -50 with parent lineHeight 200 gives 100,
					// centred with an offset of 50.
					cachedWidth = marginTop = (short) (parent.cachedWidth + (parent.lineHeight - lineHeight) / 2);
				}
			} else {
				lineHeight = paddingTop = (short) parent.lineHeight;
				cachedWidth = marginTop = (short) parent.cachedWidth;
			}
			box.baseline = (short) parent.cachedWidth;
		}
		
		/* Add margin-top */
		box.left += box.width + 5;
		
		/* Reset width */
		box.width = 0;
		
		/***** Background *****/
		if (backgroundColor != 0xFFFFFFFF) {
			g.setColor(backgroundColor);
			g.fillRoundRect(cachedWidth, box.left, lineHeight, rowHeight, 5, 5);
		}
		
		/* Render all children */
		int count = getChildCount();
		short cellX = box.left;
		
		short origBaseline = baseline;
		if(rowHeight > 0){
			baseline = (short) rowHeight;
		}
		
		if(scrollable) {
			g.setClip(box.baseline, cellX, lineHeight, rowHeight - 8);
			// Shifts children up by whole rows, so scrollOffset 3 with TextBox.lineHeight 12 moves
			// them 42 pixels, and the clip hides whatever lands above.
			box.left = (short) (box.left - scrollOffset * (TextBox.lineHeight + 2));
			// Rows before the offset are still rendered under the clip; 10 children with offset 3
			// and visibleRows 4 render the first 7.
			count = (count > scrollOffset + visibleRows) ? scrollOffset + visibleRows : count;
		}
		
		for (int i = 0; i < count; i++) {
			box = childAt(i).render(g, box);
		}
		
		/* Restore position, clip and baseline after the scrolled area */
		if(scrollable){
			box.left = (short) (cellX + rowHeight);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			baseline = origBaseline;
		}
		
		return box;
	}
	
	/**
	 * block's parent is taken as a cell and its grandparent as a row, so vertical is the cell's
	 * index in its row and horizontal is the row's index in this table. Direction 0 walks to
	 * earlier rows and direction 1 to later ones, returning the first child of the cell at the
	 * same index when that child is selectable.
	 */
	public final Element findNeighbour(Element block, byte direction)  {
		
		Container current, next;
		int vertical, horizontal;
		current = (Container) block.parent;
		next = (Container) current.parent;
		vertical = next.indexOfChild(current);
		horizontal = indexOfChild(next);
		
		if (direction == 0) {
			while (horizontal >= 0) {
				
				if (horizontal >= 0 && getChildCount() > 0) {
					horizontal--;
					
					Container neighbour;
					Container neighbourRow; 
					if ((neighbour = (Container) childAt(horizontal)) != null 
							&& neighbour.childAt(vertical) != null 
							&& (neighbourRow = (Container) neighbour.childAt(vertical)) != null
							&& neighbourRow.getChildCount() > 0 
							&& neighbourRow.childAt(0).isSelectable()) {
						return neighbourRow.childAt(0);
					}
				}
			}
		} else if (direction == 1) {
			while (horizontal < getChildCount()) {
				horizontal++;
				
				Container neighbour;
				Container neighbourRow;
				if (horizontal < getChildCount() && getChildCount() > 0) {
					if ((neighbour = (Container) childAt(horizontal)) != null 
							&& neighbour.childAt(vertical) != null
							&& (neighbourRow = (Container) neighbour.childAt(vertical)) != null
							&& neighbourRow.getChildCount() > 0
							&& neighbourRow.childAt(0).isSelectable()) {
						return neighbourRow.childAt(0);
					}
				}
			}
		}
		
		// Other directions, or a walk that finds no selectable match, hand the search to the
		// parent with this table as the starting block.
		return parent.findNeighbour(this, direction);
	}

	public final void parseContent(TagReader data) {

		anchor = data.getDepth();
		
		String str;
		if ((str = data.getAttributeValue(null, "ln")) != null && str.equals("h")) {
			horizontal = true;
		} else {
			horizontal = false;
		}
		
		if ((str = data.getAttributeValue(null, "w")) != null && !str.equals("")) {
			widthSpec = Short.parseShort(str);
		}
		
		if ((str = data.getAttributeValue(null, "nm")) != null && str.equals("rsx")) {
			scrollable = true;
		}
		
		if ((str = data.getAttributeValue(null, "bc")) != null && !str.equals("")) {
			backgroundColor = Integer.parseInt(str, 16);
		}
		
		if ((str = data.getAttributeValue(null, "vsR")) != null) {
			visibleRows = Short.parseShort(str);
			// Four rows with TextBox.lineHeight 12 give 4 * 14 + 3 = 59.
			rowHeight = visibleRows * (TextBox.lineHeight + 2) + 3;
		}
		
		if ((str = data.getAttributeValue(null, "Rows")) != null) {
			totalRows = Short.parseShort(str);
		}
		
		if ((str = data.getAttributeValue(null, "vs")) != null) {
			str = str.toLowerCase();
			this.setVisible(str.equals("true"));
		}
		
		readName(data);
		
		// Reads children until the tb end tag at the starting depth; parseElement must leave the
		// parser on each child's end tag for require to pass.
		do {
			data.next();
			String name = data.getName();
			if (data.getEventType() == XmlPullParser.START_TAG) {
				parseElement(data);
				data.require(XmlPullParser.END_TAG, null, name);
			}
		} while (!(data.getEventType() == XmlPullParser.END_TAG 
				&& data.getName().equals("tb") 
				&& anchor == data.getDepth()));
		
		/***** Count for '`' in form contents: 
		 *  One '`' is responsible for one row.
		 */
		if(scrollable){
			int count = getChildCount();
			// Starts from the row count and adds one for each backtick in the href of every Button
			// inside any cell.
			short total = (short) count;
			
			for(int i = 0; i < count; i++){
				RowLayout row = (RowLayout) childAt(i);
				for(int k = 0; k < row.getChildCount(); k++){
					TableCellWidget column = (TableCellWidget) row.childAt(k);
					for(int m = 0; m < column.getChildCount(); m++){
						Element node;
						if((node = column.childAt(m)) instanceof Button){
							
							String value = node.getHref(); 
							int start = 0;
							if(value != null){
								while((start = value.indexOf('`', start)) != -1){
									total++;
									start++;
								}
							}
						}
					}
				}
			}
			
			// totalRows can only be lowered here: three rows plus one Button href with two
			// backticks give a total of 5, which cuts a declared 8 down to 5.
			if(totalRows > total) totalRows = total;
		}
	}

}
