package ge.devtool.app.storage

/** The host operating system, read from `os.name`. */
object HostOs {

    /**
     * Read once and lowercased, so "Mac OS X" matches "mac". Anything neither mac nor windows
     * counts as other.
     */
    private val osName: String = System.getProperty("os.name").orEmpty().lowercase()

    fun isMac(): Boolean = osName.startsWith("mac")

    fun isWindows(): Boolean = osName.startsWith("windows")
}
