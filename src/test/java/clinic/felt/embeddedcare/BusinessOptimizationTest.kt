/*
 * Checks feature gates and event logging through the shared instance against the gate definition
 * in the test resources, after startLibrary has initialized it with an SDK key. Each test first
 * sets the user with updateBusinessOptimizationUser and only then reads gates or the log, so
 * results depend on that call coming first.
 */
package clinic.felt.embeddedcare

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The gate definition is src/test/resources/statsig.json: global_rollout for user-1 and beta@example.com.
 */
@RunWith(RobolectricTestRunner::class)
class BusinessOptimizationTest {
    @Before
    fun start() = startLibrary()

    @Test
    fun featureGatesAreCheckedByEnumAndByName() {
        EmbeddedCare.shared.updateBusinessOptimizationUser("user-1", null)
        assertTrue(EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout))
        assertTrue(EmbeddedCare.shared.checkFeatureGate("global_rollout"))
        // A gate name absent from the definition is expected to read as false rather than raise an
        // error.
        assertFalse(EmbeddedCare.shared.checkFeatureGate("unknown"))
    }

    @Test
    fun laterGateChecksAreForTheUpdatedUser() {
        assertFalse(EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout))
        EmbeddedCare.shared.updateBusinessOptimizationUser("user-2", "beta@example.com")
        assertTrue(EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout))
        // Same user ID but a new email turns the gate off again, so an update replaces the email
        // rather than adding to it.
        EmbeddedCare.shared.updateBusinessOptimizationUser("user-2", "other@example.com")
        assertFalse(EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout))
    }

    @Test
    fun eventsAreLoggedWithValueMetadataAndUser() {
        EmbeddedCare.shared.updateBusinessOptimizationUser("user-1", "user-1@example.com")
        EmbeddedCare.shared.logEvent("signup", "premium", mapOf("plan" to "annual"))
        // Exactly one line is expected under this tag, carrying the value, the metadata map and
        // both user fields set by the update above.
        assertEquals(
            listOf("event signup value=premium metadata={plan=annual} userID=user-1 email=user-1@example.com"),
            ShadowLog.getLogsForTag("Statsig").map { it.msg })
    }
}
