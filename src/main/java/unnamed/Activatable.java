/*
 * Declares binding to a Form, duplicating, and activating an object.
 */
package unnamed;

public interface Activatable {

    void bindForm(Form form);
    Activatable copy();
    void activate();
}
