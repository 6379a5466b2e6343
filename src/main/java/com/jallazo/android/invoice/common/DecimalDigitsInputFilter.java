package com.jallazo.android.invoice.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the whole resulting text is a plain decimal with at most
 * digitsBefore digits before the dot and digitsAfter digits after it, and not a lone dot,
 * which BigDecimal cannot read.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter) {
        // With digitsBefore 3 and digitsAfter 2 this accepts "", "12", "12.", ".5" and "123.45",
        // and refuses "1234" and "1.234". Allowing "" lets the field be cleared.
        pattern = Pattern.compile("[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This rebuilds the text as it would read after the edit, so a paste or a replaced
        // selection is judged as a whole.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null keeps the edit as typed, "" drops it
        return pattern.matcher(result).matches() && !result.equals(".") ? null : "";
    }
}
