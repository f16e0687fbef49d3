package uk.co.lanbetro.core.modules.mapping;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the route description of the trail named by RouteDescriptionFragment.EXTRA_ROUTE_ID.
 */
public class RouteDescriptionActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new RouteDescriptionFragment();
    }
}
