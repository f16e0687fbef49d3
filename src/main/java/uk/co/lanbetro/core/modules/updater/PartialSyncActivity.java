package uk.co.lanbetro.core.modules.updater;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Hosts the partial sync. Its extras (FIRST_TIME, NUM_ONBOARDING_PAGES, PRESELECT_SECTION) become
 * the fragment's arguments; the first time it follows onboarding, without a toolbar.
 */
public class PartialSyncActivity extends BaseFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(Theme.getInstance().getString("modules.updater.title"));

        if (getIntent().getBooleanExtra("FIRST_TIME", false)) {
            hideToolbar();
        }
    }

    @Override
    public Fragment createFragment()
    {
        return new PartialSyncFragment();
    }
}
