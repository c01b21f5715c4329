/*
 * Callback through which a comparison view hands a removal back to its owner.
 */
package app.listener;

/**
 * Asks the implementer to drop the product with this id from the comparison.
 */
public interface CompareListener {
    void removeProduct(int modSeq);
}
