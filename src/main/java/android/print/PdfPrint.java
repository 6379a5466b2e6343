/*
 * Renders a print adapter's document into a file without any user step. onLayout runs first with
 * the stored attributes, and its finish callback opens the target file. onWrite then writes every
 * page into that file, and only a finished write closes the file and calls the callback with an
 * empty Message. If the file cannot be opened, or the write fails, the callback is never called.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Writes the pages of a print adapter (a WebView's, for the app) into a PDF file without the
 * print dialog, then calls the callback. It sits in android.print because the adapter's result
 * callbacks can only be made from this package.
 */
public class PdfPrint {

    private final PrintAttributes printAttributes;
    private final Handler.Callback callback;

    public PdfPrint(PrintAttributes printAttributes, Handler.Callback callback) {
        this.printAttributes = printAttributes;
        this.callback = callback;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName) {
        // The old attributes, cancellation signal and extras are all null. Layout failure and
        // cancellation are not overridden, so either one ends the job without a callback.
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output = openOutputFile(directory, fileName);
                if (output == null) {
                    return;
                }
                // The CancellationSignal is never cancelled, so the write always runs on to
                // completion or failure.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is closed before the callback, so the file is no
                                // longer held open when the callback runs.
                                closeQuietly(output);
                                callback.handleMessage(new Message());
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                closeQuietly(output);
                            }
                        });
            }
        }, null);
    }

    private static ParcelFileDescriptor openOutputFile(File directory, String fileName) {
        // The mkdirs result is ignored; if the directory is still missing, createNewFile throws
        // and null is returned.
        directory.mkdirs();
        File file = new File(directory, fileName);
        try {
            file.createNewFile();
            // MODE_TRUNCATE empties an existing file, so a shorter new PDF keeps no trailing bytes
            // of an older one.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            return null;
        }
    }

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
