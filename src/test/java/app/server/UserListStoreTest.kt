/*
 * Checks UserListStore's two file-backed stores, sitesStore and appsStore. The tests cover
 * upserts, reading labels, prefixes and package names back, and how load treats incomplete or
 * unparseable JSON. The tests write user-sites.json and user-apps.json straight into filesDir to
 * set up what load then reads.
 */
package app.server

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserListStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun upsertReplacesByIdAndKeepsOrder() {
        val store = UserListStore.sitesStore
        store.upsertSite(context, UserSite("a", "A", "", listOf("10.0.0.0/8")))
        store.upsertSite(context, UserSite("b", "B", "n", listOf("1.1.1.1/32")))
        // Reusing id "a" replaces that entry in place. The order stays A2 then B, and loadPrefixes
        // flattens the prefixes in that same order.
        store.upsertSite(context, UserSite("a", "A2", "", listOf("10.1.0.0/16")))
        assertEquals(listOf("A2", "B"), store.load(context).map { it.label })
        assertEquals(listOf("10.1.0.0/16", "1.1.1.1/32"), store.loadPrefixes(context))

        UserListStore.appsStore.upsertApp(context, UserApp("1", "com.example.app", "Example"))
        assertEquals(listOf("com.example.app"), UserListStore.appsStore.loadPackageNames(context))
    }

    @Test
    fun incompleteEntriesAreSkippedAndLabelFallsBackToPackage() {
        File(context.filesDir, "user-sites.json").writeText(
            """[{"id":"x","label":"X","prefixes":[" "]},{"id":"","label":"Y","prefixes":["1.2.3.4"]},""" +
                """{"id":"z","label":"Z","prefixes":["8.8.8.8"]}]"""
        )
        assertEquals(listOf("z"), UserListStore.sitesStore.load(context).map { it.id })

        // An app with no label takes its package as the label, and an entry with no "pkg" is
        // dropped.
        File(context.filesDir, "user-apps.json").writeText("""[{"id":"1","pkg":"p.q"},{"id":"2"}]""")
        assertEquals(listOf(UserApp("1", "p.q", "p.q")), UserListStore.appsStore.load(context))
    }

    @Test
    fun unreadableFileReadsAsEmpty() {
        File(context.filesDir, "user-sites.json").writeText("{not json")
        // Malformed JSON loads as an empty list instead of throwing.
        assertEquals(emptyList<UserSite>(), UserListStore.sitesStore.load(context))
    }
}
