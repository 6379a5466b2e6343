/*
 * Prepares stored data through CommonLib, starts the rating prompt, builds four tabs and swaps
 * their content with showTab. Each tab gets one container fragment, tagged "tab" plus its index,
 * which is added on the first visit and detached or attached after that. The containers keep their
 * own screen stacks, and currentTab lets onBackPressed hand the back key to the container being
 * shown. createRootFragment maps a tab index to the list screen at the bottom of that stack.
 */
package com.jallazo.android.invoice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.jallazo.android.invoice.Containers.BaseContainerFragment;
import com.jallazo.android.invoice.Lists.ClientFragment;
import com.jallazo.android.invoice.Lists.EstimateFragment;
import com.jallazo.android.invoice.Lists.InvoiceFragment;
import com.jallazo.android.invoice.Lists.SettingsFragment;
import com.jallazo.android.invoice.common.CommonLib;
import com.vorlonsoft.android.rate.AppRate;

/** The start: prepares the data, then shows the tabs Invoices, Estimates, Clients and Settings. */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab positions in the TabLayout equal these values, because the tabs are added in TAB_TITLES
     * order and the position goes straight into showTab.
     */
    public static final int TAB_INVOICES = 0;
    public static final int TAB_ESTIMATES = 1;
    public static final int TAB_CLIENTS = 2;
    public static final int TAB_SETTINGS = 3;

    /**
     * The order must match the TAB_* values, or a tab would show another tab's content under its
     * title.
     */
    private static final int[] TAB_TITLES = {R.string.invoice_tab_title, R.string.estimate_tab_title,
            R.string.client_tab_title, R.string.setting_tab_title};

    /**
     * Only showTab sets this, and onBackPressed reads it to rebuild the tag of the visible
     * container.
     */
    private int currentTab = TAB_INVOICES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These calls sit before the showTab call at the end of onCreate, so they finish before
        // any tab container is added.
        CommonLib.migrateAllPrefToDefault(this);
        CommonLib.upgradeDatabaseVersion(this);
        CommonLib.setCurrentCurrencySymbol(this);

        // AppRate takes its thresholds as bytes, so the prompt waits for 7 days after install and
        // for 5 launches.
        AppRate.with(this)
                .setInstallDays((byte) 7)
                .setLaunchTimes((byte) 5)
                .monitor();

        setContentView(R.layout.activity_main);
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        for (int title : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        // Only a change of selection swaps content, so tapping the tab already shown leaves its
        // stack alone.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener is registered after the tabs are added, so the invoice container is shown
        // directly here.
        showTab(TAB_INVOICES);
    }

    /**
     * Index 0 and any value outside 1 to 3 fall to the default branch and give the invoice list.
     */
    public static Fragment createRootFragment(int tabIndex) {
        switch (tabIndex) {
            case TAB_ESTIMATES:
                return new EstimateFragment();
            case TAB_CLIENTS:
                return new ClientFragment();
            case TAB_SETTINGS:
                return new SettingsFragment();
            default:
                return new InvoiceFragment();
        }
    }

    /** Only the shown tab keeps its views, since the screens look their views up by id. */
    private void showTab(int tabIndex) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Detaching keeps the old container and its child back stack in the FragmentManager but
        // drops its views, so returning to that tab restores the same screens.
        Fragment shown = fragmentManager.findFragmentById(R.id.realtabcontent);
        if (shown != null) {
            transaction.detach(shown);
        }
        // For example, the Clients tab becomes "tab2", the tag that onBackPressed looks up.
        String tag = "tab" + tabIndex;
        Fragment next = fragmentManager.findFragmentByTag(tag);
        // Adding or attaching goes in the same transaction as the detach, so only one container
        // has views after the commit.
        if (next == null) {
            transaction.add(R.id.realtabcontent, BaseContainerFragment.newInstance(tabIndex), tag);
        } else {
            transaction.attach(next);
        }
        transaction.commit();
        currentTab = tabIndex;
    }

    @Override
    public void onBackPressed() {
        // When popFragment returns false, or the container is missing, the default back handling
        // runs.
        BaseContainerFragment container = (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag("tab" + currentTab);
        if (container == null || !container.popFragment()) {
            super.onBackPressed();
        }
    }
}
