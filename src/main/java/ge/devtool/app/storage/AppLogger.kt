/*
 * Four level helpers share one private writer that prints to stderr, with no filtering by level.
 */
package ge.devtool.app.storage

/** Writes one line on stderr for each message: `LEVEL/tag: message`. */
object AppLogger {

    fun d(tag: String, message: String, throwable: Throwable? = null) = log("D", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log("I", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        // A throwable adds only its toString in parentheses, with no stack trace.
        System.err.println("$level/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
