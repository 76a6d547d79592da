/*
 * Holds a UiState owner but ignores every lifecycle event it receives.
 */
package app.lifecycle

import androidx.lifecycle.k_2
import androidx.lifecycle.q_2
import androidx.lifecycle.s_2
import app.state.UiState

class OwnerBoundObserver(val owner: UiState) : q_2 {

	override fun a(source: s_2, event: k_2) {
	}
}
