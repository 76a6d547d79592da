package org.amnezia.awg

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.stubserver.ProviderStubServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start, not a test: Robolectric starts the Application and then the launcher
 * activity (or the activity named by `-Dscreen=`), with the provider stub serving on the port of
 * the `api_base_url` setting, and saves what the screen shows to `target/screen.png`.
 *
 *     mvn -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val stub = ProviderStubServer(File("stubs/server-data"))
        stub.start(ProviderStubServer.DEFAULT_PORT)
        try {
            val screen = System.getProperty("screen") ?: "org.amnezia.awg.activity.MainActivity"
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(screen) as Class<Activity>).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screen.png of $screen")
        } finally {
            stub.stop()
        }
    }
}
