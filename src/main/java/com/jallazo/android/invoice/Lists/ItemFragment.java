/*
 * Shows every saved item by name and price, and in picker mode turns a tapped item into an invoice
 * row for the invoice form. onActivityCreated hides the add button, reads all rows of items into
 * itemArrayList and builds the adapter from that list, so a tapped position indexes the same map.
 * itemSelected builds the row map with the invoice_items keys, gives it to the AddInvoiceFragment
 * found by tag in the same container, and pops back to that form.
 */
package com.jallazo.android.invoice.Lists;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import java.util.ArrayList;
import java.util.HashMap;

/** The saved items (table items); as Constants.ITEM_SELECTOR a tap adds the item to the invoice. */
public class ItemFragment extends Fragment {

    /**
     * Extra map key for the formatted price shown in the list; it is not a column name, and
     * ITEM_PRICE keeps the plain value that goes into the invoice row.
     */
    private static final String KEY_DISPLAY_PRICE = "display_price";

    /**
     * Set before the fragment is shown; a tap does anything only when this equals
     * Constants.ITEM_SELECTOR.
     */
    public int selectionFor;

    private Activity parentActivity;
    private final ArrayList<HashMap<String, String>> itemArrayList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.select_item_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        parentActivity.findViewById(R.id.simple_list_add_button).setVisibility(View.GONE);

        itemArrayList.clear();
        // SELECT * gives no fixed column order, so each value is read through getColumnIndex by
        // name.
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT * FROM items ORDER BY " + DatabaseFields.ITEM_NAME + " COLLATE NOCASE", null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                item.put(DatabaseFields.ITEM_ID, cursor.getString(cursor.getColumnIndex(DatabaseFields.ITEM_ID)));
                item.put(DatabaseFields.ITEM_NAME, cursor.getString(cursor.getColumnIndex(DatabaseFields.ITEM_NAME)));
                item.put(DatabaseFields.ITEM_DESC, cursor.getString(cursor.getColumnIndex(DatabaseFields.ITEM_DESC)));
                item.put(DatabaseFields.ITEM_TAXABLE, cursor.getString(cursor.getColumnIndex(DatabaseFields.ITEM_TAXABLE)));
                double price = cursor.getDouble(cursor.getColumnIndex(DatabaseFields.ITEM_PRICE));
                // The same price is kept twice: a plain number string for the invoice row and a
                // currency string for display.
                item.put(DatabaseFields.ITEM_PRICE, CommonLib.fetchPlainStringFromDouble(price));
                item.put(KEY_DISPLAY_PRICE, CommonLib.threeDigitsFormatCurrencyDouble(price));
                itemArrayList.add(item);
            }
        } finally {
            cursor.close();
        }

        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        listView.setEmptyView(parentActivity.findViewById(R.id.simple_list_empty));
        listView.setAdapter(new SimpleAdapter(parentActivity, itemArrayList, android.R.layout.simple_list_item_2,
                new String[]{DatabaseFields.ITEM_NAME, KEY_DISPLAY_PRICE}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (selectionFor == Constants.ITEM_SELECTOR) {
                itemSelected(itemArrayList.get(position));
            }
        });
    }

    /** One of the item at its price, no discount, appended as a new invoice row. */
    private void itemSelected(HashMap<String, String> item) {
        HashMap<String, String> invoiceItem = new HashMap<>();
        invoiceItem.put(DatabaseFields.II_UNIQUE_ITEM_ID, "");
        invoiceItem.put(DatabaseFields.II_ITEM_ID, item.get(DatabaseFields.ITEM_ID));
        invoiceItem.put(DatabaseFields.II_ITEM_NAME, item.get(DatabaseFields.ITEM_NAME));
        // The description can be NULL in items, in which case getString returned null; it passes
        // through CommonLib.fetchFilteredString before going into the row.
        invoiceItem.put(DatabaseFields.II_ITEM_DESC, CommonLib.fetchFilteredString(item.get(DatabaseFields.ITEM_DESC)));
        invoiceItem.put(DatabaseFields.II_ITEM_PRICE, item.get(DatabaseFields.ITEM_PRICE));
        // Quantity 1 with discount 0 makes the row total equal the price, which is why ITEM_PRICE
        // is copied into II_ITEM_TOTAL as well.
        invoiceItem.put(DatabaseFields.II_ITEM_QUANTITY, "1");
        invoiceItem.put(DatabaseFields.II_ITEM_DISCOUNT, "0");
        invoiceItem.put(DatabaseFields.II_ITEM_DISCOUNT_TYPE, Integer.toString(Constants.DISC_TYPE_PERCENT));
        invoiceItem.put(DatabaseFields.II_ITEM_TOTAL, item.get(DatabaseFields.ITEM_PRICE));
        // Only the exact string "1" marks the row taxable; null, "0" or any other value gives "0".
        invoiceItem.put(DatabaseFields.II_ITEM_TAXABLE, "1".equals(item.get(DatabaseFields.ITEM_TAXABLE)) ? "1" : "0");
        // -1 is the same value PaymentListFragment passes as rowIndex when adding rather than
        // editing.
        invoiceItem.put(Constants.KEY_ITEM_ROW_INDEX, "-1");

        FragmentManager fm = getParentFragment().getChildFragmentManager();
        AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
        if (addInvoiceFragment != null) {
            addInvoiceFragment.selectorDidSelectItem(invoiceItem);
            // Flags 0 pop every screen above the form but leave the form on top; if no form is
            // found, the list stays open.
            fm.popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
        }
    }
}
