package app.core

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Makes the AmneziaWG command-line tools, shipped in the APK's native library directory as
 * `libawg.so` and `libawg-quick.so`, available in the root shell as `awg` and `awg-quick`.
 */
class ToolsInstaller(context: Context, private val rootShell: RootShell) {
    private val nativeLibraryDir = File(context.applicationInfo.nativeLibraryDir.orEmpty())

    /** Whether the tools are installed, linking them first if needed; false without the tools or root. */
    @Synchronized
    fun ensureInstalled(): Boolean {
        val links = TOOLS.map { (tool, lib) -> File(rootShell.localBinDir, tool) to File(nativeLibraryDir, lib) }
        if (links.all { it.first.exists() }) return true
        if (links.any { !it.second.isFile }) return false
        return try {
            links.all { (link, target) ->
                rootShell.run(null, "ln -sf '$target' '$link' && command -v ${link.name} >/dev/null") == 0
            }
        } catch (e: RootShellException) {
            false
        } catch (e: IOException) {
            false
        }
    }

    private companion object {
        val TOOLS = listOf("awg" to "libawg.so", "awg-quick" to "libawg-quick.so")
    }
}
