/*
 * Runs a block on each start event, serialised by a mutex, and cancels it on each stop event. The
 * job sits in a shared holder, and ON_DESTROY resumes the waiting continuation.
 */
package androidx.lifecycle

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class k0_2(
    private val startEvent: Lifecycle.Event,
    private val jobHolder: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val stopEvent: Lifecycle.Event,
    private val deferred: CancellableContinuation<Unit>,
    private val mutex: Mutex,
    private val block: suspend CoroutineScope.() -> Unit,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == startEvent) {
            jobHolder.element = scope.launch {
                j0_2.guardedBlock(mutex, block)
            }
            return
        }
        // Cancelling and then clearing the holder means a later start launches a fresh job.
        if (event == stopEvent) {
            jobHolder.element?.cancel()
            jobHolder.element = null
        }
        // This check is separate, so a destroy that is also the stop event both cancels the job
        // and resumes the waiter.
        if (event == Lifecycle.Event.ON_DESTROY) {
            deferred.resumeWith(Result.success(Unit))
        }
    }
}
