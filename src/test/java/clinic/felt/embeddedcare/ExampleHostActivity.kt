package clinic.felt.embeddedcare

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import kotlin.experimental.xor
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json

/**
 * The example host app: starts the library with its SDK key, sets the user, checks a gate, logs an
 * event, and shows a component above a full-screen experience in Compose.
 */
class ExampleHostActivity : AppCompatActivity() {
    var globalRollout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EmbeddedCare.shared.initialize(application, sdkKey(EmbeddedCare.Configuration("http://localhost:8080", "client-key")))
        EmbeddedCare.shared.updateBusinessOptimizationUser("user-1", "user-1@example.com")
        globalRollout = EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout)
        EmbeddedCare.shared.logEvent("example_opened", "home")
        setContent {
            Column {
                Component(ComponentExperience.DismissableCallToAction, custom = mapOf("title" to "Welcome"))
                FullScreenView(FullScreenExperience.HomeScreen, Modifier.weight(1f))
            }
        }
    }
}

/**
 * An SDK key: the configuration as JSON, each byte XORed with 0xFE, in URL-safe base64 without padding.
 */
@OptIn(ExperimentalEncodingApi::class)
internal fun sdkKey(configuration: EmbeddedCare.Configuration): String {
    val bytes = Json.encodeToString(configuration).toByteArray().map { it xor 0xFE.toByte() }.toByteArray()
    return Base64.UrlSafe.encode(bytes).trimEnd('=')
}
