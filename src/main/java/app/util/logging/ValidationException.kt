/*
 * Declares an exception that carries only the message given to its constructor.
 */
package app.util.logging

class ValidationException(message: String): Exception(message)
