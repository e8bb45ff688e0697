// Stand-in for the list binder library's ViewBinder (com.adapters.binding), not served by any registry.
package com.adapters.binding;

import android.view.View;
import android.widget.TextView;

import com.adapters.binding.values.ValueGetter;

import java.util.ArrayList;

/** Binds text views of an item layout to values taken from the item. */
public class ViewBinder<T> {

    /** One view id bound to a getter. */
    public static class Binding<T> {
        final int viewId;
        final ValueGetter<T> getter;
        int nullVisibility = View.VISIBLE;

        Binding(int viewId, ValueGetter<T> getter) {
            this.viewId = viewId;
            this.getter = getter;
        }

        /** Visibility the view takes when the value is null. */
        public Binding<T> setVisibility(int visibility) {
            nullVisibility = visibility;
            return this;
        }
    }

    private final ArrayList<Binding<T>> bindings = new ArrayList<>();

    public Binding<T> bind(int viewId, ValueGetter<T> getter) {
        Binding<T> binding = new Binding<>(viewId, getter);
        bindings.add(binding);
        return binding;
    }

    void apply(View row, T item, int position) {
        for (Binding<T> binding : bindings) {
            TextView view = (TextView) row.findViewById(binding.viewId);
            if (view == null) continue;
            String value = binding.getter.getValue(item, position);
            if (value == null) {
                view.setText("");
                view.setVisibility(binding.nullVisibility);
            } else {
                view.setText(value);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
