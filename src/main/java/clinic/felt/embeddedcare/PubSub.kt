/*
 * Routes published data by topic string to listeners registered under a Topic's value, each
 * subscription identified by an Int from one shared counter. publish hands every listener to the
 * main dispatcher of EmbeddedCare.shared.scope, so callbacks run after publish returns. To remove
 * a listener, pass unsubscribe the topic string and the ref that subscribe returned.
 */
package clinic.felt.embeddedcare

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A subscriber, called on the main thread with the data the page published.
 */
internal typealias PublishListener = (Any?) -> Unit

internal class PubSub {
    /**
     * Topic string to a map of subscription ref to listener.
     */
    private val subscriptions = ConcurrentHashMap<String, MutableMap<Int, PublishListener>>()
    /**
     * Starts at 0, so the first ref handed out is 1.
     */
    private val subscriptionRef = AtomicInteger(0)

    fun publish(topic: String, data: Any?) {
        val handlers = subscriptions[topic] ?: return
        handlers.forEach { (_, listener) ->
            // Listeners are always called on the main thread
            EmbeddedCare.shared.scope.launch(Dispatchers.Main) {
                listener(data)
            }
        }
    }

    fun subscribe(topic: Topic, callback: PublishListener): Int {
        val ref = subscriptionRef.incrementAndGet()
        subscriptions.getOrPut(topic.value) { mutableMapOf() }[ref] = callback
        return ref
    }

    fun unsubscribe(topic: String, subscriptionRef: Int) {
        subscriptions[topic]?.remove(subscriptionRef)
    }

    fun unsubscribeAll() {
        // Drops every topic, but the counter is not reset, so later refs keep rising.
        subscriptions.clear()
    }
}
