/*
 * Callbacks through which a network job reports start, finished items, errors and completion.
 */
package app.callbacks;

public interface NetworkCallback {

     void onError(String result);

     void onStart2();

     void onItemCompleted(String courseId, String itemId);

     void onComplete();
}
