/*
 * Runs one aggregate query over rows of type invoice with status 1 in the Invoice table. It shows
 * their count, the sum of grand totals as billed, the sum paid, and billed minus paid as
 * outstanding.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import java.math.BigDecimal;

/** Count, billed, paid and outstanding totals of the live (not deleted) invoices. */
public class SetStats extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_stats, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_stats_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        int count = 0;
        BigDecimal billed = BigDecimal.ZERO;
        BigDecimal paid = BigDecimal.ZERO;
        // SQLite's total() returns 0.0 instead of NULL when there are no rows or every value is
        // NULL, so getDouble reads zeros. count(*) gives 0 in that case.
        Cursor cursor = ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT count(*), total(" + DatabaseFields.INVOICE_GRAND_TOTAL + "), total(" + DatabaseFields.INVOICE_TOTAL_PAID
                        + ") FROM Invoice WHERE " + DatabaseFields.INVOICE_STATUS + "=1 AND " + DatabaseFields.INVOICE_TYPE + "=?",
                new String[]{Integer.toString(Constants.TRANS_TYPE_INVOICE)});
        try {
            // An aggregate with no GROUP BY returns one row. If the cursor still had none, the
            // zero starting values would show.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                // The doubles are turned into BigDecimal through plain strings, so the subtraction
                // is exact on those strings. For example, "100.1" minus "40.05" gives 60.05 before
                // the result goes back to double. Outstanding is negative when paid exceeds
                // billed.
                billed = new BigDecimal(CommonLib.fetchPlainStringFromDouble(cursor.getDouble(1)));
                paid = new BigDecimal(CommonLib.fetchPlainStringFromDouble(cursor.getDouble(2)));
            }
        } finally {
            // Closing in finally releases the cursor even if reading the row throws.
            cursor.close();
        }
        ((TextView) activity.findViewById(R.id.stats_invoice_count_value)).setText(Integer.toString(count));
        ((TextView) activity.findViewById(R.id.stats_billed_value)).setText(CommonLib.formatCurrencyDouble(billed.doubleValue()));
        ((TextView) activity.findViewById(R.id.stats_paid_value)).setText(CommonLib.formatCurrencyDouble(paid.doubleValue()));
        ((TextView) activity.findViewById(R.id.stats_outstanding_value)).setText(CommonLib.formatCurrencyDouble(billed.subtract(paid).doubleValue()));
    }
}
