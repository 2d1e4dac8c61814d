/*
 * Base type for a tree of UI elements read from tag-based markup, where each element holds layout
 * numbers, a name, a link, text and a parent pointer whose top must be a Form. Loading wraps a
 * stream in a TagReader, checks the root tag, and hands the reader to the subclass's parseContent,
 * which must stop on the matching end tag. Name lookups and neighbour requests climb through
 * parents. Static helpers wrap text into lines, draw a speech bubble, and build one element chosen
 * by its first tag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import main.GameCanvas;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for all DOM-like elements parsed from game data.
 * Handles parsing, layout, rendering, and input routing.
 */
public abstract class Element {
    public static byte state = 0;

    // Five colour palettes of ten entries each
    public static final int[][] palette = {
        {15109601, 9381250, 12952690, 15100382, 3147832, 0, 13500897, 12539291, 9868006, 11744422},
        {14333035, 10315041, 5111295, 15504158, 5846820, 2424832, 16747520, 16753924, 6952704, 10637312},
        {8249855, 884159, 16777214, 962047, 11617, 466746, 3970283, 5607615, 343937, 32193},
        {8225169, 3883345, 16777214, 5923964, 2434841, 2236962, 4605510, 8424596, 16753944, 4605510},
        {13051685, 5706772, 16777215, 13051685, 6115133, 0, 14992896, 13553358, 16753944, 5706772}
    };

    /**
     * Each layout number starts at Short.MIN_VALUE (-32768), the smallest short, rather than at
     * zero.
     */
    short marginTop   = -32768;
    short marginLeft  = -32768;
    short paddingTop  = -32768;
    short paddingLeft = -32768;
    short cachedWidth = -32768;
    short cachedHeight = -32768;
    short lineHeight  = -32768;
    short baseline    = -32768;

    boolean visible = true;

    String name   = null;
    Element parent = null;
    String href   = null;
    String text   = null;
    boolean selected = false;
    boolean changed;
    short[][] cellSizes;

    public abstract TextBox render(Graphics graphics, TextBox context);

    public void reset() {}

    public void pointerPressed(int x, int y) {}

    public void pointerReleased(int x, int y) {}

    public void pointerDragged(int x, int y) {}

    // called with the point of a tap: whether it falls on the element
    public boolean contains(int x, int y) {
        // The shorts are added in int arithmetic, so with marginTop and paddingTop both still
        // -32768 the upper bound is -65536 and no x passes both tests; x is tested against the top
        // fields and y against the left ones.
        return x >= marginTop && x < marginTop + paddingTop && y >= marginLeft && y < marginLeft + paddingLeft;
    }

    public void parseContent(TagReader reader) {}

    public boolean isSelectable() {
        return false;
    }

    /**
     * Whether fire or the left soft key is pressed; the keys are then used up.
     */
    final boolean isFired() {
        GameScreen screen = getRoot().screen;
        // The screen is reached through the root Form, so every element of one tree checks and
        // clears the same key state.
        if (screen.isKeyPressed((byte) 14) || screen.isKeyPressed((byte) 17)) {
            screen.clearKeys();
            return true;
        }
        return false;
    }

    protected static void skipUntil(TagReader reader, String target) {
        // Stops only on an END_TAG named target and leaves the reader on it; a start tag of that
        // name is passed over, so with nested same-name tags the first closing tag reached ends
        // the skip.
        while (!target.equals(reader.getName()) || reader.getEventType() != XmlPullParser.END_TAG) {
            reader.next();
        }
    }

    public final Form getRoot() {
        Element element = this;
        while (element.parent != null) {
            element = element.parent;
        }
        return (Form)element;
    }

    public final void setHref(String url) {
        href = url;
    }

    public final String getHref() {
        return href;
    }

    public void setSize(int size) {
    }

    public int getSize() {
        return -1;
    }

    public final String getName() {
        return name;
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    public final boolean isVisible() {
        // Inside a table cell the element's own flag is ignored: the result combines the cell's
        // flag with those of its parent and grandparent, which must both exist.
        if (parent instanceof TableCellWidget) {
            return parent.parent.parent.visible && parent.visible && parent.parent.visible;
        } else {
            return visible;
        }
    }

    public Element findByName(String name) {
        // Only this element is compared, by exact equality; an element without a name never
        // matches.
        if (this.name != null && this.name.equals(name)) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Passes the request on to the parent; returns null when there is none.
     */
    public Element findNeighbour(Element node, byte direction) {
        if (parent != null) {
            return parent.findNeighbour(node, direction);
        }
        return null;
    }

    final void readName(TagReader reader) {
        name = reader.getAttributeValue(null, "nm");
    }

    /**
     * Wraps stream in TagReader and calls parseContent.
     */
    public final void load(InputStream source, String rootTag) throws IOException, XmlPullParserException {
        TagReader reader = new TagReader();
        reader.setInput(source, "UTF-8");
        reader.next();
        reader.require(XmlPullParser.START_TAG, null, rootTag);
        // parseContent must return with the reader on the root's END_TAG, and the event after it
        // must be END_DOCUMENT, or require throws.
        parseContent(reader);
        reader.require(XmlPullParser.END_TAG, null, rootTag);
        reader.next();
        reader.require(XmlPullParser.END_DOCUMENT, null, null);
        source.close();
    }

    /**
     * Word-wraps text to fit maxWidth.
     * A backtick forces a line break.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        if (text == null || "".equals(text)) {
            return new String[]{""};
        }
        Vector result = new Vector();
        int offset = 0;
        int length = text.length();
        String remaining = null;
        int breakAt;
        // Example with a width that fits "ab" but not "ab cd": the first pass takes "ab" (break
        // 3), widens to "ab cd" (break 5), finds it too wide and rewinds to break 3, so "ab" is
        // emitted and the next outer pass starts at 3 and emits "cd".
        do {
            breakAt = offset;
            int waxPos = text.indexOf('`', breakAt);
            do {
                int prevBreak = breakAt;
                String line = remaining;
                breakAt = findBreak(text, breakAt);
                if (waxPos >= 0 && waxPos < breakAt) {
                    breakAt = waxPos;
                }
                remaining = text.substring(offset, breakAt).trim();
                if (font.stringWidth(remaining) > maxWidth) {
                    // prevBreak equals offset only while the first word of a line is being tried,
                    // so that word alone is too wide and must be cut.
                    if (prevBreak == offset) {
                        // Line overflows, but we have no break earlier - hard-cut at character boundary
                        for (int charIdx = remaining.length() - 1; charIdx > 0; charIdx--) {
                            String substr = remaining.substring(0, charIdx);
                            // The longest prefix strictly narrower than maxWidth wins; if not even
                            // one character fits, the whole word is kept and the line overflows.
                            if (font.stringWidth(substr) < maxWidth) {
                                breakAt = prevBreak + charIdx;
                                remaining = substr;
                                break;
                            }
                        }
                    } else {
                        // Rewind to previous break point
                        breakAt = prevBreak;
                        remaining = line;
                    }
                    break;
                }
                // Example: "a`b" breaks at the backtick (1), emits "a", resumes at 2 past it and
                // emits "b".
                if (breakAt == waxPos) {
                    // Skip the backtick and start a new line
                    breakAt++;
                    break;
                }
            } while (breakAt < length);
            result.addElement(remaining);
            offset = breakAt;
        } while (breakAt < length);

        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    /**
     * Scans text for a suitable break point starting at offset.
     * Handles CJK word boundaries and standard space-delimited text.
     */
    private static int findBreak(String text, int offset) {
        // A wide character is a break unit by itself, so wide text can wrap between any two
        // characters.
        if (isWide(text.charAt(offset))) {
            return offset + 1;
        }
        int spacePos;
        // indexOf returns an absolute index, so this is 0 only when offset is 0 and the text
        // starts with a space; offset then steps past that one space.
        while ((spacePos = text.indexOf(' ', offset)) == 0) {
            ++offset;
        }
        int breakAt = spacePos;
        if (spacePos == -1) {
            breakAt = text.length();
        } else {
            breakAt++;
        }
        for (int i = offset + 1; i < breakAt; ++i) {
            if (isWide(text.charAt(i))) {
                return i;
            }
        }
        return breakAt;
    }

    /**
     * Draws a speech-bubble box holding the given lines.
     */
    public static void drawTooltip(Graphics graphics, String[] lines, int w, int h, int x, int y, byte style) {
        int cx = x + (w >> 1) - 1;
        int cy = y + h + 1;

        graphics.setColor(0x00FFD067);
        graphics.fillRoundRect(x, y, w, h, 8, 8);

        graphics.setColor(0x00000000);
        graphics.drawRoundRect(x, y, w, h, 10, 10);

        // The black triangle is drawn first, then a smaller fill-coloured one shifted a pixel in;
        // it starts on row y+h and paints over the outline there, so the box opens into the
        // pointer.
        graphics.fillTriangle(cx, cy, cx + 7, cy, cx, cy + 7);

        graphics.setColor(0x00FFD067);
        graphics.fillTriangle(cx + 1, cy - 1, cx + 6, cy - 1, cx + 1, cy + 5);

        graphics.setColor(0x00055664);
        for (int i = 0, n = lines.length; i < n; ++i) {
            graphics.drawString(lines[i], x + 2, y + 2 + i * TextBox.lineHeight, 20);
        }
    }

    /**
     * Checks if codepoint is wide (CJK, katakana, etc).
     */
    private static boolean isWide(int cp) {
        // The bounds are U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF, each upper bound
        // exclusive.
        return (cp >= 11904 && cp < 44032) ||
               (cp >= 63744 && cp < 64256) ||
               (cp >= 65280 && cp < 65504);
    }

    /**
     * Reads first tag, identifies element type by tag name, creates accordingly.
     */
    public static Element createElement(InputStream source, GameScreen screen, ElementHandler handler) {
        Element result = null;
        try {
            TagReader reader = new TagReader();
            reader.setInput(source, "UTF-8");
            reader.next();
            String tag = reader.getName();
            // Only a form gets the screen and handler, and every other type is built with null; an
            // unknown tag leaves result null, so parseContent throws and null is returned.
            if ("form".equals(tag)) {
                result = new Form(screen, handler);
            } else if ("tb".equals(tag)) {
                result = new TableView(null);
            } else if ("tr".equals(tag)) {
                result = new RowLayout(null);
            } else if ("td".equals(tag)) {
                result = new TableCellWidget(null);
            } else if ("a".equals(tag)) {
                result = new Button(null);
            } else if ("i".equals(tag)) {
                result = new InputField(null);
            } else if ("br".equals(tag)) {
                result = new LineBreak(null);
            }
            // Unlike load, no start-tag check is made here. An exception after construction is
            // only printed, so a partly parsed element can be returned.
            result.parseContent(reader);
            reader.next();
            reader.require(XmlPullParser.END_DOCUMENT, null, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                source.close();
            } catch (Exception exception) {
            }
        }
        return result;
    }
}
