/*
 * Shows a list of invoices loaded through InvoiceLib.fetchTransactionsWithType. The list is
 * filtered by an open/paid segmented control in the action bar, by the archived flag, and
 * optionally by client and company, and it is sorted by a field and order picked in a dialog.
 * invoiceArrayList is the one list backing the adapter: fetchInvoiceArrayList refills it in place,
 * and the context actions remove rows from it directly. onCreateView builds the list and adapter.
 * onResume installs the action bar control, restores the scroll position saved in onPause or
 * before opening an invoice, and lays out the header and upgrade banner. Navigation to the invoice
 * editor and the subscription screen goes through the parent BaseContainerFragment's
 * replaceFragment.
 */
package com.jallazo.android.invoice.Lists;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallazo.android.invoice.Adapters.AdapterInvoiceList;
import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.Settings.SetSubscription;
import com.jallazo.android.invoice.common.InvoiceLib;
import com.jallazo.android.invoice.common.universalpickerdialog.UniversalPickerDialog;
import com.vorlonsoft.android.rate.AppRate;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click listener for the add button and the upgrade banner, and as the pick listener
 * for the sort dialog.
 */
public class InvoiceFragment extends Fragment implements View.OnClickListener, UniversalPickerDialog.OnPickListener {

    /**
     * When true, the list shows archived invoices, the segmented control is hidden behind the
     * archived title, and the context menu offers unarchiving instead of archiving.
     */
    public boolean fromArchived;
    private Activity parentActivity;

    /**
     * Holds TRANS_STATUS_OPEN or TRANS_STATUS_PAID. It is null until initViewOnCreate defaults it
     * to open, and as an instance field it survives view recreation.
     */
    private Integer currentTabSelected;

    /**
     * Every part of this class and the adapter reads this same list object, so it is cleared and
     * refilled rather than reassigned. Each map is one invoice row keyed by DatabaseFields names.
     */
    private ArrayList<HashMap> invoiceArrayList;
    private AdapterInvoiceList adapter;

    /**
     * Position of the long-pressed row, set in onCreateContextMenu. All three context actions read
     * it, not only delete, and it stays -1 until a context menu has opened.
     */
    private int indexSelectedForDelete = -1;

    /**
     * When both IDs are set, onResume shows the client header, and both IDs are passed to the
     * fetch to narrow the list.
     */
    public String clientID;
    public String companyID;

    /**
     * Written by setListScrollPosition and applied in onResume; both start at 0, the top of the
     * list.
     */
    private int listScrollYPosition;
    private int listScrollFirstVisiblePosition;

    /**
     * These values are also used as picker positions, and onPick stores positions straight back
     * into them. The constants must therefore match the order of the label arrays in
     * onOptionsItemSelected.
     */
    private int sortField = Constants.SORT_FIELD_INVOICE_NUMBER;
    private int sortOrder = Constants.SORT_ORDER_DESC;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.invoice_fragment, null);

        // Wires listeners and loads the first page of data into the adapter.
        initViewOnCreate(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityCreated normally caches the activity; this covers a resume before that. If the
        // fragment is still detached, it returns before any view is touched.
        if (parentActivity == null) {
            parentActivity = getActivity();
        }
        if (parentActivity == null) {
            return;
        }
        // Enabled only while resumed and turned off in onPause, so the sort item shows only when
        // this fragment is on screen.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        String title = getString(R.string.invoice_tab_title);
        if (actionBar != null) {
            actionBar.setTitle(title);

            LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh segmented control is inflated on each resume and installed as the custom
            // action bar view; onPause removes it again.
            final View customActionBarView = inflater.inflate(R.layout.invoice_segmented_control, null);

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            actionBar.setCustomView(customActionBarView, params);
            actionBar.setDisplayShowCustomEnabled(true);

            SegmentedGroup segmented = customActionBarView.findViewById(R.id.invoice_filter_segment);
            // A segment switch changes the status filter and reloads. An unknown id leaves
            // currentTabSelected as it was but still reloads.
            segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.open_invoices_tab:{
                            currentTabSelected = Constants.TRANS_STATUS_OPEN;
                            break;
                        }
                        case R.id.paid_invoices_tab:{
                            currentTabSelected = Constants.TRANS_STATUS_PAID;
                            break;
                        }
                    }
                    fetchInvoiceArrayList();
                }
            });

            // Must follow setCustomView, because setTabChecked finds the control through the
            // action bar's custom view.
            setTabChecked();

            // In archived mode the control is hidden and custom display is turned off so the title
            // shows. The list is still fetched with currentTabSelected.
            if (fromArchived) {
                segmented.setVisibility(View.GONE);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setTitle(R.string.settings_archived_invoice_title);
            } else {
                segmented.setVisibility(View.VISIBLE);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setTitle(R.string.invoice_tab_title);
            }
        }

        Log.d(Constants.LOG_TAG, "listScrollYPosition: " + listScrollYPosition);


        // Looked up through the activity, so the fragment's view has to be attached at this point.
        ListView list = parentActivity.findViewById(R.id.invoice_list_view);

        // Restores the first row and its offset saved by setListScrollPosition when the list was
        // last left.
        list.setSelectionFromTop(listScrollFirstVisiblePosition, listScrollYPosition);

        // The rating library checks its own conditions and may show nothing.
        AppRate.showRateDialogIfMeetsConditions(parentActivity);

        LinearLayout clientHeaderView = parentActivity.findViewById(R.id.client_info_header_view);
        // Client mode places the list below the header by swapping ALIGN_PARENT_TOP for BELOW with
        // a zero margin. The else branch reverses this, so both directions work on the same params
        // object.
        if (companyID != null && clientID != null) {
            clientHeaderView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)list.getLayoutParams();
            relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeParams.addRule(RelativeLayout.BELOW, R.id.client_info_header_view);
            relativeParams.topMargin = 0;
            list.setLayoutParams(relativeParams);

            adjustClientAndCompanyNameInHeader();

        } else {
            // Converts 20 dp to pixels using display density; for example, 20 dp at density 2.0
            // becomes 40 px.
            int paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, parentActivity.getResources().getDisplayMetrics());

            clientHeaderView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)list.getLayoutParams();
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeParams.topMargin = paddingPx;
            list.setLayoutParams(relativeParams);


        }

        // Runs after the top layout so that the bottom margin is set on the same params.
        showHideUpgradeBanner();

        // Redraws the rows after the margin and header changes.
        list.invalidateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
        // Saved on every pause too, so onResume does not move a list left through another tab.
        setListScrollPosition();
        // Clears the segmented control so the next screen does not keep it; onResume installs a
        // new one.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setCustomView(null);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Caches the host activity, which the database helpers, view lookups and dialogs use.
        parentActivity = getActivity();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.invoice_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The label order fixes what each picker position means, and onPick saves those positions
        // as sortField and sortOrder.
        String[] sortFields = {"Invoice Number", "Invoice Date"};
        String[] sortOrders = {"Desc", "Asc"};

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_sort_invoice) {
            // The current sortField and sortOrder preselect the two wheels. The key 1 is passed
            // back to onPick, which does not read it.
            new UniversalPickerDialog.Builder(getActivity())
                    .setTitle(getString(R.string.sort_button_title))
                    .setListener(this)
                    .setInputs(new UniversalPickerDialog.Input(sortField, sortFields), new UniversalPickerDialog.Input(sortOrder, sortOrders))
                    .setKey(1)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // InvoiceLib decides whether another invoice may be created. If it may, a blank editor
        // opens; otherwise the subscription screen opens.
        if (v.getId() == R.id.add_invoice_button) {
            Log.d(Constants.LOG_TAG, "Add Button clicked");

            if(InvoiceLib.shouldAllowCreatingNewTransactionWithType(parentActivity, Constants.TRANS_TYPE_INVOICE)) {
                loadAddInvoiceFragment(null);
            }
            else{
                Bundle bundle = new Bundle();
                bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
                SetSubscription f = new SetSubscription();
                f.navigatedFrom = Constants.NAVIGATE_SUB_FROM_UNLIMITED_INVOICE;
                f.setArguments(bundle);
                // Assumes this fragment is hosted inside a BaseContainerFragment; the cast fails
                // otherwise.
                BaseContainerFragment baseContainerFragment = (BaseContainerFragment) getParentFragment();
                baseContainerFragment.replaceFragment(f, true, true);
            }
        }

        // The banner itself and its button both lead to the same subscription screen.
        if (v.getId() == R.id.upgrade_view || v.getId() == R.id.upgrade_now_button) {
            upgradeButtonClicked();
        }
    }

    /**
     * Opens the subscription screen with the same navigatedFrom value as a blocked add.
     */
    private void upgradeButtonClicked() {
        Log.d(Constants.LOG_TAG, "Upgrade Banner Clicked");
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
        SetSubscription f = new SetSubscription();
        f.navigatedFrom = Constants.NAVIGATE_SUB_FROM_UNLIMITED_INVOICE;
        f.setArguments(bundle);
        BaseContainerFragment baseContainerFragment = (BaseContainerFragment) getParentFragment();
        baseContainerFragment.replaceFragment(f, true, true);
    }

    /**
     * Reads the client and company names by ID, passing each ID as a bound query argument. If
     * several rows match, the last one wins; if none match, the name stays empty.
     */
    private void adjustClientAndCompanyNameInHeader(){
        String clientName = "";
        String companyName = "";

        ExternalDbOpenHelper dbHelper = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME);
        Cursor cursor = dbHelper.database.rawQuery("SELECT " + DatabaseFields.CLIENT_NAME + " FROM clients WHERE " + DatabaseFields.CLIENT_ID + "=?", new String[]{clientID});
        if (cursor != null) {
            try {
                // Looping to the end leaves the last matching row's name.
                while (cursor.moveToNext()) {
                    clientName = cursor.getString(cursor.getColumnIndex(DatabaseFields.CLIENT_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        // The cursor variable is reused; the first cursor was already closed in its finally block.
        cursor = dbHelper.database.rawQuery("SELECT " + DatabaseFields.BUSINESS_COMPANY_NAME + " FROM business WHERE " + DatabaseFields.BUSINESS_ID + "=?", new String[]{companyID});

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    companyName = cursor.getString(cursor.getColumnIndex(DatabaseFields.BUSINESS_COMPANY_NAME));
                }
            } finally {
                cursor.close();
            }
        }


        TextView clientTextView = parentActivity.findViewById(R.id.client_name_text_view);
        TextView companyNameTextView = parentActivity.findViewById(R.id.company_name_text_view);
        // For example, "North Store" becomes "North Store Invoices", and an empty name becomes
        // just "Invoices".
        if (clientName.length() > 0)
            clientName += " Invoices";
        else
            clientName = "Invoices";
        clientTextView.setText(clientName);
        companyNameTextView.setText(companyName);

    }

    /**
     * Hides the upgrade banner only when the stored subscription status is active. The list's
     * bottom margin is 64 dp with the banner shown and 20 dp without it; at density 3 that is 192
     * px or 60 px.
     */
    private void showHideUpgradeBanner() {

        if (parentActivity != null) {
            Log.d(Constants.LOG_TAG, "Parent not null");
            int bottomHeightInDp = 64;
            LinearLayout upgradeView = parentActivity.findViewById(R.id.upgrade_view);
            ListView invoiceView = parentActivity.findViewById(R.id.invoice_list_view);

            int subsStatus = Constants.SUBSCRIPTION_NOT_ACTIVE;

            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // getInt throws ClassCastException if the key holds another type, and in that case the
            // not-active default is kept.
            try {
                subsStatus = appPrefs.getInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (subsStatus == Constants.SUBSCRIPTION_ACTIVE) {
                upgradeView.setVisibility(View.GONE);
                bottomHeightInDp = 20;
            } else {
                upgradeView.setVisibility(View.VISIBLE);
            }

            int bottomHeightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomHeightInDp, parentActivity.getResources().getDisplayMetrics());


            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) invoiceView.getLayoutParams();
            layoutParams.bottomMargin = bottomHeightPx;
            invoiceView.setLayoutParams(layoutParams);

        }
    }

    /**
     * Sets up the list once per view. The adapter is created only on first use and reused when the
     * view is recreated, so the fetch just before it already fills the list it wraps.
     */
    private void initViewOnCreate(View rootView) {
        ListView invoiceList = rootView.findViewById(R.id.invoice_list_view);
        // When the adapter has no rows, the ListView shows this placeholder instead.
        invoiceList.setEmptyView(rootView.findViewById(R.id.empty_invoice_list_item));

        FloatingActionButton addInvoiceButton = rootView.findViewById(R.id.add_invoice_button);

        addInvoiceButton.setOnClickListener(this);

        LinearLayout upgradeView = rootView.findViewById(R.id.upgrade_view);
        upgradeView.setOnClickListener(this);

        Button upgradeButton = rootView.findViewById(R.id.upgrade_now_button);
        upgradeButton.setOnClickListener(this);

        // Kept across view recreation; only the first creation defaults to open invoices.
        if (currentTabSelected == null)
            currentTabSelected = Constants.TRANS_STATUS_OPEN;

        if ( invoiceArrayList == null)
            invoiceArrayList = new ArrayList<>();

        // On first creation the adapter is still null, so the fetch skips notifyDataSetChanged.
        fetchInvoiceArrayList();

        if (adapter == null)
            adapter = new AdapterInvoiceList(getActivity(), invoiceArrayList);

        Log.d(Constants.LOG_TAG, invoiceArrayList.toString());

        invoiceList.setAdapter(adapter);

        // A row tap opens the editor for that invoice, using the INVOICE_ID value from the row's
        // map.
        invoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view,
                                    int position, long id) {

                final HashMap item = invoiceArrayList.get(position);

                final String invoiceID = item.get(DatabaseFields.INVOICE_ID).toString();
                loadAddInvoiceFragment(invoiceID);
            }
        });

        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(invoiceList);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the per-row menu and records which row it is for.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.invoice_list_view) {

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.toolbar_invoice, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Saved for onContextItemSelected, which runs later after the user picks an item.
            indexSelectedForDelete = info.position;
            menu.setHeaderTitle(invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_NUMBER).toString());
            String archiveString = "Archive Invoice";

            // The same menu item toggles between archive and unarchive, depending on the mode.
            if(fromArchived)
                archiveString = "Unarchive Invoice";


            menu.findItem(R.id.action_archive_invoice).setTitle(archiveString);

        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Delete asks for confirmation first. Only the positive button touches the database.
        if (item.getItemId() == R.id.action_delete) {
            Log.d(Constants.LOG_TAG, "Delete Item Selected");
            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
            builder.setTitle(getString(R.string.delete_prompt_text))
                    .setMessage(getString(R.string.delete_message_text))
                    .setPositiveButton(getString(R.string.delete_prompt_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (indexSelectedForDelete >= 0) {
                                // Deletes the invoice in the database, then drops the row locally
                                // and notifies the adapter instead of refetching.
                                InvoiceLib.deleteInvoiceWithID(invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_ID).toString(), parentActivity);

                                invoiceArrayList.remove(indexSelectedForDelete);
                                ListView invoiceList = parentActivity.findViewById(R.id.invoice_list_view);
                                AdapterInvoiceList adapter = (AdapterInvoiceList) invoiceList.getAdapter();
                                adapter.notifyDataSetChanged();

                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        }

        if (item.getItemId() == R.id.action_archive_invoice) {

            // archiveVal becomes the opposite of the row's stored flag: a stored "1" gives "0",
            // and any other value gives "1".
            String invoiceID = invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_ID).toString();
            String archiveVal = "1";

            String currentArchiveStatus = invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_ARCHIVED).toString();
            if(currentArchiveStatus.equals("1")){
                archiveVal = "0";
            }

            // Only archiving is blocked for unpaid invoices. Balance = grand total − total paid;
            // for example, 100.00 − 40.00 = 60.00 > 0 shows an error and returns false with
            // nothing changed. A zero or negative balance is allowed.
            if (archiveVal.equals("1")) {

                String invTotal = invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_GRAND_TOTAL).toString();
                String totalPaid = invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_TOTAL_PAID).toString();

                BigDecimal balanceBD = new BigDecimal(invTotal).subtract(new BigDecimal(totalPaid));

                if (balanceBD.doubleValue() > 0) {
                    new AlertDialog.Builder(parentActivity)
                            .setTitle(getString(R.string.error_title))
                            .setMessage(getString(R.string.archive_unpaid_error))
                            .setPositiveButton(getString(R.string.ok_button_title), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();

                    return false;
                }

            }

            // Either way the invoice no longer matches the current archived filter, so its row is
            // removed from this list.
            InvoiceLib.archiveInvoiceWithID(invoiceID, archiveVal, parentActivity);

            invoiceArrayList.remove(indexSelectedForDelete);
            ListView invoiceList = parentActivity.findViewById(R.id.invoice_list_view);
            AdapterInvoiceList adapter = (AdapterInvoiceList) invoiceList.getAdapter();
            adapter.notifyDataSetChanged();

        }

        // Duplicate is gated by the same allowance check as the add button. When allowed, the
        // filter moves to open, the segment is rechecked and the list reloads from the database.
        if (item.getItemId() == R.id.action_duplicate_invoice) {
            if (InvoiceLib.shouldAllowCreatingNewTransactionWithType(parentActivity, Constants.TRANS_TYPE_INVOICE)) {
                String invoiceId = invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_ID).toString();

                InvoiceLib.createInvoiceFromEstimateWithID(invoiceId, parentActivity);

                currentTabSelected = Constants.TRANS_STATUS_OPEN;
                setTabChecked();
                fetchInvoiceArrayList();

                Toast.makeText(parentActivity, "Duplicate invoice created successfully", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(parentActivity, "Please subscribe to Pro version in order to create a duplicate invoice.", Toast.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
                SetSubscription f = new SetSubscription();
                f.navigatedFrom = Constants.NAVIGATE_SUB_FROM_UNLIMITED_INVOICE;
                f.setArguments(bundle);
                BaseContainerFragment baseContainerFragment = (BaseContainerFragment) getParentFragment();
                baseContainerFragment.replaceFragment(f, true, true);
            }
        }

        // Every path returns true except a blocked archive.
        return true;
    }

    /**
     * Saves the scroll position before leaving, so onResume can restore it on return. A null invID
     * leaves the editor's invoiceID unset.
     */
    private void loadAddInvoiceFragment(String invID) {

        setListScrollPosition();

        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE);
        AddInvoiceFragment f = new AddInvoiceFragment();
        if (invID != null) {
            f.invoiceID = invID;
        }
        f.transType = Constants.TRANS_TYPE_INVOICE;
        f.setArguments(bundle);
        BaseContainerFragment baseContainerFragment = (BaseContainerFragment) getParentFragment();
        baseContainerFragment.replaceFragment(f, true, true);
    }

    private void fetchInvoiceArrayList(){

        // Clears and refills in place, keeping the adapter's reference valid. The fetch uses the
        // current status tab, client and company, archived flag and sort settings.
        invoiceArrayList.clear();
        ArrayList<HashMap> arr = InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_INVOICE, currentTabSelected, "", clientID, companyID, fromArchived, sortField, sortOrder, parentActivity);
        Log.d(Constants.LOG_TAG, "Arr: " + arr);
        invoiceArrayList.addAll(arr);

        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    private void setTabChecked(){
        // Checks the radio button that matches currentTabSelected; any value other than open
        // checks paid. It reads the action bar's custom view installed in onResume.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        SegmentedGroup segmented = null;
        if (actionBar != null) {
            segmented = actionBar.getCustomView().findViewById(R.id.invoice_filter_segment);
        }
        if (segmented != null) {
            if (currentTabSelected == Constants.TRANS_STATUS_OPEN) {
                RadioButton openInvoicesTab = segmented.findViewById(R.id.open_invoices_tab);
                openInvoicesTab.setChecked(true);
            } else {
                RadioButton paidInvoicesTab = segmented.findViewById(R.id.paid_invoices_tab);
                paidInvoicesTab.setChecked(true);
            }
        }
    }

    // The first visible row and its top offset
    private void setListScrollPosition(){
        // If the list has no child views, for example when empty or not yet laid out, the
        // previously saved values are kept.
        ListView list = parentActivity.findViewById(R.id.invoice_list_view);
        View v = list.getChildAt(0);
        if (v != null) {
            int top = v.getTop();
            // A first visible row at position 3 with top -25 keeps 3 and -25.
            listScrollFirstVisiblePosition = list.getFirstVisiblePosition();
            listScrollYPosition = top;
        }
    }

    /**
     * positions[0] is the sort field and positions[1] the order. The list reloads only if either
     * one changed; for example, going from (0,0) to (1,0) reloads with the other field.
     */
    @Override
    public void onPick(int[] positions, int key) {
        if(positions[0] != sortField || positions[1]!= sortOrder) {
            sortField = positions[0];
            sortOrder = positions[1];
            fetchInvoiceArrayList();
        }
    }
}
