/*
 * Lists the invoice's payments by amount, date and type, and lets the user open, add or delete
 * one. Its three public fields must be set before the screen is shown, since onActivityCreated and
 * every handler read them. A tap opens AddPaymentFragment for that row, the add button opens it
 * for a new payment with the remaining balance, and a long press deletes after a confirm. Each
 * change ends in refreshList, which rebuilds the shown rows from paymentsArray, so list positions
 * and array indexes stay equal.
 */
package com.jallazo.android.invoice.Lists;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.AddFragments.AddPaymentFragment;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The payments of the invoice being edited. paymentsArray and deletedPaymentsArray are the
 * invoice's own lists, so adding, editing and deleting here changes the invoice directly.
 */
public class PaymentListFragment extends Fragment {

    public ArrayList<HashMap> paymentsArray;
    public ArrayList<HashMap> deletedPaymentsArray;
    /**
     * Starting point of balanceDue, from which every payment amount is subtracted.
     */
    public BigDecimal invoiceGrandTotal;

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
            actionBar.setTitle(R.string.invoice_list_payments_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        listView.setEmptyView(parentActivity.findViewById(R.id.simple_list_empty));
        // Editing passes the payment's own amount as dueAmount, not the remaining balance.
        listView.setOnItemClickListener((parent, view, position, id) -> openPayment(position,
                new BigDecimal(paymentsArray.get(position).get(DatabaseFields.PAYMENT_AMOUNT).toString())));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(position);
            // True consumes the long press, so it does not also fire the click.
            return true;
        });
        parentActivity.findViewById(R.id.simple_list_add_button).setOnClickListener(v -> openPayment(-1, balanceDue()));
        // onActivityCreated runs again each time this view is rebuilt, such as on return from the
        // payment form, so the list then shows the form's changes.
        refreshList();
    }

    /**
     * Grand total less every payment, floored at zero: a total of 100 with payments of 30 and 20
     * gives 50, while payments of 30 and 80 give -10 and so 0.
     */
    private BigDecimal balanceDue() {
        BigDecimal balance = invoiceGrandTotal;
        for (HashMap payment : paymentsArray) {
            balance = balance.subtract(new BigDecimal(payment.get(DatabaseFields.PAYMENT_AMOUNT).toString()));
        }
        return balance.signum() > 0 ? balance : BigDecimal.ZERO;
    }

    /**
     * This screen passes -1 for a new payment and the array index for an existing one.
     */
    private void openPayment(int rowIndex, BigDecimal dueAmount) {
        AddPaymentFragment addPaymentFragment = new AddPaymentFragment();
        addPaymentFragment.rowIndex = rowIndex;
        addPaymentFragment.dueAmount = dueAmount;
        addPaymentFragment.navigateFrom = Constants.PAYMENT_NAVIGATE_FROM_LIST;
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_PAYMENT);
        addPaymentFragment.setArguments(bundle);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(addPaymentFragment, true, true);
    }

    private void confirmDelete(final int position) {
        new AlertDialog.Builder(parentActivity)
                .setTitle(R.string.delete_prompt_text)
                .setMessage(R.string.delete_message_text)
                .setPositiveButton(R.string.delete_prompt_text, (dialog, which) -> {
                    // Removed by position, which matches the array because the rows were built
                    // from it in order.
                    HashMap payment = paymentsArray.remove(position);
                    // Only a saved payment has a row to delete when the invoice is saved.
                    if (CommonLib.fetchFilteredString(payment.get(DatabaseFields.PAYMENT_ID)).length() > 0) {
                        deletedPaymentsArray.add(payment);
                    }
                    refreshList();
                })
                .setNegativeButton(R.string.cancel_button_title, null)
                .show();
    }

    private void refreshList() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (HashMap payment : paymentsArray) {
            HashMap<String, String> row = new HashMap<>();
            row.put(DatabaseFields.PAYMENT_AMOUNT, CommonLib.formatAmountFromString(payment.get(DatabaseFields.PAYMENT_AMOUNT).toString()));
            // The date is held as a java.util.Date and may be null, and the type may be empty; the
            // second line joins them with two spaces, so a payment with no type shows its date
            // alone.
            Date date = (Date) payment.get(DatabaseFields.PAYMENT_DATE);
            String type = CommonLib.fetchFilteredString(payment.get(DatabaseFields.PAYMENT_TYPE));
            row.put(DatabaseFields.PAYMENT_DATE, (date != null ? CommonLib.getDisplayStringFromDate(date) : "") + (type.length() > 0 ? "  " + type : ""));
            rows.add(row);
        }
        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        listView.setAdapter(new SimpleAdapter(parentActivity, rows, android.R.layout.simple_list_item_2,
                new String[]{DatabaseFields.PAYMENT_AMOUNT, DatabaseFields.PAYMENT_DATE}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
