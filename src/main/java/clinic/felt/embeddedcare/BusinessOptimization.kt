/*
 * Extension functions on EmbeddedCare that forward user identity, gate checks and event logging to
 * its businessOptimizationClient. The user's ID and email are wrapped in a StatsigUser first.
 */
package clinic.felt.embeddedcare

import com.statsig.androidlocalevalsdk.StatsigUser

enum class FeatureGate(val value: String) {
    GlobalRollout("global_rollout")
}

fun EmbeddedCare.updateBusinessOptimizationUser(userID: String?, email: String?) {
    val user = StatsigUser(userID)
    user.email = email
    businessOptimizationClient.updateUser(user)
}

/**
 * The enum overload checks by the gate's string value, so GlobalRollout checks "global_rollout".
 */
fun EmbeddedCare.checkFeatureGate(gate: FeatureGate): Boolean = checkFeatureGate(gate.value)
fun EmbeddedCare.checkFeatureGate(name: String): Boolean = businessOptimizationClient.checkGate(name)
fun EmbeddedCare.logEvent(name: String, value: String? = null, metadata: Map<String, String>? = null) =
    businessOptimizationClient.logEvent(name, value, metadata)
