package app.listener;

/**
 * Accept and reject both receive the same id and identifier pair.
 */
public interface PairActionListener {
    void onAccept(String id, String identifier);
    void onReject(String id, String identifier);
}
