package uk.co.lanbetro.core.modules.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the onboarding pages, without a toolbar. The location helper is not connected on resume,
 * so the location permission is asked for only from its onboarding page.
 */
public class OnboardingActivity extends BaseFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideToolbar();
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
