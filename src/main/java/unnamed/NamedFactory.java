/*
 * Base for factories that expose a name table and build Labeled nodes from a Parser; indexOfName
 * maps a name to its table position.
 */
package unnamed;

import java.util.Vector;

public abstract class NamedFactory {
    public abstract String[] getNames();

    public final int indexOfName(String name) {
        String[] names;
        if ((names = getNames()) != null) {
            for (int i = 0; i < names.length; ++i) {
                // Only table entries are lower-cased, so a mixed-case argument never matches; a
                // null argument throws once the table is non-empty, and -1 means no match or no
                // table.
                if (name.equals(names[i].toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public abstract Labeled createNode(Parser parser, Vector vector, int i);
}
