/*
 * Reports a load's start, its end, an error message, or a two-string result.
 */
package app.reader.store;

public interface LoadCallback {
    void onLoaded(String viewHelper, String imagUrl);

    void onError(String error);

    void onLoadStart();

    void onLoadEnd();

}
