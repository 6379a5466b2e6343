/*
 * Robolectric tests for the Settings tab's screens. Each starts the app, opens one settings row,
 * and checks both the screen and the rows it writes to the settings, business and taxes tables.
 * Several screens are read through one shared list view, reached with simpleList, and tapRow
 * clicks its rows by position. Some tests then return to the Invoices tab to show that a setting
 * reaches new invoices, their previews or the list totals. OneContactProvider answers contact
 * queries so the contact import can be driven end to end, and the subscription test switches
 * billing.StoreBilling to a paid answer.
 */
package com.jallazo.android.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Settings.BusinessDetails;
import com.jallazo.android.invoice.Settings.SetSubscription;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.InvoiceLib;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Map;

public class SettingsScreensTest extends AppTestCase {

    /**
     * The currency, company, theme and tax screens in these tests are all read through this one
     * view id, so it is looked up again each time the screen changes.
     */
    private ListView simpleList() {
        return activity.findViewById(R.id.simple_list_view);
    }

    private void openSetting(int rowId) {
        selectTab(MainActivity.TAB_SETTINGS);
        click(rowId);
    }

    private void tapRow(int position) {
        // A null view is passed and the position doubles as the row id. idle() then runs queued
        // main-looper work, so the next screen is in place before any assertion.
        simpleList().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void chosenCurrencySymbolFormatsAmounts() {
        startApp();
        // One invoice of 42 gives the list a row to check: after the euro row is picked, its total
        // reads 42 with two decimals behind the euro sign.
        insertInvoice("INV001", "2026-01-01", 42, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        openSetting(R.id.currency_layout);
        ListAdapter currencies = simpleList().getAdapter();
        int euro = -1;
        // Adapter rows are maps keyed by database field names. The first row whose symbol matches
        // wins, and its position is what tapRow clicks.
        for (int i = 0; i < currencies.getCount(); i++) {
            if ("€".equals(((Map) currencies.getItem(i)).get(DatabaseFields.CURRENCY_SYMBOL))) {
                euro = i;
                break;
            }
        }
        tapRow(euro);
        assertEquals("€", queryString("SELECT set_DefaultCurrencySymbol FROM settings"));
        selectTab(MainActivity.TAB_INVOICES);
        ListView invoices = activity.findViewById(R.id.invoice_list_view);
        // getView builds the first row straight from the adapter, so the formatted total is read
        // without relying on the list having laid out its children.
        assertEquals("€42.00", ((TextView) invoices.getAdapter().getView(0, null, invoices).findViewById(R.id.row_total)).getText().toString());
    }

    @Test
    public void companyDetailsRefuseBlankNameAndBadEmailThenSaveAndImportFromAContact() {
        startApp();
        openSetting(R.id.company_info_layout);
        tapRow(0);
        assertTrue(topScreen() instanceof BusinessDetails);

        // Only the email is filled, so Save is expected to mark the name field with an error and
        // write nothing.
        type(R.id.text_company_email, "owner@jones.test");
        click(R.id.business_details_save_button);
        assertNotNull(((EditText) activity.findViewById(R.id.text_company_name)).getError());
        type(R.id.text_company_name, "Jones Plumbing");
        type(R.id.text_company_email, "owner at jones");
        activity.findViewById(R.id.business_details_save_button).performClick(); // refused: stays
        idle();
        assertNotNull(((EditText) activity.findViewById(R.id.text_company_email)).getError());
        // The business row still has an empty name, which shows that neither refused save reached
        // the table.
        assertEquals("", queryString("SELECT bus_CompanyName FROM business"));

        // after the refused Save, back still saves the fixed fields on its own
        type(R.id.text_company_email, "owner@jones.test");
        activity.onBackPressed();
        idle();
        assertEquals("Jones Plumbing", queryString("SELECT bus_CompanyName FROM business"));
        // Reopening the details screen brings back the saved name, so only the phone needs typing
        // before a normal save.
        tapRow(0);
        type(R.id.text_company_phone, "555 0100");
        click(R.id.business_details_save_button);
        assertEquals("Jones Plumbing", queryString("SELECT bus_CompanyName FROM business"));
        assertEquals("555 0100", queryString("SELECT bus_CompanyPhone FROM business"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        tapRow(0);
        // The permission is granted up front, so TedPermission's activity finds it held and
        // reports success instead of prompting.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(R.id.business_import_contact_button);
        // TedPermission asks in its own activity, which reports the grant back
        Intent permissionRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.gun0912.tedpermission.TedPermissionActivity.class.getName(), permissionRequest.getComponent().getClassName());
        // Building and setting up that activity with the captured intent runs its check and
        // delivers the result back. After that, the app starts the contact picker.
        org.robolectric.Robolectric.buildActivity(com.gun0912.tedpermission.TedPermissionActivity.class, permissionRequest).setup();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());

        // a picked contact that is no longer there fills nothing
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new OneContactProvider());
        // Contact id 8 matches no row in the provider, so the import has nothing to read and the
        // representative field stays empty.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
        idle();
        assertEquals("", text(R.id.text_rep_name));

        // the picked contact fills the representative, phone, email and address fields
        click(R.id.business_import_contact_button);
        // The second import repeats the permission round trip; the grant given earlier still
        // holds.
        org.robolectric.Robolectric.buildActivity(com.gun0912.tedpermission.TedPermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        idle();
        assertEquals("Ann Jones", text(R.id.text_rep_name));
        assertEquals("555 0123", text(R.id.text_company_phone));
        assertEquals("ann@jones.test", text(R.id.text_company_email));
        assertEquals("2 Pipe Rd", text(R.id.text_company_address_1));
        assertEquals("Leeds", text(R.id.text_company_address_2));
        // Region and country come from separate columns and are expected to be joined with a comma
        // in the third address line.
        assertEquals("Yorkshire, UK", text(R.id.text_company_address_3));
    }

    @Test
    public void unpaidPurchaseUnlocksNothingAndAPaidAnswerLiftsBannerAndLimit() {
        startApp();
        // Filling exactly the free allowance of invoices puts the account at its limit, so
        // creating another must be refused until a subscription is active.
        for (int i = 0; i < Constants.MAX_ALLOWED_INVOICES_FOR_FREE; i++) {
            insertInvoice("INV" + i, "2026-01-01", 10, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        }
        openSetting(R.id.subscription_layout);
        assertEquals("No active subscription.", text(R.id.subscription_status_label));
        // By default the billing layer answers unpaid, so the purchase reports failure and the
        // status stays unchanged.
        click(R.id.subscription_monthly_button);
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertEquals("No active subscription.", text(R.id.subscription_status_label));
        assertTrue(!InvoiceLib.shouldAllowCreatingNewTransactionWithType(activity, Constants.TRANS_TYPE_INVOICE));

        // From here purchases answer paid, so the same button now activates the subscription.
        // After that the annual option is expected to be disabled.
        billing.StoreBilling.answerPaidForTest(true);
        click(R.id.subscription_monthly_button);
        assertEquals("Your subscription is active.", text(R.id.subscription_status_label));
        assertTrue(!activity.findViewById(R.id.subscription_annual_button).isEnabled());

        selectTab(MainActivity.TAB_INVOICES);
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_view).getVisibility());
        // With the subscription active the limit no longer applies, so the add button opens the
        // editor even though the free allowance is full.
        click(R.id.add_invoice_button);
        assertTrue(topScreen() instanceof AddInvoiceFragment);
    }

    @Test
    public void taxesAreAddedEditedDeletedAndActiveOnesAppearInANewInvoice() {
        startApp();
        openSetting(R.id.taxes_layout);
        // The first entry has a blank name and is expected to be refused, so only three of the
        // four taxes are saved.
        String[][] taxes = {{"", "5"}, {"State", "6"}, {"City", "2"}, {"County", "1"}};
        for (String[] tax : taxes) {
            click(R.id.simple_list_add_button);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // In the dialog's view order the name field comes first and the percentage second.
            EditText name = findEditTexts(dialog)[0];
            EditText percentage = findEditTexts(dialog)[1];
            name.setText(tax[0]);
            percentage.setText(tax[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (tax[0].isEmpty()) {
                assertNotNull(name.getError()); // refused
                // A refused entry leaves the dialog open, so it is dismissed here before the next
                // add opens a fresh one.
                dialog.dismiss();
            }
        }
        assertEquals(3, simpleList().getCount());

        tapRow(1); // City 2% -> 2.5%
        // Only the percentage is changed; the name field keeps its value.
        EditText[] fields = findEditTexts((AlertDialog) ShadowDialog.getLatestDialog());
        fields[1].setText("2.5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Whole percentages print without decimals and fractional ones with them, as the 6% and
        // 2.5% labels show.
        assertEquals("City (2.5%)", simpleList().getAdapter().getItem(1));

        // The long-click listener is called directly, as a long press on row 2 would call it, and
        // its confirmation dialog is accepted below.
        simpleList().getOnItemLongClickListener().onItemLongClick(simpleList(), null, 2, 2); // County
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, simpleList().getCount());
        // Deleting sets tax_Status to 0 rather than removing the row, which is why the query still
        // finds County.
        assertEquals("0", queryString("SELECT tax_Status FROM taxes WHERE tax_Name='County'"));

        selectTab(MainActivity.TAB_INVOICES);
        click(R.id.add_invoice_button);
        // A new invoice shows one row per active tax in list order. With two taxes left, there is
        // no third row.
        assertEquals("State (6%)", text(2000));
        assertEquals("City (2.5%)", text(2001));
        assertNull(activity.findViewById(2002));
    }

    /** The contacts provider, holding one contact, 7, with a phone, an email and an address. */
    public static class OneContactProvider extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers are chosen by the URI's path prefix. Phone, email and postal queries each
            // return one fixed row, and anything else is treated as a contact lookup.
            String path = uri.getPath();
            android.database.MatrixCursor cursor;
            if (path.startsWith("/data/phones")) {
                cursor = new android.database.MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                cursor.addRow(new Object[]{"555 0123"});
            } else if (path.startsWith("/data/emails")) {
                cursor = new android.database.MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
                cursor.addRow(new Object[]{"ann@jones.test"});
            } else if (path.startsWith("/data/postals")) {
                cursor = new android.database.MatrixCursor(new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY, ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY});
                cursor.addRow(new Object[]{"2 Pipe Rd", "Leeds", "Yorkshire", "UK"});
            } else {
                cursor = new android.database.MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                // Only contact 7 exists. For any other id the cursor has the columns but no rows,
                // which is the case the test uses for a contact that is gone.
                if (path.endsWith("/7")) {
                    cursor.addRow(new Object[]{"7", "Ann Jones", "1"});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded. The write methods below do nothing,
            // since the tests only query.
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static EditText[] findEditTexts(AlertDialog dialog) {
        // Collects every EditText under the dialog's decor view in traversal order, which the
        // index lookups in the tax test rely on.
        return viewsOf(dialog.getWindow().getDecorView(), EditText.class).toArray(new EditText[0]);
    }

    @Test
    public void defaultThemeNeedsSubscriptionBeyondTheFirstAndNewInvoicesUseIt() throws Exception {
        startApp();
        openSetting(R.id.invoice_theme_layout);
        // Theme rows past the first need a subscription. Without one, this tap opens the
        // subscription screen and the stored theme stays 0.
        tapRow(1);
        assertTrue(topScreen() instanceof SetSubscription);
        assertEquals("0", queryString("SELECT set_DefaultTheme FROM settings"));
        // The call with true is expected to turn the subscription on, so after going back the tap
        // on row 2 stores theme 2.
        CommonLib.shouldActivateSubscription(activity, true);
        activity.onBackPressed();
        idle();
        tapRow(2);
        assertEquals("2", queryString("SELECT set_DefaultTheme FROM settings"));

        selectTab(MainActivity.TAB_INVOICES);
        click(R.id.add_invoice_button);
        click(R.id.invoice_preview_button);
        // The preview writes its HTML to a file, so the test reads that file back to check that
        // the chosen theme's styling is in it.
        String html = new String(Files.readAllBytes(InvoiceLib.fetchPreviewHTMLFilePath(activity).toPath()));
        assertTrue(html.contains("dotted")); // style3.css
    }

    @Test
    public void customizedPrefixTitleAndNotesAreUsedByTheNextInvoice() throws Exception {
        startApp();
        openSetting(R.id.customize_invoice_layout);
        assertEquals("INV", text(R.id.customize_invoice_prefix));
        type(R.id.customize_invoice_prefix, "BILL-");
        type(R.id.customize_invoice_title, "Tax Invoice");
        type(R.id.customize_invoice_notes, "Pay within 14 days");
        click(R.id.customize_save_button);
        assertEquals("BILL-", queryString("SELECT set_InvPrefix FROM settings"));

        selectTab(MainActivity.TAB_INVOICES);
        click(R.id.add_invoice_button);
        // The new prefix is followed by a three-digit counter starting at 001, and the saved notes
        // prefill the new invoice.
        assertEquals("BILL-001", text(R.id.add_inv_text_invoice_no));
        assertEquals("Pay within 14 days", text(R.id.invoice_notes_label));
        click(R.id.invoice_preview_button);
        String html = new String(Files.readAllBytes(InvoiceLib.fetchPreviewHTMLFilePath(activity).toPath()));
        // The custom title is expected as the preview's page heading.
        assertTrue(html.contains("<h1>Tax Invoice</h1>"));
        assertTrue(html.contains("Pay within 14 days"));
    }

    @Test
    public void statsCountAndTotalLiveInvoicesOnly() {
        startApp();
        insertInvoice("INV001", "2026-01-01", 100, 40, Constants.TRANS_TYPE_INVOICE, "", 0);
        insertInvoice("INV002", "2026-01-02", 250.5, 250.5, Constants.TRANS_TYPE_INVOICE, "", 1);
        insertInvoice("INV003", "2026-01-03", 999, 0, Constants.TRANS_TYPE_INVOICE, "", 0);
        insertInvoice("EST001", "2026-01-03", 500, 0, Constants.TRANS_TYPE_ESTIMATE, "", 0);
        // Status 9 and the estimate type are both expected to keep a row out of the stats, which
        // leaves two invoices counted.
        db().execSQL("UPDATE Invoice SET inv_Status=9 WHERE inv_Number='INV003'");
        openSetting(R.id.stats_layout);
        // The counted invoices are INV001 and INV002. 100 + 250.50 gives the 350.50 billed, the
        // paid amounts 40 + 250.50 give 290.50, and 350.50 − 290.50 leaves 60.00 outstanding.
        assertEquals("2", text(R.id.stats_invoice_count_value));
        assertEquals("$350.50", text(R.id.stats_billed_value));
        assertEquals("$290.50", text(R.id.stats_paid_value));
        assertEquals("$60.00", text(R.id.stats_outstanding_value));
    }

    @Test
    public void supportRateAndShareRowsStartTheirIntents() {
        startApp();
        openSetting(R.id.support_layout);
        // The support row opens a chooser, so the email intent is unwrapped from its EXTRA_INTENT.
        // The scheme-specific part of its data URI is expected to be the support address.
        Intent support = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.SUPPORT_EMAIL, support.getData().getSchemeSpecificPart());
        assertEquals("Invoice support request", support.getStringExtra(Intent.EXTRA_SUBJECT));
        click(R.id.rate_app_layout);
        // Rating opens the store listing for the app's own package.
        assertEquals("market://details?id=com.jallazo.android.invoice", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.share_app_layout);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I create my invoices with Invoice."));
    }
}
