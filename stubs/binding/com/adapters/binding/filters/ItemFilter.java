// Stand-in for the list binder library's ItemFilter (com.adapters.binding), not served by any registry.
package com.adapters.binding.filters;

import java.util.ArrayList;

/** Returns the items of values that match constraint. */
public interface ItemFilter<T> {
    ArrayList<T> filter(String constraint, ArrayList<T> values);
}
