/*
 * Runs a feedback form: the user picks a topic from a dropdown, types a message and may tick a
 * checkbox that shows a log preview block. The send button is enabled only while the message has
 * non-blank text. Sending is guarded by the sending flag, builds a diagnostic report through
 * loadReport when logs are ticked, then swaps the form and footer for a completion view. The
 * report is cached per mode in cachedReport and cachedReportKind, and selectedType, set from the
 * dropdown, decides which mode is requested. Touches outside the focused field and the keyboard
 * action key both close the keyboard through hideKeyboard.
 */
package org.amnezia.awg.activity

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import app.rednomadvpn.client.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import screens.Topic
import java.io.File
import ui.applyHomeBackHaptic

/**
 * Форма обратной связи: тип проблемы (dropdown [feedback_type]), сообщение
 * и чекбокс «Приложить логи», который переключает видимость
 * [feedback_logs_view]. Кнопка «Отправить» активна, пока в сообщении есть
 * непустой текст.
 */
class FeedbackActivity : LocalizedActivity() {

    /** Набор типов проблемы: id для бэкенда + строка для меню. */
    val feedbackTypes = listOf(
        Topic("connect", R.string.feedback_type_connect),
        Topic("speed", R.string.feedback_type_speed),
        Topic("crash", R.string.feedback_type_crash),
        Topic("billing", R.string.feedback_type_billing),
        Topic("idea", R.string.feedback_type_idea),
        Topic("other", R.string.feedback_type_other),
    )

    /** Выбранный тип (id). Первый из списка — дефолт. */
    var selectedType = feedbackTypes.first().id

    /** Пока true, повторная отправка не запускается. */
    var sending = false

    /** Последний собранный отчёт и режим, для которого он собран. */
    var cachedReport: String? = null
    /**
     * Always written together with cachedReport in loadReport; a cached report is reused only when
     * this matches the requested kind.
     */
    var cachedReportKind: String? = null // "short" | "crash"

    /**
     * Отчёт для текущего типа проблемы. Собирается заново, только если
     * нужный режим (short ↔ crash) сменился.
     */
    suspend fun loadReport(): String {
        // Only "crash" gets its own mode and every other topic id maps to "short". Switching from
        // speed to billing reuses the cached report, while switching from speed to crash rebuilds
        // it.
        val kind = if (selectedType == "crash") "crash" else "short"
        // A null cache or a different kind falls through to a rebuild.
        cachedReport?.let { if (cachedReportKind == kind) return it }
        // Assembly runs on the Default dispatcher so the caller, launched from lifecycleScope,
        // does not block the main thread. The cache fields are written after withContext returns,
        // back on the caller's context.
        val composed = withContext(Dispatchers.Default) {
            assembleReport(kind = kind)
        }
        cachedReport = composed
        cachedReportKind = kind
        return composed
    }

    /** Тап мимо поля ввода прячет клавиатуру. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so the move and up events of the same gesture do not repeat
        // the work.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val focused = currentFocus
            if (focused is EditText) {
                val rect = Rect()
                focused.getGlobalVisibleRect(rect)
                // With the message field focused, a tap on the toolbar lands outside its rectangle
                // and hides the keyboard, while a tap inside the field keeps it open.
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    hideKeyboard()
                }
            }
        }
        // The event is always passed on, so the tapped view still gets its click after the
        // keyboard closes.
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        findViewById<MaterialToolbar>(R.id.feedback_toolbar).applyHomeBackHaptic { finish() }

        val topicDropdown = findViewById<MaterialAutoCompleteTextView>(R.id.feedback_type)
        val messageField = findViewById<TextInputEditText>(R.id.feedback_message)
        val logsToggle = findViewById<MaterialCheckBox>(R.id.feedback_logs)
        // Кликабельная строка «Приложить логи» — родитель контейнера чекбокса.
        val logsRow = logsToggle.parent.parent as View
        val logsView = findViewById<View>(R.id.feedback_logs_view)
        val sendButton = findViewById<View>(R.id.feedback_send)
        val loadingProgress = findViewById<View>(R.id.feedback_progress)
        val formCard = findViewById<View>(R.id.feedback_form)
        val doneView = findViewById<View>(R.id.feedback_done)

        val footer = findViewById<View>(R.id.feedback_footer)
        val root = findViewById<View>(R.id.feedback_root)
        // The layout's base paddings are captured once, before the listener runs, so each inset
        // pass adds to the original value instead of stacking on the previous result.
        val baseRootTop = root.paddingTop
        val baseFooterBottom = footer.paddingBottom

        // Отступы корня и футера под системные панели и клавиатуру.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            root.updatePadding(top = baseRootTop + bars.top)
            // With a 48 px navigation bar and a closed keyboard, the footer gets base + 48. With
            // an 800 px keyboard open, it gets base + 800, which keeps the send button above the
            // keyboard.
            footer.updatePadding(bottom = baseFooterBottom + maxOf(bars.bottom, ime.bottom))
            // Insets are returned unconsumed, so child views can still apply them.
            insets
        }

        // Блок мини-лога тоггится чекбоксом «Приложить логи».
        logsView.visibility = if (logsToggle.isChecked) View.VISIBLE else View.GONE

        val typeLabels = feedbackTypes.map { getString(it.labelRes) }
        topicDropdown.setSimpleItems(typeLabels.toTypedArray())
        // Passing false for filter shows the first label without opening a filtered suggestion
        // list, which matches the default selectedType.
        topicDropdown.setText(typeLabels.first(), false)
        topicDropdown.setOnClickListener { topicDropdown.showDropDown() }
        // pos indexes feedbackTypes directly, because typeLabels was mapped from that list in the
        // same order.
        topicDropdown.setOnItemClickListener { _, _, pos, _ ->
            selectedType = feedbackTypes[pos].id
            // Для крэша логи прикладываются автоматически.
            logsToggle.isChecked = selectedType == "crash"
            // Every topic change overwrites a manual checkbox choice: picking crash ticks it, any
            // other topic unticks it, and the preview block follows.
            logsView.visibility = if (logsToggle.isChecked) View.VISIBLE else View.GONE
        }

        // Тап по любому участку строки «Приложить логи» переключает чекбокс.
        logsRow.setOnClickListener {
            // No checked-change listener is set on the checkbox, so every handler that changes it
            // also updates the preview visibility itself.
            logsToggle.isChecked = !logsToggle.isChecked
            logsView.visibility = if (logsToggle.isChecked) View.VISIBLE else View.GONE
        }

        // Тап по мини-логу открывает просмотр лога.
        logsView.setOnClickListener {
            // The log screen shows a file, so the report this form attaches is written to one.
            lifecycleScope.launch {
                val report = File(cacheDir, "feedback-report.txt").apply { writeText(loadReport()) }
                startActivity(Intent(logsView.context, FeedbackLogActivity::class.java).putExtra("path", report.path))
            }
        }

        // Text made only of spaces or newlines counts as blank and keeps the button disabled; the
        // send handler applies the same rule after trimming.
        fun syncSendEnabled() {
            sendButton.isEnabled = !messageField.text.isNullOrBlank()
        }
        // Called once up front so the button matches any text already in the field before the
        // first edit.
        syncSendEnabled()
        messageField.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    syncSendEnabled()
                }
            },
        )
        // Returns true for every editor action and so consumes it; the keyboard's action key only
        // closes the keyboard and drops focus.
        messageField.setOnEditorActionListener { _, _, _ ->
            hideKeyboard()
            messageField.clearFocus()
            true
        }

        // «ОК» после отправки — возврат на предыдущий экран.
        findViewById<View>(R.id.feedback_ok).setOnClickListener {
            hideKeyboard()
            finish()
        }

        sendButton.setOnClickListener {
            val message = messageField.text?.toString().orEmpty().trim()
            // A second tap while a send is running returns here, as does a message that is empty
            // after trimming.
            if (message.isEmpty() || sending) return@setOnClickListener
            sending = true
            hideKeyboard()
            sendButton.isEnabled = false
            loadingProgress.visibility = View.VISIBLE

            lifecycleScope.launch {
                try {
                    // The report is built only when logs are ticked, and its result lands only in
                    // the cache that loadReport fills.
                    if (logsToggle.isChecked) loadReport()
                    formCard.visibility = View.GONE
                    footer.visibility = View.GONE
                    doneView.visibility = View.VISIBLE
                } finally {
                    // The finally block runs on both success and failure, so the progress
                    // indicator is hidden and sending is cleared even if loadReport throws.
                    loadingProgress.visibility = View.GONE
                    sending = false
                }
            }
        }
    }

    fun hideKeyboard() {
        // The safe cast gives null instead of throwing when the service is not an
        // InputMethodManager. With no focused view, the method does nothing.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val focused = currentFocus
        if (focused != null) {
            imm?.hideSoftInputFromWindow(focused.windowToken, 0)
            focused.clearFocus()
        }
    }

}
