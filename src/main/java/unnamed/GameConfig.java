package unnamed;

public final class GameConfig {
    public static int offsetX;
    public static int offsetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int moveSpeed = 3;
    public static boolean soundEnabled = true;
    public static int tileSize = 40;
    public static boolean vibrationEnabled = true;
    public static boolean OPT = true;

    public GameConfig() {
    }

}
