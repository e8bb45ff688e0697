// Stand-in for the MaskedEditText library (br.com.sapereaude.maskedEditText), not served by any registry.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * EditText that formats typed digits into the mask from the layout attribute app:mask.
 * '#' takes a digit; any other mask char is a literal inserted automatically ("##/##/####").
 */
public class MaskedEditText extends AppCompatEditText {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private String mask;
    private boolean formatting;

    public MaskedEditText(Context context) {
        this(context, null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mask = readMask(attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask == null) return;
                String formatted = format(s.toString());
                if (formatted.equals(s.toString())) return;
                formatting = true;
                // setText: a replace in the Editable would be filtered by the key listener ("number" drops '/').
                setText(formatted);
                formatting = false;
                setSelection(formatted.length());
            }
        });
    }

    private static String readMask(AttributeSet attrs) {
        if (attrs == null) return null;
        String value = attrs.getAttributeValue(RES_AUTO, "mask");
        // Compiled layouts may store the namespace under the app package; fall back to the name.
        for (int i = 0; value == null && i < attrs.getAttributeCount(); i++) {
            if ("mask".equals(attrs.getAttributeName(i))) value = attrs.getAttributeValue(i);
        }
        return value;
    }

    /** Places the digits of text into the mask; literals are added only before a following digit. */
    private String format(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) digits.append(c);
        }
        StringBuilder out = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            char m = mask.charAt(i);
            out.append(m == '#' ? digits.charAt(d++) : m);
        }
        return out.toString();
    }
}
