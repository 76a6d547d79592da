package org.amnezia.awg.activity

import android.content.Context
import android.os.Build
import app.server.ServerRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import subscription.SubscriptionStatus

/**
 * This device's subscription as the provider reports it, held in memory once loaded. The device is
 * known to the provider by a random id (hwid) made once and kept in `xvpn_subscription.json`.
 */
object SubscriptionCacheRepository {
    /** The account a device belongs to; [sid] is its subscription code. */
    data class Account(val sid: String?)

    @Volatile private var status: SubscriptionStatus? = null
    @Volatile private var account: Account? = null

    fun hwid(context: Context): String {
        val json = ServerRepository.readJsonFile(context, "xvpn_subscription.json")
        json.optString("hwid").takeIf { it.isNotEmpty() }?.let { return it }
        val id = UUID.randomUUID().toString()
        ServerRepository.persistJson(context, "xvpn_subscription.json", json.put("hwid", id))
        return id
    }

    /** The held status, or (when none is held or force) a fresh one; null: no subscription or no answer. */
    suspend fun getStatus(context: Context, force: Boolean): SubscriptionStatus? {
        if (!force) status?.let { return it }
        return withContext(Dispatchers.IO) {
            ServerRepository.fetchSubscription(context, "status", hwid(context))
                ?.let { SubscriptionStatus.parse(JSONObject(it)) }
                ?.also { status = it }
        }
    }

    suspend fun getAccount(context: Context): Account? {
        account?.let { return it }
        return withContext(Dispatchers.IO) {
            ServerRepository.fetchSubscription(context, "account", hwid(context))
                ?.let { Account(JSONObject(it).optString("sid").ifEmpty { null }) }
                ?.also { account = it }
        }
    }

    /** Links this device to the subscription whose code is sid; the held data is dropped on success. */
    suspend fun link(context: Context, sid: String): Boolean = withContext(Dispatchers.IO) {
        ServerRepository.linkSubscription(context, hwid(context), sid, Build.MODEL.orEmpty())
            .also { if (it) clear() }
    }

    fun clear() {
        status = null
        account = null
    }
}
