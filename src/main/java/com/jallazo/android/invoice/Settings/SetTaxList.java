/*
 * Lists the active taxes from the taxes table and lets the user add, edit and soft-delete them.
 * fetchTaxes reads the rows with status 1, ordered by id, into three parallel lists (id, name,
 * percentage). It builds the list adapter in the same loop, so one row position indexes all three
 * lists. showTaxDialog and confirmDelete take that position, write to the database and then call
 * fetchTaxes again, so the lists and the screen follow each write. parentActivity is set in
 * onActivityCreated, and onResume and the dialogs rely on it being set.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;

import java.util.ArrayList;

/** The active taxes (status 1) that new invoices get: add, edit (tap) and delete (long press). */
public class SetTaxList extends Fragment {

    /**
     * Assigned in onActivityCreated; it serves as the context for dialogs and views and as the
     * cast target for the action bar.
     */
    private Activity parentActivity;
    /**
     * These three lists are parallel and filled in adapter row order, so index i in each one
     * refers to list row i.
     */
    private final ArrayList<String> taxIDs = new ArrayList<>();
    private final ArrayList<String> taxNames = new ArrayList<>();
    private final ArrayList<String> taxPercentages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_taxes_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        // The list, the empty view and the add button are looked up through the activity, not
        // through the fragment's own view.
        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        listView.setEmptyView(parentActivity.findViewById(R.id.simple_list_empty));
        listView.setOnItemClickListener((parent, view, position, id) -> showTaxDialog(position));
        // Returning true consumes the long press, so the item-click listener doesn't also fire and
        // open the edit dialog.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(position);
            return true;
        });
        // A position of -1 puts showTaxDialog in add mode.
        parentActivity.findViewById(R.id.simple_list_add_button).setOnClickListener(v -> showTaxDialog(-1));
        fetchTaxes();
    }

    /**
     * Only rows with status 1 are read; taxes removed by confirmDelete stay in the table with
     * status 0 and are skipped here.
     */
    private void fetchTaxes() {
        // The lists are cleared first so positions match the new rows when this runs again after a
        // write.
        taxIDs.clear();
        taxNames.clear();
        taxPercentages.clear();
        ArrayList<String> rows = new ArrayList<>();
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT " + DatabaseFields.TAX_ID + "," + DatabaseFields.TAX_NAME + "," + DatabaseFields.TAX_PERCENTAGE
                        + " FROM taxes WHERE " + DatabaseFields.TAX_STATUS + "=1 ORDER BY " + DatabaseFields.TAX_ID, null);
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the SELECT order: 0 is the id, 1 the name, 2 the
                // percentage. The percentage is converted to text once, so the edit form and the
                // row label show the same string.
                String percentage = CommonLib.fetchPlainStringFromDouble(cursor.getDouble(2));
                taxIDs.add(cursor.getString(0));
                taxNames.add(cursor.getString(1));
                taxPercentages.add(percentage);
                // The row label is the name followed by the percentage and a percent sign in
                // parentheses.
                rows.add(cursor.getString(1) + " (" + percentage + "%)");
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            cursor.close();
        }
        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        // A new adapter is set on each fetch instead of changing the old one.
        listView.setAdapter(new ArrayAdapter<>(parentActivity, android.R.layout.simple_list_item_1, rows));
    }

    /** position -1 adds a tax; otherwise the tax at position is edited. A blank name is refused. */
    private void showTaxDialog(final int position) {
        // The form is built in code as a name field above a percentage field. In edit mode both
        // fields are prefilled from the lists at position, so saving an unchanged form writes the
        // same values back.
        LinearLayout form = new LinearLayout(parentActivity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText nameText = new EditText(parentActivity);
        nameText.setHint(R.string.tax_name_hint);
        final EditText percentageText = new EditText(parentActivity);
        percentageText.setHint(R.string.tax_percentage_hint);
        // The percentage field takes digits and a dot. DecimalDigitsInputFilter rejects any
        // keystroke whose whole result has too many digits before or after the dot, or is a lone
        // dot.
        percentageText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        percentageText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});
        if (position >= 0) {
            nameText.setText(taxNames.get(position));
            percentageText.setText(taxPercentages.get(position));
        }
        form.addView(nameText);
        form.addView(percentageText);

        // The positive button gets no listener here; its real listener is attached once the dialog
        // is showing.
        final AlertDialog dialog = new AlertDialog.Builder(parentActivity)
                .setTitle(R.string.edit_tax_title)
                .setView(form)
                .setPositiveButton(R.string.save_button_title, null)
                .setNegativeButton(R.string.cancel_button_title, null)
                .show();
        // Setting the listener on the button itself keeps the dialog open when validation fails,
        // because a builder listener would dismiss the dialog on any click. getButton only returns
        // the button after show(), which is why this comes after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = CommonLib.filterInputString(nameText.getText().toString());
            if (name.length() == 0) {
                nameText.setError(getString(R.string.error_blank_tax_name));
                return;
            }
            String percentage = CommonLib.filterInputString(percentageText.getText().toString());
            ContentValues values = new ContentValues();
            values.put(DatabaseFields.TAX_NAME, name);
            // An empty percentage is stored as "0", so a tax can be saved with only a name.
            values.put(DatabaseFields.TAX_PERCENTAGE, percentage.length() > 0 ? percentage : "0");
            // Status is written as 1 on both insert and update.
            values.put(DatabaseFields.TAX_STATUS, 1);
            ExternalDbOpenHelper db = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);
            if (position >= 0) {
                // The update matches the id taken from taxIDs at this position, as it was at the
                // last fetch.
                db.database.update("taxes", values, DatabaseFields.TAX_ID + "=?", new String[]{taxIDs.get(position)});
            } else {
                db.database.insert("taxes", null, values);
            }
            dialog.dismiss();
            // The dialog is dismissed and the list reloaded, so the new or changed row appears.
            fetchTaxes();
        });
    }

    /**
     * The delete is soft: the row stays in the taxes table with status 0, which fetchTaxes filters
     * out.
     */
    private void confirmDelete(final int position) {
        new AlertDialog.Builder(parentActivity)
                .setTitle(R.string.delete_prompt_text)
                .setMessage(R.string.delete_message_text)
                .setPositiveButton(R.string.delete_prompt_text, (dialog, which) -> {
                    // The position is resolved to a tax id only when the user confirms, using
                    // taxIDs as it was at the last fetch.
                    ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.execSQL(
                            "UPDATE taxes SET " + DatabaseFields.TAX_STATUS + "=0 WHERE " + DatabaseFields.TAX_ID + "=?",
                            new String[]{taxIDs.get(position)});
                    fetchTaxes();
                })
                .setNegativeButton(R.string.cancel_button_title, null)
                .show();
    }
}
