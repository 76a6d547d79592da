/*
 * List view whose size and elements are read from the match field of the given TunnelCollection on
 * every call, so it follows that match rather than holding a copy.
 */
package app.util;

import collections.BaseList;

/** List view over a match's groups; a group that did not take part reads as an empty string. */
public final class RegexGroupList extends BaseList {
    public final TunnelCollection matcher;

    public RegexGroupList(TunnelCollection tunnelCollection) {
        super(0);
        this.matcher = tunnelCollection;
    }

    @Override
    public final boolean contains(Object obj) {
        // Every element is a String, so any other type is rejected before the base search runs.
        if (!(obj instanceof String)) {
            return false;
        }
        return super.contains((String) obj);
    }

    @Override
    public final int getSize() {
        // One more than groupCount, so indices 0 through groupCount are valid; a match with two
        // groups gives size 3.
        return this.matcher.match.groupCount() + 1;
    }

    @Override
    public final Object get(int i) {
        String group = this.matcher.match.group(i);
        return group == null ? "" : group;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.indexOf((String) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) obj);
    }
}
