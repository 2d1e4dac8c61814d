package unnamed;

/**
 * Where a parser stands in its input, for error messages.
 */
public interface ParseLocation {

    String getPositionDescription();
}
