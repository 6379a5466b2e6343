/*
 * Drives the invoice editor end to end through the running app. Item entry, discounts, tax,
 * shipping and payments are checked first in the on-screen labels and then in the saved rows, and
 * saved invoices are reopened to check they load back. Other tests pick items and clients from
 * their lists, set due dates, the company and a drawn signature, manage payments, and check the
 * preview HTML and the PDF and SMS sent from it. Each test begins with startApp on a fresh
 * database and seeds extra rows with direct SQL.
 */
package com.jallazo.android.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.AddFragments.AddInvoiceTax;
import com.jallazo.android.invoice.AddFragments.InvoicePreview;
import com.jallazo.android.invoice.Lists.ClientFragment;
import com.jallazo.android.invoice.Lists.InvoiceFragment;
import com.jallazo.android.invoice.Lists.ItemFragment;
import com.jallazo.android.invoice.Lists.PaymentListFragment;
import com.jallazo.android.invoice.Settings.SetInvoiceThemeNew;
import com.jallazo.android.invoice.Settings.SetSubscription;
import com.jallazo.android.invoice.common.InvoiceLib;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

/**
 * The shadow lets a test end a WebView load with finishLoading and makes the printed PDF contain
 * its DOCUMENT text, as the preview test checks.
 */
@Config(shadows = PrintingWebViewShadow.class)
public class InvoiceEditorTest extends AppTestCase {

    private AlertDialog latestDialog() {
        // The cast requires the latest dialog to be an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void addTax(String name, String percentage) {
        // Status 1 makes the tax active, the same state SetTaxList writes.
        db().execSQL("INSERT INTO taxes (tax_Name, tax_Percentage, tax_Status) VALUES (?, ?, 1)", new Object[]{name, percentage});
    }

    /**
     * Adds one item through the add-item screen. amountDiscount selects spinner entry 1 for an
     * amount or entry 0 for a percent.
     */
    private void addItem(String name, String price, String quantity, String discount, boolean amountDiscount, boolean taxable, boolean saveToMyItems) {
        click(R.id.invoice_add_new_item_button);
        type(R.id.add_inv_item_name, name);
        type(R.id.add_inv_item_price, price);
        type(R.id.add_inv_item_quantity, quantity);
        ((Spinner) activity.findViewById(R.id.discount_type_spinner)).setSelection(amountDiscount ? 1 : 0);
        // The spinner's selection callback is posted, so idling lets it run before the discount
        // value is typed.
        idle();
        type(R.id.add_inv_discount_value, discount);
        ((Switch) activity.findViewById(R.id.add_inv_switch_taxable)).setChecked(taxable);
        ((Switch) activity.findViewById(R.id.switch_save_to_my_items)).setChecked(saveToMyItems);
        click(R.id.save_invoice_item_button);
    }

    private void setDiscount(boolean amount, String value) {
        click(R.id.invoice_discount_picker_layout);
        // The radio button chooses amount or percent before the value is typed.
        click(amount ? R.id.discount_amount_radio : R.id.discount_percent_radio);
        type(R.id.discount_value_text, value);
        click(R.id.discount_save_button);
    }

    private void setShipping(String value) {
        click(R.id.invoice_shipping_picker_layout);
        AlertDialog dialog = latestDialog();
        // The shipping field is found by type, as the first EditText in the dialog's view tree.
        viewsOf(dialog.getWindow().getDecorView(), android.widget.EditText.class).get(0).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void itemsDiscountTaxShippingAndPaymentGiveTheTotalsThatAreSavedAndReopened() {
        startApp();
        addTax("VAT", "8");
        // Turns shipping on in the settings so the editor offers a shipping row.
        db().execSQL("UPDATE settings SET set_UseShipping=1");
        click(R.id.add_invoice_button);

        // 19.99 x 3 less 10% = 53.97 (taxable, saved to my items); 100 less 20 = 80
        addItem("Paint", "19.99", "3", "10", false, true, true);
        addItem("Labour", "100", "1", "20", true, false, false);
        // 53.97 + 80 = 133.97.
        assertEquals("$133.97", text(R.id.invoice_subtotal_label));
        // The row views are read by the numeric ids they carry: the first item's name, line total,
        // price times quantity and taxable flag, then the tax row's label and amount.
        assertEquals("Paint", text(5000));
        assertEquals("$53.97", text(6000));
        assertEquals("$19.99 x 3", text(7000));
        assertEquals("Taxable", text(8000));
        assertEquals("VAT (8%)", text(2000));
        // 8% of the taxable 53.97 is 4.3176, shown as $4.32; the untaxed 80 adds no tax.
        assertEquals("$4.32", text(3000));

        // 10% off: the tax falls on the discounted taxable amount, 48.573 x 8%
        setDiscount(false, "10");
        assertEquals("Discount (10%)", text(R.id.add_inv_discount_title));
        // 10% of 133.97 is 13.397, shown as $13.40.
        assertEquals("$13.40", text(R.id.invoice_discount_label));
        // The taxable 53.97 less 10% is 48.573, and 8% of that is 3.886, shown as $3.89.
        assertEquals("$3.89", text(3000));
        setShipping("5");
        assertEquals("$5.00", text(R.id.invoice_shipping_label));
        // 133.97 − 13.397 + 3.886 + 5 = 129.459, shown as $129.46.
        assertEquals("$129.46", text(R.id.invoice_grand_total_label));

        // the first payment opens directly with the total as its amount
        click(R.id.invoice_payment_picker_layout);
        // The amount is prefilled with the grand total, without the currency sign.
        assertEquals("129.46", text(R.id.payment_amount_text));
        type(R.id.payment_amount_text, "50");
        type(R.id.payment_type_text, "Cash");
        click(R.id.payment_save_button);
        assertEquals("$50.00", text(R.id.invoice_payment_label));
        // 129.46 − 50 = 79.46.
        assertEquals("$79.46", text(R.id.invoice_balance_due_label));
        // The title reads "Payments" once a payment exists.
        assertEquals("Payments", text(R.id.add_inv_add_payment_title));

        // the tax row opens AddInvoiceTax; its rate comes back into the totals
        click(1000);
        assertTrue(topScreen() instanceof AddInvoiceTax);
        type(R.id.text_add_inv_tax_percentage, "10");
        click(R.id.add_inv_tax_edit_save_button);
        assertEquals("VAT (10%)", text(2000));
        // 10% of 48.573 is 4.857, shown as $4.86.
        assertEquals("$4.86", text(3000));
        // 133.97 − 13.397 + 4.857 + 5 = 130.43.
        assertEquals("$130.43", text(R.id.invoice_grand_total_label));

        click(R.id.save_invoice_button);
        assertTrue(topScreen() instanceof InvoiceFragment);
        // Amounts are stored as plain numbers, without a currency sign.
        assertEquals("130.43", queryString("SELECT inv_GrandTotal FROM Invoice"));
        assertEquals("50", queryString("SELECT inv_TotalPaid FROM Invoice"));
        assertEquals("2", queryString("SELECT count(*) FROM invoice_items"));
        // The invoice's own tax row keeps the rate that was edited in AddInvoiceTax.
        assertEquals("10", queryString("SELECT it_Percentage FROM invoice_taxes"));
        assertEquals("Cash", queryString("SELECT pay_Type FROM payments"));
        // Paint was added with saveToMyItems on, so it is stored in items.
        assertEquals("Paint", queryString("SELECT item_Name FROM items"));

        ((ListView) activity.findViewById(R.id.invoice_list_view)).performItemClick(null, 0, 0);
        idle();
        assertEquals("$133.97", text(R.id.invoice_subtotal_label));
        assertEquals("$13.40", text(R.id.invoice_discount_label));
        assertEquals("VAT (10%)", text(2000));
        assertEquals("$130.43", text(R.id.invoice_grand_total_label));
        // 130.43 − 50 paid = 80.43.
        assertEquals("$80.43", text(R.id.invoice_balance_due_label));
        // nothing changed: back leaves without asking
        activity.onBackPressed();
        idle();
        assertTrue(topScreen() instanceof InvoiceFragment);
    }

    @Test
    public void amountDiscountCutsTheTaxableShareAndItemRowsCanBePickedEditedAndDeleted() {
        startApp();
        addTax("GST", "10");
        // Seeds a taxable item priced 40 for the item picker.
        db().execSQL("INSERT INTO items (item_Name, item_Price, item_Taxable, item_Desc) VALUES ('Widget', 40, 1, 'Blue')");
        click(R.id.add_invoice_button);

        // Choosing the row in the items list returns to the editor with the Widget added.
        click(R.id.invoice_select_from_item_button);
        assertTrue(topScreen() instanceof ItemFragment);
        ((ListView) activity.findViewById(R.id.simple_list_view)).performItemClick(null, 0, 0);
        idle();
        addItem("Service", "160", "1", "", false, false, false);
        // 40 + 160 = 200.
        assertEquals("$200.00", text(R.id.invoice_subtotal_label));

        // amount 20 of 200 is a tenth: taxable 40 becomes 36, tax 3.60
        setDiscount(true, "20");
        assertEquals("Discount ($)", text(R.id.add_inv_discount_title));
        // 20 of 200 is a tenth, so the taxable 40 becomes 36 and 10% tax gives 3.60; the total is
        // 200 − 20 + 3.60 = 183.60.
        assertEquals("$3.60", text(3000));
        assertEquals("$183.60", text(R.id.invoice_grand_total_label));

        // edit the picked row: two widgets
        click(4000);
        type(R.id.add_inv_item_quantity, "2");
        // The line total updates while typing: 2 × 40 = 80.
        assertEquals("$80.00", text(R.id.invoice_item_total_value));
        click(R.id.save_invoice_item_button);
        // 80 + 160 = 240.
        assertEquals("$240.00", text(R.id.invoice_subtotal_label));

        // long press deletes a row after confirming
        activity.findViewById(4001).performLongClick();
        // The long press asks for confirmation; the positive button deletes the row.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("$80.00", text(R.id.invoice_subtotal_label));
        // The deleted row's view is removed from the editor.
        assertNull(activity.findViewById(4001));

        click(R.id.save_invoice_button);
        assertEquals("1", queryString("SELECT count(*) FROM invoice_items"));
        // The remaining row links to the seeded item, the first row in items.
        assertEquals("1", queryString("SELECT ii_ItemID FROM invoice_items"));
        // The amount-type invoice discount is stored as type 1.
        assertEquals("1", queryString("SELECT inv_DiscountType FROM Invoice"));
    }

    @Test
    public void clientIsAddedPickedAndItsInvoicesOpenFromTheClientsTab() {
        startApp();
        click(R.id.add_invoice_button);
        click(R.id.invoice_client_picker_layout);
        assertTrue(topScreen() instanceof ClientFragment);

        click(R.id.simple_list_add_button);
        AlertDialog form = latestDialog();
        ((TextView) form.findViewById(R.id.client_name_text)).setText("Acme Ltd");
        ((TextView) form.findViewById(R.id.client_email_text)).setText("not-an-email");
        // With an invalid email, saving leaves the form open and puts an error on the email field.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertNotNull(((TextView) form.findViewById(R.id.client_email_text)).getError());
        ((TextView) form.findViewById(R.id.client_email_text)).setText("billing@acme.test");
        ((TextView) form.findViewById(R.id.client_address1_text)).setText("1 Main St");
        // With a valid email, saving closes the form and the list shows the new client.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(form.isShowing());
        ListView clients = activity.findViewById(R.id.simple_list_view);
        assertEquals(1, clients.getCount());

        // Tapping the client carries it back into the editor.
        clients.performItemClick(null, 0, 0);
        idle();
        assertEquals("Acme Ltd", text(R.id.invoice_client_name_text_view));
        addItem("Consulting", "300", "1", "", false, false, false);
        click(R.id.save_invoice_button);
        assertEquals("Acme Ltd", ((TextView) ((ListView) activity.findViewById(R.id.invoice_list_view)).getAdapter()
                .getView(0, null, null).findViewById(R.id.row_client_name)).getText().toString());

        // The company name is changed after saving; the client's invoice screen shows the current
        // business row.
        db().execSQL("UPDATE business SET bus_CompanyName='Jones Plumbing'");
        selectTab(MainActivity.TAB_CLIENTS);
        ((ListView) activity.findViewById(R.id.simple_list_view)).performItemClick(null, 0, 0);
        idle();
        // Tapping a client in the Clients tab opens a choice dialog; option 0 opens that client's
        // invoices.
        android.app.Dialog choice = ShadowDialog.getLatestDialog();
        ((AlertDialog) choice).getListView().performItemClick(null, 0, 0);
        idle();
        InvoiceFragment clientInvoices = (InvoiceFragment) topScreen();
        // "1" is the id of the only client.
        assertEquals("1", clientInvoices.clientID);
        assertEquals("Acme Ltd Invoices", text(R.id.client_name_text_view));
        assertEquals("Jones Plumbing", text(R.id.company_name_text_view));
        assertEquals(1, ((ListView) activity.findViewById(R.id.invoice_list_view)).getCount());
    }

    @Test
    public void dueDateNotesCompanyAndSignatureAreKeptWithTheInvoice() {
        startApp();
        // A second active business gives the company spinner two entries.
        db().execSQL("INSERT INTO business (bus_CompanyName, bus_Status) VALUES ('Second Co', 1)");
        click(R.id.add_invoice_button);
        // Taken when the editor opens, as the base for the 30-day check.
        Date invoiceDate = new Date();

        click(R.id.invoice_due_date_picker_layout);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.due_date_select_list_view);
        assertEquals("No due date", options.getAdapter().getItem(0));
        options.performItemClick(null, 1, 1);
        assertEquals("Due on receipt", text(R.id.invoice_due_date_label));
        click(R.id.invoice_due_date_picker_layout);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.due_date_select_list_view)).performItemClick(null, 4, 4);
        assertEquals(com.jallazo.android.invoice.common.CommonLib.getDisplayStringFromDate(
                com.jallazo.android.invoice.common.CommonLib.addDaysToDate(invoiceDate, 30)), text(R.id.invoice_due_date_label));
        click(R.id.invoice_due_date_picker_layout);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.due_date_select_list_view)).performItemClick(null, 7, 7);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, Calendar.MARCH, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mar 15, 2027", text(R.id.invoice_due_date_label));

        ((Spinner) activity.findViewById(R.id.select_company_spinner)).setSelection(1);
        idle();

        click(R.id.invoice_signature_picker_layout);
        FrameLayout pad = activity.findViewById(R.id.signature_pad_container);
        // The drawing surface is the pad container's first child; a down, move, up sequence draws
        // one stroke.
        View drawing = pad.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        click(R.id.signature_save_button);
        assertTrue(topScreen() instanceof AddInvoiceFragment);

        addItem("Fix", "75", "1", "", false, false, false);
        click(R.id.save_invoice_button);
        assertEquals("2027-03-15", queryString("SELECT inv_DueDate FROM Invoice"));
        // A custom date is stored with due date type -2.
        assertEquals("-2", queryString("SELECT inv_DueDateType FROM Invoice"));
        assertEquals("2", queryString("SELECT inv_CompanyID FROM Invoice"));
        // The default notes text is saved even though it was never typed.
        assertEquals("Thank you for your business.", queryString("SELECT inv_Notes FROM Invoice"));
        assertTrue(queryString("SELECT sign_Data FROM invoice_signature").length() > 0);

        // clearing the signature deletes it when the invoice is saved again
        ((ListView) activity.findViewById(R.id.invoice_list_view)).performItemClick(null, 0, 0);
        idle();
        click(R.id.invoice_signature_picker_layout);
        // Clear then Save leaves the editor with no signature.
        click(R.id.signature_clear_button);
        click(R.id.signature_save_button);
        click(R.id.save_invoice_button);
        assertEquals("0", queryString("SELECT count(*) FROM invoice_signature"));
    }

    @Test
    public void paymentListAddsEditsAndDeletesPayments() {
        startApp();
        click(R.id.add_invoice_button);
        addItem("Audit", "300", "1", "", false, false, false);
        // First payment: 100 of a 300 total.
        click(R.id.invoice_payment_picker_layout);
        type(R.id.payment_amount_text, "100");
        click(R.id.payment_save_button);
        click(R.id.save_invoice_button);

        ((ListView) activity.findViewById(R.id.invoice_list_view)).performItemClick(null, 0, 0);
        idle();
        click(R.id.invoice_payment_picker_layout);
        // With a payment already saved, the payment picker opens the payment list instead of the
        // form.
        assertTrue(topScreen() instanceof PaymentListFragment);
        ListView payments = activity.findViewById(R.id.simple_list_view);
        assertEquals(1, payments.getCount());

        // add: the balance is the default amount
        click(R.id.simple_list_add_button);
        // The form is prefilled with the balance, 300 − 100 = 200.
        assertEquals("200", text(R.id.payment_amount_text));
        type(R.id.payment_amount_text, "50");
        click(R.id.payment_save_button);
        // The list view is looked up again after each save instead of reusing the old reference.
        payments = activity.findViewById(R.id.simple_list_view);
        assertEquals(2, payments.getCount());

        // edit the second, delete the saved first
        payments.performItemClick(null, 1, 1);
        idle();
        type(R.id.payment_amount_text, "75");
        click(R.id.payment_save_button);
        payments = activity.findViewById(R.id.simple_list_view);
        // The long-click listener is called directly with position 0, the first saved payment of
        // 100.
        payments.getOnItemLongClickListener().onItemLongClick(payments, null, 0, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.simple_list_view)).getCount());

        activity.onBackPressed();
        idle();
        // Only the edited payment of 75 remains: 300 − 75 = 225.
        assertEquals("$75.00", text(R.id.invoice_payment_label));
        assertEquals("$225.00", text(R.id.invoice_balance_due_label));
        click(R.id.save_invoice_button);
        assertEquals("1", queryString("SELECT count(*) FROM payments"));
        assertEquals("75", queryString("SELECT pay_Amount FROM payments"));
        // inv_TotalPaid follows the payments that remain.
        assertEquals("75", queryString("SELECT inv_TotalPaid FROM Invoice"));
    }

    @Test
    public void previewShowsTheThemedHtmlAndEmailFromItSendsThePdf() throws Exception {
        startApp();
        // The company name set here appears in the generated HTML.
        db().execSQL("UPDATE business SET bus_CompanyName='Jones Plumbing', bus_CompanyEmail='jones@plumb.test'");
        click(R.id.add_invoice_button);
        addItem("Pipe", "12.5", "4", "", false, false, false);

        click(R.id.invoice_preview_button);
        assertTrue(topScreen() instanceof InvoicePreview);
        File html = InvoiceLib.fetchPreviewHTMLFilePath(activity);
        assertEquals("file:///" + html.getAbsolutePath(),
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.preview_web_view)).getLastLoadedUrl());
        String content = new String(Files.readAllBytes(html.toPath()));
        assertTrue(content.contains("<h1>Invoice</h1>"));
        assertTrue(content.contains("No: INV001"));
        assertTrue(content.contains("Jones Plumbing"));
        assertTrue(content.contains("<td>$12.50</td>"));
        // 12.5 × 4 = 50.
        assertTrue(content.contains("$50.00"));
        assertTrue(content.contains("#1E5AA8"));                // style1.css
        assertFalse(java.util.regex.Pattern.compile("#[A-Z_]+#").matcher(content).find()); // every placeholder filled or dropped
        assertFalse(content.contains("Discount"));              // empty blocks are removed
        assertFalse(content.contains("Bill To</div><div"));     // no client

        // Email from the preview comes back to the editor, which writes the PDF and sends it
        click(R.id.preview_email_button);
        assertTrue(topScreen() instanceof AddInvoiceFragment);
        // The editor prints through its hidden WebView; finishLoading ends that load so the PDF
        // gets written.
        android.webkit.WebView hidden = findWebView(activity.findViewById(R.id.root_linear_layout));
        PrintingWebViewShadow.finishLoading(hidden);
        idle();
        // The PDF is named after the invoice number and written in the preview folder.
        File pdf = new File(new File(activity.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME), "INV001.pdf");
        assertEquals(PrintingWebViewShadow.DOCUMENT, new String(Files.readAllBytes(pdf.toPath())));
        // The started activity is a chooser; the email intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Invoice INV001", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The PDF is shared through the app's FileProvider authority, not as a file path.
        assertEquals(Uri.parse("content://com.jallazo.android.invoice.fileprovider/preview/INV001.pdf"),
                email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void smsCarriesTheTotalsShareSendsThePdfAndThemesNeedASubscriptionBeyondTheFirst() {
        startApp();
        click(R.id.add_invoice_button);
        addItem("Pipe", "12.5", "4", "", false, false, false);
        // Registers an SMS app for ACTION_SENDTO with smsto:, so the editor finds one to start.
        android.content.pm.ResolveInfo sms = new android.content.pm.ResolveInfo();
        sms.activityInfo = new android.content.pm.ActivityInfo();
        sms.activityInfo.packageName = "messages";
        sms.activityInfo.name = "messages.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);

        click(R.id.sms_invoice_button);
        // The hidden WebView's load is finished before the SMS intent is read.
        PrintingWebViewShadow.finishLoading(findWebView(activity.findViewById(R.id.root_linear_layout)));
        idle();
        // The sms_body extra holds the text as lines ending in a newline.
        String body = shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(body.startsWith("Invoice No: INV001\n"));
        assertTrue(body.contains("Total: $50.00\n"));
        assertTrue(body.contains("Balance Due: $50.00\n"));

        click(R.id.change_theme_button);
        assertTrue(topScreen() instanceof SetInvoiceThemeNew);
        ((ListView) activity.findViewById(R.id.simple_list_view)).performItemClick(null, 1, 1);
        idle();
        assertTrue(topScreen() instanceof SetSubscription);
        // Billing now answers paid; buying the annual plan and going back returns to the theme
        // list.
        billing.StoreBilling.answerPaidForTest(true);
        click(R.id.subscription_annual_button);
        activity.onBackPressed();
        idle();
        ((ListView) activity.findViewById(R.id.simple_list_view)).performItemClick(null, 2, 2);
        idle();
        assertTrue(topScreen() instanceof AddInvoiceFragment);
        click(R.id.invoice_preview_button);
        String content = readPreview();
        assertTrue(content.contains("dotted"));                 // style3.css
        assertTrue(content.indexOf("<h1>") < content.indexOf("class=\"company\"")); // index3: title first
    }

    private String readPreview() {
        // An IOException is rethrown as an AssertionError, so callers need no throws clause.
        try {
            return new String(Files.readAllBytes(InvoiceLib.fetchPreviewHTMLFilePath(activity).toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The hidden WebView that AddInvoiceFragment adds last to its root layout. */
    private static android.webkit.WebView findWebView(View root) {
        // Picks the last WebView in layout order under root.
        java.util.List<android.webkit.WebView> webViews = viewsOf(root, android.webkit.WebView.class);
        return webViews.get(webViews.size() - 1);
    }
}
