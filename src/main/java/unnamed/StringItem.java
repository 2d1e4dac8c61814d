/*
 * Holds mutable text for a Labeled item whose label is that same text, returned as is, null
 * included.
 */
package unnamed;

public final class StringItem extends Labeled
{
    private String text;
    
    public StringItem(final String txt) {
        this.text = txt;
    }
    
    public final void setText(final String txt) {
        this.text = txt;
    }
    
    public final String getText() {
        return this.text;
    }
    
    public final String getLabel() {
        return this.text;
    }
}
