/*
 * Replaces WebView's print adapter under Robolectric, so code that prints a web page gets a
 * document without real rendering. The adapter finishes layout at once and writes the fixed
 * DOCUMENT bytes to whatever file descriptor the print framework hands it. finishLoading lets a
 * test fire the client's page-finished callback on demand.
 */
package com.jallazo.android.invoice;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;

/** Robolectric's WebView renders nothing to print: this one prints a small fixed document. */
@Implements(WebView.class)
public class PrintingWebViewShadow extends ShadowWebView {

    static final String DOCUMENT = "%PDF-1.4 test document";

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                // Reporting changed as true tells the framework the layout is new, so it goes on
                // to call onWrite.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(DOCUMENT.getBytes());
                } catch (IOException e) {
                    // On a write error the failure is reported and the method returns early, so
                    // onWriteFinished is not also called for the same write.
                    callback.onWriteFailed(e.getMessage());
                    return;
                }
                // ALL_PAGES reports the whole document as written, whatever pages were requested.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }

    /** What a real WebView does once the page has loaded. */
    static void finishLoading(WebView webView) {
        // Passes the view's current URL. The shadow holds a client only if the code under test set
        // one on this WebView.
        org.robolectric.Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }
}
