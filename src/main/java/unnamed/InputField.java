/*
 * Draws a form's text field into the running layout box and, on a tap or fire, swaps the display
 * to a system text box whose confirmed string is kept in href and drawn on the next render. render
 * moves the shared cursor past the field, so later elements flow after it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * An input field of a form (the i element): its text is typed in the phone's text box.
 */
public final class InputField extends Element implements CommandListener {
    private static final Command OK = new Command("确定", Command.OK, 1);
    private static final Command BACK = new Command("返回", Command.BACK, 1);
    private int fieldWidth = 80;
    private javax.microedition.lcdui.TextBox editor;

    public InputField(Element parent) {
        this.parent = parent;
        href = "";
    }

    public final TextBox render(Graphics g, TextBox box) {
        if (!visible) {
            return box;
        }
        if (box.baseline + fieldWidth > parent.cachedWidth + parent.lineHeight && box.baseline > parent.cachedWidth) {
            LineBreak.newLine(parent, box);
        }
        // The four inherited box fields are reused as x, y, width and height of the field: x is
        // the cursor, width is fieldWidth, height one text line plus 2.
        marginTop = box.baseline;
        marginLeft = box.left;
        paddingTop = (short) fieldWidth;
        paddingLeft = (short) (TextBox.lineHeight + 2);
        g.setColor(0xFFFFFF);
        g.fillRect(marginTop, marginLeft, paddingTop, paddingLeft);
        g.setColor(getRoot().getSelected() == this ? 0xEE9243 : 0x808080);
        g.drawRect(marginTop, marginLeft, paddingTop, paddingLeft);
        g.setColor(0);
        // clipRect only narrows the clip, so the old clip is saved here and restored once the text
        // is drawn.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(marginTop, marginLeft, paddingTop, paddingLeft); // a long text stays in its field
        g.drawString(href, marginTop + 2, marginLeft + 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
        // Moves the cursor past the field plus a 3-pixel gap: with the default width 80, the next
        // element starts 83 pixels further on.
        box.baseline += paddingTop + 3;
        box.width = (short) Math.max(box.width, paddingLeft + 1);
        return box;
    }

    /**
     * Reads the attributes nm, tip and w (the width).
     */
    public final void parseContent(TagReader reader) {
        // Reading from last to first lets the first of two equal attributes win; a non-numeric w
        // throws NumberFormatException.
        for (int i = reader.getAttributeCount() - 1; i >= 0; i--) {
            String key = reader.getAttributeName(i);
            String v = reader.getAttributeValue(i);
            if (key.equals("nm")) {
                name = v;
            } else if (key.equals("tip")) {
                text = v;
            } else if (key.equals("w")) {
                fieldWidth = Integer.parseInt(v);
            }
        }
        skipUntil(reader, "i");
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void pointerPressed(int x, int y) {
        edit();
    }

    /**
     * Fire or the left soft key opens the text box.
     */
    public final void reset() {
        if (isFired()) {
            edit();
        }
    }

    private void edit() {
        // The tip becomes the box's title and the current value its starting text, capped at 64
        // characters of any kind.
        editor = new javax.microedition.lcdui.TextBox(text == null ? "" : text, href, 64, TextField.ANY);
        editor.addCommand(OK);
        editor.addCommand(BACK);
        editor.setCommandListener(this);
        Display.getDisplay(getRoot().screen.midlet).setCurrent(editor);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only OK keeps the typed string; back returns to the form with href unchanged.
        if (c == OK) {
            href = editor.getString();
        }
        Display.getDisplay(getRoot().screen.midlet).setCurrent(getRoot().screen);
    }
}
