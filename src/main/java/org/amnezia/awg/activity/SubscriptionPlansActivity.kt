/*
 * Shows the subscription plans as a list of cards. onCreate first fills the list container with
 * three placeholder cards, then starts a coroutine tied to the activity lifecycle that loads the
 * plans with SubPlan.loadPlans. Only when that list is non-empty does it swap the placeholders for
 * one card per plan, built by createPlanCard. Tapping a card opens SubscriptionInfoActivity with
 * the plan id as an extra. The companion builders size everything through the activity's dpToPx,
 * so they need an activity whose resources are available.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.rednomadvpn.client.R

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.launch

import plans.SubPlan

import subscription.SubscriptionViews

import ui.applyHomeBackHaptic

class SubscriptionPlansActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_plans)

        val toolbar = findViewById<MaterialToolbar>(R.id.plans_toolbar)
        toolbar.applyHomeBackHaptic { finish() }

        // The same container holds the placeholder cards first and the real plan cards after
        // loading.
        val cardsContainer = findViewById<LinearLayout>(R.id.plans_list)

        // Placeholder cards shown until the plans are loaded
        val skeletonViews = (0 until 3).map { index ->
            val skeletonCard = SubscriptionViews.skeletonCard(this, if (index == 0) 0 else 10, 2)
            // The 19/15 dp padding matches the inner layout of createPlanCard, so placeholders and
            // real cards have the same inner spacing.
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.TOP
            row.setPadding(
                SubscriptionViews.dp(this, 19),
                SubscriptionViews.dp(this, 15),
                SubscriptionViews.dp(this, 19),
                SubscriptionViews.dp(this, 15)
            )
            val left = LinearLayout(this)
            left.orientation = LinearLayout.VERTICAL
            // A width of 0 with weight 1 makes the text column take whatever width the price block
            // leaves over.
            left.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            left.addView(SubscriptionViews.bar(this, 120, 16))
            left.addView(SubscriptionViews.spacedBar(this, 150, 12, 8))
            row.addView(left)
            val priceBlock = SubscriptionViews.bar(this, 56, 18)
            (priceBlock.layoutParams as LinearLayout.LayoutParams).marginStart = SubscriptionViews.dp(this, 12)
            row.addView(priceBlock)
            skeletonCard.addView(row)
            skeletonCard
        }
        for (view in skeletonViews)
            cardsContainer.addView(view)

        // lifecycleScope cancels the load when the activity is destroyed, so cards are never added
        // to a dead view tree.
        lifecycleScope.launch {
            val plans = SubPlan.loadPlans()
            // An empty result leaves the three placeholders on screen, because removeAllViews runs
            // only inside this branch.
            if (plans.isNotEmpty()) {
                cardsContainer.removeAllViews()
                for (plan in plans)
                    cardsContainer.addView(SubscriptionPlansActivity.createPlanCard(this@SubscriptionPlansActivity, plan))
            }
        }
    }

    /**
     * Scales dp by the screen density and truncates toward zero. For example, at density 2.75, 10
     * dp gives 27.5, which becomes 27 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    companion object {
        // Builds a tappable outlined card with the plan name and description on the left and the
        // price, plus an optional save pill, in a fixed-width column on the right.
        fun createPlanCard(activity: SubscriptionPlansActivity, plan: SubPlan): MaterialCardView {
            val card = MaterialCardView(activity)
            card.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The 10 dp bottom margin spaces consecutive cards in the vertical list.
                bottomMargin = activity.dpToPx(10)
            }
            card.radius = activity.dpToPx(20).toFloat()
            card.cardElevation = 0f
            card.strokeWidth = activity.dpToPx(1)
            card.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.md_theme_light_surface))
            card.setStrokeColor(ContextCompat.getColor(activity, R.color.md_theme_light_outline))
            card.isClickable = true
            card.isFocusable = true
            // The listener captures this plan's id, so each card opens the info screen for its own
            // plan.
            card.setOnClickListener {
                activity.startActivity(
                    Intent(activity, SubscriptionInfoActivity::class.java).apply {
                        putExtra(SubscriptionInfoActivity.EXTRA_PLAN_ID, plan.id)
                    }
                )
            }

            val inner = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(activity.dpToPx(19), activity.dpToPx(15), activity.dpToPx(19), activity.dpToPx(15))
            }

            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }

            val left = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // The zero width with weight 1 makes the name and description column fill the
                // space left of the price column.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            left.addView(TextView(activity).apply {
                text = activity.getString(plan.nameResId)
                setTextSize(16f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(activity, R.color.md_theme_light_onSurface))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            left.addView(TextView(activity).apply {
                text = activity.getString(plan.descResId)
                setTextSize(12.5f)
                setTextColor(ContextCompat.getColor(activity, R.color.md_theme_light_onSurfaceVariant))
                setPadding(0, activity.dpToPx(4), 0, 0)
            })
            row.addView(left)

            val right = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                // Size the price column to the widest possible price label
                val pricePeriods = listOf(R.string.sub_price_month, R.string.sub_price_year, R.string.sub_price_free)
                // Each possible price label is measured with no size limit, and fold keeps the
                // largest width, so every card gets the same price column width whatever its own
                // price. For example, widths of 120, 150 and 80 px give 150. mapNotNull drops
                // nothing here, because apply always returns the TextView.
                val priceWidth = pricePeriods.mapNotNull { resId ->
                    TextView(activity).apply {
                        text = activity.getString(resId)
                        setTextSize(17f)
                        setTypeface(typeface, Typeface.BOLD)
                        setSingleLine(true)
                        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        measure(spec, spec)
                    }
                }.fold(0) { acc, label -> Math.max(acc, label.measuredWidth) }
                // The extra width covers the 10 dp start padding set below plus 4 dp of slack. At
                // density 2, a 150 px label gives 150 + 20 + 8 = 178 px.
                val padding = activity.dpToPx(10) + activity.dpToPx(4)
                layoutParams = LinearLayout.LayoutParams(priceWidth + padding, LinearLayout.LayoutParams.WRAP_CONTENT)
                // This start padding is already counted in the width computed above, so the widest
                // label still fits without clipping.
                setPadding(activity.dpToPx(10), 0, 0, 0)
            }

            right.addView(TextView(activity).apply {
                text = activity.getString(plan.priceResId)
                setTextSize(17f)
                setTypeface(typeface, Typeface.BOLD)
                // Popular plans show their price in the theme's error colour; all others use the
                // normal surface text colour.
                setTextColor(if (plan.isPopular) ContextCompat.getColor(activity, R.color.md_theme_light_error) else ContextCompat.getColor(activity, R.color.md_theme_light_onSurface))
                maxLines = 1
                setSingleLine(true)
                gravity = Gravity.END
            })

            // The save pill is added only when the plan has a saveResId; otherwise the right
            // column holds just the price.
            plan.saveResId?.let { resId ->
                right.addView(TextView(activity).apply {
                    text = activity.getString(resId)
                    setTextSize(11.5f)
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    setPadding(activity.dpToPx(8), activity.dpToPx(2), activity.dpToPx(8), activity.dpToPx(2))
                    background = ContextCompat.getDrawable(activity, R.drawable.bg_plan_save_pill)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The 3 dp top margin separates the pill from the price above it.
                        topMargin = activity.dpToPx(3)
                    }
                    gravity = Gravity.END
                })
            }
            row.addView(right)

            inner.addView(row)
            card.addView(inner)
            return card
        }

        // Builds a muted 12.5 sp text line with 8 dp side padding and 14 dp top padding. The text
        // is passed in as a string rather than a resource id.
        fun createSubtitleView(activity: SubscriptionPlansActivity, text: String): TextView {
            return TextView(activity).apply {
                setText(text)
                setTextSize(12.5f)
                setTextColor(ContextCompat.getColor(activity, R.color.md_theme_light_onSurfaceVariant))
                setPadding(activity.dpToPx(8), activity.dpToPx(14), activity.dpToPx(8), 0)
            }
        }
    }
}
