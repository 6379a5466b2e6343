/*
 * Shows the preview HTML file in a WebView and titles it from transType, invoiceNumber and
 * clientName. The Email and Print buttons send RESULT_EMAIL or RESULT_PRINT to the target fragment
 * through onActivityResult, with the target request code. Either button then pops back to the
 * invoice editor's entry, which leaves the editor to carry out the choice.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.InvoiceLib;

/**
 * Shows the HTML written by AddInvoiceFragment. Email and Print go back to the editor, which runs
 * them: the choice is reported to the target fragment as the result code.
 */
public class InvoicePreview extends Fragment {

    /**
     * The values only need to differ from each other and to match what the target fragment checks.
     */
    static final int RESULT_EMAIL = 1099;
    static final int RESULT_PRINT = 2099;

    /**
     * Only TRANS_TYPE_INVOICE gives the invoice word; any other value gives the estimate word.
     */
    public int transType;
    public String invoiceNumber;
    public String clientName;
    public String clientEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.invoice_preview, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            String word = getString(transType == Constants.TRANS_TYPE_INVOICE ? R.string.invoice_singular_title : R.string.estimate_singular_title);
            String name = CommonLib.fetchFilteredString(clientName);
            // The title is the word, the number and, when a client name is present, " - " and the
            // name.
            actionBar.setTitle(word + " " + CommonLib.fetchFilteredString(invoiceNumber) + (name.length() > 0 ? " - " + name : ""));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        WebView webView = activity.findViewById(R.id.preview_web_view);
        // Lets the WebView load the local file URL built below.
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl("file:///" + InvoiceLib.fetchPreviewHTMLFilePath(activity).getAbsolutePath());

        activity.findViewById(R.id.preview_email_button).setOnClickListener(v -> returnWithResult(RESULT_EMAIL));
        activity.findViewById(R.id.preview_print_button).setOnClickListener(v -> returnWithResult(RESULT_PRINT));
    }

    private void returnWithResult(int resultCode) {
        Fragment target = getTargetFragment();
        // With no target, the choice is dropped, but the screen still pops.
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
        getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
    }
}
