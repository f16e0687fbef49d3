package uk.co.lanbetro.core.modules.places;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts one place; the page id extra becomes the fragment's argument.
 */
public class PlaceActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new PlaceFragment();
    }
}
