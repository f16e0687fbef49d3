package uk.co.lanbetro.core.modules.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry;
import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * The launcher. Hosts the onboarding pages, without a toolbar, until onboarding or an update has
 * stored the registry's last-modified date; after that it goes straight on to MainActivity. The
 * location helper is not connected on resume, so the location permission is asked for only from
 * its onboarding page.
 */
public class OnboardingActivity extends BaseFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideToolbar();

        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(this);
        registry.load();
        if (registry.getLastModifiedDate() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public Fragment createFragment()
    {
        return new OnboardingFragment();
    }

    @Override
    public boolean isLocationManagerEnabled()
    {
        return false;
    }
}
