/*
 * Shows a generated statement HTML page in a WebView and lets the user email it as a PDF.
 * onActivityCreated loads the file at InvoiceLib's statement path and wires the email button.
 * emailStatement prints the WebView's page through PdfPrint into statement.pdf in the preview
 * folder. The callback handed to PdfPrint turns that file into a content URI and starts a chooser
 * for an ACTION_SEND intent. companyName and clientEmail are read only inside that callback.
 */
package com.jallazo.android.invoice.statement;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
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
import com.jallazo.android.invoice.svgfileproviders.MyCustomFileProvider;

import java.io.File;

/** Shows the statement written by CreateStatementFragment; Email sends it as a PDF to the client. */
public class PreviewStatementFragment extends Fragment {

    /**
     * This one name is used both for the print output and for the shared URI, so both refer to the
     * same file.
     */
    static final String STATEMENT_PDF_NAME = "statement.pdf";

    /**
     * These public fields are assigned by whoever creates the fragment, and each passes through
     * fetchFilteredString before use.
     */
    public String companyName;
    public String clientEmail;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.invoice_preview, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.statement_preview_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // The shared preview layout's print button is hidden, so only Email is offered.
        activity.findViewById(R.id.preview_print_button).setVisibility(View.GONE);

        webView = activity.findViewById(R.id.preview_web_view);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl("file:///" + InvoiceLib.fetchStatementHTMLFilePath(activity).getAbsolutePath());
        // A fresh print adapter is created from the current page on each tap.
        activity.findViewById(R.id.preview_email_button).setOnClickListener(
                v -> emailStatement(webView.createPrintDocumentAdapter(getString(R.string.app_name))));
    }

    /** Writes the page to a PDF in the preview folder, then offers it to a mail app. */
    void emailStatement(PrintDocumentAdapter printAdapter) {
        final Activity activity = getActivity();
        // The PDF is an A4 page at 600 dpi with no margins.
        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // The folder is under the app's private files directory; PdfPrint writes into it, and the
        // URI below is built for the same file.
        final File folder = new File(activity.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME);
        new PdfPrint(printAttributes, message -> {
            // The authority must match the FileProvider entry in the manifest, or no URI can be
            // built.
            Uri pdfUri = MyCustomFileProvider.getUriForFile(activity, "com.jallazo.android.invoice.fileprovider",
                    new File(folder, STATEMENT_PDF_NAME));
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("application/pdf");
            // EXTRA_EMAIL expects an array, even for one recipient.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{CommonLib.fetchFilteredString(clientEmail)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.statement_email_subject, CommonLib.fetchFilteredString(companyName)));
            emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // This flag grants the chosen mail app read access to the content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(emailIntent, getString(R.string.email_button_title)));
            return true;
        }).print(printAdapter, folder, STATEMENT_PDF_NAME);
    }
}
