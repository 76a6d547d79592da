/*
 * A single lifecycle observer whose behaviour is chosen by kind, with target cast to a different
 * type in each branch. Kinds 0 and 2 require the first event to be ON_CREATE and then pass
 * themselves to source.k().f before reading saved state under a fixed key. Kind 0 tries to
 * recreate each class named in the restored bundle. Kind 2 merges restored state into the holder's
 * bundle once. Any other kind cancels pending input events on the settings fragment's root view at
 * ON_STOP.
 */
package app.lifecycle

import android.os.Bundle
import androidx.lifecycle.g_2
import androidx.lifecycle.k_2
import androidx.lifecycle.q_2
import androidx.lifecycle.s0_2
import androidx.lifecycle.s_2
import androidx.lifecycle.t0_2
import java.util.HashMap
import app.fragment.SettingsFragment

class LifecycleEventHandler(val kind: Int, val target: Any) : q_2 {

	override fun a(source: s_2, event: k_2) {
		when (kind) {
			0 -> {
				// Any first event other than ON_CREATE throws an AssertionError.
				if (event != k_2.ON_CREATE) throw AssertionError("Next event must be ON_CREATE")
				source.k().f(this)
				val saved = (target as TunnelCollection).stateRegistry().consumeRestoredState("androidx.savedstate.Restarter")
				if (saved != null) {
					// A restored bundle without this list is a hard error; it is not skipped.
					val restoredClasses = saved.getStringArrayList("classes_to_restore")
						?: throw IllegalStateException("Bundle with restored state for the component \"androidx.savedstate.Restarter\" must contain list of strings by the key \"classes_to_restore\"")
					for (className in restoredClasses) {
						try {
							// Passing false loads the class without running its static
							// initializers. A class that is not a RestorableComponent makes
							// asSubclass throw ClassCastException, which the handlers below do not
							// catch.
							val clazz = Class.forName(className, false, LifecycleEventHandler::class.java.classLoader).asSubclass(RestorableComponent::class.java)
							try {
								// Only a no-argument constructor is looked up, and setAccessible
								// lets it be private.
								val ctor = clazz.getDeclaredConstructor(*arrayOfNulls(0))
								ctor.setAccessible(true)
								try {
									ctor.newInstance(*arrayOfNulls(0))
									// The created instance is never usable as a RestorableComponent.
									throw ClassCastException()
								} catch (e: Exception) {
									throw RuntimeException(androidx.databinding.a_2.v("Failed to instantiate ", className), e)
								}
							} catch (exception: NoSuchMethodException) {
								throw IllegalStateException("Class ${clazz.simpleName} must have default constructor in order to be automatically recreated", exception)
							}
						} catch (e: ClassNotFoundException) {
							throw RuntimeException(androidx.databinding.a_2.o("Class ", className, " wasn't found"), e)
						}
					}
				}
			}
			1 -> {
				val coroutines = HashMap<Any, Any>()
				val observers = target as Array<g_2>
				if (observers.isNotEmpty()) {
					observers[0]
					throw NullPointerException()
				}
				if (observers.isNotEmpty()) {
					observers[0]
					throw NullPointerException()
				}
			}
			2 -> {
				if (event != k_2.ON_CREATE) {
					throw IllegalStateException("Next event must be ON_CREATE, it was $event")
				}
				source.k().f(this)
				val holder = target as s0_2
				// The b flag makes the merge run only once.
				if (!holder.b) {
					val saved = holder.a.consumeRestoredState("androidx.lifecycle.internal.SavedStateHandlesProvider")
					val bundle = Bundle()
					val current = holder.c
					if (current != null) {
						bundle.putAll(current)
					}
					// Saved entries are put last, so they win on shared keys. With current {x: 1}
					// and saved {x: 2}, the result has x = 2.
					if (saved != null) {
						bundle.putAll(saved)
					}
					holder.c = bundle
					holder.b = true
					(holder.d.a() as t0_2)
				}
			}
			else -> {
				// Every event other than ON_STOP is ignored.
				if (event == k_2.ON_STOP) {
					val view = (target as SettingsFragment).rootView
					view?.cancelPendingInputEvents()
				}
			}
		}
	}
}
