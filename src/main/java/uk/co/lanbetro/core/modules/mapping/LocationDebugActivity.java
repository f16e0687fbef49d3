package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the location debug screen; BaseFragmentActivity forwards each location update to it.
 */
public class LocationDebugActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new LocationDebugFragment();
    }
}
