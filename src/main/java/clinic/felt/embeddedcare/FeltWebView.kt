/*
 * A Capacitor WebView that records itself in EmbeddedCare.shared.visibleExperiences only while
 * attached to a window, and that ignores loadUrl while enableLoading is false.
 */
package clinic.felt.embeddedcare

import android.content.Context
import android.util.AttributeSet

import com.getcapacitor.CapacitorWebView

internal class FeltWebView(context: Context, attrs: AttributeSet?) : CapacitorWebView(context, attrs) {
    internal var enableLoading = true

    internal var route: String? = null

    override fun loadUrl(url: String) {
        // Dropped URLs are not queued, so setting enableLoading back to true does not load them.
        if (enableLoading) {
            super.loadUrl(url)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EmbeddedCare.shared.visibleExperiences.add(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EmbeddedCare.shared.visibleExperiences.remove(this)
    }

}
