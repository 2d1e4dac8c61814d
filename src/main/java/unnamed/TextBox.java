/*
 * Carries baseline, left, width, top and height for laying out content, plus font metrics shared
 * by every instance. Constructing one resets the static font to the small plain system font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextBox
{
    public short baseline;
    public short left;
    public short width;
    public short top;
    public short height;
    public static Font font;
    public static byte charWidth;
    public static byte lineHeight;
    Painter owner;
    
    static {
        TextBox.charWidth = 14;
        TextBox.lineHeight = 12;
    }
    
    public TextBox() {
        this.baseline = 0;
        this.left = 0;
        this.width = 0;
        this.top = 0;
        this.height = 0;
        this.owner = null;
        setFont(Font.getFont(0, 0, 8));
    }
    
    public final boolean overlapsView() {
        return this.top <= this.left + this.width && this.left < this.top + this.height;
    }
    
    /**
     * Character width is measured on one wide CJK ideograph, and both metrics are cast to byte, so
     * values above 127 wrap.
     */
    public static void setFont(final Font selectedFont) {
        TextBox.font = selectedFont;
        TextBox.charWidth = (byte)selectedFont.charWidth('\u4e2d');
        TextBox.lineHeight = (byte)selectedFont.getHeight();
    }
}
