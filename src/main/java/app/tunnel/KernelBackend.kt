package app.tunnel

import android.content.Context
import app.config.TunnelConfig
import app.core.RootShell
import app.core.ToolsInstaller
import app.tunnel.ui.ObservableTunnel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The kernel-module backend: runs `awg-quick` through the root shell. Each tunnel's config is
 * written to `<name>.conf` in its own directory, which `awg-quick` reads on up and down.
 */
class KernelBackend(
    context: Context,
    private val rootShell: RootShell,
    private val toolsInstaller: ToolsInstaller,
) : Backend {
    /** Whether several tunnels may be up at once; if not, bringing one up takes ours that are up down. */
    @Volatile
    var multipleTunnels = false

    private val configDir = File(context.filesDir, "kernel")

    override suspend fun runningTunnelNames(): Set<String> = withContext(Dispatchers.IO) {
        awg("awg show interfaces").flatMap { it.split(' ', '\t') }.filter { it.isNotEmpty() }.toSet()
    }

    override suspend fun setState(state: TunnelState, tunnel: ObservableTunnel, config: TunnelConfig?): TunnelState =
        withContext(Dispatchers.IO) {
            val running = runningTunnelNames()
            val file = File(configDir, "${tunnel.name}.conf")
            val text = if (state == TunnelState.DOWN) null else {
                checkNotNull(config) { "No config for ${tunnel.name}" }.toWgQuickString()
            }
            if (tunnel.name in running) {
                if (file.isFile && file.readText() == text) return@withContext TunnelState.UP
                awg("awg-quick down '$file'")
            }
            if (text == null) return@withContext TunnelState.DOWN
            if (!multipleTunnels) {
                (running - tunnel.name).map { File(configDir, "$it.conf") }.filter { it.isFile }
                    .forEach { awg("awg-quick down '$it'") }
            }
            if (!configDir.isDirectory && !configDir.mkdirs()) throw IOException("Cannot create $configDir")
            file.writeText(text)
            awg("awg-quick up '$file'")
            TunnelState.UP
        }

    /** Runs an awg command in the root shell; returns its output, or throws with it when the command fails. */
    private fun awg(command: String): List<String> {
        check(toolsInstaller.ensureInstalled()) { "The AmneziaWG tools are not installed" }
        val output = mutableListOf<String>()
        val status = rootShell.run(output, command)
        if (status != 0) throw IOException("$command failed ($status): ${output.joinToString("\n")}")
        return output
    }
}
