package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBreak extends Element
{
    public LineBreak(final Element parent) {
        this.parent = parent;
    }
    
    /**
     * Draws nothing; it only moves the shared box onto a new line and returns that same box.
     */
    public final TextBox render(final Graphics g, final TextBox box) {
        newLine(this.parent, box);
        return box;
    }

    /** Starts the next line of the parent's content: the box goes back to its left edge, below the line's tallest piece. */
    static void newLine(final Element parent, final TextBox box) {
        box.baseline = parent.cachedWidth;
        box.left += (short)(box.width + 1);
        box.width = 0;
    }
    
    public final void parseContent(final TagReader reader) {
        this.skipUntil(reader, "br");
    }
}
