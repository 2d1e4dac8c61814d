/*
 * Abstract MIDP Canvas base that only subclasses can construct.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class AbstractNode extends Canvas
{
    protected AbstractNode() {
    }
}
