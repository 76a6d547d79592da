/*
 * Ties coroutines to a LifecycleRegistry. If the registry is already destroyed at construction, or
 * later reports destruction to this observer, the coroutine context is handed to u5.a0_2.e.
 */
package androidx.lifecycle

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class LifecycleCoroutineScopeImpl(lifecycle: LifecycleRegistry, coroutineContext: CoroutineContext) : LifecycleEventObserver, CoroutineScope {

  val lifecycle: LifecycleRegistry
  override val coroutineContext: CoroutineContext

  init {
    this.lifecycle = lifecycle
    this.coroutineContext = coroutineContext
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
      u5.a0_2.e(coroutineContext, null)
    }
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // DESTROYED is the lowest state, so this holds only after destruction, and the observer then
    // detaches itself.
    if (lifecycle.currentState.compareTo(Lifecycle.State.DESTROYED) <= 0) {
      lifecycle.removeObserver(this)
      u5.a0_2.e(coroutineContext, null)
    }
  }
}
