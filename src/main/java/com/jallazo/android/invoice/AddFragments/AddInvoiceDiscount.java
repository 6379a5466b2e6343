/*
 * Edits the discount held in discountType and discountValue, which the creator fills before the
 * view exists. onActivityCreated copies them into the radio buttons and the value field.
 * saveDiscount reads the screen back and hands the type and value to the AddInvoiceFragment found
 * by tag in the parent's child fragment manager. The save button also returns to the invoice
 * editor. Back only reports the discount and does not pop.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.OnBackPressedListener;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;

/** The invoice discount: a percentage or an amount, and its value. Save and back both keep it. */
public class AddInvoiceDiscount extends Fragment implements OnBackPressedListener, View.OnClickListener {

    /**
     * Only DISC_TYPE_AMOUNT selects the amount radio; any other value, including the default 0,
     * selects percentage.
     */
    public int discountType;
    /**
     * Zero or less leaves the field empty, not showing "0".
     */
    public double discountValue;

    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_invoice_discount, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.discount_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        ((RadioButton) parentActivity.findViewById(discountType == Constants.DISC_TYPE_AMOUNT
                ? R.id.discount_amount_radio : R.id.discount_percent_radio)).setChecked(true);
        EditText valueText = parentActivity.findViewById(R.id.discount_value_text);
        // Limits input to the allowed digits before and after the decimal point.
        valueText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});
        valueText.setText(discountValue > 0 ? CommonLib.fetchPlainStringFromDouble(discountValue) : "");
        parentActivity.findViewById(R.id.discount_save_button).setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        CommonLib.hideSoftKeyboard(parentActivity);
        // Back reports the discount but leaves popping to whatever handles the back press.
        saveDiscount(false);
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.discount_save_button) {
            saveDiscount(true);
        }
    }

    /** A blank or unreadable value is a discount of 0. */
    private void saveDiscount(boolean popAfterSave) {
        boolean isAmount = ((RadioButton) parentActivity.findViewById(R.id.discount_amount_radio)).isChecked();
        String valueString = CommonLib.filterInputString(((EditText) parentActivity.findViewById(R.id.discount_value_text)).getText().toString());
        // A value that fails to parse, such as ".", silently saves as 0.
        double value = 0;
        try {
            value = valueString.length() > 0 ? Double.parseDouble(valueString) : 0;
        } catch (NumberFormatException ignored) {
        }

        // Requires a parent fragment; the editor is looked up in that parent's child manager, not
        // in the activity's manager.
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
        // If the editor is not on the stack, nothing is reported and the screen is not popped.
        if (addInvoiceFragment != null) {
            addInvoiceFragment.discountWasSaved(isAmount ? Constants.DISC_TYPE_AMOUNT : Constants.DISC_TYPE_PERCENT, value);
            if (popAfterSave) {
                // Flag 0 pops every entry above the editor's entry and keeps the editor itself
                // shown.
                fm.popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
            }
        }
    }
}
