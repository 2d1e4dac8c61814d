/*
 * Node of a singly linked list of weighted spans; end is computed once as start plus length, so
 * later changes to start or length leave it unchanged.
 */
package unnamed;

public class Segment {
    public int start;
    short length;
    int end;
    public short weight;
    public Segment next;

    public Segment(int weight, int start, int len) {
        this.weight = (short) weight;
        this.start = start;
        this.length = (short) len;
        this.end = this.start + this.length;
    }

    public Segment() {
    }
}
