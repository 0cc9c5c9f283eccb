/*
 * Reads a stream as UTF-8 on threadPool into a shared buffer; text() returns a snapshot of what
 * has arrived so far, and completion() returns the read task's future.
 */
package adb

import java.io.InputStream
import java.util.concurrent.CompletableFuture

internal class StreamTextReader(stream: InputStream) : FutureWaiter() {
    companion object {
        private fun readStream(stream: InputStream, owner: StreamTextReader) {
            stream.bufferedReader(Charsets.UTF_8).use { reader ->
                val cs = CharArray(8 * 1024)
                while (true) {
                    val read = reader.read(cs)
                    // A negative count marks the end of the stream, after which use closes the
                    // reader and the stream.
                    if (read < 0) {
                        break
                    }
                    // The lock keeps text() from seeing a half-appended chunk.
                    synchronized(owner.buffer) {
                        owner.buffer.appendRange(cs, 0, read)
                    }
                }
            }
        }
    }

    private val buffer: StringBuilder = StringBuilder()
    private val loading: CompletableFuture<*>

    init {
        loading = CompletableFuture.runAsync(
            { readStream(stream, this) },
            threadPool
        )
    }

    override fun completion(): CompletableFuture<*> {
        return loading
    }

    fun text(): String {
        synchronized(buffer) {
            return buffer.toString()
        }
    }
}
