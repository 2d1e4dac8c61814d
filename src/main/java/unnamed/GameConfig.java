/*
 * Holds game-wide settings in mutable static fields; defaults are move speed 3, tile size 40,
 * sound and vibration on, and view sizes 0 until assigned.
 */
package unnamed;

public final class GameConfig {
    public static int viewWidth;
    public static int viewHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int moveSpeed = 3;
    public static boolean soundEnabled = true;
    public static int tileSize = 40;
    public static boolean vibrationEnabled = true;
    public static boolean OPT = true;

    public GameConfig() {
    }

}
