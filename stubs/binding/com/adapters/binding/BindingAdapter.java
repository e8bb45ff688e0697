// Stand-in for the list binder library's BindingAdapter (com.adapters.binding), not served by any registry.
package com.adapters.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.adapters.binding.filters.ItemFilter;

import java.util.ArrayList;

/** List adapter that inflates layoutId per row and fills it through a ViewBinder. */
public class BindingAdapter<T> extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int layoutId;
    private final ViewBinder<T> binder;
    private ArrayList<T> items;
    private ArrayList<T> shown;
    private ItemFilter<T> itemFilter;
    private Filter filter;

    public BindingAdapter(Context context, ArrayList<T> items, int layoutId, ViewBinder<T> binder) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.shown = items;
        this.layoutId = layoutId;
        this.binder = binder;
    }

    /** Replaces the items (clearing any filtered view) and redraws. */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        this.shown = items;
        notifyDataSetChanged();
    }

    public void setFilter(ItemFilter<T> itemFilter) {
        this.itemFilter = itemFilter;
    }

    @Override
    public int getCount() {
        return shown == null ? 0 : shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
        binder.apply(row, getItem(position), position);
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    ArrayList<T> source = items;
                    ArrayList<T> result = itemFilter == null || source == null || constraint == null || constraint.length() == 0
                            ? source : itemFilter.filter(constraint.toString(), new ArrayList<>(source));
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result == null ? 0 : result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shown = (ArrayList<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
