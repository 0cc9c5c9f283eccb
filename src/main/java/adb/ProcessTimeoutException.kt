/*
 * Unchecked error thrown when a process exceeds its allowed run time.
 */
package adb

class ProcessTimeoutException(message: String) : RuntimeException(message)
