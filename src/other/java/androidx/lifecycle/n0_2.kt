/*
 * Forwards lifecycle events to an activity's registry when it is a LifecycleOwner. Setup calls
 * o0_2.a on API 29 and above and adds a tagged fragment.
 */
package androidx.lifecycle

import android.app.Activity
import android.os.Build

object n0_2 {
  @JvmStatic
  fun a(activity: Activity, event: Lifecycle.Event) {
    if (activity is LifecycleOwner) {
      activity.lifecycle?.handleLifecycleEvent(event)
    }
  }

  @JvmStatic
  fun b(activity: Activity) {
    if (Build.VERSION.SDK_INT >= 29) {
      o0_2.a(activity)
    }
    val mgr = activity.fragmentManager
    // The tag lookup stops a second add, and executePendingTransactions applies the add at once.
    if (mgr.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
      mgr.beginTransaction()
        .add(p0_2(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag")
        .commit()
      mgr.executePendingTransactions()
    }
  }
}
