package unnamed;

import java.util.Vector;

import main.GameCanvas;

/**
 * The functions that a form's scripts call.
 */
public final class FormFunctions extends NamedFactory {
    /**
     * The array position of each name is the case number in createNode, so reordering names
     * changes which action a script call runs.
     */
    private static final String[] NAMES = {"close", "setOpe", "stopPath", "closeMap"};
    private Form form;

    public FormFunctions(Form form) {
        this.form = form;
    }

    public final String[] getNames() {
        return NAMES;
    }

    public final Labeled createNode(Parser parser, Vector args, int index) {
        switch (index) {
            case 0: // close(): closes the form
                form.close();
                break;
            case 1: // setOpe(on): the screen takes input or waits for the server
                // The first argument must be an IntItem. Any nonzero value activates the screen
                // and zero deactivates it.
                GameCanvas.instance.setActive(((IntItem) args.elementAt(0)).getValue() != 0);
                break;
            case 2: // stopPath(): leaves the path
                PlayerCharacter.getInstance().reset();
                break;
            case 3: // closeMap(): closes the world map
                WorldMap.close();
                break;
        }
        // Every call runs only for its side effect, so no node is ever produced.
        return null;
    }
}
