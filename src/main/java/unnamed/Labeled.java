package unnamed;

// Base for entities that have text labels
public abstract class Labeled {
    // Retrieves the text label for this entity
    abstract String getLabel();
}
