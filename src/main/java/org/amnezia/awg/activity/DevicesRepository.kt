package org.amnezia.awg.activity

import android.content.Context
import app.server.ServerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** The devices of this device's subscription, as the provider lists them. */
object DevicesRepository {
    /** One device; [expService] is its paid-until time in unix seconds, as text. */
    data class Device(
        val hwid: String,
        val name: String,
        val isThisDevice: Boolean,
        val active: Boolean,
        val expService: String,
        val key: String,
        val authCode: String,
    )

    /** The list; empty when there is no subscription or no answer. */
    suspend fun devices(context: Context): List<Device> = withContext(Dispatchers.IO) {
        val list = ServerRepository.fetchSubscription(context, "devices", SubscriptionCacheRepository.hwid(context))
            ?.let { JSONArray(it) } ?: return@withContext emptyList()
        (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            Device(
                o.getString("hwid"), o.optString("name"), o.optBoolean("thisDevice"), o.optBoolean("active"),
                o.optString("expService"), o.optString("key"), o.optString("authCode"),
            )
        }
    }
}
