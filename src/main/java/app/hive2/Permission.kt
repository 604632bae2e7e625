/*
 * A permission type with its grant flag, which is private and mutable.
 */
package app.hive2

data class Permission(
  val type: PermissionType,
  private var isGranted: Boolean
)
