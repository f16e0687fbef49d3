/*
 * Hosts a single content fragment under a toolbar whose navigation button acts as Back. onCreate
 * builds the fragment from createFragment, gives it the intent extras as arguments and places it
 * in the content frame. The activity then forwards activity results, beacon events and location
 * updates to it, and takes the toolbar and status bar colours from its theme section. When the
 * fragment is not a BaseFragment, colour setup falls back to BaseActivity.
 */
package uk.co.lanbetro.core.modules;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.modules.beacons.Beacon;

public abstract class BaseFragmentActivity extends BaseActivity
{
    /**
     * The tag used to add the fragment and later to find it in locationUpdated.
     */
    private static String FRAGMENT_TAG = "FRAGMENT_TAG";

    /**
     * Set in onCreate after the base activity's onCreate, so overrides called before then see null
     * and fall back.
     */
    private Fragment mFragment;
    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_master);

        // Setup toolbar

        mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        // The up arrow behaves exactly like the Back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The master layout's navigation drawer view is detached, so this activity has no drawer.
        NavigationView navigationView = findViewById(R.id.left_drawer);
        ViewGroup parent = (ViewGroup) navigationView.getParent();
        parent.removeView(navigationView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Create content fragment

        Fragment fragment = createFragment();
        // The extras may be null, in which case the fragment's getArgument readers return their
        // defaults.
        fragment.setArguments(getIntent().getExtras());

        mFragment = fragment;

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace runs on every onCreate, so after recreation a new fragment takes the place of
        // the restored one under the same tag.
        fragmentTransaction.replace(R.id.content_frame, fragment, FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Colours are reapplied on every resume.
        setupToolbar(mToolbar);
        tintUpArrow();
    }

    public abstract Fragment createFragment();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The fragment sees the result before the base activity does.
        if (mFragment != null)
        {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void hideToolbar()
    {
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void configureStatusBar()
    {
        // Falls back to the base activity's behaviour whenever no BaseFragment is held.
        if (mFragment == null || !(mFragment instanceof BaseFragment))
        {
            super.configureStatusBar();
            return;
        }

        // Set bar colour to ui nav colour
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            int color = ((BaseFragment) mFragment).getColor("general.ui_nav_background_color");
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void setupToolbar(Toolbar toolbar)
    {
        if (mFragment == null || !(mFragment instanceof BaseFragment))
        {
            super.setupToolbar(toolbar);
            return;
        }

        int backgroundColor = ((BaseFragment) mFragment).getColor("general.ui_nav_background_color");
        int foregroundColor = ((BaseFragment) mFragment).getColor("general.ui_nav_font_color");
        toolbar.setBackgroundColor(backgroundColor);
        toolbar.setTitleTextColor(foregroundColor);
    }

    @Override
    public void onBeaconFound(Beacon beacon, boolean allBeaconsFound)
    {
        super.onBeaconFound(beacon, allBeaconsFound);

        if (mFragment instanceof BaseFragment)
        {
            ((BaseFragment) mFragment).onBeaconFound(beacon, allBeaconsFound);
        }
    }

    @Override
    public List<Beacon> getBeaconsToFind()
    {
        List<Beacon> beacons = new ArrayList<>();
        // The activity's own beacons come first, followed by the fragment's.
        beacons.addAll(super.getBeaconsToFind());

        if (mFragment instanceof BaseFragment)
        {
            beacons.addAll(((BaseFragment) mFragment).getBeaconsToFind());
        }

        return beacons;
    }

    @Override
    public boolean locationUpdated(Location lastLocation)
    {
        super.locationUpdated(lastLocation);

        // Looks the fragment up by tag rather than through mFragment, and returns true in every
        // case.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof BaseFragment)
        {
            ((BaseFragment) fragment).locationUpdated();
        }

        return true;
    }
}
