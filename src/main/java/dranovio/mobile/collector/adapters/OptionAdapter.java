/*
 * Lists Coleta.ColetaStatus values with their labels for a spinner-style widget. The selected
 * value is drawn with spinner_layout_text through getView, and the open list with
 * spinner_layout_dropdown through getDropDownView. Each method inflates a row only when no
 * recycled view is given and puts the label into android.R.id.text1.
 */
package dranovio.mobile.collector.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.models.database.Coleta;

public class OptionAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * Read directly by getCount and getItem, so it must be non-null; a position outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Coleta.ColetaStatus[] options;

    public OptionAdapter(Context context, Coleta.ColetaStatus[] options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {
        return this.options.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_layout_dropdown, null);
        }
        Coleta.ColetaStatus object = (Coleta.ColetaStatus) this.getItem(position);
        TextView txtText = (TextView) convertView.findViewById(android.R.id.text1);
        txtText.setText(object.getLabel());

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return this.options[position];
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids follow array order rather than the status itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_layout_text, null);
        }
        Coleta.ColetaStatus object = (Coleta.ColetaStatus) this.getItem(position);
        // Relies on the layout holding a TextView with id android.R.id.text1; without one the
        // lookup returns null and setText throws.
        TextView txtText = (TextView) convertView.findViewById(android.R.id.text1);
        txtText.setText(object.getLabel());

        return convertView;
    }
}
