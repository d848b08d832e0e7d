/*
 * Helpers the tests share: starting the library, hosting a fragment in an activity, running the
 * main looper, and acting as the page on a WebView's Capacitor interfaces. publish and
 * initialContext only work on a WebView whose fragment has already been hosted.
 */
package clinic.felt.embeddedcare

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the tests share: the host's start, a host activity, and the page's side of the WebView.
 */
internal fun startLibrary(webAppUrl: String = "http://localhost:8080") {
    // Must come before anything that builds a Capacitor bridge, which checks the WebView version.
    installWebView()
    EmbeddedCare.shared.initialize(RuntimeEnvironment.getApplication(), sdkKey(EmbeddedCare.Configuration(webAppUrl, "client-key")))
}

internal fun host(fragment: Fragment): ActivityController<AppCompatActivity> {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    // The tag lets tests find the fragment again after the activity is recreated.
    controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "experience").commitNow()
    idle()
    return controller
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun waitFor(condition: () -> Boolean) {
    // Five seconds of wall-clock time; each round sleeps 10 ms so other threads can progress, then
    // advances the main looper by 10 ms so posted and delayed main-thread tasks run too.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/**
 * What the page does to publish: calls PubSub.publish through Capacitor's JavaScript interface,
 * without waiting for a reply (callback "-1").
 */
internal fun WebView.publish(topic: String, data: String? = null) {
    // putOpt leaves data out when it is null, so topics without data send no data key.
    val options = JSONObject().put("topic", topic).putOpt("data", data)
    val message = JSONObject().put("type", "message").put("callbackId", "-1").put("pluginId", "PubSub")
        .put("methodName", "publish").put("options", options)
    (shadowOf(this).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
}

/**
 * What the page reads first: AndroidInitialContext.initialContext().
 */
internal fun WebView.initialContext(): String {
    val context = shadowOf(this).getJavascriptInterface("AndroidInitialContext")
    // The interface object's type isn't referenced here, so its method is looked up by name.
    return context.javaClass.getMethod("initialContext").invoke(context) as String
}
