package subscription

import org.json.JSONObject

/** A subscription as the provider reports it; speed and traffic limits are 0 when there is none. */
data class SubscriptionStatus(
    val sid: String,
    val plan: String,
    val active: Boolean,
    val expires: Long,
    val speedMbps: Int,
    val trafficGb: Int,
    val devices: Int,
) {
    companion object {
        fun parse(o: JSONObject) = SubscriptionStatus(
            o.getString("sid"), o.optString("plan"), o.optBoolean("active"), o.optLong("expires"),
            o.optInt("speedMbps"), o.optInt("trafficGb"), o.optInt("devices"),
        )
    }
}
