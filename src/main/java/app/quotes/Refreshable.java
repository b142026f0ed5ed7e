package app.quotes;

/**
 * Single-method contract; each implementer decides what refresh reloads.
 */
public interface Refreshable {
    void refresh();
}
