/*
 * Edits one invoice tax, name and percentage, prefilled from currentTaxInfo. The save button and a
 * back press both build a string map and pass it to the AddInvoiceFragment found by tag through
 * taxWasSavedWithInfo. Only the button shows a blank-name error and pops back to the invoice
 * screen.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.OnBackPressedListener;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;

import java.util.HashMap;

public class AddInvoiceTax extends Fragment implements OnBackPressedListener, View.OnClickListener {

    /**
     * Untyped map that must hold non-null INV_TAX_TAX_NAME, INV_TAX_PERCENTAGE and INV_TAX_TAX_ID
     * values, because toString is called on each; INV_TAX_UNIQUE_ID is optional.
     */
    public HashMap currentTaxInfo;

    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.add_invoice_tax_fragment, null);
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        String frameTitle = parentActivity.getResources().getString(R.string.edit_tax_title);
        AppCompatActivity activity = (AppCompatActivity) parentActivity;
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(frameTitle);
        }
    }

    @Override
    public boolean onBackPressed() {

        CommonLib.hideSoftKeyboard(parentActivity);
        boolean alertEvenForBlank = false;
        saveTax(alertEvenForBlank);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        parentActivity = getActivity();
        initView();
    }

    private void initView() {

        //the editTexts
        EditText addInvTaxNameText = parentActivity.findViewById(R.id.text_add_inv_tax_name);
        EditText addInvTaxPercentageText = parentActivity.findViewById(R.id.text_add_inv_tax_percentage);
        addInvTaxPercentageText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});

        addInvTaxNameText.setText(currentTaxInfo.get(DatabaseFields.INV_TAX_TAX_NAME).toString());
        addInvTaxPercentageText.setText(currentTaxInfo.get(DatabaseFields.INV_TAX_PERCENTAGE).toString());

        Button saveButton = parentActivity.findViewById(R.id.add_inv_tax_edit_save_button);
        saveButton.setOnClickListener(this);
    }

    /**
     * alertEvenForBlank is true only from the save button, and it decides both whether a blank
     * name shows an error and whether the screen is popped after saving.
     */
    private void saveTax(boolean alertEvenForBlank) {

        EditText addInvTaxNameText = parentActivity.findViewById(R.id.text_add_inv_tax_name);
        EditText addInvTaxPercentageText = parentActivity.findViewById(R.id.text_add_inv_tax_percentage);

        String taxName = addInvTaxNameText.getText().toString();
        taxName = CommonLib.filterInputString(taxName);
        if (taxName.length() == 0) {
            if (alertEvenForBlank) {

                addInvTaxNameText.setError(getString(R.string.error_blank_tax_name));
            }
            return;
        }

        String taxPercentage = addInvTaxPercentageText.getText().toString();
        taxPercentage = CommonLib.filterInputString(taxPercentage);
        // An empty or unparseable percentage is saved as "0", so "abc" becomes "0", while "7.5" is
        // kept exactly as typed.
        if (taxPercentage.length() == 0) {

            taxPercentage = "0";
        } else {

            //validate
            boolean isValid = true;
            try {
                Double.parseDouble(taxPercentage);
            } catch (Exception invalidException) {

                isValid = false;
            }
            if (!isValid) {

                taxPercentage = "0";
            }
        }

        HashMap taxHashMap = new HashMap();
        taxHashMap.put(DatabaseFields.INV_TAX_TAX_ID, currentTaxInfo.get(DatabaseFields.INV_TAX_TAX_ID).toString());
        taxHashMap.put(DatabaseFields.INV_TAX_TAX_NAME, taxName);
        taxHashMap.put(DatabaseFields.INV_TAX_PERCENTAGE, taxPercentage);

        // The unique id is copied only when present, so the returned map has no such key for a tax
        // that had none.
        if (currentTaxInfo.get(DatabaseFields.INV_TAX_UNIQUE_ID) != null) {

            taxHashMap.put(DatabaseFields.INV_TAX_UNIQUE_ID, currentTaxInfo.get(DatabaseFields.INV_TAX_UNIQUE_ID).toString());
        }

        FragmentManager fm = getParentFragment().getChildFragmentManager();
        AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
        if (addInvoiceFragment != null) {

            addInvoiceFragment.taxWasSavedWithInfo(taxHashMap);
            if (alertEvenForBlank) {

                //if this is actually from the save_tax_button, then also pop the fragment
                getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.add_inv_tax_edit_save_button) {

            boolean alertEvenForBlank = true;
            saveTax(alertEvenForBlank);
        }
    }
}
