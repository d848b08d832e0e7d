package clinic.felt.embeddedcare

import android.app.Application
import android.util.Log

import com.statsig.androidlocalevalsdk.StatsigOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The library's entry point: the host initializes the shared instance once with its SDK key, then
 * shows experiences, checks feature gates and logs events.
 */
class EmbeddedCare private constructor() {

    /**
     * What an SDK key holds.
     */
    @Serializable
    internal data class Configuration(val webAppUrl: String, val businessOptimizationKey: String)

    /**
     * Null until initialize; the fragments load nothing while it is null.
     */
    internal var webAppUrl: String? = null
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val businessOptimizationClient: BusinessOptimizationClient = FeltStatsigClient()
    internal val visibleExperiences = mutableSetOf<FeltWebView>()

    /**
     * Called on the main thread with the data of the page's navigate and error messages.
     */
    var onNavigate: ((Any?) -> Unit)? = null
    var onError: ((Any?) -> Unit)? = null

    fun initialize(application: Application, sdkKey: String) {
        val configuration = decodeSdkKey(sdkKey)
        webAppUrl = configuration.webAppUrl
        scope.launch {
            businessOptimizationClient.initialize(application, configuration.businessOptimizationKey, StatsigOptions())
        }
    }

    /**
     * The page's initial context: what the library knows, with the overrides laid over it.
     */
    internal fun createContext(overrides: Map<String, JsonElement>): JsonObject =
        JsonObject(mapOf("platform" to JsonPrimitive("android")) + overrides)

    internal fun handleNavigateEvent(data: Any?) {
        onNavigate?.invoke(data)
    }

    internal fun handleErrorEvent(data: Any?) {
        Log.e(logTag, "Error from the web app: $data")
        onError?.invoke(data)
    }

    companion object {
        val shared = EmbeddedCare()
    }
}
