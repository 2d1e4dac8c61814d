package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕绘图辅助类
 * 提供图形绘制相关的帮助方法
 */
public abstract class ScreenPainter {
	private static ImageRegionDrawer painter;

	static {
		painter = new ImageRegionDrawer(null);
	}

	/**
	 * 获取并初始化图像区域绘制器
	 * 
	 * @param g 图形上下文
	 * @return 初始化后的绘图器
	 */
	public static ImageRegionDrawer beginPaint(Graphics g) {
		// One shared drawer: each call rebinds its Graphics for every caller.
		painter.setGraphics(g);
		return painter;
	}
}
