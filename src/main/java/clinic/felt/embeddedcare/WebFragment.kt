/*
 * Hosts a Capacitor Bridge in a dialog fragment whose view is one FeltWebView inside a
 * FrameLayout. Callers set the plugin instances, initial context, serverURL and url before the
 * view is created, because onViewCreated calls setup, which reads them once. Setup builds the
 * config and bridge, installs FeltWebViewClient, exposes the initial context to JavaScript and
 * pushes window insets into the page as CSS variables. Lifecycle callbacks are forwarded to the
 * bridge while it exists, and cleanup drops it on dismiss or destroy, so later callbacks do
 * nothing.
 */
package clinic.felt.embeddedcare

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment

import com.getcapacitor.Bridge
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.ServerPath
import com.getcapacitor.android.R

import kotlinx.serialization.json.JsonObject

open class WebFragment : DialogFragment() {

    private var bridge: Bridge? = null

    /**
     * Passed to the bridge builder in setup, so plugins added after setup never reach the bridge.
     */
    internal val initialPluginInstances: MutableList<Plugin> = mutableListOf()
    /**
     * Read once in setupJS and wrapped under "value": {"a":1} reaches JavaScript as the string
     * {"value":{"a":1}}.
     */
    internal var initialContext: JsonObject = JsonObject(mapOf())
    internal var serverURL: String = ""
    internal var url: String = ""

    /**
     * The view is looked up by id on every read. It is null before onCreateView and after the view
     * is destroyed, which is why every use goes through a safe call.
     */
    internal val webView: FeltWebView?
        get() = this.view?.findViewById(R.id.webview)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Create a container layout
        val containerLayout = FrameLayout(inflater.context)

        val feltWebView = FeltWebView(inflater.context, null)
        // The webView getter finds the view through this id.
        feltWebView.id = R.id.webview

        // ...insert the WebView into the FrameLayout
        containerLayout.addView(feltWebView)

        return containerLayout
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Setup must run after the view exists, since it reads webView.
        setup(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        bridge?.onStart()
        Logger.debug("App started")
    }

    override fun onResume() {
        super.onResume()
        bridge?.let {
            // The app is marked active before the bridge's own resume runs.
            it.app?.fireStatusChange(true)
            it.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        bridge?.onPause()
    }

    override fun onStop() {
        super.onStop()
        bridge?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanup()
    }

    override fun dismiss() {
        super.dismiss()
        cleanup()
    }

    /**
     * This can run twice, from dismiss and then from onDestroy. Setting bridge to null makes the
     * second run a no-op.
     */
    private fun cleanup() {
        bridge?.onDestroy()
        bridge?.onDetachedFromWindow()
        bridge = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bridge?.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Setup restores this WebView state from the same bundle.
        webView?.saveState(outState)
        bridge?.saveInstanceState(outState)
    }

    @Suppress("DEPRECATION")
    open protected fun setup(savedInstanceState: Bundle?) {

        val uri = Uri.parse(url)

        val config = CapConfig.Builder(requireContext())
            // Before initialize the URL is empty: Capacitor's own local URL and host stand in
            .setServerUrl(url.ifEmpty { null })
            .setHostname(uri.host ?: "localhost")
            .create()

        // Hold off loading while the saved state is being restored
        if(savedInstanceState != null) {
            // Loading stays off until restoreState below has been called.
            webView?.enableLoading = false
        }

        bridge = Bridge.Builder(this)
            .setInstanceState(savedInstanceState)
            .addPluginInstances(initialPluginInstances)
            .setServerPath(ServerPath(ServerPath.PathType.BASE_PATH, serverURL))
            .setConfig(config)
            .create()

        // The non-null assertions hold because bridge was assigned on the line above.
        bridge!!.setWebViewClient(FeltWebViewClient(bridge!!, this))

        this.webView?.setOnApplyWindowInsetsListener { _, insets ->
            updateInsets(insets)
            // The insets are passed on unchanged after the page is updated.
            insets
        }

        setupJS()

        if(savedInstanceState != null) {
            webView?.restoreState(savedInstanceState)
            // Posting defers re-enabling loading until the view's message queue runs, after
            // restoreState has returned.
            webView?.post {
                webView?.enableLoading = true
            }
        }

    }

    @SuppressLint("JavascriptInterface")
    private fun setupJS() {
        // Copy initial context to a new variable so we do not
        // accidentally allow the jsInterface to use a changing variable.
        val initialContextJS = JsonObject(mapOf(
            Pair("value", initialContext)
        ))
        // Expose an initial context JSON object that javascript code
        // can retrieve synchronously. We put it on a JavaScript interface
        // so that what JS code can do with it is limited.
        // We make it so that javascript code cannot change the object.
        bridge?.webView?.addJavascriptInterface(object {
            @JavascriptInterface
            fun initialContext() : String {
                // Always returns the snapshot taken in setupJS, whatever initialContext holds
                // later.
                return initialContextJS.toString()
            }
        }, "AndroidInitialContext")

        // Pushes the first inset values. This does nothing if the view is not yet attached.
        updateInsets()
    }

    internal fun updateInsets() {
        val webView = webView ?: return
        // rootWindowInsets is null while the view is detached from a window.
        val insets = webView.rootWindowInsets ?: return
        updateInsets(insets)
    }

    @Suppress("DEPRECATION")
    private fun updateInsets(insets: WindowInsets) {
        // Using the deprecated stable insets, converted to density-independent pixels
        val topInset = insets.stableInsetTop / resources.displayMetrics.density
        val bottomInset = insets.stableInsetBottom / resources.displayMetrics.density
        val leftInset = insets.stableInsetLeft / resources.displayMetrics.density
        val rightInset = insets.stableInsetRight / resources.displayMetrics.density

        webView?.evaluateJavascript(
            //language=javascript
            """
        (function() {        
            document.body.style.setProperty("--felt-safe-area-top", "${topInset}px");
            document.body.style.setProperty("--felt-safe-area-bottom", "${bottomInset}px");
            document.body.style.setProperty("--felt-safe-area-left", "${leftInset}px");
            document.body.style.setProperty("--felt-safe-area-right", "${rightInset}px");
        })()
        """,
            null
        )
    }

}
