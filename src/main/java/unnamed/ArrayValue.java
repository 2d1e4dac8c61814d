/*
 * Builds a nested fixed-size array value by recursion: each dimension after the first becomes a
 * child ArrayValue, and the innermost level holds IntItem(0) entries. For dims {2,3} the result
 * holds 2 children of 3 zero items each, and getLabel reports "Array[2]".
 */
package unnamed;

public final class ArrayValue extends Labeled {
    byte dimensionCount = 0;
    Labeled[] elements;

    public ArrayValue(int[] dims) {
        int[] sizes = dims;
        ArrayValue self = this;
        self.dimensionCount = (byte) sizes.length;
        // An empty dims array throws here, since index 0 is read before any check.
        int size = sizes[0];
        if (self.dimensionCount > 1) {
            int[] subDims = new int[self.dimensionCount - 1];
            System.arraycopy(sizes, 1, subDims, 0, self.dimensionCount - 1);
            self.elements = new ArrayValue[size];

            for (int index = 0; index < ((ArrayValue[]) self.elements).length; ++index) {
                self.elements[index] = new ArrayValue(subDims);
            }
        } else {
            self.elements = new Labeled[size];

            for (int index = 0; index < size; ++index) {
                self.elements[index] = new IntItem(0);
            }
        }

    }

    public final String getLabel() {
        return this.elements == null
                ? ""
                : new StringBuffer().append("Array[").append(this.elements.length).append("]").toString();
    }
}
