/*
 * Drives the subscription profile screen. onCreate binds the layout views, wires pull-to-refresh
 * and the two navigation rows, then calls refresh, and onResume calls refresh again each time the
 * screen returns to the foreground. refresh shows a placeholder skeleton until a first status has
 * been stored in loadedStatus, then launches a coroutine that asks SubscriptionCacheRepository for
 * the status and either swaps the skeleton for the real content or shows an error. That stored status
 * is the screen's shared state: once it is non-null, later refreshes keep the real content visible
 * while reloading. setBadge, dpToPx, createRow and resolveColor are view helpers, and formatDate
 * turns unix seconds into a long localized date, also used by the devices screen.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.rednomadvpn.client.R

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import app.localization.Localizer

import plans.SubPlan

import subscription.SubscriptionStatus
import subscription.SubscriptionViews

import ui.applyHomeBackHaptic

/**
 * Экран профиля и тарифа: hero со статусом подписки, лимиты, «Продлить подписку»,
 * «Код подписки» и список устройств. Пока данных нет, показывается скелетон.
 */
class SubscriptionActivity : LocalizedActivity() {

    /**
     * View references filled by findViewById in onCreate; they are lateinit, so reading any of
     * them before those bindings run throws UninitializedPropertyAccessException.
     */
    lateinit var stateLabel: TextView
    lateinit var stateName: TextView
    lateinit var stateMeta: TextView
    lateinit var stateBadge: TextView
    lateinit var heroCard: MaterialCardView
    lateinit var limitSpeed: TextView
    lateinit var limitTraffic: TextView
    lateinit var renewRow: MaterialCardView
    lateinit var renewTitle: TextView
    lateinit var idRow: MaterialCardView
    lateinit var idValue: TextView
    lateinit var devicesHeader: TextView
    lateinit var deviceBlocks: LinearLayout
    lateinit var note: TextView
    lateinit var error: TextView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var real: ViewGroup
    lateinit var skeleton: LinearLayout

    /**
     * Last status returned by SubscriptionCacheRepository; null means nothing has loaded yet, and
     * that is what makes refresh show the skeleton. It is only replaced by a non-null result, so a
     * failed reload keeps the previous value.
     */
    var loadedStatus: SubscriptionStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // The handler passed for the toolbar finishes this activity.
        findViewById<MaterialToolbar>(R.id.sub_toolbar).applyHomeBackHaptic { finish() }
        heroCard = findViewById(R.id.sub_hero)
        stateLabel = findViewById(R.id.sub_state_label)
        stateName = findViewById(R.id.sub_state_name)
        stateMeta = findViewById(R.id.sub_state_meta)
        stateBadge = findViewById(R.id.sub_state_badge)
        limitSpeed = findViewById(R.id.sub_limit_speed)
        limitTraffic = findViewById(R.id.sub_limit_traffic)
        renewRow = findViewById(R.id.sub_renew_row)
        renewTitle = findViewById(R.id.sub_renew_title)
        idRow = findViewById(R.id.sub_id_row)
        idValue = findViewById(R.id.sub_id_value)
        devicesHeader = findViewById(R.id.sub_devices_header)
        deviceBlocks = findViewById(R.id.sub_device_blocks)
        note = findViewById(R.id.sub_note)
        error = findViewById(R.id.sub_error)
        swipe = findViewById(R.id.sub_refresh)
        real = findViewById(R.id.sub_real)
        skeleton = findViewById(R.id.sub_skeleton)

        // Pull-to-refresh requests a forced reload; the spinner is switched off inside refresh's
        // coroutine once the repository answers.
        swipe.setOnRefreshListener { refresh(force = true) }

        // Renewal opens the config-add dialog with an extra that marks the request as coming from
        // renewal.
        renewRow.setOnClickListener {
            startActivity(Intent(this, ConfigAddDialogActivity::class.java)
                .putExtra(ConfigAddDialogActivity.EXTRA_NEW_FROM, ConfigAddDialogActivity.NEW_FROM_RENEW))
        }
        idRow.setOnClickListener {
            startActivity(Intent(this, SubscriptionCodeActivity::class.java))
        }

        // onResume runs right after onCreate, so a fresh start issues two non-forced requests; the
        // skeleton is still built only once because of the childCount check in refresh.
        refresh(force = false)
    }

    /**
     * The action-bar home item closes the screen; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads with force = false each time the screen comes back, unlike pull-to-refresh, which
     * forces.
     */
    override fun onResume() {
        super.onResume()
        refresh(force = false)
    }

    /** Бейдж статуса подписки; пустой текст скрывает бейдж. */
    fun setBadge(text: String, positive: Boolean) {
        stateBadge.text = text
        stateBadge.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        // Text colour follows the positive flag: the theme's onSurfaceVariant colour when true,
        // plain white otherwise; the background below is tinted by the same flag.
        stateBadge.setTextColor(
            if (positive) {
                ContextCompat.getColor(this, R.color.md_theme_light_onSurfaceVariant)
            } else {
                ContextCompat.getColor(this, android.R.color.white)
            },
        )
        stateBadge.setTypeface(null, Typeface.BOLD)
        stateBadge.setTextSize(11f)
        stateBadge.setPadding(dpToPx(10), dpToPx(3), dpToPx(10), dpToPx(3))
        // getDrawable may return null; then the tint is skipped and the badge background is
        // cleared.
        val bg = ContextCompat.getDrawable(this, R.drawable.bg_sub_badge)
        bg?.setTint(if (positive) 0x14000000 else 0x38FFFFFF)
        stateBadge.background = bg
    }

    /**
     * Multiplies by screen density and truncates toward zero; for example, 10 dp at density 2.75
     * gives 27.5, returned as 27.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Clears any earlier error, shows the skeleton while no status is stored, then launches a
     * lifecycle-bound coroutine that fetches the status with the given force flag. Each call
     * starts its own coroutine, and all of them end with the activity's lifecycle scope.
     */
    fun refresh(force: Boolean) {
        error.visibility = View.GONE
        // Пока данных нет — показываем скелетон (макет загрузки), наполняя его один раз.
        if (loadedStatus == null) {
            real.visibility = View.GONE
            skeleton.visibility = View.VISIBLE
            // The container is filled only while it is empty, so repeated refreshes before the
            // first success reuse the same placeholder views instead of stacking duplicates.
            if (skeleton.childCount == 0) {
                // Blocks are collected first and appended in one pass at the end, in this order:
                // hero, plan card, two info cards, devices header, two device cards.
                val blocks = ArrayList<View>()

                val hero = SubscriptionViews.skeletonHero(this, 24, 0)
                hero.addView(
                    SubscriptionViews.skeletonRow(this, 20, 18) {
                        addView(SubscriptionViews.bar(this@SubscriptionActivity, 140, 20))
                    },
                )
                blocks.add(hero)

                val plan = SubscriptionViews.skeletonCard(this, 0, 6)
                plan.addView(
                    SubscriptionViews.skeletonRow(this, 19, 15) {
                        addView(SubscriptionViews.bar(this@SubscriptionActivity, 120, 15))
                    },
                )
                blocks.add(plan)

                repeat(2) {
                    val card = SubscriptionViews.skeletonCard(this, 0, 6)
                    val column = LinearLayout(this)
                    column.orientation = LinearLayout.VERTICAL
                    column.setPadding(
                        SubscriptionViews.dp(this, 19),
                        SubscriptionViews.dp(this, 17),
                        SubscriptionViews.dp(this, 19),
                        SubscriptionViews.dp(this, 17),
                    )
                    column.addView(SubscriptionViews.bar(this, 160, 15))
                    column.addView(SubscriptionViews.spacedBar(this, 110, 12, 7))
                    card.addView(column)
                    blocks.add(card)
                }

                // The devices header is a real localized label rather than a bar, bold 12sp in the
                // onSurfaceVariant colour, so the placeholder already shows the section title.
                val header = TextView(this)
                header.text = getString(R.string.sub_devices)
                header.setTextSize(12f)
                header.setTypeface(header.typeface, Typeface.BOLD)
                header.setTextColor(ContextCompat.getColor(this, R.color.md_theme_light_onSurfaceVariant))
                header.setPadding(SubscriptionViews.dp(this, 6), SubscriptionViews.dp(this, 14), 0, SubscriptionViews.dp(this, 8))
                blocks.add(header)

                // Two more cards stand in for device rows, with slightly tighter padding than the
                // info cards above.
                repeat(2) {
                    val card = SubscriptionViews.skeletonCard(this, 0, 2)
                    val column = LinearLayout(this)
                    column.orientation = LinearLayout.VERTICAL
                    column.setPadding(
                        SubscriptionViews.dp(this, 19),
                        SubscriptionViews.dp(this, 15),
                        SubscriptionViews.dp(this, 19),
                        SubscriptionViews.dp(this, 15),
                    )
                    column.addView(SubscriptionViews.bar(this, 130, 14))
                    column.addView(SubscriptionViews.spacedBar(this, 170, 12, 6))
                    card.addView(column)
                    blocks.add(card)
                }

                for (block in blocks) {
                    skeleton.addView(block)
                }
            }
        }

        // lifecycleScope runs on the main thread, so the view updates below are made there, and
        // the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val status = SubscriptionCacheRepository.getStatus(this@SubscriptionActivity, force)
            // The spinner is stopped whatever the result, so a failed pull does not leave it
            // spinning.
            swipe.isRefreshing = false
            // A null status shows the locked-account message and leaves loadedStatus and the panels
            // as they were. After an earlier success the real content stays shown; before one, the
            // skeleton stays under the error.
            if (status == null) {
                error.text = getString(R.string.sub_need_unlocked)
                error.visibility = View.VISIBLE
                return@launch
            }
            // Storing the status makes every later refresh skip the skeleton.
            loadedStatus = status
            bind(status)
            real.visibility = View.VISIBLE
            skeleton.visibility = View.GONE
        }
    }

    /** Shows a loaded status: plan, badge and paid-until date, limits, renewal, code and devices. */
    fun bind(status: SubscriptionStatus) {
        stateName.text = SubPlan.forId(status.plan)?.let { getString(it.nameResId) } ?: status.plan
        stateMeta.text = getString(if (status.active) R.string.sub_paid_until else R.string.sub_expired_on, formatDate(status.expires))
        setBadge(getString(if (status.active) R.string.sub_status_active else R.string.sub_status_expired), status.active)
        limitSpeed.text = if (status.speedMbps > 0) getString(R.string.sub_speed_value, status.speedMbps) else getString(R.string.sub_no_limit)
        limitTraffic.text = if (status.trafficGb > 0) getString(R.string.sub_traffic_value, status.trafficGb) else getString(R.string.sub_no_limit)
        renewTitle.text = getString(if (status.active) R.string.sub_renew else R.string.sub_buy)
        idValue.text = status.sid
        devicesHeader.text = getString(R.string.sub_devices)
        deviceBlocks.removeAllViews()
        deviceBlocks.addView(createRow(getString(R.string.sub_active_devices, status.devices), null) {
            startActivity(Intent(this, SubscriptionDevicesActivity::class.java))
        })
    }

    /**
     * Builds a clickable outlined card row with a bold title, an optional smaller subtitle and a
     * trailing chevron; a tap anywhere on the card runs onClick. Its LinearLayout params carry a
     * 10 dp top margin for stacking in a vertical list.
     */
    fun createRow(title: String, subtitle: String?, onClick: () -> Unit): MaterialCardView =
        MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dpToPx(10)
            }
            radius = dpToPx(20).toFloat()
            cardElevation = 0f
            strokeWidth = dpToPx(1)
            setStrokeColor(resolveColor(R.attr.colorOutline))
            setCardBackgroundColor(resolveColor(R.attr.colorSurface))
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }

            addView(
                LinearLayout(this@SubscriptionActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dpToPx(19), dpToPx(15), dpToPx(19), dpToPx(15))

                    addView(
                        LinearLayout(this@SubscriptionActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 lets the text column take all the space the
                            // chevron leaves free.
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f,
                            )
                            addView(
                                TextView(this@SubscriptionActivity).apply {
                                    text = title
                                    setTextSize(15f)
                                    setTypeface(typeface, Typeface.BOLD)
                                    setTextColor(resolveColor(R.attr.colorOnSurface))
                                },
                            )
                            // A null subtitle adds no second line, but an empty string still adds
                            // an empty, padded TextView.
                            subtitle?.let {
                                addView(
                                    TextView(this@SubscriptionActivity).apply {
                                        text = it
                                        setTextSize(12.5f)
                                        setTextColor(resolveColor(R.attr.colorOnSurfaceVariant))
                                        setPadding(0, dpToPx(3), 0, 0)
                                    },
                                )
                            }
                        },
                    )

                    addView(
                        ImageView(this@SubscriptionActivity).apply {
                            setImageResource(R.drawable.ic_chevron_right)
                            alpha = 0.55f
                            setColorFilter(resolveColor(R.attr.colorOnSurface))
                            layoutParams = LinearLayout.LayoutParams(dpToPx(17), dpToPx(17))
                        },
                    )
                },
            )
        }

    /**
     * If the attribute points at a colour resource, that resource is loaded; otherwise the
     * resolved raw data is used as the colour value. When the theme lacks the attribute, the fixed
     * light surface colour is returned.
     */
    fun resolveColor(attr: Int): Int {
        val typedValue = TypedValue()
        return if (theme.resolveAttribute(attr, typedValue, true)) {
            if (typedValue.resourceId != 0) ContextCompat.getColor(this, typedValue.resourceId)
            else typedValue.data
        } else {
            ContextCompat.getColor(this, R.color.md_theme_light_surface)
        }
    }

    companion object {
        const val NONE_VALUE = 0

        /** unix-сек → дата в длинном формате языка приложения; пустая строка для ≤ 0. */
        @JvmStatic
        fun formatDate(unixSec: Long): String {
            // Zero and negative values give an empty string, so callers can pass 0 for a missing
            // or unparsable timestamp.
            if (unixSec <= 0) return ""
            // The locale comes from Localizer.language, not from the system default.
            val locale = Locale.forLanguageTag(Localizer.language)
            val fmt = DateFormat.getDateInstance(DateFormat.LONG, locale)
            // Seconds are multiplied by 1000 because Date takes milliseconds; for example, 1
            // becomes 1000.
            return fmt.format(Date(unixSec * 1000))
        }
    }
}
