// Stand-in for the list binder library's ValueGetter (com.adapters.binding), not served by any registry.
package com.adapters.binding.values;

/** Gives the text shown for an item at a position; null means no value. */
public interface ValueGetter<T> {
    String getValue(T item, int position);
}
