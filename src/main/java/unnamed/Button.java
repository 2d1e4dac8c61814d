package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.xmlpull.v1.XmlPullParser;

/**
 * A link of a form (the a element), or a piece of its text: a label with an optional
 * icon, the command it sends, the script it runs and its keys.
 */
public final class Button extends Element {
    /** While the button is selected, the key bits keyA to keyD run scriptA to scriptD. */
    public byte keyA = -1;
    public byte keyB = -1;
    public byte keyC = -1;
    public byte keyD = -1;
    public String scriptA;
    public String scriptB;
    public String scriptC;
    public String scriptD;
    /** The key that presses the button: a digit, '*' or '#'. */
    public char keyChar;
    private boolean link;
    private String command;
    private String script;
    private int icon = -1;
    private int level = -1;
    private int tint;

    public Button(Element parent) {
        this.parent = parent;
    }

    public final TextBox render(Graphics g, TextBox box) {
        if (!visible) {
            return box;
        }
        // Here the parent's cachedWidth is the line's left edge and its lineHeight the line's
        // width.
        int left = parent.cachedWidth;
        int right = left + parent.lineHeight;
        int iconWidth = icon >= 0 ? 18 : 0;
        // The label wraps to the line width, less 18 pixels when there is an icon.
        String[] lines = wrapText(href, right - left - iconWidth, TextBox.font);
        int w = iconWidth;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, iconWidth + TextBox.font.stringWidth(lines[i]));
        }
        if (level >= 0) {
            w += TextBox.font.stringWidth(" " + level);
        }
        // A new line starts when the label wraps or would overflow, but never on a line that is
        // still empty.
        if ((lines.length > 1 || box.baseline + w > right) && box.baseline > left) {
            LineBreak.newLine(parent, box);
        }
        // marginTop and marginLeft keep the drawn x and y, paddingTop the width and paddingLeft
        // the height; the highlight uses them.
        marginTop = box.baseline;
        marginLeft = box.left;
        paddingTop = (short) w;
        // An icon makes the button at least 16 high, even with one shorter text line.
        paddingLeft = (short) Math.max(lines.length * TextBox.lineHeight, iconWidth > 0 ? 16 : 0);
        if (link && getRoot().getSelected() == this) {
            g.setColor(0x9F4C22);
            g.fillRect(marginTop - 1, marginLeft, w + 2, paddingLeft);
        }
        if (icon >= 0) {
            box.owner.draw(g, icon, marginTop, marginLeft, 0);
        }
        // A tint turns any button grey, links included.
        g.setColor(tint != 0 ? 0x808080 : link ? 0xFFD067 : 0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], marginTop + iconWidth, marginLeft + i * TextBox.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (level >= 0) {
            g.drawString(String.valueOf(level), marginTop + w, marginLeft, Graphics.TOP | Graphics.RIGHT);
        }
        // 3 pixels of space follow each button.
        box.baseline += w + 3;
        box.width = (short) Math.max(box.width, paddingLeft);
        if (href != null && href.endsWith("`")) { // a backtick ends the line
            LineBreak.newLine(parent, box);
        }
        return box;
    }

    /**
     * Reads the attributes nm, cmd, oc (script), pic (icon), tip, key, ka-kd and sa-sd, then the label.
     */
    public final void parseContent(TagReader reader) {
        link = true;
        // Read last to first, so when an attribute name repeats, its first value wins.
        for (int i = reader.getAttributeCount() - 1; i >= 0; i--) {
            String key = reader.getAttributeName(i);
            String v = reader.getAttributeValue(i);
            if (key.equals("nm")) {
                name = v;
            } else if (key.equals("cmd")) {
                command = v;
            } else if (key.equals("oc")) {
                script = v;
            } else if (key.equals("pic")) {
                icon = Integer.parseInt(v);
            } else if (key.equals("tip")) {
                text = v;
            } else if (key.equals("key")) {
                keyChar = v.charAt(0);
            } else if (key.equals("ka")) {
                keyA = Byte.parseByte(v);
            } else if (key.equals("kb")) {
                keyB = Byte.parseByte(v);
            } else if (key.equals("kc")) {
                keyC = Byte.parseByte(v);
            } else if (key.equals("kd")) {
                keyD = Byte.parseByte(v);
            } else if (key.equals("sa")) {
                scriptA = v;
            } else if (key.equals("sb")) {
                scriptB = v;
            } else if (key.equals("sc")) {
                scriptC = v;
            } else if (key.equals("sd")) {
                scriptD = v;
            }
        }
        StringBuffer label = new StringBuffer();
        // The label is all text up to the first end tag, trimmed.
        while (reader.next() != XmlPullParser.END_TAG) {
            if (reader.getText() != null) {
                label.append(reader.getText());
            }
        }
        href = label.toString().trim();
    }

    public final boolean isSelectable() {
        return link;
    }

    public final void pointerPressed(int x, int y) {
        press();
    }

    /**
     * Fire or the left soft key presses the selected button.
     */
    public final void reset() {
        if (isFired()) {
            press();
        }
    }

    /**
     * Runs the script, then sends the command with the values of the form's input fields put in for $name.
     */
    public final void press() {
        Form form = getRoot();
        if (script != null) {
            // The script runs before the command is built and sent.
            form.runCommand(script);
        }
        if (command != null) {
            String cmd = command;
            Vector fields = Container.collectSelectable(form, null);
            for (int i = 0; i < fields.size(); i++) {
                Element field = (Element) fields.elementAt(i);
                if (field instanceof InputField && field.name != null) {
                    // With cmd "buy $n" and field n holding 5, the command becomes "buy 5".
                    cmd = Painter.replace(cmd, "$" + field.name, field.href);
                }
            }
            form.onItemEvent(this, cmd);
        }
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setTint(int tint) {
        this.tint = tint;
    }

    /**
     * Takes the text before the first delimiter out of the buffer, with the delimiter.
     */
    public static String nextToken(StringBuffer buffer, char delimiter) {
        String s = buffer.toString();
        // Without the delimiter the whole buffer is returned and emptied; "a,b" with ',' returns
        // "a" and leaves "b".
        int at = s.indexOf(delimiter);
        if (at < 0) {
            at = s.length();
        }
        buffer.delete(0, Math.min(at + 1, s.length()));
        return s.substring(0, at);
    }
}
