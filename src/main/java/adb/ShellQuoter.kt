/*
 * Joins arguments into a shell command line, leaving plain words bare and single-quoting anything
 * else.
 */
package adb

object ShellQuoter {

    private const val SAFE_SPECIALS = "-_./:@,%+="

    fun quoteArg(arg: String): String {
        if (arg.isNotEmpty() && arg.all { isSafeChar(it) || it in SAFE_SPECIALS }) {
            return arg
        }
        // Empty input gives ''; it's becomes 'it'\''s', which closes the quote, escapes it and
        // reopens it.
        return "'${arg.replace("'", "'\\''")}'"
    }

    fun quoteArgs(args: List<String>): String {
        return args.joinToString(separator = " ", transform = ::quoteArg)
    }

    private fun isSafeChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'

}
