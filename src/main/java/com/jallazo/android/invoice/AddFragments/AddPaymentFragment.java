/*
 * Edits one payment, given as fields set by the creator before the view is built.
 * onActivityCreated fills the defaults only once per instance, since paymentDate doubles as the
 * flag for that. A row being edited supplies its date, type and notes. savePayment checks the
 * amount, builds a new map and sends it on according to navigateFrom: it goes to the invoice
 * editor, or into the payment list's paymentsArray. Both the editor and the list are found by tag
 * in the parent fragment's child manager.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.Lists.PaymentListFragment;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * One payment: amount (dueAmount by default), date (today by default), type and notes. From the
 * invoice it is handed to paymentWasAddedWithInfo; from the payment list it is added to that list
 * (rowIndex -1) or replaces row rowIndex.
 */
public class AddPaymentFragment extends Fragment {

    /**
     * Indexes PaymentListFragment.paymentsArray; -1 means a new payment.
     */
    public int rowIndex = -1;
    /**
     * When set, it fills the amount field, also when an existing row is edited; that row's stored
     * amount is not read.
     */
    public BigDecimal dueAmount;
    /**
     * Only PAYMENT_NAVIGATE_FROM_INVOICE sends the result to the editor; any other value uses the
     * payment list.
     */
    public int navigateFrom;

    private Activity parentActivity;
    /**
     * Null until the first onActivityCreated. Once set, later calls keep it and skip every
     * default.
     */
    private Date paymentDate;
    private HashMap existingPayment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_payment_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.payment_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        EditText amountText = parentActivity.findViewById(R.id.payment_amount_text);
        amountText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});
        PaymentListFragment paymentList = paymentListFragment();
        if (paymentDate == null) {
            paymentDate = new Date();
            if (rowIndex >= 0 && paymentList != null) {
                existingPayment = paymentList.paymentsArray.get(rowIndex);
                if (existingPayment.get(DatabaseFields.PAYMENT_DATE) != null) {
                    // Payment maps hold the date as a Date object, as savePayment stores it.
                    paymentDate = (Date) existingPayment.get(DatabaseFields.PAYMENT_DATE);
                }
                ((EditText) parentActivity.findViewById(R.id.payment_type_text)).setText(CommonLib.fetchFilteredString(existingPayment.get(DatabaseFields.PAYMENT_TYPE)));
                ((EditText) parentActivity.findViewById(R.id.payment_notes_text)).setText(CommonLib.fetchFilteredString(existingPayment.get(DatabaseFields.PAYMENT_NOTES)));
            }
            if (dueAmount != null) {
                amountText.setText(CommonLib.fetchPlainStringFromDouble(dueAmount.doubleValue()));
            }
        }
        showPaymentDate();

        parentActivity.findViewById(R.id.payment_date_layout).setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // Starts the picker at the current payment date. Calendar.set keeps that date's time
            // of day, and both the picker and Calendar count months from 0.
            calendar.setTime(paymentDate);
            new DatePickerDialog(parentActivity, (view, year, month, day) -> {
                calendar.set(year, month, day);
                paymentDate = calendar.getTime();
                showPaymentDate();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        parentActivity.findViewById(R.id.payment_save_button).setOnClickListener(v -> savePayment());
    }

    private void showPaymentDate() {
        ((TextView) parentActivity.findViewById(R.id.payment_date_label)).setText(CommonLib.getDisplayStringFromDate(paymentDate));
    }

    private PaymentListFragment paymentListFragment() {
        // Null when the payment list is not on the stack, for example when the screen was opened
        // from the invoice.
        return (PaymentListFragment) getParentFragment().getChildFragmentManager().findFragmentByTag(Constants.TAG_FRAGMENT_LIST_PAYMENT);
    }

    private void savePayment() {
        EditText amountText = parentActivity.findViewById(R.id.payment_amount_text);
        String amount = CommonLib.filterInputString(amountText.getText().toString());
        // Rejects a blank entry and any entry that is zero or negative, such as "0.00".
        if (amount.length() == 0 || new BigDecimal(amount).signum() <= 0) {
            amountText.setError(getString(R.string.error_invalid_amount));
            return;
        }
        HashMap<String, Object> payment = new HashMap<>();
        // Copies the id so an edited row keeps its identity.
        if (existingPayment != null && existingPayment.get(DatabaseFields.PAYMENT_ID) != null) {
            payment.put(DatabaseFields.PAYMENT_ID, existingPayment.get(DatabaseFields.PAYMENT_ID));
        }
        // Normalizes the text: "25.500" becomes "25.5", and "100.00" becomes "100" because
        // toPlainString writes out the 1E+2 form.
        payment.put(DatabaseFields.PAYMENT_AMOUNT, new BigDecimal(amount).stripTrailingZeros().toPlainString());
        payment.put(DatabaseFields.PAYMENT_DATE, paymentDate);
        payment.put(DatabaseFields.PAYMENT_TYPE, CommonLib.filterInputString(((EditText) parentActivity.findViewById(R.id.payment_type_text)).getText().toString()));
        payment.put(DatabaseFields.PAYMENT_NOTES, CommonLib.filterInputString(((EditText) parentActivity.findViewById(R.id.payment_notes_text)).getText().toString()));

        CommonLib.hideSoftKeyboard(parentActivity);
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        // From the invoice, the payment goes only to the editor, even when rowIndex is set. If the
        // editor is missing, nothing is sent and the screen stays open.
        if (navigateFrom == Constants.PAYMENT_NAVIGATE_FROM_INVOICE) {
            AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
            if (addInvoiceFragment != null) {
                addInvoiceFragment.paymentWasAddedWithInfo(payment);
                fm.popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
            }
            return;
        }
        PaymentListFragment paymentList = paymentListFragment();
        if (paymentList != null) {
            // -1 appends; any other index replaces that row in place.
            if (rowIndex == -1) {
                paymentList.paymentsArray.add(payment);
            } else {
                paymentList.paymentsArray.set(rowIndex, payment);
            }
            // Flag 0 returns to the list and keeps the list entry.
            fm.popBackStack(Constants.TAG_FRAGMENT_LIST_PAYMENT, 0);
        }
    }
}
