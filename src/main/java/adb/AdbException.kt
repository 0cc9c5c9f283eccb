/*
 * Unchecked exception that carries only a message, with no cause.
 */
package adb

class AdbException(message: String) : RuntimeException(message)
