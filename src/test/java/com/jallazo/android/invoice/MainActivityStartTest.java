/*
 * Robolectric tests that start MainActivity and check what a first launch leaves behind: four tabs
 * with Invoices selected, an empty invoice list with the upgrade banner, and a database already
 * created and upgraded. A second test drives the Settings tab, where the shipping switch writes
 * straight to the settings table, and then moves to the Estimates tab. Each test calls startApp
 * first, since activity, db() and the view lookups depend on it. The first test also prints a
 * summary to standard output and saves a PNG of the window under target/screenshots.
 */
package com.jallazo.android.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.jallazo.android.invoice.Lists.EstimateFragment;
import com.jallazo.android.invoice.Lists.InvoiceFragment;
import com.jallazo.android.invoice.Lists.SettingsFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: README's start command runs this class. */
public class MainActivityStartTest extends AppTestCase {

    /**
     * Native graphics mode makes decor.draw paint real pixels, so the saved PNG shows the screen
     * rather than a blank bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsInvoicesTabAfterCreatingAndMigratingTheDatabase() throws Exception {
        startApp();

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        StringBuilder tabTitles = new StringBuilder();
        // A separator goes only between entries: for four tabs, i=0 adds none and i=1 to 3 each
        // add ", ", which gives the exact string asserted below.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTitles.append(i > 0 ? ", " : "").append(tabs.getTabAt(i).getText());
        }
        ListView list = activity.findViewById(R.id.invoice_list_view);
        // The open/paid control lives in the action bar's custom view, not in the activity layout,
        // so it is looked up there. The printout null-checks it because the assertion on it comes
        // later.
        View segment = activity.getSupportActionBar().getCustomView().findViewById(R.id.invoice_filter_segment);
        // The START lines only report state to a reader of the test output; the assertions that
        // follow decide pass or fail.
        System.out.println("START title: " + activity.getSupportActionBar().getTitle());
        System.out.println("START tabs: " + tabTitles + " (selected: " + tabs.getTabAt(tabs.getSelectedTabPosition()).getText() + ")");
        System.out.println("START list: " + list.getCount() + " rows, empty text shown: "
                + (activity.findViewById(R.id.empty_invoice_list_item).getVisibility() == View.VISIBLE)
                + ", add button: " + (activity.findViewById(R.id.add_invoice_button).getVisibility() == View.VISIBLE)
                + ", upgrade banner: " + (activity.findViewById(R.id.upgrade_view).getVisibility() == View.VISIBLE)
                + ", open/paid control: " + (segment != null && segment.isShown()));

        assertEquals("Invoices, Estimates, Clients, Settings", tabTitles.toString());
        assertTrue(topScreen() instanceof InvoiceFragment);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade_view).getVisibility());
        assertNotNull(segment);

        // upgradeDatabaseVersion ran over the created schema: columns, currency rows, version 4
        assertTrue(Integer.parseInt(queryString("SELECT count(*) FROM currency")) > 100);
        assertEquals("INV", queryString("SELECT set_InvPrefix FROM settings"));
        assertEquals("Estimate", queryString("SELECT set_EstTitle FROM settings"));
        // count(column) counts non-null values, so with no invoices this yields 0 + 0. The query
        // itself fails if the upgrade did not add both columns.
        assertEquals("0", queryString("SELECT count(inv_Archived) + count(inv_PONumber) FROM Invoice"));
        assertEquals("1", queryString("SELECT bus_Status FROM business"));
        assertEquals("4", queryString("SELECT set_DatabaseVersion FROM settings"));
        // The default preferences keep their own database version number, read with 0 as the
        // fallback when the key is absent.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.KEY_DATABASE_VERSION_NUMBER, 0));

        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view. A zero width or height would make
        // createBitmap throw, so the window must be measured by this point.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main-activity.png");
        // The directory must exist before FileOutputStream opens the file, or the constructor
        // throws.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // compress returns false when encoding fails, and the assertion turns that into a test
            // failure.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("START screenshot: " + out.getAbsolutePath());
    }

    @Test
    public void settingsShippingSwitchIsStoredAndEstimatesTabOpens() {
        startApp();
        // The flag is set in the database before the Settings tab is shown, so the switch can be
        // checked against a value it did not write itself.
        db().execSQL("UPDATE settings SET set_UseShipping=1");
        selectTab(MainActivity.TAB_SETTINGS);
        assertTrue(topScreen() instanceof SettingsFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());

        SwitchCompat shipping = activity.findViewById(R.id.enableShippingSwitch);
        assertTrue(shipping.isChecked()); // shows the stored value
        // No save button is pressed: each toggle is expected to reach the settings table at once,
        // checked right after each call.
        shipping.setChecked(false);
        assertEquals("0", queryString("SELECT set_UseShipping FROM settings"));
        shipping.setChecked(true);
        assertEquals("1", queryString("SELECT set_UseShipping FROM settings"));
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_value_label)).getText().toString());

        selectTab(MainActivity.TAB_ESTIMATES);
        assertTrue(topScreen() instanceof EstimateFragment);
        assertEquals("Estimates", activity.getSupportActionBar().getTitle());
        assertEquals(0, ((ListView) activity.findViewById(R.id.estimate_list_view)).getCount());
    }
}
