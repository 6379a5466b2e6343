/*
 * Shows a form for one invoice line item, fills it from itemInfo when that is given, and keeps a
 * total label current: the text watchers and the spinner listener all call calculateTotal, which
 * uses fetchTotalForItem. Saving, from the save button or a back press, reads the fields into a
 * string map and hands it to the AddInvoiceFragment found by tag in the parent fragment's child
 * FragmentManager, then pops back to it; delete goes the same way through itemDeletedAtRowIndex.
 * The public fields must be set before onActivityCreated, because initView reads them.
 */
package com.jallazo.android.invoice.AddFragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.OnBackPressedListener;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;
import com.jallazo.android.invoice.common.CommonLib;
import com.jallazo.android.invoice.common.DecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class AddInvoiceItemFragment extends Fragment implements OnBackPressedListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Item being edited, keyed by the DatabaseFields II_ names, or null for a new item. When it is
     * non-null, II_ITEM_TAXABLE must be present, because initView calls equals on its value.
     */
    public HashMap<String, String> itemInfo;
    /**
     * Chooses the edit title in onResume and makes the delete button visible in initView.
     */
    public boolean isEditMode;
    /**
     * Position of the item in the invoice; it is sent back as KEY_ITEM_ROW_INDEX on save and
     * passed to itemDeletedAtRowIndex on delete.
     */
    public int rowIndex;
    /**
     * Shows the save-to-my-items switch and lets saveInvoiceItem insert into the items table when
     * that switch is on.
     */
    public boolean allowSaveToDatabase;

    private Activity parentActivity;
    /**
     * Set by the cancel button just before it triggers the activity's back press, so onBackPressed
     * can skip saving.
     */
    private boolean cancelClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.add_invoice_item_fragment, null);
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        String frameTitle = parentActivity.getResources().getString(R.string.add_item_screen_title);
        if (isEditMode) {
            frameTitle = parentActivity.getResources().getString(R.string.edit_item_screen_title);
        }
        AppCompatActivity activity = (AppCompatActivity) parentActivity;
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(frameTitle);
        }
    }

    @Override
    public boolean onBackPressed() {

        CommonLib.hideSoftKeyboard(parentActivity);
        if (cancelClicked) {

            return true;
        }
        saveInvoiceItem(false);
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached before initView because every view lookup in this class goes through the activity
        // rather than the fragment's own view.
        parentActivity = getActivity();
        initView();
    }

    private void initView() {

        Spinner discountSpinner = parentActivity.findViewById(R.id.discount_type_spinner);
        // Spinner position 0 is the percentage discount and position 1 is the fixed currency
        // amount; fetchTotalForItem and saveInvoiceItem rely on these positions.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(parentActivity, R.layout.discount_spinner, R.id.text1);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.discount_spinner);
        spinnerArrayAdapter.add(getString(R.string.item_discount_type_percentage));
        spinnerArrayAdapter.add("Discount (" + CommonLib.currencySymbol + ")");
        spinnerArrayAdapter.notifyDataSetChanged();
        discountSpinner.setAdapter(spinnerArrayAdapter);
        discountSpinner.setOnItemSelectedListener(this);
        //import values if needed
        EditText iiNameMain = parentActivity.findViewById(R.id.add_inv_item_name);
        EditText mainPrice = parentActivity.findViewById(R.id.add_inv_item_price);
        EditText mainQuantity = parentActivity.findViewById(R.id.add_inv_item_quantity);
        EditText iiDiscount = parentActivity.findViewById(R.id.add_inv_discount_value);
        EditText iiNotes = parentActivity.findViewById(R.id.add_inv_item_notes);

        String iiName = "";
        String iiPrice = "";
        // A new item starts with quantity 1, which matches the default that fetchTotalForItem uses
        // for an empty quantity field.
        String iiQuantity = "1";
        String iiDiscountValue = "";
        String iiDesc = "";
        String iiTaxable = "";
        if (itemInfo != null) {

            iiName = itemInfo.get(DatabaseFields.II_ITEM_NAME);
            iiPrice = itemInfo.get(DatabaseFields.II_ITEM_PRICE);
            iiQuantity = itemInfo.get(DatabaseFields.II_ITEM_QUANTITY);
            iiDiscountValue = itemInfo.get(DatabaseFields.II_ITEM_DISCOUNT);
            iiDesc = itemInfo.get(DatabaseFields.II_ITEM_DESC);
            iiTaxable = itemInfo.get(DatabaseFields.II_ITEM_TAXABLE);

            Switch switchTaxable = parentActivity.findViewById(R.id.add_inv_switch_taxable);
            // The switch is only set for an existing item; a stored value of "1" means taxable.
            switchTaxable.setChecked(iiTaxable.equals("1"));

            // A null type leaves the spinner at its first entry, the percentage discount.
            String discountType = itemInfo.get(DatabaseFields.II_ITEM_DISCOUNT_TYPE);
            if (discountType != null) {

                // "2" marks a percentage discount
                if (discountType.equals("2")) {

                    discountSpinner.setSelection(0);
                } else {

                    discountSpinner.setSelection(1);
                }
            }
        }

        iiNameMain.setText(iiName);
        mainPrice.setText(iiPrice);
        mainQuantity.setText(iiQuantity);
        iiDiscount.setText(iiDiscountValue);
        iiNotes.setText(iiDesc);
        // The filters are installed after setText, so the prefilled values are not passed through
        // them; only later typing is.
        mainPrice.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});
        mainQuantity.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});
        iiDiscount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(Constants.MAX_ALLOWED_DIGITS, Constants.MAX_ALLOWED_FLOATINGS)});
        // Watchers are added after the fields are filled, so prefilling does not recalculate the
        // total once per field.
        addTextChangeListener(mainPrice);
        addTextChangeListener(mainQuantity);
        addTextChangeListener(iiDiscount);

        //and the virtual 'save to my items' button
        LinearLayout switch_save_to_my_items_spacer = parentActivity.findViewById(R.id.switch_save_to_my_items_spacer);
        Switch switch_save_to_my_items = parentActivity.findViewById(R.id.switch_save_to_my_items);
        if (allowSaveToDatabase) {
            switch_save_to_my_items_spacer.setVisibility(View.VISIBLE);
            switch_save_to_my_items.setVisibility(View.VISIBLE);
        } else {

            switch_save_to_my_items_spacer.setVisibility(View.GONE);
            switch_save_to_my_items.setVisibility(View.GONE);
        }

        Button saveInvoiceItemBtn = parentActivity.findViewById(R.id.save_invoice_item_button);
        saveInvoiceItemBtn.setOnClickListener(this);

        Button cancelInvoiceItemBtn = parentActivity.findViewById(R.id.cancel_invoice_item_button);
        cancelInvoiceItemBtn.setOnClickListener(this);

        Button deleteInvoiceItemBtn = parentActivity.findViewById(R.id.delete_invoice_item_button);
        deleteInvoiceItemBtn.setOnClickListener(this);

        // Delete only makes sense for an item that already has a row in the invoice.
        if (isEditMode) {

            deleteInvoiceItemBtn.setVisibility(View.VISIBLE);
        } else {

            deleteInvoiceItemBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the computed total into the total label, formatted as currency; every watcher and
     * spinner change comes through here.
     */
    private void calculateTotal() {

        BigDecimal iiTotal = fetchTotalForItem();
        double iiTotalValue = iiTotal.doubleValue();

        TextView rowTotalLabel = parentActivity.findViewById(R.id.invoice_item_total_value);
        rowTotalLabel.setText(CommonLib.formatCurrencyDouble(iiTotalValue));
    }

    /**
     * Computes price times quantity minus the discount from the current field text, rounding
     * half-even to 2 decimals at the end. Empty fields count as price 0, quantity 1 and discount
     * 0. For example, price 10, quantity 3 and a 15 percent discount give 30 minus 4.5, which is
     * 25.50; a fixed discount of 5 gives 25.00 instead; price 2, quantity 1 and a fixed discount
     * of 5 gives -3.00.
     */
    private BigDecimal fetchTotalForItem() {

        EditText mainPrice = parentActivity.findViewById(R.id.add_inv_item_price);
        EditText mainQuantity = parentActivity.findViewById(R.id.add_inv_item_quantity);
        EditText iiDiscount = parentActivity.findViewById(R.id.add_inv_discount_value);

        Spinner spinner = parentActivity.findViewById(R.id.discount_type_spinner);

        String mainPriceString = mainPrice.getText().toString();
        mainPriceString = CommonLib.filterInputString(mainPriceString);
        String mainQuantityString = mainQuantity.getText().toString();
        mainQuantityString = CommonLib.filterInputString(mainQuantityString);
        String iiDiscountString = iiDiscount.getText().toString();
        iiDiscountString = CommonLib.filterInputString(iiDiscountString);

        if (mainPriceString.length() == 0) {
            mainPriceString = "0";
        }

        if (mainQuantityString.length() == 0) {

            mainQuantityString = "1";
        }

        if (iiDiscountString.length() == 0) {

            iiDiscountString = "0";
        }

        BigDecimal mainPriceValue = new BigDecimal(mainPriceString);
        // Intermediate values keep BIG_DECIMAL_SCALE_LARGE places, so rounding happens only once,
        // at the final 2-place step.
        mainPriceValue = mainPriceValue.setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

        BigDecimal mainQuantityValue = new BigDecimal(mainQuantityString);
        mainQuantityValue = mainQuantityValue.setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

        BigDecimal iiTotalBigDecimal = mainPriceValue.multiply(mainQuantityValue);
        iiTotalBigDecimal = iiTotalBigDecimal.setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

        //now apply the discount
        BigDecimal discountAmount = new BigDecimal(iiDiscountString);
        BigDecimal amountAfterDiscount = new BigDecimal(0);
        amountAfterDiscount = amountAfterDiscount.setScale(Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

        int discountTypeSelected = spinner.getSelectedItemPosition();
        if (discountTypeSelected == 0) {

            //it's a percentage
            discountAmount = discountAmount.divide(new BigDecimal("100.0"), Constants.BIG_DECIMAL_SCALE_LARGE, RoundingMode.HALF_EVEN);

            BigDecimal discountedValue = iiTotalBigDecimal.multiply(discountAmount);
            iiTotalBigDecimal = iiTotalBigDecimal.subtract(discountedValue);
            // Half-even rounding sends a tie to the even digit, so 0.125 becomes 0.12 and 0.135
            // becomes 0.14.
            iiTotalBigDecimal = iiTotalBigDecimal.setScale(2, RoundingMode.HALF_EVEN);
        } else {

            iiTotalBigDecimal = iiTotalBigDecimal.subtract(discountAmount);
            iiTotalBigDecimal = iiTotalBigDecimal.setScale(2, RoundingMode.HALF_EVEN);
        }

        return iiTotalBigDecimal;
    }

    /**
     * Builds, but does not show, a confirmation dialog; only the positive button goes on to
     * deleteInvoiceItem, while the negative one just dismisses.
     */
    private AlertDialog confirmItemDelete() {

        AlertDialog.Builder deleteInvoiceBox = new AlertDialog.Builder(parentActivity).setTitle(getString(R.string.delete_prompt_text))
                .setMessage(getString(R.string.delete_message_text));

        deleteInvoiceBox.setPositiveButton(getString(R.string.delete_prompt_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                deleteInvoiceItem();
            }
        });

        deleteInvoiceBox.setNegativeButton(getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        return deleteInvoiceBox.create();
    }

    private void deleteInvoiceItem() {

        // The invoice screen is a sibling registered in the parent fragment's child manager under
        // TAG_FRAGMENT_ADD_INVOICE.
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
        if (addInvoiceFragment != null) {

            addInvoiceFragment.itemDeletedAtRowIndex(rowIndex);
            // Flag 0 pops every entry above the one named by the tag and keeps that entry,
            // returning to the invoice screen. If the invoice fragment is not found, nothing is
            // popped and this screen stays open.
            getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
        }
    }

    private void saveInvoiceItem(boolean fromSaveButton) {

        // The activity is fetched again in case this runs from a back press before
        // onActivityCreated has cached it.
        if (parentActivity == null) {

            parentActivity = getActivity();
        }

        EditText iiNameMain = parentActivity.findViewById(R.id.add_inv_item_name);
        EditText mainPrice = parentActivity.findViewById(R.id.add_inv_item_price);
        EditText mainQuantity = parentActivity.findViewById(R.id.add_inv_item_quantity);
        EditText iiDiscount = parentActivity.findViewById(R.id.add_inv_discount_value);
        Spinner spinner = parentActivity.findViewById(R.id.discount_type_spinner);
        Switch switchTaxable = getActivity().findViewById(R.id.add_inv_switch_taxable);
        EditText iiNotes = parentActivity.findViewById(R.id.add_inv_item_notes);
        Switch switchSaveMyItems = getActivity().findViewById(R.id.switch_save_to_my_items);

        String iiName = iiNameMain.getText().toString();
        iiName = CommonLib.filterInputString(iiName);

        String iiPrice = mainPrice.getText().toString();
        iiPrice = CommonLib.filterInputString(iiPrice);

        String iiQuantity = mainQuantity.getText().toString();
        iiQuantity = CommonLib.filterInputString(iiQuantity);

        String iiDiscountValue = iiDiscount.getText().toString();
        iiDiscountValue = CommonLib.filterInputString(iiDiscountValue);

        // "2" for a percentage discount, "1" for a fixed amount
        int discountTypeSelected = spinner.getSelectedItemPosition();
        // Same codes that initView reads back: "2" for position 0 (percentage), "1" for any other
        // position.
        String iiDiscountType = "2";
        if (discountTypeSelected != 0) {

            iiDiscountType = "1";
        }

        String iiDesc = iiNotes.getText().toString();
        iiDesc = CommonLib.filterInputString(iiDesc);

        // The defaults match fetchTotalForItem, so the stored strings agree with the stored total.
        if (iiPrice.length() == 0) {
            iiPrice = "0";
        }

        if (iiQuantity.length() == 0) {

            iiQuantity = "1";
        }

        if (iiDiscountValue.length() == 0) {

            iiDiscountValue = "0";
        }

        // The total is recomputed from the fields rather than read from the label, then formatted
        // as a string for the map.
        BigDecimal iiTotal = fetchTotalForItem();
        double iiTotalValue = iiTotal.doubleValue();
        String iiTotalString = CommonLib.fractionFormattedNumberFromDouble(iiTotalValue);

        boolean mainTaxable = switchTaxable.isChecked();
        String iiTaxable = "1";
        if (!mainTaxable) {

            iiTaxable = "0";
        }

        //validate name field
        if (iiName.length() == 0) {

            // From the save button, a blank name shows an error and the screen stays open. From a
            // back press, the inclusive pop removes this item screen and everything above it, so
            // the edit is dropped without reaching the invoice.
            if (fromSaveButton) {

                iiNameMain.setError(getString(R.string.error_blank_item_name));
            } else {

                getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE_ITEM, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            return;
        }

        //carry over the ids of an existing item, if any
        String uniqueItemId = "";
        String itemId = "";

        // Missing ids stay as empty strings rather than null in the saved map.
        if (itemInfo != null) {

            if (itemInfo.get(DatabaseFields.II_ITEM_ID) != null) {

                itemId = itemInfo.get(DatabaseFields.II_ITEM_ID);
            }

            if (itemInfo.get(DatabaseFields.II_UNIQUE_ITEM_ID) != null) {

                uniqueItemId = itemInfo.get(DatabaseFields.II_UNIQUE_ITEM_ID);
            }

        }

        //save to the db only when allowed here
        if (allowSaveToDatabase) {

            //if save_to_my_items switched on - save to myitems table
            if (switchSaveMyItems.isChecked()) {

                // Inserting into items stores only name, price, taxable flag and description; the
                // new row id replaces itemId for this invoice line.
                ExternalDbOpenHelper databaseHelper = ExternalDbOpenHelper.getInstance(getActivity(), Constants.DATABASE_NAME);

                ContentValues values = new ContentValues();
                values.put(DatabaseFields.ITEM_NAME, iiName);
                values.put(DatabaseFields.ITEM_PRICE, iiPrice);
                values.put(DatabaseFields.ITEM_TAXABLE, iiTaxable);
                values.put(DatabaseFields.ITEM_DESC, iiDesc);

                long rowId = databaseHelper.database.insert("items", null, values);
                String rowIdString = Long.toString(rowId);
                itemId = rowIdString;

            }
        }

        //make a hashmap of the new item and it's properties
        HashMap<String, String> newItemInfo = new HashMap<String, String>();
        newItemInfo.put(DatabaseFields.II_UNIQUE_ITEM_ID, uniqueItemId);
        newItemInfo.put(DatabaseFields.II_ITEM_ID, itemId);
        newItemInfo.put(DatabaseFields.II_ITEM_NAME, iiName);
        newItemInfo.put(DatabaseFields.II_ITEM_PRICE, iiPrice);
        newItemInfo.put(DatabaseFields.II_ITEM_QUANTITY, iiQuantity);
        newItemInfo.put(DatabaseFields.II_ITEM_DISCOUNT_TYPE, iiDiscountType);
        newItemInfo.put(DatabaseFields.II_ITEM_DISCOUNT, iiDiscountValue);
        newItemInfo.put(DatabaseFields.II_ITEM_TAXABLE, iiTaxable);
        newItemInfo.put(DatabaseFields.II_ITEM_DESC, iiDesc);
        newItemInfo.put(DatabaseFields.II_ITEM_TOTAL, iiTotalString);
        newItemInfo.put(Constants.KEY_ITEM_ROW_INDEX, Integer.toString(rowIndex));

        FragmentManager fm = getParentFragment().getChildFragmentManager();
        AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
        if (addInvoiceFragment != null) {

            addInvoiceFragment.selectorDidSelectItem(newItemInfo);
            // As in deleteInvoiceItem, this pops back to the invoice screen only when that
            // fragment was found.
            getParentFragment().getChildFragmentManager().popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
        }
    }

    /**
     * Recalculates the total when the keyboard Done action is pressed, where returning true
     * consumes the action, or when the field loses focus.
     */
    private void editTextEditingListener(EditText editText) {

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String priceString = v.getText().toString();
                    priceString = CommonLib.filterInputString(priceString);
                    calculateTotal();
                    return true;
                }
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    String priceString = ((EditText) v).getText().toString();
                    priceString = CommonLib.filterInputString(priceString);
                    calculateTotal();
                }
            }
        });
    }

    /**
     * Recalculates after every edit, so the total label follows each keystroke in price, quantity
     * and discount.
     */
    private void addTextChangeListener(EditText editText) {

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                calculateTotal();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        calculateTotal();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {


    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.save_invoice_item_button) {

            saveInvoiceItem(true);
        }

        if (view.getId() == R.id.delete_invoice_item_button) {

            AlertDialog confirmDeleteBox = confirmItemDelete();
            confirmDeleteBox.show();
        }

        if (view.getId() == R.id.cancel_invoice_item_button) {

            // The flag must be set before the back press so that, if it reaches onBackPressed
            // here, no save happens.
            cancelClicked = true;
            parentActivity.onBackPressed();
        }
    }
}
