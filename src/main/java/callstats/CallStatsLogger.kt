/*
 * Prints prefixed log lines to standard output; debug lines appear only when enabled is true.
 */
package callstats

class CallStatsLogger(val enabled: Boolean) {
  fun log(content: String) {
    println("CALLSTATS: $content")
  }

  fun debug(content: String) {
    if (enabled) {
      println("CALLSTATS-DEBUG: $content")
    }
  }

  fun error(content: String) {
    println("CALLSTATS-ERROR: $content")
  }
}
