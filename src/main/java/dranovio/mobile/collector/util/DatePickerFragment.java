package dranovio.mobile.collector.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
                                implements DatePickerDialog.OnDateSetListener {
    public static DatePickerFragment newInstance(View view) {
        DatePickerFragment fragment = new DatePickerFragment();
        // Only the view's id is kept, so a picker restored with a recreated screen writes to the
        // new view.
        Bundle args = new Bundle();
        args.putInt("targetViewId", view.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The target view must be a TextView.
        TextView txt = ((TextView) getActivity().findViewById(getArguments().getInt("targetViewId")));
        // Writes dd/MM/yyyy. The picker's month is zero-based, hence +1: day 5 and month 2 give
        // "05/03/" followed by the year.
        String date = String.format("%02d", day) + "/" + String.format("%02d", (month + 1)) + "/" + String.valueOf(year);
        txt.setText(date);
    }
}
