package clinic.felt.embeddedcare

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The device's part, which Robolectric lacks: Capacitor sets a client on the service worker
 * controller (registered in robolectric.properties) and checks the installed WebView's version.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

fun installWebView() = ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
    packageName = "com.google.android.webview"
    versionName = "131.0.0.0"
})
