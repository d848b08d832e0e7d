/*
 * Checks the SDK key encoding round trip and PubSub delivery, with no fragment or library start
 * needed.
 */
package clinic.felt.embeddedcare

import android.os.Looper
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun sdkKeyIsUrlSafeBase64WithoutPadding() {
        val configuration = EmbeddedCare.Configuration("http://localhost:8080/care", "key")
        val key = sdkKey(configuration)
        // Dashes and underscores show the URL-safe alphabet, and a length not divisible by four
        // shows the padding was trimmed.
        assertTrue(key.contains('-') && key.contains('_') && key.length % 4 != 0)
        assertEquals(configuration, decodeSdkKey(key))
        // A cut-off key decodes to incomplete JSON, so decoding throws instead of returning a
        // partial configuration.
        assertThrows(SerializationException::class.java) { decodeSdkKey(key.take(20)) }
    }

    @Test
    fun pubSubCallsSubscribersOnTheMainThreadUntilUnsubscribed() {
        val pubsub = PubSub()
        val received = mutableListOf<Any?>()
        val ref = pubsub.subscribe(Topic.Dismiss) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            received += it
        }
        pubsub.subscribe(Topic.Error) { received += "error $it" }
        Thread { pubsub.publish("dismiss", 1) }.apply { start() }.join()
        // Publishing from another thread delivers nothing until the main looper runs.
        assertEquals(listOf<Any?>(), received)
        idle()
        pubsub.unsubscribe("dismiss", ref)
        pubsub.publish("dismiss", 2)
        pubsub.publish("error", 3)
        idle()
        pubsub.unsubscribeAll()
        pubsub.publish("error", 4)
        idle()
        // Only the dismiss subscriber was removed by its reference, so error 3 still arrived;
        // after unsubscribeAll error 4 did not.
        assertEquals(listOf<Any?>(1, "error 3"), received)
    }
}
