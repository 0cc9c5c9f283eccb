/*
 * Drives AdbCommandRunner across every listed device, printing a recursive shell listing, a pulled
 * file's text and exec-out bytes for each. Only the device listing aborts on failure; later steps
 * print "failed: …" instead, so the loop goes on.
 */
package example

import ge.devtool.app.util.AdbCommandRunner
import java.io.File
import kotlinx.coroutines.runBlocking

/** Lists the attached devices and, on each, runs a shell command, pulls a file and reads exec-out bytes. */
fun main() = runBlocking {
    val devices = AdbCommandRunner.listDevices().getOrThrow()
    println("Attached devices: $devices")
    for ((serial, state) in devices) {
        println("$serial ($state)")
        val files = AdbCommandRunner.shell(serial, "ls -R").getOrElse { "failed: ${it.message}" }
        println("  shell ls -R:\n${files.prependIndent("    ")}")
        // One folder per serial keeps pulls from different devices from overwriting each other.
        val local = File("target/example/$serial/greeting.txt")
        val pulled = AdbCommandRunner.pull(serial, "/sdcard/greeting.txt", local)
        println("  pull /sdcard/greeting.txt: " + pulled.fold({ local.readText().trim() }, { "failed: ${it.message}" }))
        val bytes = AdbCommandRunner.execForBytes(serial, arrayOf("cat", "build.prop"))
        println("  exec-out cat build.prop: " + bytes.fold({ "${it.size} bytes\n${it.decodeToString().trim().prependIndent("    ")}" }, { "failed: ${it.message}" }))
    }
}
