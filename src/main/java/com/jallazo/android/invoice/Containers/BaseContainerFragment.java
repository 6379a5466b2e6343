package com.jallazo.android.invoice.Containers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallazo.android.invoice.Constants;
import com.jallazo.android.invoice.MainActivity;
import com.jallazo.android.invoice.R;

/**
 * One tab: holds the tab's screens as child fragments, its root screen first. Screens pushed with
 * replaceFragment are tagged and back-stacked under their FRAGMENT_TAG_NAME argument, so callers
 * find them with findFragmentByTag and return to them with popBackStack(tag, 0).
 */
public class BaseContainerFragment extends Fragment {

    private static final String ARG_TAB_INDEX = "tab_index";

    /**
     * The tab index goes in the arguments so it survives recreation; onViewCreated reads it to
     * build the tab's root screen.
     */
    public static BaseContainerFragment newInstance(int tabIndex) {
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_INDEX, tabIndex);
        BaseContainerFragment fragment = new BaseContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager restores the screens itself. Building the root again
        // would stack a second copy over them.
        if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
            // The root is neither back-stacked nor animated, so popFragment returns false when the
            // root is showing.
            replaceFragment(MainActivity.createRootFragment(requireArguments().getInt(ARG_TAB_INDEX)), false, false);
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        // A fragment with no arguments, or no FRAGMENT_TAG_NAME, gets a null tag. It still shows,
        // but it cannot be found by tag or popped back to by name.
        String tag = null;
        if (fragment.getArguments() != null) {
            tag = fragment.getArguments().getString(Constants.FRAGMENT_TAG_NAME);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.replace(R.id.container_framelayout, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit is asynchronous, so findFragmentByTag does not see the new screen until the
        // transaction has run.
        transaction.commit();
    }

    /**
     * Back for this tab: the top screen, if it listens, decides first (false keeps it). Returns
     * false only when the tab is at its root screen and has nothing to go back to.
     */
    public boolean popFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment top = fragmentManager.findFragmentById(R.id.container_framelayout);
        if (top instanceof OnBackPressedListener && !((OnBackPressedListener) top).onBackPressed()) {
            return true;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }
}
