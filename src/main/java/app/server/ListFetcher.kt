/*
 * Loads one kind of data, chosen by the constructor's kind code, and returns it untyped from
 * fetch, so callers must know which type to expect for the code they passed. Codes 0 and 1, and
 * any code other than 0 to 3, hand off straight to the stores. Codes 2 and 3 download a signed
 * list and check its signature, cache it in the app's files directory, and fall back to that cache
 * when fetching or checking fails.
 */
package app.server

import android.util.Log
import java.io.File
import org.amnezia.awg.Application

/** Background loaders for servers, user lists and the signed RU IP and excluded apps lists. */
class ListFetcher(
    private val kind: Int,
    private val application: Application,
) {
    /**
     * Codes 2 and 3 catch every Throwable from the download, the signature check and the cache
     * write, so those failures yield cached or empty data instead of an exception.
     */
    fun fetch(): Any? {
        val applicationContext = application.applicationContext
        when (kind) {
            0 -> {
                return ServerRepository.getServers(applicationContext)
            }
            1 -> {
                return UserListStore.sitesStore.loadPrefixes(applicationContext)
            }
            2 -> {
                // Fetch and verify the list; on failure fall back to the cached copy.
                val lines: String = try {
                    val (content, signature) = ServerRepository.fetchSignedContent(applicationContext, "/ru-ips.txt")
                    // The signature is checked over the normalized text, while the raw content is
                    // what gets cached and then parsed.
                    val trusted = ServerRepository.verifySignature(ServerRepository.normalizeLines(content), signature, ServerRepository.listSigningKeys)
                    // Throwing here sends an unverified download into the same fallback as a
                    // network error, so it is never written to the cache file.
                    if (!trusted) throw java.lang.RuntimeException("ru-ips signature invalid")
                    ServerRepository.writeIfChanged(File(applicationContext.filesDir, "ru-ips.txt"), content)
                    content
                } catch (t: Throwable) {
                    Log.w("AmneziaWG/ServerRepository", "RU ip list fetch failed; falling back to cache", t)
                    val file = File(applicationContext.filesDir, "ru-ips.txt")
                    ServerRepository.logCacheFallback(file, "ru-ips.txt")
                    // This returns from fetch itself and skips parseRuIps, so a failure with no
                    // cache on disk yields an empty list.
                    if (!file.exists()) return emptyList<String>()
                    file.readText()
                }
                return ServerRepository.parseRuIps(lines)
            }
            3 -> {
                // Fetch and verify the list; on failure fall back to the cached copy.
                val lines: String = try {
                    // Same flow as code 2, with exclude-apps.txt as both the remote path and the
                    // cache file name.
                    val (content, signature) = ServerRepository.fetchSignedContent(applicationContext, "/exclude-apps.txt")
                    val trusted = ServerRepository.verifySignature(ServerRepository.normalizeLines(content), signature, ServerRepository.listSigningKeys)
                    if (!trusted) throw java.lang.RuntimeException("exclude-apps signature invalid")
                    ServerRepository.writeIfChanged(File(applicationContext.filesDir, "exclude-apps.txt"), content)
                    content
                } catch (t: Throwable) {
                    Log.w("AmneziaWG/ServerRepository", "Excluded apps fetch failed; falling back to cache", t)
                    val file = File(applicationContext.filesDir, "exclude-apps.txt")
                    ServerRepository.logCacheFallback(file, "exclude-apps.txt")
                    if (!file.exists()) return emptyList<String>()
                    file.readText()
                }
                return ServerRepository.parseAppExclusions(lines)
            }
            else -> {
                // Reached for any kind other than 0 to 3, including negative values.
                return UserListStore.appsStore.loadPackageNames(applicationContext)
            }
        }
    }
}
