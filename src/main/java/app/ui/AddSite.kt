/*
 * Validates a user site before saving it. The site is rejected when one of its prefixes overlaps a
 * prefix in the server's cached list, or when one of its prefix strings already appears in another
 * stored site. Otherwise it is upserted. The function returns a formatted error message on
 * rejection and an empty string on success.
 */
package app.ui

import app.rednomadvpn.client.R
import java.util.UUID
import org.amnezia.awg.activity.SplitListActivity
import app.server.AddressUtils
import app.server.OkResult
import app.server.ServerRepository
import app.server.UserListStore
import app.server.UserSite

internal suspend fun addSite(
	activity: SplitListActivity,
	request: OkResult,
	editedId: String,
	existing: UserSite?,
): String {
	val store = UserListStore.sitesStore
	// Does any of the requested prefixes overlap a prefix the server already serves?
	val serverCidrs = ServerRepository.readCachedRuIps(activity)
	// Yields the first pair of user prefix and overlapping server prefix. Prefixes that fail to
	// parse on either side are skipped.
	val conflict = request.prefixes.firstNotNullOfOrNull { userPrefix ->
		val u = AddressUtils.parseCidr(userPrefix) ?: return@firstNotNullOfOrNull null
		serverCidrs.firstOrNull { serverPrefix ->
			val s = AddressUtils.parseCidr(serverPrefix) ?: return@firstOrNull false
			if (u.isIpv6 != s.isIpv6) return@firstOrNull false
			val uBytes = u.address
			val sBytes = s.address
			val bits = minOf(u.prefixLength, s.prefixLength)
			val full = bits / 8
			for (i in 0 until full) if (uBytes[i] != sBytes[i]) return@firstOrNull false
			val rem = bits % 8
			if (rem == 0) return@firstOrNull true
			// The mask keeps the top rem bits of the next byte. With rem 3 it is 0xE0.
			val mask = (0xFF shl (8 - rem)) and 0xFF
			(uBytes[full].toInt() and mask) == (sBytes[full].toInt() and mask)
		}?.let { userPrefix to it }
	}
	if (conflict != null) {
		return activity.getString(R.string.split_err_already_served, conflict.second)
	}
	// Entries whose id equals editedId are left out. Duplicates need exact string equality;
	// overlap is not checked here.
	val all = store.load(activity).filter { it.id != editedId }
	// Reports the label of the first other site holding an identical prefix string.
	val duplicate = request.prefixes.firstNotNullOfOrNull { p ->
		all.firstOrNull { site ->
			site.prefixes.any { it == p }
		}?.label
	}
	if (duplicate != null) {
		return activity.getString(R.string.split_err_duplicate, duplicate)
	}

	// An edited site keeps its id, and a new site gets a random UUID.
	val id = existing?.id ?: run {
		UUID.randomUUID().toString()
	}
	store.upsertSite(activity, UserSite(id, request.label, request.note, request.prefixes))
	return ""
}
