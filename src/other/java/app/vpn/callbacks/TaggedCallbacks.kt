/*
 * Routes callbacks from several Android, AndroidX, Material and AppMetrica listener interfaces to
 * a single target object, which each method casts to the type it expects. Only apply,
 * onActivityResult and onTouchExplorationStateChanged read kind to choose a target type. Every
 * other method ignores kind and always casts target the same way. An instance therefore has to be
 * built with a kind and target that match the callback it is registered for, because a mismatch
 * fails with ClassCastException when the callback fires. The only state is the immutable kind and
 * target pair.
 */
package app.vpn.callbacks

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityManagerCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.m0
import app.rednomadvpn.client.R
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.search.SearchBar
import io.appmetrica.analytics.coreapi.internal.backport.FunctionWithThrowable
import io.appmetrica.analytics.coreapi.internal.servicecomponents.ActivationBarrierCallback
import io.appmetrica.analytics.impl.K1
import io.appmetrica.analytics.impl.c2_2
import io.appmetrica.analytics.impl.me
import io.appmetrica.analytics.impl.ne
import io.appmetrica.analytics.impl.q5_2
import io.appmetrica.analytics.location.impl.u_2
import kotlinx.coroutines.launch
import m.o2_2
import n0.f_2
import o4.j_2
import operation.CancelableOperation
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.activity.SplitListActivity
import org.amnezia.awg.activity.TunnelToggleActivity
import org.amnezia.awg.fragment.BaseFragment
import org.amnezia.awg.fragment.TunnelEditorFragment
import permission.ActivityHolder
import s0.x
import state.TunnelRegistry
import tunnel.TunnelTask
import ui.SetTunnelStateTask

/**
 * Several listener implementations in one class; [kind] selects the behaviour
 * where one interface is shared by more than one target type.
 */
class TaggedCallbacks(
    val kind: Int,
    val target: Any
) : AccessibilityManagerCompat.TouchExplorationStateChangeListener,
    ActivityResultCallback<Any?>,
    FunctionWithThrowable<Any?, Any?>,
    ne,
    ActivationBarrierCallback,
    f_2,
    x,
    o2_2 {

    /**
     * Ignores kind and passes target, which must be a String array, straight to me.b.
     */
    @Suppress("UNCHECKED_CAST")
    override fun a(): Boolean {
        return me.b(target as Array<String>)
    }

    override fun apply(input: Any?): Any? {
        // Kind 3 expects a K1 target and a UsageStatsManager input, and any other kind expects a
        // u_2 target and a LocationManager input, so kind must agree with what the caller passes.
        return when (kind) {
            3 -> c2_2.b(target as K1, input as UsageStatsManager)
            else -> u_2.a(target as u_2, input as LocationManager)
        }
    }

    override fun onActivityResult(result: Any?) {
        when (kind) {
            2 -> {
                // A null or non-Boolean result fails this cast before the future is completed.
                val granted = result as Boolean
                (target as ActivityHolder).futureGrant.complete(granted)
            }
            9 -> {
                (target as LogViewerActivity).handleActivityResult()
            }
            11 -> {
                val activity = target as TunnelToggleActivity
                // The launcher's result is ignored here, and nothing is launched when no current
                // tunnel is registered.
                val tunnel = TunnelRegistry.getInstance().currentTunnel
                if (tunnel != null) {
                    // Launching on the activity's lifecycleScope ties the task to the activity, so
                    // it is cancelled if the activity is destroyed.
                    activity.lifecycleScope.launch(block = TunnelTask(tunnel, activity, null, 15))
                }
            }
            else -> {
                // Any kind other than 2, 9 and 11 lands here, so the target must be a BaseFragment
                // and the result an ActivityResult.
                val fragment = target as BaseFragment
                val activityResult = result as ActivityResult
                val tunnel = fragment.pendingTunnel
                val checked = fragment.pendingState
                // The tunnel state change is applied only when both pending values are set and the
                // fragment is still attached to an activity.
                if (tunnel != null && checked != null) {
                    val activity = fragment.activity
                    if (activity != null) {
                        activity.lifecycleScope.launch(
                            block = SetTunnelStateTask(tunnel, checked, fragment, activity, null)
                        )
                    }
                }
                // The pending fields are cleared even when nothing was launched, so a later result
                // cannot reapply a stale request.
                fragment.pendingTunnel = null
                fragment.pendingState = null
                // The callback is cleared before it is invoked, so a callback that sets a new
                // pendingCallback keeps it. It receives true only for RESULT_OK, so a cancelled
                // result passes false.
                val callback = fragment.pendingCallback
                fragment.pendingCallback = null
                callback?.invoke(activityResult.resultCode == Activity.RESULT_OK)
            }
        }
    }

    fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        val editText = target as AppCompatEditText
        var extras = opts
        // From API 25, when the IME asks for a read grant, permission is requested before the URI
        // is exposed, and a failure returns false to report the content as not accepted.
        if (Build.VERSION.SDK_INT >= 25 &&
            (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
        ) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val info = inputContentInfo.unwrap() as Parcelable?
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        val clip = ClipData(inputContentInfo.description, ClipData.Item(inputContentInfo.contentUri))
        val payload = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
            .setLinkUri(inputContentInfo.linkUri)
            .setExtras(extras)
            .build()
        // A null remainder means the view consumed the whole payload
        return ViewCompat.performReceiveContent(editText, payload) == null
    }

    fun onFragmentResult(requestKey: String, result: Bundle) {
        val fragment = target as TunnelEditorFragment
        // A null binding fails here with IllegalArgumentException, a missing "selected_apps" array
        // fails next, and a null config fails later through the !! operator.
        require(fragment.binding != null) { "Tried to set excluded/included apps while no view was loaded" }
        val selectedApps = requireNotNull(result.getStringArray("selected_apps"))
        // A missing "is_excluded" key reads as false, so the selection becomes the included list.
        // For example, true with ["a","b"] leaves excluded as [a,b] and included empty, so only
        // one list is ever populated.
        if (result.getBoolean("is_excluded")) {
            fragment.binding!!.config!!.interfaceProxy.includedApplications.clear()
            val excluded = fragment.binding!!.config!!.interfaceProxy.excludedApplications
            excluded.clear()
            excluded.addAll(selectedApps)
            return
        }
        fragment.binding!!.config!!.interfaceProxy.excludedApplications.clear()
        val included = fragment.binding!!.config!!.interfaceProxy.includedApplications
        included.clear()
        included.addAll(selectedApps)
    }

    override fun onCancel() {
        (target as CancelableOperation).cancel()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val activity = target as SplitListActivity
        // Returning true consumes the add-site click, while any other item returns false and stays
        // unhandled.
        if (item.itemId == R.id.action_add_site) {
            // asyncAddSite chooses between launching work on the lifecycle scope and calling
            // addSite(null) directly.
            if (activity.asyncAddSite) {
                activity.lifecycleScope.launch(block = m0(activity, null, 7))
            } else {
                activity.addSite(null)
            }
            return true
        }
        return false
    }

    override fun onTouchExplorationStateChanged(enabled: Boolean) {
        when (kind) {
            1 -> {
                (target as SearchBar).isFocusableInTouchMode = enabled
            }
            else -> {
                // Importance is changed only when the delegate's h exists and has inputType 0.
                // With exploration on, d is marked not important for accessibility, and otherwise
                // it is marked important.
                val delegate = target as j_2
                val editText = delegate.h
                if (editText != null && editText.inputType == 0) {
                    ViewCompat.setImportantForAccessibility(
                        delegate.d,
                        if (enabled) ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
                        else ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
                    )
                }
            }
        }
    }

    override fun onWaitFinished() {
        q5_2.a(target as q5_2)
    }

    override fun a(view: View): Boolean {
        return (target as BottomSheetDragHandleView).c()
    }
}
