package clinic.felt.embeddedcare

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The Capacitor plugin through which the page publishes a topic, with optional data, to its
 * fragment's PubSub.
 */
@CapacitorPlugin(name = "PubSub")
internal class PubSubPlugin(private val pubsub: PubSub) : Plugin() {
    @PluginMethod
    fun publish(call: PluginCall) {
        val topic = call.getString("topic") ?: return call.reject("topic is required")
        pubsub.publish(topic, call.data.opt("data"))
        call.resolve()
    }
}
