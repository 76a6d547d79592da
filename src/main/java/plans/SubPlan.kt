package plans

import app.rednomadvpn.client.R
import app.server.ServerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** A subscription plan: the provider lists ids and flags, the texts are the app's. */
data class SubPlan(
    val id: String,
    val nameResId: Int,
    val descResId: Int,
    val priceResId: Int,
    val isPopular: Boolean = false,
    val saveResId: Int? = null,
) {
    companion object {
        /** The plan with this id and no flags, or null for an id the app has no texts for. */
        fun forId(id: String): SubPlan? = when (id) {
            "free" -> SubPlan(id, R.string.sub_plan_free, R.string.sub_plan_free_desc, R.string.sub_price_free)
            "month" -> SubPlan(id, R.string.sub_plan_month, R.string.sub_plan_month_desc, R.string.sub_price_month)
            "year" -> SubPlan(id, R.string.sub_plan_year, R.string.sub_plan_year_desc, R.string.sub_price_year)
            else -> null
        }

        /** The provider's plans that the app knows, in its order; empty when it cannot be had. */
        suspend fun loadPlans(): List<SubPlan> = withContext(Dispatchers.IO) {
            val list = ServerRepository.fetchSubscriptionPlans(null)?.let { JSONArray(it) } ?: return@withContext emptyList()
            (0 until list.length()).mapNotNull { i ->
                val o = list.getJSONObject(i)
                forId(o.getString("id"))?.copy(
                    isPopular = o.optBoolean("popular"),
                    saveResId = if (o.optBoolean("save")) R.string.sub_plan_save else null,
                )
            }
        }
    }
}
