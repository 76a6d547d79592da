package app.storage

import android.content.Context
import app.config.TunnelConfig
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The tunnel config store: one wg-quick `<name>.conf` file per tunnel in the app's files
 * directory. Tunnel names are interface names (up to 15 of `a-zA-Z0-9_=+.-`).
 */
class FileConfigStore(
    val context: Context,
    @Suppress("UNUSED_PARAMETER") flag: Boolean, // no use in this store; Application passes false
) {

    fun fileFor(name: String): File {
        require(NAME.matches(name)) { "Bad tunnel name: $name" }
        return File(context.filesDir, "$name.conf")
    }

    /** The names of the stored tunnels. */
    fun enumerate(): Set<String> =
        context.filesDir.list().orEmpty().filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }
            .filter { NAME.matches(it) }.toSet()

    /** Stores a new tunnel's config; fails if the tunnel exists. */
    fun create(name: String, config: TunnelConfig) {
        val file = fileFor(name)
        if (!file.createNewFile()) throw IOException("A config for $name exists already")
        file.writeText(config.toWgQuickString())
    }

    /** Replaces a stored tunnel's config. */
    fun save(name: String, config: TunnelConfig) {
        val file = fileFor(name)
        if (!file.isFile) throw FileNotFoundException("No config for $name")
        file.writeText(config.toWgQuickString())
    }

    fun load(name: String): TunnelConfig = fileFor(name).inputStream().use { TunnelConfig.parse(it) }

    fun delete(name: String) {
        if (!fileFor(name).delete()) throw IOException("Could not delete the config of $name")
    }

    private companion object {
        val NAME = Regex("[a-zA-Z0-9_=+.-]{1,15}")
    }
}
