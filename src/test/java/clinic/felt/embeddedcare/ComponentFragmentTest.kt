/*
 * Hosts component fragments in an activity and plays the page's side, publishing topics over the
 * Capacitor bridge and answering the height-measuring script. The flow under test is a skeleton
 * loader and fixed height first, then contentLoaded removing the loader and showing the WebView,
 * then a measured height, then dismiss.
 */
package clinic.felt.embeddedcare

import android.widget.FrameLayout
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentFragmentTest {
    @Before
    fun start() = startLibrary()

    @Test
    fun callToActionShowsLargeLoaderUntilContentLoadedTakesMeasuredHeightAndDismisses() {
        var dismissed = false
        val fragment = ComponentFragment.create(ComponentExperience.DismissableCallToAction, mapOf("title" to "Hi"))
        fragment.onDismiss = { dismissed = true }
        host(fragment)
        val root = fragment.view as FrameLayout
        val webView = fragment.webView!!
        assertEquals("http://localhost:8080/dismissable-call-to-action", shadowOf(webView).lastLoadedUrl)
        assertEquals(
            """{"value":{"platform":"android","startingRoute":"/dismissable-call-to-action","component":{"title":"Hi"}}}""",
            webView.initialContext())
        assertEquals(ComponentSize.Large, (root.children.last() as SkeletonLoader).size)
        // A large component is expected to hold a height of 800 until measured; the other test
        // expects 400 for a medium one.
        assertEquals(800, root.layoutParams.height)

        webView.publish("contentLoaded")
        // Polled, since the effect of a published topic is not in place when publish returns.
        waitFor { root.children.none { it is SkeletonLoader } && webView.alpha == 1.0f }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("felt-content"))
        // The script's result 412.7 becomes a height of 412, so the fraction is dropped rather
        // than rounded up.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("412.7")
        waitFor { root.layoutParams.height == 412 }

        webView.publish("dismiss")
        waitFor { dismissed }
    }

    @Test
    fun otherComponentsAreMediumAt400UntilMeasuredAgainOnLayoutUpdated() {
        val fragment = ComponentFragment.create(ComponentExperience("/banner"))
        host(fragment)
        val root = fragment.view as FrameLayout
        assertEquals(ComponentSize.Medium, (root.children.last() as SkeletonLoader).size)
        assertEquals(400, root.layoutParams.height)

        fragment.webView!!.publish("layoutUpdated")
        waitFor { shadowOf(fragment.webView).lastEvaluatedJavascript.contains("felt-content") }
        // A null measurement leaves the earlier height of 400 in place.
        shadowOf(fragment.webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        idle()
        assertEquals(400, root.layoutParams.height)
    }
}
