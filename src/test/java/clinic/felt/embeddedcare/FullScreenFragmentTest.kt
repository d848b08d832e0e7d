/*
 * Exercises full-screen fragments and the shared WebView client: which URL and initial context
 * they load, which overlays cover the page until contentLoaded, how page messages reach the host's
 * callbacks, what happens before initialize, how failed loads are retried, and how a recreated
 * fragment restores instead of reloading. Most tests host the fragment with host() and play the
 * page with publish(); asynchronous results are polled with waitFor.
 */
package clinic.felt.embeddedcare

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FullScreenFragmentTest {
    @Before
    fun start() = startLibrary()

    /**
     * Class of each child of the fragment's root in order; the first is the WebView and the rest
     * are what still covers it.
     */
    private fun overlays(fragment: WebFragment) =
        (fragment.view as android.view.ViewGroup).children.map { it.javaClass }.toList()

    /**
     * Minimal request for the client's callbacks; mainFrame tells it whether the load was the page
     * itself or one of its resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun initializeSetsTheWebAppUrlThatFragmentsLoad() {
        // Overrides the URL set in the @Before step, showing that fragments read the value from
        // the latest initialize.
        startLibrary("http://localhost:9000")
        val fragment = FullScreenFragment.create(FullScreenExperience.PricingScreen)
        host(fragment)
        assertEquals("http://localhost:9000/pricing", shadowOf(fragment.webView).lastLoadedUrl)
    }

    @Test
    fun dialogWithDismissButtonHandsOnPageMessagesAndDismisses() {
        val navigated = mutableListOf<Any?>()
        val errors = mutableListOf<Any?>()
        EmbeddedCare.shared.onNavigate = { navigated += it }
        EmbeddedCare.shared.onError = { errors += it }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = FullScreenFragment.create(FullScreenExperience.HomeScreen, includeDismissButton = true)
        fragment.show(activity.supportFragmentManager, "experience")
        idle()
        val webView = fragment.webView!!
        assertEquals("http://localhost:8080/home", shadowOf(webView).lastLoadedUrl)
        assertEquals("""{"value":{"platform":"android","startingRoute":"/home"}}""", webView.initialContext())
        // With includeDismissButton the page is covered by a spinner and a dismiss button until
        // content loads.
        assertEquals(listOf(FeltWebView::class.java, ProgressBar::class.java, ImageButton::class.java), overlays(fragment))

        webView.publish("navigate", "/pricing")
        webView.publish("error", "offline")
        webView.publish("contentLoaded")
        // contentLoaded is expected to remove both the spinner and the dismiss button, leaving
        // only the WebView.
        waitFor { navigated.isNotEmpty() && errors.isNotEmpty() && overlays(fragment).size == 1 }
        assertEquals(listOf("/pricing"), navigated)
        assertEquals(listOf("offline"), errors)

        webView.publish("dismiss")
        waitFor { !fragment.isAdded }
    }

    @Test
    fun withoutDismissButtonOnlyTheSpinnerCoversThePageUntilContentLoaded() {
        val fragment = FullScreenFragment.create(FullScreenExperience.ValuePropositionScreen)
        host(fragment)
        assertEquals(listOf(FeltWebView::class.java, ProgressBar::class.java), overlays(fragment))
        fragment.webView!!.publish("contentLoaded")
        waitFor { overlays(fragment) == listOf(FeltWebView::class.java) }
    }

    @Test
    fun beforeInitializeFragmentsLogAndStillSetUpOnce() {
        // Puts the library back in its state before initialize.
        EmbeddedCare.shared.webAppUrl = null
        val fullScreen = FullScreenFragment.create(FullScreenExperience.HomeScreen)
        val component = ComponentFragment.create(ComponentExperience.DismissableCallToAction)
        host(fullScreen)
        host(component)
        // One log line per fragment, and each still gets a FeltWebViewClient but no overlays.
        assertEquals(2, ShadowLog.getLogsForTag(logTag).count { it.msg.contains("not initialized") })
        for (fragment in listOf(fullScreen, component)) {
            assertEquals(listOf(FeltWebView::class.java), overlays(fragment))
            assertTrue(shadowOf(fragment.webView).webViewClient is FeltWebViewClient)
        }
    }

    @Test
    fun failedLoadsReloadAfterBackoffUpTo30SecondsAndAFinishedPageResetsItAndSetsSafeAreaInsets() {
        val fragment = FullScreenFragment.create(FullScreenExperience.HomeScreen)
        val activity = host(fragment).get()
        val webView = fragment.webView!!
        val client = shadowOf(webView).webViewClient as FeltWebViewClient
        // Links within the web app stay in the WebView; other hosts are handed to an ACTION_VIEW
        // intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost:8080/pricing")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // An error for a subresource triggers no reload, even after 30 seconds.
        client.onReceivedError(webView, request("http://localhost:8080/logo.png", mainFrame = false), null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(0, shadowOf(webView).reloadInvocations)
        repeat(9) { client.onReceivedError(webView, null, null) }
        var elapsed = 0L
        // The expected counts fit one reload per error, delayed 200 ms and doubling per failure
        // with a 30 second cap: the first eight fire at 200, 400 and so on up to 25 600, and the
        // ninth at 30 000 instead of 51 200.
        for ((atMillis, reloads) in listOf(200L to 1, 400L to 2, 25_600L to 8, 29_999L to 8, 30_000L to 9)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(atMillis - elapsed))
            elapsed = atMillis
            assertEquals(reloads, shadowOf(webView).reloadInvocations)
        }
        webView.evaluateJavascript("", null) // so that the insets below come from onPageFinished
        // A finished page resets the backoff and injects the safe-area CSS variables, so the next
        // failure reloads after 200 ms again, giving the tenth reload.
        client.onPageFinished(webView, "http://localhost:8080/home")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("--felt-safe-area-top"))
        client.onReceivedError(webView, null, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(10, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun restoredFragmentRestoresTheWebViewAndHoldsLoadingUntilThen() {
        // Recreating the activity makes the fragment manager restore the fragment under the tag
        // that host() gave it.
        val controller = host(FullScreenFragment.create(FullScreenExperience.HomeScreen))
        controller.recreate()
        val restored = controller.get().supportFragmentManager.findFragmentByTag("experience") as FullScreenFragment
        val webView = restored.webView!!
        assertEquals(listOf(FeltWebView::class.java), overlays(restored))
        assertNull(shadowOf(webView).lastLoadedUrl)
        idle()
        // Even after idling nothing is loaded: the restored WebView keeps its route and leaves
        // loading enabled instead of loading a URL afresh.
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.enableLoading)
        assertEquals("/home", webView.route)
    }
}
