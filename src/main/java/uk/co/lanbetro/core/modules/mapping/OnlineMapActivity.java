package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the map; the intent extras (trail, waypoint, filter) become the fragment's arguments.
 */
public class OnlineMapActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new OnlineMapFragment();
    }
}
