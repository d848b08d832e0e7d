/*
 * Contract for the feature-gate backend: a suspending initialize that takes an SDK key and
 * options, plus user updates, gate checks and event logging.
 */
package clinic.felt.embeddedcare

import android.app.Application
import com.statsig.androidlocalevalsdk.StatsigOptions
import com.statsig.androidlocalevalsdk.StatsigUser

internal interface BusinessOptimizationClient {
    suspend fun initialize(application: Application, sdkKey: String, options: StatsigOptions)
    fun updateUser(user: StatsigUser)
    fun checkGate(name: String): Boolean
    fun logEvent(name: String, value: String?, metadata: Map<String, String>?)
}
