/*
 * Starts the example activity, which initializes the library itself, then collects every
 * FeltWebView in its window to check which URLs were loaded and that the gate resolved for user-1.
 */
package clinic.felt.embeddedcare

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host and prints what it shows (README: the example command).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {
    @Test
    fun showsAComponentAboveAFullScreenExperienceInCompose() {
        // Needed before the activity starts, since the fragments it shows create Capacitor bridges
        // that check the installed WebView.
        installWebView()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val webViews = host.window.decorView.feltWebViews()
        for (webView in webViews) {
            // Children of the WebView's parent other than the WebView itself, such as a loader or
            // spinner.
            val overlays = (webView.parent as ViewGroup).childCount - 1
            println("loaded ${shadowOf(webView).lastLoadedUrl}; context ${webView.initialContext()}; overlays up $overlays")
        }
        println("gate global_rollout for user-1: ${host.globalRollout}")
        assertEquals(
            listOf("http://localhost:8080/dismissable-call-to-action", "http://localhost:8080/home"),
            webViews.map { shadowOf(it).lastLoadedUrl })
        assertTrue(host.globalRollout)
    }

    /**
     * Depth-first walk of the view tree, so WebViews come out in layout order: the component above
     * the full-screen view.
     */
    private fun View.feltWebViews(): List<FeltWebView> = when (this) {
        is FeltWebView -> listOf(this)
        is ViewGroup -> children.flatMap { it.feltWebViews() }.toList()
        else -> emptyList()
    }
}
