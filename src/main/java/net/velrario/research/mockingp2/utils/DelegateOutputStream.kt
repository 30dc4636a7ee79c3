package net.velrario.research.mockingp2.utils

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Collects written bytes and hands each complete line, without its line break, to the consumer;
 * a last unterminated line is handed over on close.
 */
class DelegateOutputStream(private val lineConsumer: (String) -> Unit) : OutputStream() {
    private val buffer = ByteArrayOutputStream()

    @Synchronized
    override fun write(b: Int) {
        // Only the low byte is compared, as OutputStream.write(int) ignores the upper 24 bits.
        if (b.toByte() == '\n'.code.toByte()) {
            emitLine()
        } else {
            // Bytes are buffered until the newline, so a UTF-8 character split across writes is
            // decoded whole.
            buffer.write(b)
        }
    }

    @Synchronized
    override fun write(b: ByteArray, off: Int, len: Int) {
        for (i in off until off + len) {
            write(b[i].toInt())
        }
    }

    @Synchronized
    override fun close() {
        // An empty trailing line is not emitted, and a second close sends nothing. A newline on
        // its own still emits "".
        if (buffer.size() > 0) {
            emitLine()
        }
    }

    private fun emitLine() {
        // A trailing "\r" is dropped, so CRLF output gives the same lines as LF.
        val line = buffer.toString(Charsets.UTF_8).removeSuffix("\r")
        buffer.reset()
        lineConsumer(line)
    }
}
