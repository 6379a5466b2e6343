/*
 * Lists THEME_COUNT themes with 1-based numbers and adds a premium suffix to every theme but the
 * first. A tap on a theme above 0 without an active subscription pushes SetSubscription and stops
 * there. Otherwise navigatedFrom decides where the choice goes. From the invoice editor, the theme
 * index goes to AddInvoiceFragment and the stack pops back to it. From anywhere else, the index
 * becomes the default theme in settings.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.jallazo.android.invoice.AddFragments.AddInvoiceFragment;
import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;

import java.util.ArrayList;

/**
 * The invoice themes (theme t is assets index(t+1).html). Theme 1 is free, the others need a
 * subscription. From settings the choice becomes the default of new invoices; from the editor it
 * becomes that invoice's theme.
 */
public class SetInvoiceThemeNew extends Fragment {

    /**
     * The list position equals the theme index, 0 to 2, and the label shows index + 1.
     */
    static final int THEME_COUNT = 3;

    /**
     * The screen that pushes this one sets it, and themeSelected compares it with
     * NAVIGATE_SUB_FROM_PREM_THEME_INVOICE. It is also copied onto SetSubscription.
     */
    public int navigatedFrom;
    public int transType;

    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_invoice_theme_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        parentActivity.findViewById(R.id.simple_list_add_button).setVisibility(View.GONE);

        ArrayList<String> themeNames = new ArrayList<>();
        for (int theme = 0; theme < THEME_COUNT; theme++) {
            // theme_title_format receives theme + 1. For example, index 2 shows number 3 followed
            // by the premium suffix.
            String name = getString(R.string.theme_title_format, theme + 1);
            themeNames.add(theme == 0 ? name : name + " " + getString(R.string.theme_premium_suffix));
        }
        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        listView.setAdapter(new ArrayAdapter<>(parentActivity, android.R.layout.simple_list_item_1, themeNames));
        listView.setOnItemClickListener((parent, view, position, id) -> themeSelected(position));
    }

    private void themeSelected(int theme) {
        // Index 0 never checks the subscription. For example, tapping position 1 while not
        // subscribed opens SetSubscription and saves nothing.
        if (theme > 0 && !isSubscribed()) {
            Bundle args = new Bundle();
            args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);
            SetSubscription setSubscription = new SetSubscription();
            setSubscription.navigatedFrom = navigatedFrom;
            setSubscription.setArguments(args);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(setSubscription, true, true);
            return;
        }
        // This is the parent container's child manager, which holds both the editor and this list.
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        if (navigatedFrom == Constants.NAVIGATE_SUB_FROM_PREM_THEME_INVOICE) {
            // If the editor is not found in that manager, nothing is passed and nothing is popped.
            AddInvoiceFragment addInvoiceFragment = (AddInvoiceFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT_ADD_INVOICE);
            if (addInvoiceFragment != null) {
                // The theme goes over as a decimal string, for example "2".
                addInvoiceFragment.invoiceThemeWasSelected(Integer.toString(theme));
                // Flags 0 make the pop non-inclusive. Entries above the one named
                // TAG_FRAGMENT_ADD_INVOICE are removed, and that entry stays on top.
                fm.popBackStack(Constants.TAG_FRAGMENT_ADD_INVOICE, 0);
            }
            return;
        }
        ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.execSQL(
                "UPDATE settings SET " + DatabaseFields.SET_DEFAULT_THEME + "=?", new String[]{Integer.toString(theme)});
        Toast.makeText(parentActivity, R.string.data_saved_text, Toast.LENGTH_SHORT).show();
        fm.popBackStack();
    }

    /**
     * Any exception while reading the preference counts as not subscribed.
     * SharedPreferences.getInt throws ClassCastException, for example, when that key holds a value
     * of another type.
     */
    private boolean isSubscribed() {
        try {
            return PreferenceManager.getDefaultSharedPreferences(parentActivity)
                    .getInt(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE) == Constants.SUBSCRIPTION_ACTIVE;
        } catch (Exception e) {
            return false;
        }
    }
}
