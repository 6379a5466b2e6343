/*
 * Base for Robolectric tests that run MainActivity as a whole. Before each test it clears static
 * state left by the previous one: the database helper singleton, FileProvider's path cache and the
 * billing answer. startApp builds the activity and idles the main looper; after the test the
 * activity is torn down and the database closed. The helpers act like a user (click, type, tab
 * selection, context menus), idling after anything that posts work, and read results back from
 * views or straight from SQLite.
 */
package com.jallazo.android.invoice;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the app as Android would and gives the tests its screens and database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Stays null until startApp runs; closeDatabase uses that to skip tests that never started the
     * app.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetAppState() throws Exception {
        // Static state outlives a test in Robolectric's sandbox: one database per test.
        Field instance = ExternalDbOpenHelper.class.getDeclaredField("instance");
        // Reflection reaches the private static field; clearing it stops the previous test's
        // helper and database from being reused.
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps a static map of path settings per authority; clearing it makes
        // content URIs resolve against this test's files folder.
        Field pathCache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((java.util.Map<?, ?>) pathCache.get(null)).clear(); // it holds the last test's files folder
        // Every test starts as unpaid; a test can change this with answerPaidForTest(true).
        billing.StoreBilling.answerPaidForTest(false);
    }

    @After
    public void closeDatabase() {
        // Only tests that called startApp have an activity and a database to close.
        if (controller != null) {
            // The activity lifecycle is ended before its database is closed.
            controller.pause().stop().destroy();
            db().close();
        }
    }

    protected MainActivity startApp() {
        // The permission library's content provider is registered before the activity is built.
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the work posted during startup run before the test continues.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs main-looper tasks, including delayed ones that fall due within two seconds of
        // simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected SQLiteDatabase db() {
        // This is the same singleton the app uses, so test queries see the app's writes.
        return ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME).database;
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row; for
     * example, count(*) over two rows gives "2".
     */
    protected String queryString(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the first attached BaseContainerFragment in the activity's fragment manager, or null
     * when there is none.
     */
    protected BaseContainerFragment currentContainer() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseContainerFragment && !fragment.isDetached()) {
                return (BaseContainerFragment) fragment;
            }
        }
        return null;
    }

    protected Fragment topScreen() {
        // Returns the fragment currently in the container's frame layout, which is the screen
        // shown in that tab.
        return currentContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /**
     * index follows the TabLayout order, for example MainActivity.TAB_CLIENTS.
     */
    protected void selectTab(int index) {
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.main_tabs);
        tabs.getTabAt(index).select();
        idle();
    }

    protected void click(int viewId) {
        View view = activity.findViewById(viewId);
        // performClick runs the listeners at once; idle then runs whatever they posted, such as
        // fragment transactions.
        view.performClick();
        idle();
    }

    /**
     * No idle is needed here, because setText runs text watchers at once.
     */
    protected void type(int viewId, String text) {
        ((android.widget.EditText) activity.findViewById(viewId)).setText(text);
    }

    protected String text(int viewId) {
        return ((android.widget.TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** In the open editor: Add New Item with a name, price and quantity, then Save. */
    protected void addItemInEditor(String name, String price, String quantity) {
        click(R.id.invoice_add_new_item_button);
        type(R.id.add_inv_item_name, name);
        type(R.id.add_inv_item_price, price);
        type(R.id.add_inv_item_quantity, quantity);
        click(R.id.save_invoice_item_button);
    }

    /**
     * From the list of the current tab: add, one item, optionally a payment of the whole total
     * (invoices), then Save. Returns the saved number.
     */
    protected String saveThroughEditor(int addButtonId, String itemName, String price, boolean paidInFull) {
        click(addButtonId);
        // The number shown when the editor opens is read before any item is added and is returned
        // after saving.
        String number = text(R.id.add_inv_text_invoice_no);
        addItemInEditor(itemName, price, "1");
        if (paidInFull) {
            // Relies on the first payment form being prefilled with the grand total, so saving it
            // pays the invoice in full.
            click(R.id.invoice_payment_picker_layout);
            click(R.id.payment_save_button);
        }
        click(R.id.save_invoice_button);
        return number;
    }

    /** Long-press menu of a list row, as Android builds it for the fragment that registered it. */
    protected void contextAction(Fragment fragment, int listId, int position, int actionId) {
        // Builds the context menu as a long press would, without touch events. The row view comes
        // fresh from the adapter, and position and id in the menu info both equal position.
        android.widget.ListView list = activity.findViewById(listId);
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        fragment.onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, position));
        // findItem returns null if the fragment didn't add actionId to the menu.
        fragment.onContextItemSelected(menu.findItem(actionId));
        idle();
    }

    /**
     * Writes an invoice row straight to the table, bypassing the editor. The subtotal is set equal
     * to the total, so the row carries no discount, tax or shipping.
     */
    protected void insertInvoice(String number, String date, double total, double paid, int type, String clientID, int archived) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(DatabaseFields.INVOICE_NUMBER, number);
        values.put(DatabaseFields.INVOICE_DATE, date);
        values.put(DatabaseFields.INVOICE_GRAND_TOTAL, total);
        values.put(DatabaseFields.INVOICE_SUBTOTAL, total);
        values.put(DatabaseFields.INVOICE_TOTAL_PAID, paid);
        values.put(DatabaseFields.INVOICE_TYPE, type);
        values.put(DatabaseFields.INVOICE_CLIENT_ID, clientID);
        values.put(DatabaseFields.INVOICE_ARCHIVED, archived);
        db().insert("Invoice", null, values);
    }

    /** Every view of the given type under root, in layout order. */
    protected static <T extends View> java.util.List<T> viewsOf(View root, Class<T> type) {
        // Searches depth-first; once a view matches, its children aren't searched.
        java.util.ArrayList<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(viewsOf(group.getChildAt(i), type));
            }
        }
        return found;
    }

    protected void push(Fragment fragment) {
        // Opens fragment on top of the current tab's container and lets the transaction run.
        currentContainer().replaceFragment(fragment, true, true);
        idle();
    }
}
