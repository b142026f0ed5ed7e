/*
 * Offers one static method that does nothing when called.
 */
package app.quotes;

public abstract class NoOpKt {
    public static void noOp() {
    }
}
