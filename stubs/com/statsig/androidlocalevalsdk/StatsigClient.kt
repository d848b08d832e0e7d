// Stand-in for the on-device-evaluation SDK of the business-optimization (feature gate) service, which
// no registry here serves: only the members that the library calls, written from its callers.
// The project definition lives in a JSON file named by the system property "statsig.definition":
// {"gates": {"global_rollout": {"everyone": false, "userIDs": ["u1"], "emails": ["a@example.com"]}}}
// Events go to the Android log under the tag "Statsig".
package com.statsig.androidlocalevalsdk

import android.app.Application
import android.util.Log
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StatsigOptions

class StatsigUser(val userID: String? = null) {
    var email: String? = null
}

class StatsigClient {
    private var gates: JsonObject? = null
    private var globalUser = StatsigUser()

    suspend fun initialize(application: Application, sdkKey: String, options: StatsigOptions) {
        val path = System.getProperty("statsig.definition") ?: return
        val definition = File(path).readText()
        gates = Json.parseToJsonElement(definition).jsonObject["gates"]?.jsonObject
    }

    fun setGlobalUser(user: StatsigUser) {
        globalUser = user
    }

    fun checkGate(user: StatsigUser?, gateName: String): Boolean {
        val gate = gates?.get(gateName)?.jsonObject ?: return false
        val who = user ?: globalUser
        fun listed(key: String, value: String?) =
            gate[key]?.jsonArray?.any { it.jsonPrimitive.content == value } == true
        return gate["everyone"]?.jsonPrimitive?.boolean == true ||
            listed("userIDs", who.userID) || listed("emails", who.email)
    }

    fun logEvent(user: StatsigUser?, eventName: String, value: String?, metadata: Map<String, String>?) {
        val who = user ?: globalUser
        Log.i("Statsig", "event $eventName value=$value metadata=$metadata userID=${who.userID} email=${who.email}")
    }
}
