/*
 * Adapts a two-argument function to Comparator: compare calls it with both objects and returns the
 * int value of the Number it yields.
 */
package app.ui;

import coroutine.context.b_2;

import java.util.Comparator;

public final class ComparatorAdapter implements Comparator {

    public final b_2 comparison;

    public ComparatorAdapter(b_2 comparison) {
        this.comparison = comparison;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return ((Number) this.comparison.invoke(obj, obj2)).intValue();
    }
}
