/*
 * Holds an ordered list of child elements in an array that doubles when full, and builds that list
 * from markup. parseElement turns recognized tags into widgets, and addText turns loose text into
 * buttons. Lookups and removals walk nested containers depth-first, and each add, insert or
 * replace points the child's parent at this container.
 */
package unnamed;

import java.util.Vector;

public abstract class Container extends Element
{
    /**
     * Slots from childCount onward are unused; grow doubles the array when every slot is taken.
     */
    private Element[] children;
    private short childCount;
    int anchor;
    
    public Container() {
        this.children = new Element[4];
        this.childCount = 0;
        this.anchor = -1;
    }
    
    public final void addChild(final Element child) {
        if (this.children.length <= this.childCount) {
            this.grow();
        }
        this.children[this.childCount] = child;
        ++this.childCount;
        child.parent = this;
    }
    
    /**
     * Removes the first occurrence in this container by shifting later slots left one place.
     * Containers met before the match are searched recursively instead. For example, with children
     * A, B, C in four slots, removing B leaves C, then whatever sat in slot 3, and a count of 2.
     */
    public final void removeChild(final Element child) {
        boolean found = false;
        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i] == child || found) {
                found = true;
                if (i + 1 < this.children.length) {
                    this.children[i] = this.children[i + 1];
                }
            } else {
                if (!(this.children[i] instanceof Container)) continue;
                ((Container)this.children[i]).removeChild(child);
            }
        }
        if (found) {
            --this.childCount;
        }
    }
    
    /**
     * Goes through removeChild by reference, so it removes the first slot holding that same
     * element.
     */
    public final void removeChildAt(final int index) {
        if (index >= this.children.length) {
            return;
        }
        this.removeChild(this.children[index]);
    }
    
    public final void clearChildren() {
        this.childCount = 0;
        this.children = new Element[4];
    }
    
    /**
     * Searches depth-first and the first match wins. The replacement inherits the old child's top
     * and left margins and is reparented here.
     */
    public final boolean replaceNamed(final String targetName, final Element replacement) {
        if (targetName == null) {
            return false;
        }
        for (int i = 0; i < this.childCount; ++i) {
            if (targetName.equals(this.children[i].name)) {
                replacement.marginTop = this.children[i].marginTop;
                replacement.marginLeft = this.children[i].marginLeft;
                this.children[i] = replacement;
                replacement.parent = this;
                return true;
            }
            if (this.children[i] instanceof Container && ((Container)this.children[i]).replaceNamed(targetName, replacement)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Out-of-range indices, negative ones included, give null.
     */
    public final Element childAt(final int index) {
        return (this.childCount > index && index >= 0) ? this.children[index] : null;
    }
    
    public final int indexOfChild(final Element child) {
        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i] == child) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Indices past childCount are ignored; otherwise later children shift right one place to make
     * room.
     */
    public final void insertChild(final Element child, final int index) {
        if (this.children.length <= this.childCount) {
            this.grow();
        }
        if (index <= this.childCount) {
            for (int i = this.childCount - 1; i >= index; --i) {
                this.children[i + 1] = this.children[i];
            }
            this.children[index] = child;
            child.parent = this;
            ++this.childCount;
        }
    }
    
    public final int getChildCount() {
        return this.childCount;
    }
    
    /**
     * Only br, line, a, i, tb, tr and td build elements, each parsing its own content before being
     * appended. Any other tag adds nothing here.
     */
    public final void parseElement(final TagReader reader) {
        final String tagName = reader.getName();
        if (tagName.equals("br")) {
            Element lineBreak = new LineBreak(this);
            lineBreak.parseContent(reader);
            this.addChild(lineBreak);
        } else if (tagName.equals("line")) {
            Element line = new LineWidget(this);
            line.parseContent(reader);
            this.addChild(line);
        } else if (tagName.equals("a")) {
            Button button = new Button(this);
            button.parseContent(reader);
            this.addChild(button);
        } else if (tagName.equals("i")) {
            InputField field = new InputField(this);
            field.parseContent(reader);
            this.addChild(field);
        } else if (tagName.equals("tb")) {
            TableView table = new TableView(this);
            table.parseContent(reader);
            this.addChild(table);
        } else if (tagName.equals("tr")) {
            RowLayout row = new RowLayout(this);
            row.parseContent(reader);
            this.addChild(row);
        } else if (tagName.equals("td")) {
            TableCellWidget cell = new TableCellWidget(this);
            cell.parseContent(reader);
            this.addChild(cell);
        }
    }
    
    /**
     * Line breaks become spaces and the text is trimmed, so whitespace-only text adds nothing. The
     * rest becomes a Button whose href is that text.
     */
    public final void addText(final TagReader reader) {
        String text = reader.getText();
        if (text != null) {
            text = text.replace('\n', ' ');
            text = text.replace('\r', ' ');
            text = text.trim();
            if (text.length() > 0) {
                final Button button = new Button(this);
                button.setHref(text);
                this.addChild(button);
            }
        }
    }
    
    /**
     * Copies only the used slots.
     */
    private void grow() {
        final Element[] newArray = new Element[this.children.length << 1];
        System.arraycopy(this.children, 0, newArray, 0, this.childCount);
        this.children = newArray;
    }
    
    /**
     * Checks this container first, then each child depth-first in order.
     */
    public final Element findByName(final String targetName) {
        if (this.name != null && this.name.equals(targetName)) {
            return this;
        }
        for (int i = 0; i < this.childCount; ++i) {
            final Element found = this.childAt(i).findByName(targetName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
    
    /**
     * Selectable children are collected without looking inside them; only non-selectable
     * containers are descended into. Passing null starts a new Vector; otherwise results are
     * appended to the given one.
     */
    public static Vector collectSelectable(final Container container, Vector result) {
        if (result == null) {
            result = new Vector();
        }
        for (int i = 0, count = container.childCount; i < count; ++i) {
            final Element child = container.childAt(i);
            if (child.isSelectable()) {
                result.addElement(child);
            } else {
                if (!(child instanceof Container)) continue;
                collectSelectable((Container)child, result);
            }
        }
        return result;
    }
}
