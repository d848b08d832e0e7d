/*
 * Fragment that shows one embedded-care web route, covers it with a skeleton loader until the page
 * reports its content loaded, and then resizes itself to the page's measured content height. setup
 * builds the URL and initial context from the route and custom arguments, and subscribes PubSub
 * handlers. The ContentLoaded and LayoutUpdated topics lead to retrieveDocumentContentHeight,
 * which stores contentHeight and calls updateHeight with animation. The arguments must be built by
 * makeArguments, either through create or through the Component composable.
 */
package clinic.felt.embeddedcare

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ComponentFragment : WebFragment() {
    /**
     * Read only in setup, when a fresh skeleton loader is created.
     */
    var loadingFillColor: Int = Color.GRAY
    /**
     * Invoked when the page publishes Topic.Dismiss.
     */
    var onDismiss: (() -> Unit)? = null

    private var size: ComponentSize = ComponentSize.Medium
    /**
     * Measured page height; while it is null, updateHeight uses the default height for size.
     */
    private var contentHeight: Double? = null

    override fun setup(savedInstanceState: Bundle?) {
        webView?.setBackgroundColor(Color.TRANSPARENT)
        val webAppUrl = EmbeddedCare.shared.webAppUrl
        // With no web app URL, nothing below is configured and only the base setup runs.
        if (webAppUrl == null) {
            logNotInitialized()
            super.setup(savedInstanceState)
            return
        }

        val route = requireArguments().getString(ARG_ROUTE)!!
        webView?.route = route
        val contextOverrides = mutableMapOf<String, JsonElement>(
            "startingRoute" to JsonPrimitive(route)
        )
        // Each custom string becomes a JSON string under the "component" context key, so {"plan":
        // "basic"} becomes component = {"plan":"basic"}. Entries that are not strings are skipped.
        val entries = mutableMapOf<String, JsonElement>()
        requireArguments().getBundle(ARG_CUSTOM)?.let { custom ->
            for (key in custom.keySet()) {
                custom.getString(key)?.let { value -> entries[key] = JsonPrimitive(value) }
            }
        }
        contextOverrides["component"] = JsonObject(entries)

        serverURL = webAppUrl
        url = "$webAppUrl$route"
        initialContext = EmbeddedCare.shared.createContext(contextOverrides)

        // Only the dismissable call-to-action route gets the Large default height.
        size = if (route == ComponentExperience.DismissableCallToAction.route) {
            ComponentSize.Large
        } else {
            ComponentSize.Medium
        }

        val pubsub = PubSub()
        pubsub.subscribe(Topic.ContentLoaded) { onContentLoaded() }
        pubsub.subscribe(Topic.Dismiss) { onDismiss?.invoke() }
        pubsub.subscribe(Topic.LayoutUpdated) { retrieveDocumentContentHeight() }
        // Navigate and Error are subscribed with handlers that do nothing here.
        pubsub.subscribe(Topic.Navigate) { }
        pubsub.subscribe(Topic.Error) { }

        initialPluginInstances.add(PubSubPlugin(pubsub))

        // Applies the 400 or 800 default height before any content has been measured.
        updateHeight()

        // On restore, no loader is added and the web view is not hidden.
        if (savedInstanceState == null) {
            val frameLayout = view as FrameLayout
            val loader = SkeletonLoader(requireContext())
            loader.size = size
            loader.fillColor = loadingFillColor
            frameLayout.addView(loader)
            webView?.alpha = 0.0f
        }

        super.setup(savedInstanceState)
    }

    private fun onContentLoaded() {
        val frameLayout = view as FrameLayout
        // The loader is removed only if it is still the topmost child, so a repeated ContentLoaded
        // leaves the layout alone once the loader is gone.
        val lastChild = frameLayout.children.last()
        if (lastChild is SkeletonLoader) {
            lastChild.animate().alpha(0.0f).withEndAction {
                frameLayout.removeView(lastChild)
            }
        }
        webView?.animate()?.alpha(1.0f)
        retrieveDocumentContentHeight()
    }

    private fun retrieveDocumentContentHeight() {
        // Measures the rendered height of the page's content element
        val js = """
        (function() {
            var selector = document.querySelector("[data-name='felt-content']");
            if (selector !== null) {
                return selector.offsetHeight;
            }
            return null;
        })()
        """
        webView?.evaluateJavascript(js) { result ->
            result?.toDoubleOrNull()?.let { height ->
                EmbeddedCare.shared.scope.launch(Dispatchers.Main) {
                    contentHeight = height
                    updateHeight(true)
                }
            }
        }
    }

    private fun updateHeight(animated: Boolean = false) {
        // Does nothing until the view exists and has layout params.
        val view = view ?: return
        val layoutParams = view.layoutParams ?: return

        // A measured 512.7 is truncated to 512; without a measurement, Medium gives 400 and Large
        // gives 800.
        val height: Number = contentHeight ?: when (size) {
            ComponentSize.Medium -> 400
            ComponentSize.Large -> 800
        }
        if (animated) {
            // Animates from the current layout height to the target, requesting layout on each
            // frame.
            val animator = ValueAnimator.ofInt(layoutParams.height, height.toInt())
            animator.addUpdateListener {
                val v = it.animatedValue as? Int
                if (v != null) {
                    layoutParams.height = v
                    view.requestLayout()
                }
            }
            animator.start()
        } else {
            layoutParams.height = height.toInt()
            view.requestLayout()
        }
    }

    companion object {
        private const val ARG_ROUTE = "route"
        private const val ARG_CUSTOM = "custom"

        internal fun makeArguments(
            experience: ComponentExperience,
            custom: Map<String, String>
        ): Bundle {
            // Custom values sit in their own nested Bundle, so setup reads them apart from the
            // route.
            val customBundle = Bundle().apply {
                custom.forEach { (key, value) -> putString(key, value) }
            }
            return bundleOf(
                ARG_ROUTE to experience.route,
                ARG_CUSTOM to customBundle
            )
        }

        /**
         * Builds the fragment for use outside Compose, with the same arguments the composable
         * uses.
         */
        fun create(
            experience: ComponentExperience,
            custom: Map<String, String> = emptyMap()
        ): ComponentFragment = ComponentFragment().apply {
            arguments = makeArguments(experience, custom)
        }
    }
}
