/*
 * Shows the open estimates in a list and lets the user open, add, delete or convert one to an
 * invoice, and re-sort the list through a picker dialog. fetchInvoiceArrayList refills one shared
 * list in place, and the adapter holds that same list, so each refill shows after a
 * notifyDataSetChanged call. The scroll position is saved when the fragment pauses or opens the
 * editor, and restored in onResume. Each screen change goes through the parent fragment's
 * replaceFragment, so this fragment must be hosted inside a BaseContainerFragment.
 */
package com.jallazo.android.invoice.Lists;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jallazo.android.invoice.Adapters.AdapterEstimateList;
import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.Settings.SetSubscription;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.InvoiceLib;
import com.jallazo.android.invoice.common.universalpickerdialog.UniversalPickerDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class EstimateFragment extends Fragment implements View.OnClickListener, UniversalPickerDialog.OnPickListener {

    private Activity parentActivity;
    /**
     * Rows of the list, one HashMap per estimate keyed by DatabaseFields names; the adapter is
     * built on this same object, so it is only cleared and refilled, never replaced once created.
     */
    private ArrayList<HashMap> invoiceArrayList;
    private AdapterEstimateList adapter;
    /**
     * Position of the row long-pressed for the context menu, set in onCreateContextMenu and read
     * by both the delete and the convert actions; -1 until a menu has opened.
     */
    private int indexSelectedForDelete = -1;
    /**
     * Used both as the picker's starting selection and as the fetch argument, so the sort
     * constants must equal the positions of their labels in sortFieldNames.
     */
    private int sortField = Constants.SORT_FIELD_ESTIMATE_NUMBER;
    /**
     * Same rule as sortField: the value must be the index of its label in sortOrderNames.
     */
    private int sortOrder = Constants.SORT_ORDER_DESC;
    /**
     * Top offset in pixels of the first visible row, captured by setListScrollPosition.
     */
    private int listScrollYPosition;
    private int listScrollFirstVisiblePosition;

    public EstimateFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.estimate_fragment, null);
        initViewOnCreate(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before onActivityCreated has stored the activity; if the fragment is
        // still detached the method stops, since every step below needs the activity.
        if (parentActivity == null) {
            parentActivity = getActivity();
        }
        if (parentActivity == null) {
            return;
        }
        // Turned on here and off in onPause, so the sort menu only appears while this list is on
        // screen.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity)parentActivity).getSupportActionBar();
        String estimateTabTitle = getString(R.string.estimate_tab_title);
        if (actionBar != null) {
            actionBar.setTitle(estimateTabTitle);
        }
        // The list is looked up through the activity, so this assumes the fragment's view is
        // already attached.
        ListView listView = parentActivity.findViewById(R.id.estimate_list_view);
        // This restores the first row and its offset saved by setListScrollPosition when the list
        // was last left.
        listView.setSelectionFromTop(listScrollFirstVisiblePosition, listScrollYPosition);
        showHideUpgradeBanner();
        // Only redraws the rows with the current data; the list is refetched only when the view is
        // created or the sort changes in onPick.
        listView.invalidateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
        // Saved on every pause too, so onResume does not move a list left through another tab.
        setListScrollPosition();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.invoice_list_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Label order must match the numeric sort values, because the picker reports the chosen
        // index and onPick stores it straight into sortField or sortOrder.
        final String[] sortFieldNames = new String[] {"Estimate Number","Estimate Date"};
        final String[] sortOrderNames = new String[] {"Desc", "Asc"};

        if (item.getItemId() == R.id.action_sort_invoice) {
            // The key 1 passed here comes back to onPick, which does not check it.
            new UniversalPickerDialog.Builder(getActivity())
                    .setTitle(getString(R.string.sort_button_title))
                    .setListener(this)
                    .setInputs(
                            new UniversalPickerDialog.Input(sortField, sortFieldNames),
                            new UniversalPickerDialog.Input(sortOrder, sortOrderNames)
                    )
                    .setKey(1)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_estimate_button) {
            Log.d(Constants.LOG_TAG, "Add Button clicked");
            // The quota check uses the invoice transaction type; when it passes, an empty editor
            // opens, otherwise the subscription screen replaces this list.
            if (InvoiceLib.shouldAllowCreatingNewTransactionWithType(parentActivity, Constants.TRANS_TYPE_INVOICE))
                loadAddInvoiceFragment(null);
            else {
                Bundle args = new Bundle();
                args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
                SetSubscription frag = new SetSubscription();
                frag.navigatedFrom = Constants.NAVIGATE_SUB_FROM_UNLIMITED_INVOICE;
                frag.setArguments(args);
                ((BaseContainerFragment) getParentFragment()).replaceFragment(frag, true, true);
            }
        }
        // The banner and its button lead to the same subscription screen.
        if (view.getId() == R.id.estimate_upgrade_view || view.getId() == R.id.estimate_upgrade_now_button) {
            upgradeButtonClicked();
        }
    }

    /**
     * Same navigation as the blocked branch of onClick, with the same navigatedFrom value for the
     * subscription screen.
     */
    private void upgradeButtonClicked() {
        Log.d(Constants.LOG_TAG, "Upgrade Banner Clicked");
        Bundle args = new Bundle();
        args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
        SetSubscription frag = new SetSubscription();
        frag.navigatedFrom = Constants.NAVIGATE_SUB_FROM_UNLIMITED_INVOICE;
        frag.setArguments(args);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(frag, true, true);

    }

    private void showHideUpgradeBanner() {
        if (parentActivity != null) {
            Log.d(Constants.LOG_TAG, "Parent not null");
            LinearLayout upgrdeView = parentActivity.findViewById(R.id.estimate_upgrade_view);
            ListView listView = parentActivity.findViewById(R.id.estimate_list_view);
            // Defaults to not active, so a missing preference or a failed read shows the banner.
            int x = Constants.SUBSCRIPTION_NOT_ACTIVE;
            // 64dp leaves room below the list for the banner; it drops to 20dp when subscribed.
            // For example, at a density of 2.0 this gives 128 pixels with the banner and 40 pixels
            // without.
            int listBottomMarginDP = 64;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parentActivity);
            try {
                x = settings.getInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (x == Constants.SUBSCRIPTION_ACTIVE) {
                upgrdeView.setVisibility(View.GONE);
                listBottomMarginDP = 20;
            }
            else {
                upgrdeView.setVisibility(View.VISIBLE);
            }
            //Set the bottom margin of the listView
            int listBottomMarginPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, listBottomMarginDP, parentActivity.getResources().getDisplayMetrics());
            // The cast requires the list's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.bottomMargin = listBottomMarginPX;
            listView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Uses the freshly inflated view, because the activity cannot find these views until the view
     * is attached.
     */
    private void initViewOnCreate(View view) {
        ListView listView = view.findViewById(R.id.estimate_list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_estimate_list_item));
        FloatingActionButton fab = view.findViewById(R.id.add_estimate_button);
        fab.setOnClickListener(this);

        LinearLayout linearLayout = view.findViewById(R.id.estimate_upgrade_view);
        linearLayout.setOnClickListener(this);

        Button upgradeButton = view.findViewById(R.id.estimate_upgrade_now_button);
        upgradeButton.setOnClickListener(this);

        // Keeps the existing list object across view re-creation so a reused adapter stays bound
        // to the same data.
        if (invoiceArrayList == null) invoiceArrayList = new ArrayList<>();
        fetchInvoiceArrayList();

        if (adapter == null) {
            adapter = new AdapterEstimateList(getActivity(), invoiceArrayList);
        }
        Log.d(Constants.LOG_TAG, invoiceArrayList.toString());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The click position indexes invoiceArrayList directly, which holds because the
                // adapter shows exactly this list with no header rows.
                HashMap selectedInvoice = invoiceArrayList.get(position);
                String invoiceID = selectedInvoice.get(DatabaseFields.INVOICE_ID).toString();
                loadAddInvoiceFragment(invoiceID);
            }
        });

        registerForContextMenu(listView);

    }

    private void initView() {
        ListView listView = parentActivity.findViewById(R.id.estimate_list_view);
        listView.setEmptyView(parentActivity.findViewById(R.id.empty_estimate_list_item));
        FloatingActionButton fab = parentActivity.findViewById(R.id.add_estimate_button);
        fab.setOnClickListener(this);

        if (invoiceArrayList == null) invoiceArrayList = new ArrayList<>();
        fetchInvoiceArrayList();

        if (adapter == null) {
            adapter = new AdapterEstimateList(parentActivity, invoiceArrayList);
        }
        Log.d(Constants.LOG_TAG, invoiceArrayList.toString());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HashMap selectedInvoice = invoiceArrayList.get(position);
                String invoiceID = selectedInvoice.get(DatabaseFields.INVOICE_ID).toString();
                loadAddInvoiceFragment(invoiceID);
            }
        });

        registerForContextMenu(listView);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the estimate list gets this menu; other views fall through with just the super
        // call.
        if (v.getId() == R.id.estimate_list_view) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.toolbar_estimate, menu);
            // Saved now because onContextItemSelected no longer receives the row position.
            indexSelectedForDelete = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            menu.setHeaderTitle("Estimate " + invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_NUMBER).toString());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Deletion waits for the user to confirm in a dialog; cancelling only dismisses it.
        if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(parentActivity)
                    .setTitle(getString(R.string.delete_prompt_text))
                    .setMessage(getString(R.string.delete_message_text))
                    .setPositiveButton(getString(R.string.delete_prompt_text), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Skips the delete when no row has been recorded.
                            if (indexSelectedForDelete >= 0) {
                                // The row is deleted from storage before it leaves the list,
                                // because removing it first would shift the index and the next
                                // row's ID would be read and deleted.
                                InvoiceLib.deleteInvoiceWithID(invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_ID).toString(), parentActivity);
                                invoiceArrayList.remove(indexSelectedForDelete);
                                ListView listView = parentActivity.findViewById(R.id.estimate_list_view);
                                // Reads the adapter back from the list view, which is the same
                                // adapter the field holds.
                                AdapterEstimateList adapter = (AdapterEstimateList) listView.getAdapter();
                                adapter.notifyDataSetChanged();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                        }
                    }).create().show();
        }
        if (item.getItemId() == R.id.action_convert_to_invoice) {
            if (InvoiceLib.shouldAllowCreatingNewTransactionWithType(parentActivity, Constants.TRANS_TYPE_INVOICE)) {
                // An empty returned ID is treated as failure, so the toast appears only when a new
                // invoice ID comes back.
                String newInvoiceID = InvoiceLib.createInvoiceFromEstimateWithID(invoiceArrayList.get(indexSelectedForDelete).get(DatabaseFields.INVOICE_ID).toString(), parentActivity);
                if (!newInvoiceID.equals("")) {
                    Toast.makeText(parentActivity, getString(R.string.invoice_converted_toast_text), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Returning false here, unlike the true returned for every other path, reports the
                // menu item as not handled when the quota blocks the conversion.
                CommonLib.showNativeAlert("Upgrade to PRO", "Please subscribe to Monthly or Annual plan to create unlimited invoices/estimates.", parentActivity);
                return false;
            }

        }

        return true;
    }

    private void loadAddInvoiceFragment(String invoiceID) {
        // Saved before leaving so returning from the editor restores the same rows in onResume.
        setListScrollPosition();
        Bundle args = new Bundle();
        args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_ADD_INVOICE);

        AddInvoiceFragment frag = new AddInvoiceFragment();
        // A null ID leaves the editor's invoiceID unset, which opens it for a new estimate; both
        // cases mark the transaction type as estimate.
        if (invoiceID != null) {
            frag.invoiceID = invoiceID;
        }
        frag.transType = Constants.TRANS_TYPE_ESTIMATE;
        frag.setArguments(args);
        ((BaseContainerFragment) getParentFragment()).replaceFragment(frag, true, true);
    }

    private void fetchInvoiceArrayList() {
        // Cleared and refilled in place rather than reassigned, so the adapter's reference to this
        // list stays valid.
        invoiceArrayList.clear();
        ArrayList<HashMap> fetchedEstimateList = InvoiceLib.fetchTransactionsWithType(Constants.TRANS_TYPE_ESTIMATE, Constants.TRANS_STATUS_OPEN, "","","",false, sortField, sortOrder, parentActivity);
        for (int i = 0; i < fetchedEstimateList.size(); i++) invoiceArrayList.add(fetchedEstimateList.get(i));
        // The adapter is still null on the first call from initViewOnCreate, which builds it right
        // after this method returns.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void setListScrollPosition() {
        ListView listView = parentActivity.findViewById(R.id.estimate_list_view);
        // getChildAt(0) is null when the list is empty or not yet laid out; the earlier saved
        // values are then kept.
        View item = listView.getChildAt(0);
        // The first visible row and its top are kept, for example position 3 with a top of -25.
        // onResume feeds them back to setSelectionFromTop.
        if (item != null) {
            listScrollFirstVisiblePosition = listView.getFirstVisiblePosition();
            listScrollYPosition = item.getTop();
        }
    }

    @Override
    public void onPick(int[] values, int key) {

        // check for updated values and refetch invoices
        if (!(values[0] == sortField && values[1] == sortOrder)) {
            sortField = values[0];
            sortOrder = values[1];
            fetchInvoiceArrayList();
        }
    }
}
