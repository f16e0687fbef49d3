/*
 * Gives BaseFragmentActivity a new ContentThemeSelectorFragment whenever createFragment is called.
 * The activity adds nothing else.
 */
package uk.co.lanbetro.core.modules.contentthemes;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the content theme (tour) selector.
 */
public class ContentThemeSelectorActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new ContentThemeSelectorFragment();
    }
}
