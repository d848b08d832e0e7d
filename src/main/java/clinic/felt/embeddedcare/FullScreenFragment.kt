/*
 * Shows one web-app route full screen, built either through create or the FullScreenView
 * composable, both passing the route and a dismiss-button flag as arguments. setup turns these
 * into the page URL and initial context, adds a PubSub plugin, lays a spinner and optional close
 * button over the page, then calls the parent setup. A ContentLoaded message clears those
 * overlays, Dismiss closes the fragment, and Navigate and Error go to EmbeddedCare.shared.
 */
package clinic.felt.embeddedcare

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.compose.AndroidFragment

import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class FullScreenFragment : WebFragment() {

    companion object {
        private const val ARG_ROUTE = "route"
        private const val ARG_DISMISS_BUTTON = "dismiss_button"

        internal fun makeArguments(experience: FullScreenExperience, includeDismissButton: Boolean = false): Bundle {
            return bundleOf(
                ARG_ROUTE to experience.route,
                ARG_DISMISS_BUTTON to includeDismissButton
            )
        }

        fun create(experience: FullScreenExperience, includeDismissButton: Boolean = false): FullScreenFragment {
            return FullScreenFragment().apply {
                arguments = makeArguments(experience, includeDismissButton)
            }
        }
    }

    internal var route: String? = null

    override fun setup(savedInstanceState: Bundle?) {
        // Without a web app URL nothing is configured and no overlays are added, but the parent
        // setup still runs exactly once.
        val webAppUrl = EmbeddedCare.shared.webAppUrl ?: return logNotInitialized().also {
            //To ensure that we always call the super method once.
            super.setup(savedInstanceState)
        }
        // Arguments built by makeArguments always hold the route; a bundle without it fails here
        // with a NullPointerException.
        val route = requireArguments().getString(ARG_ROUTE)!!
        val includeDismissButton = requireArguments().getBoolean(ARG_DISMISS_BUTTON)
        this.route = route
        // If the WebView does not exist yet, this assignment is skipped and only the fragment
        // keeps the route.
        webView?.route = route

        val contextOverrides = mutableMapOf<String, JsonElement>("startingRoute" to JsonPrimitive(route))
        this.serverURL = webAppUrl
        this.url = webAppUrl + route
        this.initialContext = EmbeddedCare.shared.createContext(contextOverrides)
        val pubsub = PubSub()
        pubsub.subscribe(Topic.ContentLoaded) {
            onContentLoaded()
        }
        pubsub.subscribe(Topic.Dismiss) {
            dismiss()
        }
        pubsub.subscribe(Topic.Navigate) {
            EmbeddedCare.shared.handleNavigateEvent(it)
        }
        pubsub.subscribe(Topic.Error) {
            EmbeddedCare.shared.handleErrorEvent(it)
        }
        // The plugin and the fields above are all in place before the parent setup call at the
        // end.
        this.initialPluginInstances.add(PubSubPlugin(pubsub))
        // Overlays are added only on first creation; after a restore from saved state neither
        // spinner nor close button is added.
        if (savedInstanceState == null) {
            val root = view as FrameLayout
            val progressBar = ProgressBar(requireContext())
            // Full width and 250 raw pixels tall, not scaled by density, centred over the page.
            val progressLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                250)
            progressLayoutParams.gravity = Gravity.CENTER
            root.addView(progressBar, progressLayoutParams)

            if (includeDismissButton) {
                val imageView = ImageButton(requireContext())
                val closeIcon = ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_close_clear_cancel)
                imageView.setImageDrawable(closeIcon)
                imageView.setBackgroundColor(Color.TRANSPARENT)
                imageView.setOnClickListener {
                    dismiss()
                }
                val buttonWidth = 120
                val buttonHeight = 120


                val buttonLayoutParams = FrameLayout.LayoutParams(
                    buttonWidth,
                    buttonHeight
                )
                buttonLayoutParams.gravity = Gravity.TOP or Gravity.LEFT

                val density = resources.displayMetrics.density
                // At density 2.75, 15 × 2.75 = 41.25 rounds to a 41 px margin.
                val marginPx = (density * 15).roundToInt()

                buttonLayoutParams.setMargins(marginPx, marginPx, marginPx, marginPx)

                root.addView(imageView, buttonLayoutParams)

                // Left and top are recomputed from the base margin on each dispatch, so they never
                // accumulate: a 120 px top inset with a 41 px margin gives 161 px.
                imageView.setOnApplyWindowInsetsListener { _, insets ->
                    buttonLayoutParams.setMargins(marginPx + insets.stableInsetLeft,
                        marginPx + insets.stableInsetTop,
                        buttonLayoutParams.rightMargin,
                        buttonLayoutParams.bottomMargin)

                    insets
                }
            }
        }

        super.setup(savedInstanceState)
    }

    private fun onContentLoaded() {
        val root = view as FrameLayout
        // Trims from the end until a WebView or a single child remains; children [WebView,
        // ProgressBar, ImageButton] lose both overlays, the close button included.
        while (root.children.count() > 1 && root.children.last() !is WebView) {
            // Remove all views stacked above the top-most WebView
            // after receiving a ContentLoaded message.
            root.removeView(root.children.last())
        }
    }
}

/**
 * FullScreenExperience has no equals of its own, so the key compares instances: a separately built
 * experience with the same route still gets a new fragment. No close button is requested here.
 */
@Composable
fun FullScreenView(
    experience: FullScreenExperience,
    modifier: Modifier = Modifier
) {
    // A new experience gets its own fragment instead of reusing the previous one
    key(experience) {
        AndroidFragment<FullScreenFragment>(
            arguments = FullScreenFragment.makeArguments(experience),
            modifier = modifier.fillMaxHeight(),
            onUpdate = {},
        )
    }
}
