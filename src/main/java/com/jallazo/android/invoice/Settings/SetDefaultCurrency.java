/*
 * Lists every currency row, sorted by name, with "Name (CODE)" as the first line and the symbol as
 * the second. A tap writes that row's symbol into the settings table. It then refreshes
 * CommonLib's current symbol, shows a toast and pops back.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import java.util.ArrayList;
import java.util.HashMap;

/** The currency table; a tap makes that currency's symbol the one all amounts show. */
public class SetDefaultCurrency extends Fragment {

    /**
     * This is the map key for the title line. The symbol uses DatabaseFields.CURRENCY_SYMBOL as
     * its map key, so one string names both the column and the key.
     */
    private static final String KEY_TITLE = "title";

    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_currency_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        parentActivity.findViewById(R.id.simple_list_add_button).setVisibility(View.GONE);

        // The list is final because the click lambda reads it. The tapped position indexes it in
        // the same order the adapter shows.
        final ArrayList<HashMap<String, String>> currencies = new ArrayList<>();
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT " + DatabaseFields.CURRENCY_NAME + "," + DatabaseFields.CURRENCY_CODE + "," + DatabaseFields.CURRENCY_SYMBOL
                        + " FROM currency ORDER BY " + DatabaseFields.CURRENCY_NAME, null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> currency = new HashMap<>();
                // Cursor indexes 0, 1 and 2 follow the SELECT order of name, code and symbol. For
                // example, name "Euro" and code "EUR" give "Euro (EUR)".
                currency.put(KEY_TITLE, cursor.getString(0) + " (" + cursor.getString(1) + ")");
                currency.put(DatabaseFields.CURRENCY_SYMBOL, cursor.getString(2));
                currencies.add(currency);
            }
        } finally {
            cursor.close();
        }

        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        // When the currency table has no rows, the empty view shows in place of the list.
        listView.setEmptyView(parentActivity.findViewById(R.id.simple_list_empty));
        // SimpleAdapter puts the title into text1 and the symbol into text2 of the two-line
        // platform row layout.
        listView.setAdapter(new SimpleAdapter(parentActivity, currencies, android.R.layout.simple_list_item_2,
                new String[]{KEY_TITLE, DatabaseFields.CURRENCY_SYMBOL}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the symbol is stored, not the code or the name. With no WHERE clause, every
            // settings row gets it.
            ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.execSQL(
                    "UPDATE settings SET " + DatabaseFields.SET_DEFAULT_CURRENCY_SYMBOL + "=?",
                    new String[]{currencies.get(position).get(DatabaseFields.CURRENCY_SYMBOL)});
            // This runs after the UPDATE, and it is the same call MainActivity.onCreate makes at
            // startup.
            CommonLib.setCurrentCurrencySymbol(parentActivity);
            Toast.makeText(parentActivity, R.string.data_saved_text, Toast.LENGTH_SHORT).show();
            // Popping the parent container's child stack returns to the screen that opened this
            // list.
            getParentFragment().getChildFragmentManager().popBackStack();
        });
    }
}
