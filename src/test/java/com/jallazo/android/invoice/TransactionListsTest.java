/*
 * Robolectric tests for the invoice and estimate list screens and the query behind them. They save
 * transactions through the editor or insert rows directly, then read rows back by asking the list
 * adapter for views. They also drive the sort dialog, open a row and return from it, and run
 * long-press actions on the lists. A final test calls InvoiceLib.fetchTransactionsWithType
 * directly with each filter, pinning down which rows it returns and in what order.
 */
package com.jallazo.android.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Lists.EstimateFragment;
import com.jallazo.android.invoice.Lists.InvoiceFragment;
import com.jallazo.android.invoice.Settings.SetSubscription;
import com.jallazo.android.invoice.common.InvoiceLib;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionListsTest extends AppTestCase {

    /**
     * Looked up on each call rather than kept, so it returns whatever list view the activity holds
     * after navigation.
     */
    private ListView invoiceList() {
        return activity.findViewById(R.id.invoice_list_view);
    }

    /**
     * Builds the row through the adapter's getView with no recycled view, so it reads the bound
     * text for any position, even one not laid out on screen.
     */
    private String rowText(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /**
     * The sort dialog's view is a row of two NumberPickers: the first picks the field, the second
     * the order, where these tests use 1 for ascending and SORT_ORDER_DESC for descending. The
     * choice applies only when the positive button is pressed.
     */
    private void pickSort(int field, int order) {
        shadowOf(activity).clickMenuItem(R.id.action_sort_invoice);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout columns = (LinearLayout) shadowOf(picker).getView();
        ((NumberPicker) columns.getChildAt(0)).setValue(field);
        ((NumberPicker) columns.getChildAt(1)).setValue(order);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens row 20 of a scrolled list and comes back: the list shows that row, with no drawing offset. */
    private void openRow20AndComeBack(int listId) {
        ListView list = activity.findViewById(listId);
        // The list needs at least 21 rows; setSelection scrolls row 20 into view before it is
        // clicked.
        list.setSelection(20);
        idle();
        list.performItemClick(null, 20, 20);
        idle();
        assertTrue(topScreen() instanceof AddInvoiceFragment);
        activity.onBackPressed();
        idle();
        // Found again after going back, so the checks read the list now shown: row 20 must still
        // be visible and the list must have no leftover scroll offset.
        list = activity.findViewById(listId);
        assertEquals(0, list.getScrollY());
        assertTrue(list.getFirstVisiblePosition() <= 20 && list.getLastVisiblePosition() >= 20);
    }

    @Test
    public void savedInvoicesAreListedAndTheOpenPaidControlRefetches() {
        startApp();
        String unpaid = saveThroughEditor(R.id.add_invoice_button, "Design work", "120", false);
        String paid = saveThroughEditor(R.id.add_invoice_button, "Hosting", "30", true);
        assertEquals("INV001", unpaid);
        assertEquals("INV002", paid);
        assertTrue(topScreen() instanceof InvoiceFragment);

        // Only unpaid INV001 is on the open tab; with no client picked, the name column shows the
        // no-client text, and the status column shows the balance due, here the full $120.00.
        assertEquals(1, invoiceList().getCount());
        assertEquals(Constants.NO_CLIENT_NAME_TEXT, rowText(invoiceList(), 0, R.id.row_client_name));
        assertEquals("INV001", rowText(invoiceList(), 0, R.id.row_number));
        assertEquals("$120.00", rowText(invoiceList(), 0, R.id.row_total));
        assertEquals("$120.00", rowText(invoiceList(), 0, R.id.row_status));

        RadioButton paidTab = activity.getSupportActionBar().getCustomView().findViewById(R.id.paid_invoices_tab);
        // Checking the paid tab in the action bar refetches, leaving only INV002, whose status
        // reads Paid.
        paidTab.setChecked(true);
        idle();
        assertEquals(1, invoiceList().getCount());
        assertEquals("INV002", rowText(invoiceList(), 0, R.id.row_number));
        assertEquals("Paid", rowText(invoiceList(), 0, R.id.row_status));
    }

    @Test
    public void sortPickerReordersByNumberOrDateBothWays() {
        startApp();
        // Dates are out of number order: INV001 is latest, INV002 earliest, INV003 between. So a
        // number sort and a date sort give different first rows.
        insertInvoice("INV001", "2026-03-01", 10, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        insertInvoice("INV002", "2026-01-01", 10, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        insertInvoice("INV003", "2026-02-01", 10, 0, Constants.TRANS_TYPE_INVOICE, "", 0);

        pickSort(Constants.SORT_FIELD_INVOICE_NUMBER, 1); // ascending
        assertEquals("INV001", rowText(invoiceList(), 0, R.id.row_number));
        pickSort(Constants.SORT_FIELD_INVOICE_DATE, Constants.SORT_ORDER_DESC);
        assertEquals("INV001", rowText(invoiceList(), 0, R.id.row_number));
        assertEquals("INV003", rowText(invoiceList(), 1, R.id.row_number));
        pickSort(Constants.SORT_FIELD_INVOICE_DATE, 1);
        assertEquals("INV002", rowText(invoiceList(), 0, R.id.row_number));
    }

    @Test
    public void tappingARowOpensThatInvoiceInTheEditor() {
        startApp();
        saveThroughEditor(R.id.add_invoice_button, "Design work", "120", false);
        invoiceList().performItemClick(null, 0, 0);
        idle();
        assertTrue(topScreen() instanceof AddInvoiceFragment);
        assertEquals("Edit Invoice", activity.getSupportActionBar().getTitle());
        assertEquals("INV001", text(R.id.add_inv_text_invoice_no));
        assertEquals("$120.00", text(R.id.invoice_grand_total_label));

        // INV002 to INV030 are inserted while the editor is open, giving 30 rows once the list
        // shows again, enough for row 20.
        for (int i = 2; i <= 30; i++) {
            insertInvoice(String.format("INV%03d", i), "2026-01-01", 10, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        }
        activity.onBackPressed();
        idle();
        openRow20AndComeBack(R.id.invoice_list_view);
    }

    @Test
    public void addOpensSubscriptionOnceTheFreeLimitIsReachedAndTheBannerOpensItToo() {
        startApp();
        // The upgrade banner opens the subscription screen even with no invoices saved.
        click(R.id.upgrade_now_button);
        assertTrue(topScreen() instanceof SetSubscription);
        activity.onBackPressed();
        idle();

        for (int i = 0; i < Constants.MAX_ALLOWED_INVOICES_FOR_FREE; i++) {
            insertInvoice("INV" + i, "2026-01-01", 10, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        }
        // With exactly the free limit of invoices stored, add opens the subscription screen
        // instead of the editor.
        click(R.id.add_invoice_button);
        assertTrue(topScreen() instanceof SetSubscription);
    }

    @Test
    public void longPressDeletesArchivesOnlyPaidInvoicesAndDuplicates() {
        startApp();
        // Saves INV001 unpaid at 120, INV002 paid at 30 and INV003 unpaid at 50; the open tab
        // lists INV003 and INV001, the paid tab INV002.
        saveThroughEditor(R.id.add_invoice_button, "Design work", "120", false);
        saveThroughEditor(R.id.add_invoice_button, "Hosting", "30", true);
        saveThroughEditor(R.id.add_invoice_button, "Support", "50", false);
        InvoiceFragment invoices = (InvoiceFragment) topScreen();

        // archiving with a balance due is refused
        contextAction(invoices, R.id.invoice_list_view, 0, R.id.action_archive_invoice);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", queryString("SELECT inv_Archived FROM Invoice WHERE inv_Number='INV001'"));

        // delete, after confirming
        contextAction(invoices, R.id.invoice_list_view, 1, R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Delete keeps INV001 in the table with inv_Status 9 and drops it from the open list.
        assertEquals("9", queryString("SELECT inv_Status FROM Invoice WHERE inv_Number='INV001'"));
        assertEquals(1, invoiceList().getCount());

        // duplicate: a new open invoice with the next number
        contextAction(invoices, R.id.invoice_list_view, 0, R.id.action_duplicate_invoice);
        assertEquals("Duplicate invoice created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(2, invoiceList().getCount());
        // The copy of INV003 takes INV004, after the highest number used although INV001 was
        // deleted; it lists first and keeps the item total of 50.
        assertEquals("INV004", rowText(invoiceList(), 0, R.id.row_number));
        assertEquals("50", queryString("SELECT ii_ItemTotal FROM invoice_items WHERE ii_InvoiceID=(SELECT inv_ID FROM Invoice WHERE inv_Number='INV004')"));

        // the paid one archives, leaves the list and shows under Settings > Archived invoices
        ((RadioButton) activity.getSupportActionBar().getCustomView().findViewById(R.id.paid_invoices_tab)).setChecked(true);
        idle();
        // INV002 has nothing due, so archiving it succeeds and the paid tab empties.
        contextAction(invoices, R.id.invoice_list_view, 0, R.id.action_archive_invoice);
        assertEquals(0, invoiceList().getCount());
        selectTab(MainActivity.TAB_SETTINGS);
        click(R.id.archive_invoices_layout);
        InvoiceFragment archived = (InvoiceFragment) topScreen();
        assertEquals("Archived Invoices", activity.getSupportActionBar().getTitle());
        assertEquals(1, invoiceList().getCount());
        assertEquals("INV002", rowText(invoiceList(), 0, R.id.row_number));
        // The same action on the Archived Invoices screen unarchives: the flag returns to 0 and
        // the row leaves that list.
        contextAction(archived, R.id.invoice_list_view, 0, R.id.action_archive_invoice);
        assertEquals("0", queryString("SELECT inv_Archived FROM Invoice WHERE inv_Number='INV002'"));
        assertEquals(0, invoiceList().getCount());
    }

    @Test
    public void estimatesAreListedSortedOpenedDeletedAndConvertedToInvoices() {
        startApp();
        selectTab(MainActivity.TAB_ESTIMATES);
        assertEquals("EST001", saveThroughEditor(R.id.add_estimate_button, "Survey", "80", false));
        assertEquals("EST002", saveThroughEditor(R.id.add_estimate_button, "Repair", "200", false));
        ListView estimates = activity.findViewById(R.id.estimate_list_view);
        assertEquals(2, estimates.getCount());
        // Estimates number separately from invoices; the default order lists EST002 first, and
        // estimate rows hide the status column.
        assertEquals("EST002", rowText(estimates, 0, R.id.row_number));
        assertEquals(View.GONE, estimates.getAdapter().getView(0, null, estimates).findViewById(R.id.row_status).getVisibility());

        pickSort(Constants.SORT_FIELD_ESTIMATE_NUMBER, 1);
        assertEquals("EST001", rowText(estimates, 0, R.id.row_number));

        estimates.performItemClick(null, 0, 0);
        idle();
        assertEquals("Edit Estimate", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.invoice_payment_picker_layout).getVisibility());
        activity.onBackPressed();
        idle();

        EstimateFragment estimateFragment = (EstimateFragment) topScreen();
        estimates = activity.findViewById(R.id.estimate_list_view);
        // After the ascending sort, row 0 is EST001, so deleting it leaves only EST002.
        contextAction(estimateFragment, R.id.estimate_list_view, 0, R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, estimates.getCount());

        // Estimates share the Invoice table, so this gives the estimate due terms; the converted
        // invoice must come out with due type -1 and an empty due date.
        db().execSQL("UPDATE Invoice SET inv_DueDateType=30, inv_DueDate='2026-01-31'");
        contextAction(estimateFragment, R.id.estimate_list_view, 0, R.id.action_convert_to_invoice);
        assertEquals("Estimate converted to invoice", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", queryString("SELECT inv_DueDateType FROM Invoice WHERE inv_Type=?", "" + Constants.TRANS_TYPE_INVOICE));
        assertEquals("", queryString("SELECT inv_DueDate FROM Invoice WHERE inv_Type=?", "" + Constants.TRANS_TYPE_INVOICE));
        selectTab(MainActivity.TAB_INVOICES);
        assertEquals(1, invoiceList().getCount());
        // The converted estimate becomes INV001, keeping EST002's $200.00 total.
        assertEquals("INV001", rowText(invoiceList(), 0, R.id.row_number));
        assertEquals("$200.00", rowText(invoiceList(), 0, R.id.row_total));

        for (int i = 3; i <= 32; i++) {
            insertInvoice(String.format("EST%03d", i), "2026-01-01", 10, 0, Constants.TRANS_TYPE_ESTIMATE, "", 0);
        }
        selectTab(MainActivity.TAB_ESTIMATES);
        openRow20AndComeBack(R.id.estimate_list_view);
    }

    @Test
    public void fetchTransactionsFiltersArchivedPaidStateClientCompanyAndSorts() {
        startApp();
        // INV001 is open, INV002 fully paid, INV003 partly paid and moved to company 2, and INV004
        // paid with a last argument of 1. The fourth and fifth fetch arguments filter by client
        // and company, and an empty string leaves that filter off.
        insertInvoice("INV001", "2026-01-05", 100, 0, Constants.TRANS_TYPE_INVOICE, "7", 0);
        insertInvoice("INV002", "2026-01-01", 100, 100, Constants.TRANS_TYPE_INVOICE, "7", 0);
        insertInvoice("INV003", "2026-01-03", 100, 40, Constants.TRANS_TYPE_INVOICE, "8", 0);
        insertInvoice("INV004", "2026-01-02", 100, 100, Constants.TRANS_TYPE_INVOICE, "7", 1);
        insertInvoice("EST001", "2026-01-04", 100, 0, Constants.TRANS_TYPE_ESTIMATE, "7", 0);
        db().execSQL("UPDATE Invoice SET inv_CompanyID=2 WHERE inv_Number='INV003'");

        // Open by number descending: INV003 still has 60 due, so it counts as open; INV004 shows
        // in neither the open nor the paid list.
        assertEquals("[INV003, INV001]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE,
                Constants.TRANS_STATUS_OPEN, "", "", "", false, Constants.SORT_FIELD_INVOICE_NUMBER, Constants.SORT_ORDER_DESC, activity)));
        assertEquals("[INV002]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE,
                Constants.TRANS_STATUS_PAID, "", "", "", false, Constants.SORT_FIELD_INVOICE_NUMBER, Constants.SORT_ORDER_DESC, activity)));
        // archived rows come whatever the paid state
        assertEquals("[INV004]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE,
                Constants.TRANS_STATUS_OPEN, "", "", "", true, Constants.SORT_FIELD_INVOICE_NUMBER, Constants.SORT_ORDER_DESC, activity)));
        // Client 7 in company 1 leaves INV001, since INV002 is paid.
        assertEquals("[INV001]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE,
                Constants.TRANS_STATUS_OPEN, "", "7", "1", false, Constants.SORT_FIELD_INVOICE_NUMBER, Constants.SORT_ORDER_DESC, activity)));
        assertEquals("[INV003]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE,
                Constants.TRANS_STATUS_OPEN, "", "", "2", false, Constants.SORT_FIELD_INVOICE_DATE, 1, activity)));
        // Ascending by date puts INV003 before INV001, whose date is later.
        assertEquals("[INV003, INV001]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE,
                Constants.TRANS_STATUS_OPEN, "", "", "", false, Constants.SORT_FIELD_INVOICE_DATE, 1, activity)));
        // estimates ignore the paid state
        assertEquals("[EST001]", numbers(InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_ESTIMATE,
                Constants.TRANS_STATUS_PAID, "", "", "", false, Constants.SORT_FIELD_INVOICE_NUMBER, Constants.SORT_ORDER_DESC, activity)));
    }

    /**
     * Reduces fetched rows to their numbers in fetch order; ArrayList's toString gives the
     * "[INV003, INV001]" form the assertions compare.
     */
    private static String numbers(ArrayList<HashMap> rows) {
        ArrayList<Object> numbers = new ArrayList<>();
        for (HashMap row : rows) {
            numbers.add(row.get(DatabaseFields.INVOICE_NUMBER));
        }
        return numbers.toString();
    }
}
