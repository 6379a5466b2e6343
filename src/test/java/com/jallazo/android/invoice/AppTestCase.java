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

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetAppState() throws Exception {
        // Static state outlives a test in Robolectric's sandbox: one database per test.
        Field instance = ExternalDbOpenHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        billing.StoreBilling.answerPaidForTest(false);
    }

    @After
    public void closeDatabase() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity startApp() {
        Robolectric.setupContentProvider(TedPermissionProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected SQLiteDatabase db() {
        return ExternalDbOpenHelper.getInstance(activity, Constants.DATABASE_NAME).database;
    }

    protected String queryString(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    protected BaseContainerFragment currentContainer() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseContainerFragment && !fragment.isDetached()) {
                return (BaseContainerFragment) fragment;
            }
        }
        return null;
    }

    protected Fragment topScreen() {
        return currentContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    protected void selectTab(int index) {
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.main_tabs);
        tabs.getTabAt(index).select();
        idle();
    }

    protected void click(int viewId) {
        View view = activity.findViewById(viewId);
        view.performClick();
        idle();
    }

    protected void push(Fragment fragment) {
        currentContainer().replaceFragment(fragment, true, true);
        idle();
    }
}
