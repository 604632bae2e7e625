/*
 * Lists live stream states; LiveStreamController sets NONE, STARTED, STOPPED and ERRORED.
 */
package app.hive2

enum class LiveStreamStatus {
  NONE,
  STARTING,
  STARTED,
  STOPPING,
  STOPPED,
  ERRORED;

  companion object
}
