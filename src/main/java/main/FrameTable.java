package main;

/**
 * The animation of each body style (0-9) in each animation state (0 idle, 1 walk,
 * 2 dead, 3 on guard, 4-8 attacks); four facings follow each animation in the sheets.
 */
public final class FrameTable {

    public static final byte[][] table = new byte[10][];

    static {
        for (int style = 0; style < table.length; style++) {
            // Every style starts out mapping state i to animation i.
            table[style] = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        }
    }
}
