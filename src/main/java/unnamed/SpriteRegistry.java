package unnamed;

import java.util.Hashtable;

public final class SpriteRegistry {
    private static Sprite2 characterSprite;
    private static Hashtable cache = new Hashtable();

    public static void register(String name, Sprite2 sprite) {
        cache.put(name, sprite);
    }

    public static void clearCache() {
        cache.clear();
    }

    public static Sprite2 lookup(String name) {
        return (Sprite2) cache.get(name);
    }

    public static void loadCharacterSprite() {
        try {
            characterSprite = new Sprite2(0);
            characterSprite.loadFromResource("/charater.bsprite");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Sprite2 getCharacterSprite() {
        return characterSprite;
    }
}
