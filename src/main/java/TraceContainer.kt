import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.FileOutputStream

/**
 * Run-time side of the tracing instrumentation (eval.tracing): traced production classes call
 * [report] after each traced instruction, and the traced test method calls [dump] before it
 * returns. The trace file, named by the system property `mockingp2.trace.file` (default
 * `trace.traces` in the working directory), holds big-endian int pairs (thread id, instruction
 * id) in the order reported. Reports after the dump are left out; a run that never reaches the
 * dump (e.g. a failing test) is dumped at exit.
 */
object TraceContainer {
    private const val TRACE_FILE_PROPERTY = "mockingp2.trace.file"

    private var output: DataOutputStream? = null
    private var dumped = false

    @JvmStatic
    @Synchronized
    fun report(id: Int) {
        if (dumped) return
        val out = output ?: open().also { output = it }
        // The long thread id is cut to its low 32 bits.
        out.writeInt(Thread.currentThread().id.toInt())
        out.writeInt(id)
    }

    @JvmStatic
    @Synchronized
    fun dump() {
        if (dumped) return
        // Set first, so every later report is dropped. A dump with no earlier report still creates
        // the file and leaves it empty.
        dumped = true
        (output ?: open()).close()
        output = null
    }

    private fun open(): DataOutputStream {
        // Registered on first open, so a run that exits before dump still flushes the buffered
        // pairs; the dumped flag turns that later dump into a no-op.
        Runtime.getRuntime().addShutdownHook(Thread { dump() })
        val path = System.getProperty(TRACE_FILE_PROPERTY) ?: "trace.traces"
        return DataOutputStream(BufferedOutputStream(FileOutputStream(path)))
    }
}
