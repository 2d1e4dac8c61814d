/*
 * Holds an int for a Labeled item, labelled with its decimal text; the string constructor throws
 * NumberFormatException on bad input.
 */
package unnamed;

public final class IntItem extends Labeled
{
    private int value;
    
    public IntItem(final String txt) {
        this.value = Integer.parseInt(txt);
    }
    
    public IntItem(final int val) {
        this.value = val;
    }
    
    public final int getValue() {
        return this.value;
    }
    
    public final String getLabel() {
        return Integer.toString(this.value);
    }
}
