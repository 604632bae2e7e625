/*
 * Notifies a change, passing one boolean value named favtag.
 */
package app.reader.store;

public interface ChangeCallback {
    void onChanged(boolean favtag);
}
