/*
 * Edits the free-text notes of an invoice, prefilled from currentNotes, which must be set before
 * onActivityCreated. The save button and a back press both pass the filtered text to the
 * AddInvoiceFragment found by tag through invoiceNotesSaved. Only the button also pops back to the
 * invoice screen.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.os.Bundle;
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
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;

public class AddInvoiceNotes extends Fragment implements OnBackPressedListener, View.OnClickListener {

    //receive current notes value (or blank if new)
    public String currentNotes;

    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.add_invoice_notes, null);
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        String frameTitle = getActivity().getResources().getString(R.string.add_invoice_notes_title);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(frameTitle);
        }
    }

    @Override
    public boolean onBackPressed() {

        CommonLib.hideSoftKeyboard(parentActivity);

        boolean popAfterSave = false;
        saveNotes(popAfterSave);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();

        EditText addInvoiceNotesText = parentActivity.findViewById(R.id.text_add_invoice_notes);
        addInvoiceNotesText.setText(CommonLib.filterInputString(currentNotes));

        Button saveButton = parentActivity.findViewById(R.id.add_invoice_notes_save_button);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.add_invoice_notes_save_button) {

            //save and go back to the invoice
            boolean popAfterSave = true;
            saveNotes(popAfterSave);
        }
    }

    /**
     * popAfterSave controls only the back-stack pop; the notes are handed over either way. If the
     * invoice fragment is not found, nothing is saved and nothing is popped.
     */
    private void saveNotes(boolean popAfterSave) {

        EditText addInvoiceNotesText = parentActivity.findViewById(R.id.text_add_invoice_notes);
        String addInvoiceNotes = addInvoiceNotesText.getText().toString();
        addInvoiceNotes = CommonLib.filterInputString(addInvoiceNotes);

        FragmentManager fm = getParentFragment().getChildFragmentManager();
        AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
        if (addInvoiceFragment != null) {

            addInvoiceFragment.invoiceNotesSaved(addInvoiceNotes);
            if (popAfterSave) {
                getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
            }
        }
    }
}
