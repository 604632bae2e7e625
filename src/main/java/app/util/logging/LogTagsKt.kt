package app.util.logging

/**
 * Names longer than 23 characters are cut to their first 23 characters.
 */
fun Any.logTag(): String {
  return if (!javaClass.isAnonymousClass) {
    val name = javaClass.simpleName
    if (name.length > 23) name.substring(0, 23) else name
  } else {
    // Anonymous classes keep the end of their full name, which holds the enclosing class
    val name = javaClass.name
    if (name.length > 23) name.substring(name.length - 23, name.length) else name
  }
}
