/*
 * Base for meeting controllers holding shared components, with a no-op init.
 */
package app.hive2


abstract class BaseController(val controllerContainer: MeetingComponents):BaseComponent() {
    open fun init() {}
}
