/*
 * Keeps a static name-to-SpriteSheet table shared by all callers, plus one character sheet loaded
 * from a fixed resource; lookup returns null for names never registered or after clearCache.
 */
package unnamed;

import java.util.Hashtable;

public final class SpriteRegistry {
    private static SpriteSheet characterSprite;
    private static Hashtable cache = new Hashtable();

    public static void register(String name, SpriteSheet sprite) {
        cache.put(name, sprite);
    }

    public static void clearCache() {
        cache.clear();
    }

    public static SpriteSheet lookup(String name) {
        return (SpriteSheet) cache.get(name);
    }

    public static void loadCharacterSprite() {
        try {
            // Loaded as a mode-0 sheet; load errors are printed rather than thrown, so the field
            // may hold a partly filled sheet.
            characterSprite = new SpriteSheet(0);
            characterSprite.loadFromResource("/charater.bsprite");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SpriteSheet getCharacterSprite() {
        return characterSprite;
    }
}
