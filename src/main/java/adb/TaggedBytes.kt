/*
 * Holds an exit code together with raw byte data and stderr text.
 */
package adb

class TaggedBytes(val exitCode: Int, val data: ByteArray, val stderr: String)
