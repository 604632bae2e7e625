/*
 * Reports connection outcomes; even onConnected receives a String named error.
 */
package app.hive2;

public interface ConnectionListener {
    void onConnected(String error);
    void onFailed(String error);
    void onDisconnected(String reason);
}
