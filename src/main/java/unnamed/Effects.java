/*
 * Loads three sprite sheets from bundled resources, binds the first to three frame players, and
 * keeps one shared list of Effect objects that the render loop paints and advances. Everything is
 * static, so one set of sheets and one effect list serve the whole program. load must run before
 * the getters return anything but null. Every addEffect overload that builds an Effect refuses to
 * add once twenty are queued, and most also reject null, invisible or negative input; draw drops
 * each effect once it reports finished.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effects {

    /**
     * Shared by draw and every add and remove method; its size is what the twenty-entry cap
     * checks.
     */
    private static Vector effects = new Vector();
    private static SpriteSheet skillSprites;
    private static FramePlayer skillAnimator = null;
    private static FramePlayer skillAnimator2 = null;
    private static FramePlayer skillAnimator3 = null;
    private static SpriteSheet baoXiongSprites;
    private static SpriteSheet faYangSprites;

    public Effects() {
    }

    public static boolean active = false;

    public static void load() {
        skillSprites = new SpriteSheet();
        String s = "/tempgl/skill_01.bsprite";
        baoXiongSprites = new SpriteSheet();
        faYangSprites = new SpriteSheet();
        String s1 = "/tempgl/dly_bao_xiong.bsprite";
        String s2 = "/tempgl/fa_yang.bsprite";
        try {
            // One try covers all three reads, so a failure on the first sheet leaves the players
            // unset and the other two sheets created but unread, with the stack trace as the only
            // sign.
            DataInputStream datainputstream = new DataInputStream((new String()).getClass().getResourceAsStream(s));
            skillSprites.readFrom(datainputstream);
            skillAnimator = new FramePlayer();
            skillAnimator.setSheet(skillSprites);
            skillAnimator2 = new FramePlayer();
            skillAnimator2.setSheet(skillSprites);
            skillAnimator3 = new FramePlayer();
            skillAnimator3.setSheet(skillSprites);
            try {
                datainputstream.close();
            } catch (Exception _ex) {
            }
            datainputstream = new DataInputStream((new String()).getClass().getResourceAsStream(s1));
            baoXiongSprites.readFrom(datainputstream);
            try {
                datainputstream.close();
            } catch (Exception _ex) {
            }
            datainputstream = new DataInputStream((new String()).getClass().getResourceAsStream(s2));
            faYangSprites.readFrom(datainputstream);
            datainputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static SpriteSheet getSkillSprites() {
        return skillSprites;
    }

    public static SpriteSheet getBaoXiongSprites() {
        return baoXiongSprites;
    }

    public static SpriteSheet getFaYangSprites() {
        return faYangSprites;
    }

    public static FramePlayer getSkillAnimator() {
        return skillAnimator;
    }

    public static FramePlayer getSkillAnimator2() {
        return skillAnimator2;
    }

    public static FramePlayer getSkillAnimator3() {
        return skillAnimator3;
    }

    public static void draw(Graphics graphics) {
        try {
            for (int i = 0; i < effects.size(); i++) {
                Effect effect = (Effect) effects.elementAt(i);
                // An effect is painted before it is ticked, so its current frame shows before it
                // advances.
                if (!effect.isFinished()) {
                    effect.paint(graphics);
                    effect.tick();
                } else {
                    // Example: with three effects and the one at index 1 finished, removal shifts
                    // index 2 down to 1, and the decrement makes the next pass revisit index 1.
                    removeEffect(effect);
                    i--; // the next one moves into its place
                }
            }

        } catch (Exception exception) {
            // An exception from any effect ends this pass, so later effects are not painted until
            // the next call.
            exception.printStackTrace();
        }
    }

    /**
     * Only the cap is checked; k and flag are ignored, and the effect is always created with 9 and
     * true.
     */
    public static void addEffect(int i, int j, int k, boolean flag) {
        if (effects.size() >= 20) {
            return;
        } else {
            effects.addElement(new Effect(i, j, 9, true));
            return;
        }
    }

    public static void addEffect(int i, int j, int k, boolean flag, byte byte0, byte byte1,
                                 byte byte2) {
        // A negative k is dropped silently.
        if (k < 0) {
            return;
        }
        if (effects.size() >= 20) {
            return;
        } else {
            effects.addElement(new Effect(i, j, k, true, byte0, byte1, byte2));
            return;
        }
    }

    public static void addEffect(Sprite sprite, int i, boolean flag) {
        if (sprite == null) {
            return;
        }
        if (i < 0) {
            return;
        }
        // Invisible sprites get no effect; the flag argument is ignored and true is always passed.
        if (!sprite.visible) {
            return;
        }
        if (effects.size() >= 20) {
            return;
        } else {
            effects.addElement(new Effect(sprite, i, true));
            return;
        }
    }

    public static void addEffect(Sprite sprite, int i, boolean flag, byte byte0, byte byte1,
                                 byte byte2) {
        if (sprite == null) {
            return;
        }
        if (i < 0) {
            return;
        }
        if (!sprite.visible) {
            return;
        }
        if (effects.size() >= 20) {
            return;
        } else {
            effects.addElement(new Effect(sprite, i, true, byte0, byte1, byte2));
            return;
        }
    }

    public static void addEffect(Sprite sprite, Sprite sprite1, int i, boolean flag, byte byte0,
                                 byte byte1, byte byte2, int j, int k) {
        if (sprite == null) {
            return;
        }
        if (i < 0) {
            return;
        }
        if (!sprite.visible) {
            return;
        }
        if (effects.size() >= 20) {
            return;
        }
        // The cap is tested before the second sprite, which must also be non-null and visible.
        if (sprite1 == null) {
            return;
        }
        if (!sprite1.visible) {
            return;
        } else {
            effects.addElement(new Effect(sprite, sprite1, i, byte0, byte1, byte2, j, k));
            return;
        }
    }

    public static void addEffect(Effect effect) {
        // Skips the cap and every input check, so it can push the list past twenty.
        effects.addElement(effect);
    }

    public static void removeEffect(Effect effect) {
        // Removes only the first matching entry; an absent effect leaves the list unchanged.
        effects.removeElement(effect);
    }

    public static void clearEffects() {
        if (effects.size() <= 0) {
            return;
        } else {
            effects.removeAllElements();
            return;
        }
    }


}
