package app.core

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.Writer
import java.util.UUID

/**
 * One `su` shell kept open for the kernel backend and the tools installer. Each command's output is
 * read up to a marker line that carries its exit status. The shell's PATH starts with [localBinDir].
 */
class RootShell(context: Context) {
    val localBinDir = File(context.cacheDir, "bin")
    private val localTempDir = File(context.cacheDir, "tmp")
    private var process: Process? = null
    private var stdin: Writer? = null
    private var stdout: BufferedReader? = null

    /** Starts the shell unless it runs; throws [RootShellException] (NO_ROOT_ACCESS) without root. */
    @Synchronized
    @Throws(IOException::class, RootShellException::class)
    fun start() {
        if (isRunning()) return
        if (!localBinDir.isDirectory && !localBinDir.mkdirs()) {
            throw RootShellException(RootShellError.CREATE_BIN_DIR_ERROR, localBinDir)
        }
        if (!localTempDir.isDirectory && !localTempDir.mkdirs()) {
            throw RootShellException(RootShellError.CREATE_TEMP_DIR_ERROR, localTempDir)
        }
        val started = try {
            ProcessBuilder("su").redirectErrorStream(true).start()
        } catch (e: IOException) {
            throw RootShellException(RootShellError.NO_ROOT_ACCESS)
        }
        process = started
        stdin = started.outputStream.bufferedWriter()
        stdout = started.inputStream.bufferedReader()
        val output = mutableListOf<String>()
        val status = try {
            exec(output, "export PATH='$localBinDir':\"\$PATH\" TMPDIR='$localTempDir'; id -u")
        } catch (e: Exception) {
            -1
        }
        if (status != 0 || output.lastOrNull() != "0") {
            stop()
            throw RootShellException(RootShellError.NO_ROOT_ACCESS)
        }
    }

    /** Runs [command], starting the shell if needed; adds its output lines to [output], returns its exit status. */
    @Synchronized
    @Throws(IOException::class, RootShellException::class)
    fun run(output: MutableCollection<String>?, command: String): Int {
        start()
        return exec(output, command)
    }

    @Synchronized
    fun stop() {
        process?.destroy()
        process = null
        stdin = null
        stdout = null
    }

    private fun exec(output: MutableCollection<String>?, command: String): Int {
        val marker = "RootShell-" + UUID.randomUUID()
        val writer = stdin ?: throw RootShellException(RootShellError.SHELL_START_ERROR)
        val reader = stdout ?: throw RootShellException(RootShellError.SHELL_START_ERROR)
        writer.write("$command\nrs_status=\$?; echo; echo $marker \$rs_status\n")
        writer.flush()
        var last: String? = null
        while (true) {
            val line = reader.readLine() ?: throw RootShellException(RootShellError.SHELL_MARKER_COUNT_ERROR)
            if (line.startsWith(marker)) {
                // The line before the marker is the blank one echoed, or output that had no final newline.
                if (!last.isNullOrEmpty()) output?.add(last)
                return line.substringAfter(' ').toIntOrNull()
                    ?: throw RootShellException(RootShellError.SHELL_EXIT_STATUS_READ_ERROR, line)
            }
            last?.let { output?.add(it) }
            last = line
        }
    }

    private fun isRunning(): Boolean {
        val running = process ?: return false
        return try {
            running.exitValue()
            false
        } catch (e: IllegalThreadStateException) {
            true
        }
    }
}
