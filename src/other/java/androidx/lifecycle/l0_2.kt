/*
 * Runs one of two suspendable blocks, chosen by kind, as a coroutine state machine driven by
 * label. Kind 0 registers a lifecycle observer built around the block, the scope and a STARTED
 * target, and suspends. When it finishes, by return or by throw, it releases the recorded job and
 * observer. Kind 1 parses address ranges typed into a dialog and shows any parse error on the text
 * field. Otherwise it saves them as a user site, then closes the dialog and refreshes the list on
 * success. Across suspensions each kind keeps its locals in the shared fields, whose meaning
 * depends on kind.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.lifecycle

import androidx.datastore.preferences.protobuf.i1_2
import app.rednomadvpn.client.R
import com.google.android.material.textfield.TextInputLayout
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.amnezia.awg.activity.SplitListActivity
import parse.ParseRangesTask
import app.server.ErrorResult
import app.server.OkResult
import server.ParseResult
import app.server.UserSite
import ui.SaveSiteTask

/**
 * create and invoke build a fresh instance from the captured fields and a new completion, so the
 * first argument of invoke is never used.
 */
class l0_2 : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Starts at 0. Kind 0 sets 1 before suspending. Kind 1 sets 1 before parsing and 2 before
     * saving. Any other value makes invokeSuspend throw.
     */
    @JvmField var label = 0

    // Selects which of the two merged blocks this instance runs.
    @JvmField val kind: Int
    /**
     * Kind 0 keeps the lifecycle, scope and block here, and kind 1 keeps the input text, site id
     * and optional site. The three var fields start null in kind 0 and later hold its job ref,
     * observer ref and block across suspension.
     */
    @JvmField val lifecycleOrInput: Any?
    @JvmField val scopeOrId: Any?
    @JvmField val blockOrSite: Any?
    @JvmField var activityOrJobRef: Any?
    @JvmField var dialogOrObserverRef: Any?
    @JvmField var layoutOrBlock: Any?

    constructor(
        lifecycle: LifecycleRegistry,
        scope: CoroutineScope,
        block: Function2<Any?, Any?, Any?>,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        kind = 0
        lifecycleOrInput = lifecycle
        scopeOrId = scope
        blockOrSite = block
        activityOrJobRef = null
        dialogOrObserverRef = null
        layoutOrBlock = null
    }

    constructor(
        activity: SplitListActivity,
        dialog: g.h,
        layout: TextInputLayout,
        input: String,
        id: String,
        site: UserSite?,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        kind = 1
        activityOrJobRef = activity
        dialogOrObserverRef = dialog
        layoutOrBlock = layout
        lifecycleOrInput = input
        scopeOrId = id
        blockOrSite = site
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        return when (kind) {
            0 -> l0_2(
                lifecycleOrInput as LifecycleRegistry,
                scopeOrId as CoroutineScope,
                blockOrSite as Function2<Any?, Any?, Any?>,
                continuation
            )
            else -> l0_2(
                activityOrJobRef as SplitListActivity,
                dialogOrObserverRef as g.h,
                layoutOrBlock as TextInputLayout,
                lifecycleOrInput as String,
                scopeOrId as String,
                blockOrSite as UserSite?,
                continuation
            )
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as l0_2).invokeSuspend(Result.success(Unit))

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                val lifecycle = lifecycleOrInput as LifecycleRegistry
                val state = label
                val jobRef: Ref.ObjectRef<Any?>
                val observerRef: Ref.ObjectRef<Any?>
                // On first entry the coroutine ends at once if the lifecycle is already DESTROYED,
                // and no observer is added.
                if (state == 0) {
                    result.getOrThrow()
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return Unit
                    jobRef = Ref.ObjectRef<Any?>()
                    observerRef = Ref.ObjectRef<Any?>()
                } else if (state == 1) {
                    // Resuming at label 1 reads back the refs saved before suspending, so the
                    // cleanup below reaches the same job and observer.
                    observerRef = dialogOrObserverRef as Ref.ObjectRef<Any?>
                    jobRef = activityOrJobRef as Ref.ObjectRef<Any?>
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                try {
                    if (state == 0) {
                        val targetState = Lifecycle.State.STARTED
                        val scope = scopeOrId as CoroutineScope
                        val block = blockOrSite as Function2<Any?, Any?, Any?>
                        // These stores must precede suspension, because a resumed call can only
                        // recover the refs from these fields.
                        activityOrJobRef = jobRef
                        dialogOrObserverRef = observerRef
                        layoutOrBlock = block
                        label = 1
                        // The object from u5.k_2 is given to the observer. When its q() returns
                        // COROUTINE_SUSPENDED the coroutine yields here and later resumes at label
                        // 1.
                        val continuation = u5.k_2(1, l6.d_2.C(this))
                        continuation.r()
                        val startEvent = Lifecycle.Event.ON_START
                        val stopEvent = i_2.a(targetState)
                        val mutex = c6.d_2()
                        val observer = k0_2(startEvent, jobRef, scope, stopEvent, continuation, mutex, block)
                        observerRef.element = observer
                        lifecycle.addObserver(observer)
                        if (continuation.q() === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } else {
                        result.getOrThrow()
                    }
                } catch (e: Throwable) {
                    // Cancel the launched job and detach the observer before rethrowing.
                    val job = jobRef.element as Job?
                    if (job != null) {
                        u5.a0_2.f(job)
                    }
                    val observer = observerRef.element as LifecycleEventObserver?
                    if (observer != null) {
                        lifecycle.removeObserver(observer)
                    }
                    throw e
                }

                // The normal path repeats the catch block's cleanup, so whichever way the
                // coroutine ends after resuming, the job goes to u5.a0_2.f and the observer is
                // removed.
                val job = jobRef.element as Job?
                if (job != null) {
                    u5.a0_2.f(job)
                }
                val observer = observerRef.element as LifecycleEventObserver?
                if (observer != null) {
                    lifecycle.removeObserver(observer)
                }
                return Unit
            }
            else -> {
                val layout = layoutOrBlock as TextInputLayout
                val dialog = dialogOrObserverRef as g.h
                val activity = activityOrJobRef as SplitListActivity
                val state = label
                var value: Any?
                if (state == 2) {
                    value = result.getOrThrow()
                } else {
                    if (state == 0) {
                        result.getOrThrow()
                        // label is set to 1 before the call, so a suspended call resumes here with
                        // the ParseResult.
                        val task = ParseRangesTask(lifecycleOrInput as String, null, 4)
                        label = 1
                        value = u5.a0_2.t(u5.i0_2.b, task, this)
                        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } else if (state == 1) {
                        value = result.getOrThrow()
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }

                    val parsed = value as ParseResult
                    // If the activity is closing or the dialog was dismissed while parsing,
                    // nothing is shown or saved.
                    if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return Unit
                    // Re-enable the positive button.
                    dialog.g(-1).isEnabled = true
                    if (parsed is ErrorResult) {
                        // Messages must match exactly. For example, "bad prefix length" gives
                        // split_err_bad_prefix, while "Bad prefix length" or any other text gives
                        // split_err_unrecognised. The dialog stays open afterwards.
                        val messageId = when (parsed.message) {
                            "no addresses" -> R.string.split_err_no_address
                            "prefix length out of range" -> R.string.split_err_prefix_range
                            "empty" -> R.string.split_err_empty
                            "bad address" -> R.string.split_err_bad_ip
                            "bad prefix length" -> R.string.split_err_bad_prefix
                            else -> R.string.split_err_unrecognised
                        }
                        val message = activity.getString(messageId)
                        layout.l(message)
                        return Unit
                    }
                    if (parsed !is OkResult) {
                        throw i1_2(0)
                    }
                    // The save gets the activity, the parsed result, the site id and the optional
                    // existing site. Setting label 2 first makes a resumed call land in the result
                    // handling below.
                    val task = SaveSiteTask(activity, parsed, scopeOrId as String, blockOrSite as UserSite?, null)
                    label = 2
                    value = u5.a0_2.t(u5.i0_2.b, task, this)
                    if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }

                // A non-empty result is an error message for the input field.
                val error = value as String
                // An empty string means success. In that case the activity is notified, the dialog
                // is dismissed only if still showing, and the list is refreshed.
                if (error.length > 0) {
                    layout.l(error)
                } else {
                    SplitListActivity.onSiteSaved(activity)
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    activity.refreshList()
                }
                return Unit
            }
        }
    }
}
