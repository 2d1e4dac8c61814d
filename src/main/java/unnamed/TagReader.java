package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser of the forms: kXML's parser, whose checked exceptions
 * leave as unchecked ones so that the parseContent methods need not declare them.
 */
public final class TagReader extends KXmlParser {

    public void setInput(InputStream in, String encoding) {
        try {
            super.setInput(in, encoding);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public int next() {
        try {
            return super.next();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public void require(int type, String namespace, String name) {
        try {
            super.require(type, namespace, name);
        } catch (Exception e) {
            throw fail(e);
        }
    }

    public int getEventType() {
        try {
            return super.getEventType();
        } catch (Exception e) {
            throw fail(e);
        }
    }

    /**
     * Building an XmlPullParserException with this parser puts the parser's position and the
     * cause's text into its message; only that message text goes on, and the cause itself is
     * dropped.
     */
    private RuntimeException fail(Exception e) {
        return new RuntimeException(new XmlPullParserException(null, this, e).getMessage());
    }
}
