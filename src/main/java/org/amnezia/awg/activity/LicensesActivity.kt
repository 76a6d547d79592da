/*
 * Lists bundled license documents as tappable rows. Each row opens LicenseTextActivity with the
 * document's resolved title and asset path as extras, which that screen uses for its toolbar and
 * body text.
 */
package org.amnezia.awg.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import screens.License
import ui.applyHomeBackHaptic

/**
 * Экран «Лицензии». Сам статичный текст лежит в assets; экран только
 * собирает список и навигацию.
 */
class LicensesActivity : LocalizedActivity() {

    /**
     * Each entry pairs a title string with a path inside the app's assets; if the path is absent,
     * the text screen shows an empty body. Rows appear in this list's order.
     */
    val licenses = listOf(
        License(R.string.licenses_notice_doc, "NOTICE"),
        License(R.string.licenses_apache, "licenses/APACHE-2.0.txt"),
        License(R.string.licenses_mpl, "licenses/MPL-2.0.txt"),
        License(R.string.licenses_mit, "licenses/MIT.txt"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licenses)

        findViewById<MaterialToolbar>(R.id.licenses_toolbar).applyHomeBackHaptic { finish() }

        val container = findViewById<LinearLayout>(R.id.licenses_container)
        val inflater = LayoutInflater.from(this)

        for (license in licenses) {
            val row = inflater.inflate(R.layout.item_license_row, container, false)
            row.findViewById<TextView>(R.id.license_row_title).setText(license.titleRes)
            // Every row gets the same fixed -90 degree chevron, since rows here open a new screen
            // instead of expanding.
            row.findViewById<ImageView>(R.id.license_row_chevron)
                .rotation = -90f
            row.setOnClickListener {
                startActivityWithSlide(
                    Intent(this, LicenseTextActivity::class.java).apply {
                        // The title is resolved to text now, in this screen's locale, because the
                        // extra carries the string rather than the resource id.
                        putExtra("title", getString(license.titleRes))
                        putExtra("asset", license.asset)
                    },
                )
            }
            container.addView(row)
        }

    }
}
