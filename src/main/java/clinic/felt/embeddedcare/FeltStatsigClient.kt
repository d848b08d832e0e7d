/*
 * Adapts a Statsig local-evaluation client to BusinessOptimizationClient. Gate checks and events
 * pass null instead of a per-call user, while updateUser sets the client's global user, which
 * initialize first resets to an empty StatsigUser.
 */
package clinic.felt.embeddedcare

import android.app.Application

import com.statsig.androidlocalevalsdk.StatsigClient
import com.statsig.androidlocalevalsdk.StatsigOptions
import com.statsig.androidlocalevalsdk.StatsigUser

internal class FeltStatsigClient : BusinessOptimizationClient {
    private var client = StatsigClient()

    override suspend fun initialize(application: Application, sdkKey: String, options: StatsigOptions) {
        // Each initialize builds a new client, discarding the one from any earlier call.
        client = StatsigClient()
        client.initialize(application, sdkKey, options)
        updateUser(StatsigUser())
    }

    override fun updateUser(user: StatsigUser) {
        client.setGlobalUser(user)
    }

    override fun checkGate(name: String): Boolean {
        return client.checkGate(null, name)
    }

    override fun logEvent(name: String, value: String?, metadata: Map<String, String>?) {
        client.logEvent(null, name, value, metadata)
    }
}
