/*
 * Copies an input stream on the shared pool into a memory buffer; callers wait on the completion
 * future, then take a locked snapshot.
 */
package adb

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture

internal class ByteOutputCapture(stream: InputStream) : FutureWaiter() {
    private val buffer = ByteArrayOutputStream()

    override fun completion(): CompletableFuture<*> = future

    /**
     * Declared after buffer so the copy task never sees the buffer uninitialized.
     */
    private val future: CompletableFuture<Void> = CompletableFuture.runAsync({
        stream.use { input ->
            val chunk = ByteArray(8192)
            var count: Int
            while (input.read(chunk).also { count = it } >= 0) {
                synchronized(buffer) { buffer.write(chunk, 0, count) }
            }
        }
    }, threadPool)

    fun snapshotBytes(): ByteArray = synchronized(buffer) { buffer.toByteArray() }
}
