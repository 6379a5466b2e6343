package com.jallazo.android.invoice.svgfileproviders;

import androidx.core.content.FileProvider;

/**
 * Shares the generated PDFs of the preview folder under files/, registered in the manifest under
 * com.jallazo.android.invoice.fileprovider.
 */
public class MyCustomFileProvider extends FileProvider {
}
