package clinic.felt.embeddedcare

import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

import kotlin.math.pow

class FeltWebViewClient(bridge: Bridge, private val fragment: WebFragment) : BridgeWebViewClient(bridge) {
    private var attempt = 0

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The bridge keeps the web app's own and allowed hosts inside this WebView and opens
        // others outside it.
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Counts consecutive failures of the page itself, not of its images, scripts or fonts;
        // onPageFinished resets it to zero.
        if (request?.isForMainFrame == false) return
        attempt += 1

        val startingDelay = 0.1
        val maxDelay: Double = 30.0
        // Exponential backoff: attempt 1 waits 0.2 s, 2 waits 0.4 s, 8 waits 25.6 s, and from
        // attempt 9 on it stays at 30 s.
        val delay = minOf(startingDelay * 2.0.pow(attempt.toDouble()), maxDelay)
        val delayMs: Long = (delay * 1000).toLong()

        // The retry is posted to the main looper because WebView methods must run on the main
        // thread.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                view?.reload()
            }
        }, delayMs)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Load succeeded, reset attempt count and update insets, in case we've loaded a fresh page
        attempt = 0

        fragment.updateInsets()
    }
}
