/*
 * Contract for painting a layer over a screen, given its graphics and size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 叠加层接口方法
 */
public interface Overlay {

    void paint(Form screen, Graphics g, int width, int height);

}
