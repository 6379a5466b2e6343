/*
 * Robolectric tests for client statements. The first test drives the whole flow: from the client
 * list, through the statement form with its date check and include-paid switch, to the generated
 * HTML and the emailed PDF. The second checks that paid invoices are left out by default. The
 * third checks the aging totals straight from InvoiceLib. Invoice dates are set relative to today,
 * so each invoice lands in the same overdue bucket on any run day.
 */
package com.jallazo.android.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.InvoiceLib;
import com.jallazo.android.invoice.statement.CreateStatementFragment;
import com.jallazo.android.invoice.statement.PreviewStatementFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The shadow replaces WebView printing, so the PDF written on email holds exactly
 * PrintingWebViewShadow.DOCUMENT, which the first test compares against.
 */
@Config(shadows = PrintingWebViewShadow.class)
public class StatementTest extends AppTestCase {

    /**
     * Returns the day that many days before now, in the database date format; a negative count
     * gives a future date.
     */
    private static String daysAgo(int days) {
        return CommonLib.databaseFormatStringFromDate(CommonLib.addDaysToDate(new Date(), -days));
    }

    /** An invoice of client 1, company 1; dueDaysAgo null means no due date. */
    private void invoice(String number, int dateDaysAgo, Integer dueDaysAgo, double total, double paid) {
        insertInvoice(number, daysAgo(dateDaysAgo), total, paid, Constants.TRANS_TYPE_INVOICE, "1", 0);
        if (dueDaysAgo != null) {
            // Stores an explicit due date, so an invoice with dueDaysAgo 40 is 40 days past due;
            // without this update it keeps the due settings insertInvoice gives it, which these
            // tests treat as no due date.
            db().execSQL("UPDATE Invoice SET inv_DueDateType=10, inv_DueDate=? WHERE inv_Number=?", new Object[]{daysAgo(dueDaysAgo), number});
        }
    }

    /**
     * The tests use client "1" for this row, the id it is expected to get as the first client in
     * the fresh table.
     */
    private void setUpClient() {
        db().execSQL("UPDATE business SET bus_CompanyName='Jones Plumbing', bus_CompanyEmail='jones@plumb.test'");
        db().execSQL("INSERT INTO clients (client_Name, client_Email, client_Phone) VALUES ('Acme Ltd', 'ap@acme.test', '555 0199')");
    }

    /**
     * Reads the HTML file the create button writes, so it only gives a result after a statement
     * has been created.
     */
    private String statementHtml() throws Exception {
        return new String(Files.readAllBytes(InvoiceLib.fetchStatementHTMLFilePath(activity).toPath()));
    }

    @Test
    public void statementForAClientListsItsInvoicesWithAgingAndIsEmailed() throws Exception {
        startApp();
        setUpClient();
        invoice("INV001", 10, null, 100, 100);   // paid
        invoice("INV002", 50, 40, 200, 50);      // overdue by 40 days
        invoice("INV003", 5, null, 80, 0);       // no due date
        invoice("INV004", 120, null, 60, 0);     // before the period

        // Tapping client row 0 opens an options dialog; item 1 of its list leads to the statement
        // form, as the next assertion checks.
        selectTab(MainActivity.TAB_CLIENTS);
        ((ListView) activity.findViewById(R.id.simple_list_view)).performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(topScreen() instanceof CreateStatementFragment);
        assertEquals("Acme Ltd", text(R.id.client_name_value));
        assertEquals("Jones Plumbing", text(R.id.company_name_value));

        // a From date after the To date is refused
        click(R.id.from_date_picker_layout);
        // From is set to tomorrow, later than the form's To date, so Create must show the error
        // and stay on the form.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.stmt_create_statement_button);
        assertEquals("Statement From date cannot be greater than To date.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(topScreen() instanceof CreateStatementFragment);
        click(R.id.from_date_picker_layout);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // From 90 days ago takes in the invoices 5, 10 and 50 days old but not INV004 at 120 days.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, -90);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();

        click(R.id.include_paid_invoice_layout);   // the row toggles the switch
        assertTrue(((SwitchCompat) activity.findViewById(R.id.includePaidInvoicesSwitch)).isChecked());
        click(R.id.stmt_create_statement_button);
        assertTrue(topScreen() instanceof PreviewStatementFragment);

        String html = statementHtml();
        // Rows come oldest invoice date first: INV002 (50 days), INV001 (10), INV003 (5); paid
        // INV001 is listed only because include paid is on.
        assertTrue(html.indexOf("INV002") < html.indexOf("INV001") && html.indexOf("INV001") < html.indexOf("INV003"));
        assertFalse(html.contains("INV004"));
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts the marker;
        // only INV002, 40 days past due, carries it.
        assertEquals(1, html.split("class=\"overdue\"", -1).length - 1);
        // Totals: 100 + 200 + 80 = 380 billed, 100 + 50 + 0 = 150 paid, 380 - 150 = 230 due.
        assertTrue(html.contains("<td>$380.00</td><td>$150.00</td><td>$230.00</td>"));
        // Aging row: INV003's 80 has no due date, so it is current; INV002's 150 balance at 40
        // days past due falls in the 31 to 60 column; paid INV001 adds nothing.
        assertTrue(html.contains("<td>$80.00</td><td>$0.00</td><td>$150.00</td><td>$0.00</td><td>$0.00</td>"));
        assertTrue(html.contains("555 0199"));
        assertFalse(html.contains("#COMPANY_PHONE_VALUE#"));       // empty company phone: block dropped
        assertFalse(html.contains("Business No"));
        assertTrue(html.contains("#1E5AA8"));                       // statement.css

        click(R.id.preview_email_button);
        File pdf = new File(new File(activity.getFilesDir(), Constants.INV_PREVIEW_FOLDER_NAME), "statement.pdf");
        assertEquals(PrintingWebViewShadow.DOCUMENT, new String(Files.readAllBytes(pdf.toPath())));
        // The started activity carries the email in its EXTRA_INTENT; the PDF is attached through
        // the file provider URI, not a file path.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ap@acme.test", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Statement from Jones Plumbing", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("content://com.jallazo.android.invoice.fileprovider/preview/statement.pdf",
                email.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void withoutIncludePaidOnlyInvoicesWithABalanceAreListed() throws Exception {
        startApp();
        setUpClient();
        invoice("INV001", 10, null, 100, 100);
        invoice("INV002", 20, null, 70, 20);
        // The form is built directly with ids, skipping the client list; with include paid left
        // off, fully paid INV001 is dropped while INV002 shows 70 billed, 20 paid, 50 due.
        CreateStatementFragment statement = new CreateStatementFragment();
        statement.clientID = "1";
        statement.companyID = "1";
        statement.clientName = "Acme Ltd";
        statement.companyName = "Jones Plumbing";
        push(statement);
        click(R.id.stmt_create_statement_button);
        String html = statementHtml();
        assertFalse(html.contains("INV001"));
        assertTrue(html.contains("<td>$70.00</td><td>$20.00</td><td>$50.00</td>"));
    }

    @Test
    public void dueAndBalanceBucketsSplitAt30_60And90DaysOverdue() {
        startApp();
        setUpClient();
        invoice("D30", 40, 30, 1, 0);
        invoice("D31", 40, 31, 2, 0);
        invoice("D60", 70, 60, 4, 0);
        invoice("D61", 70, 61, 8, 0);
        invoice("D90", 100, 90, 16, 0);
        invoice("D91", 100, 91, 32, 0);
        invoice("NODUE", 5, null, 64, 0);
        invoice("PAID", 5, 40, 500, 500);
        invoice("PART", 5, 0, 228, 100);    // due today: current

        // By days overdue, D30 alone makes 1-30 ($1), D31 and D60 give 2 + 4 = 6, D61 and D90 give
        // 8 + 16 = 24, and D91 alone gives 32, so each bucket includes its upper bound. Overdue is
        // 1 + 6 + 24 + 32 = 63. Current is NODUE's 64 plus PART's 228 - 100 = 128, making 192 over
        // two invoices. PAID adds nothing despite being 40 days past due, and the balance is 63 +
        // 192 = 255.
        HashMap<String, String> info = InvoiceLib.fetchDueAndBalanceInfoForClient("1", "1", activity);
        assertEquals("$1.00", info.get(InvoiceKeys.KEY_ONE_THIRTY_DUE_AMOUNT));
        assertEquals("1", info.get(InvoiceKeys.KEY_ONE_THIRTY_DUE_COUNT));
        assertEquals("$6.00", info.get(InvoiceKeys.KEY_THIRTY_SIXTY_DUE_AMOUNT));
        assertEquals("2", info.get(InvoiceKeys.KEY_THIRTY_SIXTY_DUE_COUNT));
        assertEquals("$24.00", info.get(InvoiceKeys.KEY_SIXTY_NINETY_DUE_AMOUNT));
        assertEquals("$32.00", info.get(InvoiceKeys.KEY_NINETY_PLUS_DUE_AMOUNT));
        assertEquals("$63.00", info.get(InvoiceKeys.KEY_OVERDUE_AMOUNT));
        assertEquals("$192.00", info.get(InvoiceKeys.KEY_CURRENT_DUE_AMOUNT));
        assertEquals("2", info.get(InvoiceKeys.KEY_CURRENT_DUE_COUNT));
        assertEquals("$255.00", info.get(InvoiceKeys.KEY_BALANCE_AMOUNT));
    }
}
