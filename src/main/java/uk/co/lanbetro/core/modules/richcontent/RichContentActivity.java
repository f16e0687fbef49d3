package uk.co.lanbetro.core.modules.richcontent;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts one page; the page id extra becomes the fragment's argument.
 */
public class RichContentActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new RichContentFragment();
    }
}
