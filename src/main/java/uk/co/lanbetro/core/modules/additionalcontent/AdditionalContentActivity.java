package uk.co.lanbetro.core.modules.additionalcontent;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the list of a page's additional content (extra "BUNDLE_ID").
 */
public class AdditionalContentActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new AdditionalContentFragment();
    }
}
