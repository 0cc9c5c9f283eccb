package ge.devtool.app.storage

import java.io.File

/**
 * With user.home unset, orEmpty gives an empty parent instead of a null failure.
 */
object AppPaths {

    /** The tool's data folder under the user's home. */
    val dataDir: File = File(System.getProperty("user.home").orEmpty(), ".devtool")
}
