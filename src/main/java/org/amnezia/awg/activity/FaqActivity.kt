/*
 * Builds a static FAQ screen from a fixed list of sections, each a title string plus question and
 * answer string pairs, turned into inflated header and row views appended to one vertical
 * container. Each row holds its own answer view and chevron and toggles them on tap, so no expand
 * state is shared between rows or kept when the activity is recreated. Two buttons at the bottom
 * open the policy and feedback screens.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import screens.Faq
import screens.Section
import ui.applyHomeBackHaptic

/** Static FAQ — [activity_faq.xml] + [item_faq_header] / [item_faq]. */
class FaqActivity : LocalizedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        // Toolbar navigation closes this screen and returns to whatever started it.
        findViewById<MaterialToolbar>(R.id.faq_toolbar).applyHomeBackHaptic { finish() }

        val container = findViewById<LinearLayout>(R.id.faq_items)
        val inflater = LayoutInflater.from(this)

        // List order is display order: sections top to bottom, and questions in list order within
        // each section. Only string resource ids are stored, and the text is resolved in the loop
        // below, so it follows the activity's current locale.
        val sections = listOf(
            Section(
                titleRes = R.string.faq_section_general,
                items = listOf(
                    Faq(
                        R.string.faq_q_enable,
                        R.string.faq_a_enable,
                    ),
                    Faq(
                        R.string.faq_q_region,
                        R.string.faq_a_region,
                    ),
                    Faq(
                        R.string.faq_q_no_connect,
                        R.string.faq_a_no_connect,
                    ),
                    Faq(
                        R.string.faq_q_speed,
                        R.string.faq_a_speed_sales,
                    ),
                    Faq(
                        R.string.faq_q_vpn_detected,
                        R.string.faq_a_vpn_detected,
                    ),
                    Faq(
                        R.string.faq_q_battery,
                        R.string.faq_a_battery,
                    ),
                    Faq(
                        R.string.faq_q_disable,
                        R.string.faq_a_disable,
                    ),
                ),
            ),
            Section(
                titleRes = R.string.faq_section_features,
                items = listOf(
                    Faq(
                        R.string.faq_q_protocols,
                        R.string.faq_a_protocols,
                    ),
                    Faq(
                        R.string.faq_q_auto_region,
                        R.string.faq_a_auto_region,
                    ),
                    Faq(
                        R.string.faq_q_auto_protocol,
                        R.string.faq_a_auto_protocol,
                    ),
                    Faq(
                        R.string.faq_q_split,
                        R.string.faq_a_split,
                    ),
                    Faq(
                        R.string.faq_q_traffic,
                        R.string.faq_a_traffic,
                    ),
                    Faq(
                        R.string.faq_q_devices,
                        R.string.faq_a_devices,
                        isLast = true,
                    ),
                ),
            ),
            Section(
                titleRes = R.string.faq_section_privacy,
                items = listOf(
                    Faq(
                        R.string.faq_q_kept,
                        R.string.faq_a_kept,
                    ),
                    Faq(
                        R.string.faq_q_not_kept,
                        R.string.faq_a_not_kept,
                    ),
                    Faq(
                        R.string.faq_q_logs,
                        R.string.faq_a_logs,
                    ),
                    Faq(
                        R.string.faq_q_law,
                        R.string.faq_a_law,
                    ),
                ),
            ),
        )

        for (section in sections) {
            // A section with no items gets no header either, so an emptied list leaves no lone
            // title.
            if (section.items.isEmpty()) continue
            // Inflating against the container with attachToRoot false gives the view layout params
            // for the container's type while leaving it detached, so its text can be set before
            // addView places it.
            val headerView = inflater.inflate(R.layout.item_faq_header, container, false)
            headerView.findViewById<TextView>(R.id.faq_section_title)
                .text = getString(section.titleRes)
            container.addView(headerView)

            // Rows are added straight after their header, so the container holds a header, its
            // rows, then the next header, and so on.
            for (item in section.items) {
                val row = inflater.inflate(R.layout.item_faq, container, false)
                row.findViewById<TextView>(R.id.faq_question).text = getString(item.questionRes)
                val answerView = row.findViewById<TextView>(R.id.faq_answer)
                answerView.text = getString(item.answerRes)

                val chevron = row.findViewById<ImageView>(R.id.faq_chevron)
                row.setOnClickListener {
                    // The state is read from the view itself, not from a stored flag. If the
                    // answer starts hidden, the first tap shows it and sets the chevron to 0
                    // degrees. The second tap hides it with GONE, so it takes no space, and turns
                    // the chevron to -90.
                    val expand = answerView.visibility != View.VISIBLE
                    answerView.visibility = if (expand) View.VISIBLE else View.GONE
                    chevron.rotation = if (expand) 0f else -90f
                }
                container.addView(row)
            }
        }

        // Both buttons open their screens through startActivityWithSlide and leave this one
        // on the back stack.
        findViewById<View>(R.id.faq_policy_button).setOnClickListener {
            startActivityWithSlide(Intent(this, PolicyActivity::class.java))
        }

        findViewById<View>(R.id.faq_feedback_button).setOnClickListener {
            startActivityWithSlide(Intent(this, FeedbackActivity::class.java))
        }
    }
}
