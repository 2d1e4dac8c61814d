/*
 * Interprets a small call language: the form's s text is read once, on the first parse, into a
 * table of named bodies, and each script then runs as calls that go to such a body or, by
 * lowercase name, to the listener. All scanners share one cursor, source and pos, which run saves
 * and restores so a body runs inside a call and the outer script resumes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the scripts of the forms: calls separated by ';', whose arguments are numbers,
 * true or false. The text of a form's s block defines
 * functions as name() { calls }.
 */
public final class Parser {
    private String text = "";
    private Hashtable functions;
    private FormFunctions listener;
    private String source;
    private int pos;

    public final void setText(String text) {
        this.text = text;
        // Drops the table so the next parse reads the new text's definitions.
        functions = null;
    }

    public final void setListener(FormFunctions listener) {
        this.listener = listener;
    }

    public final void parse(String script) {
        if (functions == null) {
            functions = new Hashtable();
            run(text, true);
        }
        run(script, false);
    }

    // runs the calls of s; with define, keeps its function definitions instead
    private void run(String s, boolean define) {
        String outerSource = source;
        int outerPos = pos;
        source = s;
        pos = 0;
        try {
            while (skip() < source.length()) {
                if (source.charAt(pos) == ';') {
                    pos++;
                } else if (define) {
                    String name = word();
                    expect('(');
                    expect(')');
                    expect('{');
                    // A body ends at the first '}', so braces cannot nest; with no '}' at all,
                    // substring gets -1 and throws.
                    int end = source.indexOf('}', pos);
                    functions.put(name.toLowerCase(), source.substring(pos, end));
                    pos = end + 1;
                } else {
                    call(word());
                }
            }
        } finally {
            source = outerSource;
            pos = outerPos;
        }
    }

    private Labeled call(String name) {
        expect('(');
        Vector args = new Vector();
        // A comma is skipped when present but not required, so f(1 2) gives the same two arguments
        // as f(1, 2).
        while (skip() < source.length() && source.charAt(pos) != ')') {
            args.addElement(value());
            if (skip() < source.length() && source.charAt(pos) == ',') {
                pos++;
            }
        }
        expect(')');
        String body = (String) functions.get(name.toLowerCase());
        // Defined functions take precedence over listener names, ignore their arguments and yield
        // no node.
        if (body != null) {
            run(body, false);
            return null;
        }
        int index = listener.indexOfName(name.toLowerCase());
        if (index < 0) {
            throw new RuntimeException("unknown function " + name);
        }
        return listener.createNode(this, args, index);
    }

    private Labeled value() {
        String w = word();
        // true and false become "1" and "0"; any other word passes through as written, so
        // show(true) gets the item "1".
        return new IntItem(w.equals("true") ? "1" : w.equals("false") ? "0" : w);
    }

    private String word() {
        int start = skip();
        // Words stop at whitespace, parentheses, comma, semicolon, braces and quotes; an empty
        // word is a syntax error.
        while (pos < source.length() && source.charAt(pos) > ' ' && "(),;{}'\"".indexOf(source.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw new RuntimeException("syntax error at " + pos + ": " + source);
        }
        return source.substring(start, pos);
    }

    private int skip() {
        while (pos < source.length() && source.charAt(pos) <= ' ') {
            pos++;
        }
        return pos;
    }

    private void expect(char c) {
        if (skip() >= source.length() || source.charAt(pos) != c) {
            throw new RuntimeException("'" + c + "' expected at " + pos + ": " + source);
        }
        pos++;
    }
}
