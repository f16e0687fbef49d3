package uk.co.lanbetro.core.modules.updater;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Hosts the content updater; its extras (such as INITIAL_UPDATE) become the fragment's arguments.
 */
public class UpdaterActivity extends BaseFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(Theme.getInstance().getString("modules.updater.title"));
    }

    @Override
    public Fragment createFragment()
    {
        return new UpdaterFragment();
    }
}
