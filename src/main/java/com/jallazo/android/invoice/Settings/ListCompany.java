/*
 * Lists the company name of each business row, in id order, inside the shared simple list layout.
 * The add button of that layout is hidden. A tap pushes a BusinessDetails screen onto the parent
 * container's stack.
 */
package com.jallazo.android.invoice.Settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.DatabaseFields;
import com.jallazo.android.invoice.ExternalDbOpenHelper;
import com.jallazo.android.invoice.R;

import java.util.ArrayList;

/** The business rows; a tap opens the company details. */
public class ListCompany extends Fragment {

    /**
     * This is set in onActivityCreated and read in onResume; in the Fragment lifecycle onResume
     * comes later, so the value is set by then.
     */
    private Activity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the inflated layout's root does not receive layout params from a
        // container.
        return inflater.inflate(R.layout.simple_list_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.company_info_title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        // Views are looked up through the activity, so this works only while this fragment's views
        // are the only ones with these ids in the window.
        parentActivity.findViewById(R.id.simple_list_add_button).setVisibility(View.GONE);

        ArrayList<String> companyNames = new ArrayList<>();
        // The query takes only the name column, so cursor index 0 is the name.
        Cursor cursor = ExternalDbOpenHelper.getInstance(parentActivity, Constants.DATABASE_NAME).database.rawQuery(
                "SELECT " + DatabaseFields.BUSINESS_COMPANY_NAME + " FROM business ORDER BY " + DatabaseFields.BUSINESS_ID, null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // A null name, or one made only of spaces, shows the company_name_hint text, so
                // every row has a visible label. For example, "  " shows the hint.
                companyNames.add(name != null && name.trim().length() > 0 ? name : getString(R.string.company_name_hint));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }

        ListView listView = parentActivity.findViewById(R.id.simple_list_view);
        // When the business table has no rows, the empty view shows in place of the list.
        listView.setEmptyView(parentActivity.findViewById(R.id.simple_list_empty));
        listView.setAdapter(new ArrayAdapter<>(parentActivity, android.R.layout.simple_list_item_1, companyNames));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle args = new Bundle();
            // The arguments carry only the fragment tag, and the tapped position is not passed to
            // BusinessDetails.
            args.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_BUSINESS_DETAILS);
            BusinessDetails businessDetails = new BusinessDetails();
            businessDetails.setArguments(args);
            ((BaseContainerFragment) getParentFragment()).replaceFragment(businessDetails, true, true);
        });
    }
}
