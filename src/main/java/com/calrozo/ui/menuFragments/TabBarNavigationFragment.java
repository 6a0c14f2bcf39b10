package com.calrozo.ui.menuFragments;

import androidx.fragment.app.Fragment;

import com.calrozo.GenreApplication;
import com.calrozo.subscriptions.purchases.PurchasesRepository;
import com.calrozo.subscriptions.subscriptions.SubscriptionsRepository;

/**
 * Base of the fragments shown in PadsActivity's tabs.
 */
public class TabBarNavigationFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public TabBarNavigationFragment() {
    }

    /**
     * Returns true when the fragment handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onExternalStoragePermissionsGranted(int action) {
    }

    public PurchasesRepository getPurchasesRepository() {
        // Valid only while attached, and the application must be GenreApplication.
        return ((GenreApplication) getActivity().getApplication()).getPurchasesRepository();
    }

    public SubscriptionsRepository getSubscriptionsRepository() {
        return ((GenreApplication) getActivity().getApplication()).getSubscriptionsRepository();
    }
}
