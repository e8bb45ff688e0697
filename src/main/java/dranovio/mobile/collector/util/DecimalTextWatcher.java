package dranovio.mobile.collector.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shows the typed digits as a pt-BR decimal filled from the right: with 2 places "1" gives "0,01"
 * and "123" gives "1,23"; with 3 places "1500" gives "1,500". AppHelper.parseDecimal reads it back.
 */
public class DecimalTextWatcher implements TextWatcher {
    private final EditText editText;
    private final int decimals;
    private boolean updating = false;

    public DecimalTextWatcher(EditText editText) {
        this(editText, 2);
    }

    public DecimalTextWatcher(EditText editText, int decimals) {
        this.editText = editText;
        this.decimals = decimals;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText below calls this again; that pass is skipped.
        if (updating) {
            return;
        }

        String digits = s.toString().replaceAll("[^0-9]", "");
        String formatted = "";
        if (digits.length() > 0) {
            BigDecimal value = new BigDecimal(new BigInteger(digits), decimals);
            NumberFormat format = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
            format.setMinimumFractionDigits(decimals);
            format.setMaximumFractionDigits(decimals);
            formatted = format.format(value);
        }

        updating = true;
        try {
            editText.setText(formatted);
            // Cursor at the end, so the next digit is added on the right.
            editText.setSelection(editText.getText().length());
        } finally {
            updating = false;
        }
    }
}
