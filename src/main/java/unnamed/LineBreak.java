package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBreak extends Element
{
    public LineBreak(final Element parent) {
        this.parent = parent;
    }
    
    public final TextBox render(final Graphics g, final TextBox box) {
        box.baseline = this.parent.cachedWidth;
        box.left += (short)(box.width + 1);
        box.width = 0;
        return box;
    }
    
    public final void parseContent(final TagReader reader) {
        this.skipUntil(reader, "br");
    }
}
