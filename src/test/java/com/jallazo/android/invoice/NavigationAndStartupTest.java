/*
 * Robolectric tests of back presses in the main activity, the one-time preference copy from the
 * Tray store, the decimal input filter, and a rotation while an estimate is open. The back test
 * walks down a stack of screens. A child screen that answers true is popped, an editor with
 * changes answers false and shows a discard dialog, and the root screen lets the activity finish.
 * The migration test seeds Tray's backing preferences before startApp, so the copy happens during
 * startup. It then changes Tray again to show the copy is not repeated. The filter test calls the
 * InputFilter directly, without any activity.
 */
package com.jallazo.android.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.AddFragments.AddInvoiceNotes;
import com.jallazo.android.invoice.Lists.InvoiceFragment;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NavigationAndStartupTest extends AppTestCase {

    @Test
    public void backAsksTheTopScreenTruePopsFalseStays() {
        startApp();
        click(R.id.add_invoice_button);
        assertTrue(topScreen() instanceof AddInvoiceFragment);

        click(R.id.invoice_notes_picker_layout);
        assertTrue(topScreen() instanceof AddInvoiceNotes);
        ((EditText) activity.findViewById(R.id.text_add_invoice_notes)).setText("Net 30, thanks");
        activity.onBackPressed(); // AddInvoiceNotes saves and answers true: the tab pops
        idle();
        assertTrue(topScreen() instanceof AddInvoiceFragment);
        assertEquals("Net 30, thanks", ((TextView) activity.findViewById(R.id.invoice_notes_label)).getText().toString());

        activity.onBackPressed(); // changed invoice: AddInvoiceFragment asks and answers false
        idle();
        assertTrue(topScreen() instanceof AddInvoiceFragment);
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(discard.isShowing());
        // Confirming the dialog's positive button is what discards the changes and returns to the
        // list; the back press alone left the editor in place.
        discard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(topScreen() instanceof InvoiceFragment);

        activity.onBackPressed(); // at the tab's root the app closes
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedTrayItemsAreCopiedOnceIntoDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // commit rather than apply writes synchronously, so the values are stored before startApp
        // reads them. They are put as strings, and the assertions below expect them back as an int
        // and a boolean.
        context.getSharedPreferences(AppPreferences.STORE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.KEY_SUB_PREF, "1")
                .putString(Constants.KEY_BASIC_SETUP_DONE, "true")
                .putString("unrelated_key", "dropped")
                .commit();

        startApp();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(Constants.SUBSCRIPTION_ACTIVE, prefs.getInt(Constants.KEY_SUB_PREF, 0));
        assertTrue(prefs.getBoolean(Constants.KEY_BASIC_SETUP_DONE, false));
        // The migration also records a marker flag, which is expected to stop the later call from
        // copying again.
        assertTrue(prefs.getBoolean(Constants.KEY_MIGRATED_PREFS, false));
        // A key the app does not know is expected to be left behind.
        assertFalse(prefs.contains("unrelated_key"));
        // the copied subscription lifts the upgrade banner
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_view).getVisibility());

        // migrated once: a later change in Tray is not copied again
        context.getSharedPreferences(AppPreferences.STORE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.KEY_SUB_PREF, "0").commit();
        // Calling the migration directly a second time, with Tray now holding "0", must leave the
        // value copied earlier unchanged.
        com.jallazo.android.invoice.common.CommonLib.migrateAllPrefToDefault(activity);
        assertEquals(Constants.SUBSCRIPTION_ACTIVE, prefs.getInt(Constants.KEY_SUB_PREF, 0));
    }

    @Test
    public void decimalFilterLimitsDigitsBeforeAndAfterTheDot() {
        // The filter follows the InputFilter contract: null keeps the proposed edit and an empty
        // string rejects it. With 3 digits allowed before the dot and 2 after, inserting "5" at
        // the end of "125" would make four integer digits and is refused.
        DecimalDigitsInputFilter filter = new DecimalDigitsInputFilter(3, 2);
        assertNull(filter.filter("5", 0, 1, new SpannedString("12"), 2, 2));        // 125
        assertEquals("", filter.filter("5", 0, 1, new SpannedString("125"), 3, 3)); // 1255: 4 before
        assertNull(filter.filter("5", 0, 1, new SpannedString("12.3"), 4, 4));      // 12.35
        assertEquals("", filter.filter("5", 0, 1, new SpannedString("12.34"), 5, 5)); // 3 after
        assertEquals("", filter.filter(".", 0, 1, new SpannedString("1.2"), 3, 3));   // second dot
        assertEquals("", filter.filter("a", 0, 1, new SpannedString("1"), 1, 1));     // not a digit
        assertEquals("", filter.filter(".", 0, 1, new SpannedString(""), 0, 0));      // a lone dot
        // Here the source is empty and dstart 0 to dend 1 removes the first character, so
        // deletions pass even from a value already at its limits.
        assertNull(filter.filter("", 0, 0, new SpannedString("125.5"), 0, 1));        // deleting stays allowed
    }

    @Test
    public void rotationKeepsTheOpenEstimateEditorWithItsItem() {
        startApp();
        selectTab(MainActivity.TAB_ESTIMATES);
        click(R.id.add_estimate_button);
        // A price of 2.50 times a quantity of 4 gives the 10.00 total checked after the rotation.
        addItemInEditor("Bolt", "2.50", "4");
        Fragment editor = topScreen();

        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The controller applies the new configuration to the running activity. The same activity
        // and fragment instances are expected afterwards, so the unsaved item must survive without
        // the screen being recreated.
        controller.configurationChange(landscape);
        idle();

        assertSame(activity, controller.get());
        assertSame(editor, topScreen());
        assertEquals("$10.00", text(R.id.invoice_grand_total_label));
        click(R.id.save_invoice_button);
        // The estimate is saved as the first of its type, so it gets the EST prefix with number
        // 001. Filtering on inv_Type keeps invoices out of the match.
        assertEquals("EST001", queryString("SELECT inv_Number FROM Invoice WHERE inv_Type=?", String.valueOf(Constants.TRANS_TYPE_ESTIMATE)));
        assertEquals(1, ((android.widget.ListView) activity.findViewById(R.id.estimate_list_view)).getCount());
    }
}
