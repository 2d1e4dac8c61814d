/*
 * Holds one image cut into a grid of equal frames and draws a single frame by index. Constructors
 * take a frame size, fix it at 16 by 16, or treat the whole image as one frame, and derive the
 * column and row counts drawFrame relies on.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {

    private Image image;//图集
    public short frameWidth;//宽
    public short frameHeight; //高
    private byte columns; //列
    private byte rows; //行

    public TileSet(String s, int i, int j) {
        frameWidth = 0;
        frameHeight = 0;
        columns = 0;
        rows = 0;
        // A zero dimension leaves the image null, so drawFrame later draws nothing.
        if (i == 0 || j == 0) {
            return;
        } else {
            frameWidth = (short) i;
            frameHeight = (short) j;
            image = loadImage(s);
            if (image != null) {
                // Counts round down: a 70-pixel-wide image with 16-pixel frames gives 4 columns.
                columns = (byte) (image.getWidth() / frameWidth);
                rows = (byte) (image.getHeight() / frameHeight);
            }
            return;
        }
    }

    //帧尺寸固定为16x16，忽略传入的宽高参数
    public TileSet(Image image1, int i, int j) {
        frameWidth = 0;
        frameHeight = 0;
        columns = 0;
        rows = 0;
        frameWidth = 16;
        frameHeight = 16;
        image = image1;
        if (image != null) {
            columns = (byte) (image.getWidth() / frameWidth);
            rows = (byte) (image.getHeight() / frameHeight);
        }
    }

    public TileSet(String s) {
        frameWidth = 0;
        frameHeight = 0;
        columns = 0;
        rows = 0;
        image = loadImage(s);
        if (image != null) {
            frameWidth = (short) image.getWidth();
            frameHeight = (short) image.getHeight();
        }
        columns = 1;
        rows = 1;
    }

    public final void drawFrame(Graphics graphics, int i, int j, int k, int l) {
        if (image == null) {
            return;
        } else {
            //绘制图集帧是通过剪切来实现 x="帧宽*(k%列数)" y="帧高*(k/列数)" width,height = "帧宽,帧高"
            graphics.drawRegion(image, frameWidth * (k % columns),
                    frameHeight * (k / columns), frameWidth, frameHeight, l, i, j, 20);
            return;
        }
    }

    public static Image loadImage(String s) {
        Image image1 = null;
        // Returns null after printing the trace when the resource cannot be read, and the
        // constructors check for that.
        try {
            image1 = Image.createImage(s);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return image1;
    }

    public TileSet() {
    }

}
