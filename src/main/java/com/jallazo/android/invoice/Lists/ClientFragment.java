/*
 * Lists every client by name with its email, and either hands the tapped client back to the
 * invoice form or offers that client's invoices or a statement. onActivityCreated captures the
 * activity, wires the list and the add button, then fetchClients fills clientArrayList and builds
 * the adapter from it, so a tapped position indexes the same map. In picker mode the client goes
 * to the AddInvoiceFragment found by tag in the same container; in tab mode openForClient looks up
 * a company and pushes the next screen.
 */
package com.jallazo.android.invoice.Lists;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.statement.CreateStatementFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The client list. As Constants.CLIENT_SELECTOR it picks the client of the invoice being edited;
 * as the Clients tab a client opens its invoices or a statement for the first active company.
 */
public class ClientFragment extends Fragment {

    /**
     * Set by the code that creates this fragment before it is shown; only
     * Constants.CLIENT_SELECTOR gives picker mode, and any other value gives the tab behaviour.
     */
    public int selectionFor;

    /**
     * Captured in onActivityCreated and used by onResume and every later handler, all of which run
     * after it.
     */
    private Activity parentActivity;
    /**
     * Backing list of the adapter; fetchClients clears and refills it in query order, so list
     * position n is clientArrayList.get(n).
     */
    private final ArrayList<HashMap<String, String>> clientArrayList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            // The title tells the two modes apart and is set on each resume, so it comes back when
            // this screen returns to the top.
            actionBar.setTitle(selectionFor == Constants.CLIENT_SELECTOR ? R.string.select_client_title : R.string.client_tab_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        listView.setEmptyView(parentActivity.findViewById(R.id.simple_list_empty));
        listView.setOnItemClickListener((parent, view, position, id) -> clientSelected(clientArrayList.get(position)));
        parentActivity.findViewById(R.id.simple_list_add_button).setOnClickListener(v -> showAddClientDialog());
        fetchClients();
    }

    private void fetchClients() {
        // Cleared first because the list is reloaded after each added client; without this the
        // earlier rows would repeat.
        clientArrayList.clear();
        // Selects only id, name and email, in that order, which the getString(0), (1) and (2)
        // calls rely on; NOCASE sorts "anna" before "Bob".
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT " + DatabaseFields.CLIENT_ID + "," + DatabaseFields.CLIENT_NAME + "," + DatabaseFields.CLIENT_EMAIL
                        + " FROM clients ORDER BY " + DatabaseFields.CLIENT_NAME + " COLLATE NOCASE", null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> client = new HashMap<>();
                client.put(DatabaseFields.CLIENT_ID, cursor.getString(0));
                client.put(DatabaseFields.CLIENT_NAME, cursor.getString(1));
                client.put(DatabaseFields.CLIENT_EMAIL, cursor.getString(2));
                clientArrayList.add(client);
            }
        } finally {
            cursor.close();
        }
        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        // Name goes in the first text line and email in the second; a new adapter is set on every
        // reload.
        listView.setAdapter(new SimpleAdapter(parentActivity, clientArrayList, android.R.layout.simple_list_item_2,
                new String[]{DatabaseFields.CLIENT_NAME, DatabaseFields.CLIENT_EMAIL}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void clientSelected(HashMap<String, String> client) {
        String clientID = client.get(DatabaseFields.CLIENT_ID);
        String clientName = client.get(DatabaseFields.CLIENT_NAME);
        // Picker mode: the client is handed to the invoice form that sits below this screen in the
        // same container.
        if (selectionFor == Constants.CLIENT_SELECTOR) {
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
            if (addInvoiceFragment != null) {
                addInvoiceFragment.selectorDidSelectClient(clientID, clientName);
                // Popping to the form's back-stack name with flags 0 removes every screen above
                // the form but keeps the form itself on top. If no form is found, nothing happens
                // and the picker stays open.
                fm.popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
            }
            return;
        }
        // Tab mode asks what to open; item 0 is invoices and item 1 the statement, so which == 0
        // picks invoices.
        new AlertDialog.Builder(parentActivity)
                .setTitle(clientName)
                .setItems(new String[]{getString(R.string.client_invoices_option), getString(R.string.client_statement_option)},
                        (dialog, which) -> openForClient(which == 0, clientID, clientName))
                .show();
    }

    /** Opens the client's invoices or a statement, both for the first active company. */
    private void openForClient(boolean invoices, String clientID, String clientName) {
        // Fallbacks used when no company has active status: company id "1" and an empty name.
        String companyID = "1";
        String companyName = "";
        // Of the active companies, the one with the lowest bus_ID is used.
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT " + DatabaseFields.BUSINESS_ID + "," + DatabaseFields.BUSINESS_COMPANY_NAME + " FROM business WHERE "
                        + DatabaseFields.BUSINESS_STATUS + "=? ORDER BY " + DatabaseFields.BUSINESS_ID + " LIMIT 1",
                new String[]{String.valueOf(Constants.COMPANY_STATUS_ACTIVE)});
        try {
            if (cursor.moveToFirst()) {
                companyID = cursor.getString(0);
                companyName = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }

        Bundle args = new Bundle();
        Fragment fragment;
        if (invoices) {
            InvoiceFragment invoiceFragment = new InvoiceFragment();
            invoiceFragment.clientID = clientID;
            invoiceFragment.companyID = companyID;
            // replaceFragment uses this tag as both the fragment tag and the back-stack name, so
            // later code can find this screen or pop back to it.
            args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_CLIENT_INVOICES);
            fragment = invoiceFragment;
        } else {
            CreateStatementFragment statementFragment = new CreateStatementFragment();
            statementFragment.clientID = clientID;
            statementFragment.companyID = companyID;
            statementFragment.clientName = clientName;
            statementFragment.companyName = companyName;
            args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_CREATE_STATEMENT);
            fragment = statementFragment;
        }
        // The arguments carry only the tag, while ids and names are set as fields above; the
        // screen is pushed onto the back stack with a fade, so back returns to this list.
        fragment.setArguments(args);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true, true);
    }

    private void showAddClientDialog() {
        final View form = LayoutInflater.from(parentActivity).inflate(R.layout.add_client_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(parentActivity)
                .setTitle(R.string.add_client_title)
                .setView(form)
                .setPositiveButton(R.string.save_button_title, null)
                .setNegativeButton(R.string.cancel_button_title, null)
                .show();
        // Set after show() so that a refused input keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // On success the dialog closes and the list reloads, so the new client shows in its
            // sorted place; on failure the field error stays visible in the open dialog.
            if (saveClient(form)) {
                dialog.dismiss();
                fetchClients();
            }
        });
    }

    /**
     * Returns false without writing when the name is blank after filtering, or when a non-empty
     * email fails CommonLib.isValidEmail; an empty email is accepted. Phone and address lines get
     * the same filtering but no check.
     */
    private boolean saveClient(View form) {
        EditText nameText = form.findViewById(R.id.client_name_text);
        EditText emailText = form.findViewById(R.id.client_email_text);
        String name = CommonLib.filterInputString(nameText.getText().toString());
        String email = CommonLib.filterInputString(emailText.getText().toString());
        if (name.length() == 0) {
            nameText.setError(getString(R.string.error_blank_client_name));
            return false;
        }
        if (email.length() > 0 && !CommonLib.isValidEmail(email)) {
            emailText.setError(getString(R.string.error_invalid_client_email));
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseFields.CLIENT_NAME, name);
        values.put(DatabaseFields.CLIENT_EMAIL, email);
        values.put(DatabaseFields.CLIENT_PHONE, textOf(form, R.id.client_phone_text));
        values.put(DatabaseFields.CLIENT_ADDRESS1, textOf(form, R.id.client_address1_text));
        values.put(DatabaseFields.CLIENT_ADDRESS2, textOf(form, R.id.client_address2_text));
        values.put(DatabaseFields.CLIENT_ADDRESS3, textOf(form, R.id.client_address3_text));
        ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.insert("clients", null, values);
        return true;
    }

    /**
     * Reads one form field through the same filter used for name and email.
     */
    private static String textOf(View form, int id) {
        return CommonLib.filterInputString(((EditText) form.findViewById(id)).getText().toString());
    }
}
