package uk.co.lanbetro.core.modules.asktheexpert;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the question form and passes permission results on to it, since the form asks for the
 * camera through this activity.
 */
public class ExpertAskQuestionActivity extends BaseFragmentActivity
{
    private Fragment mFragment;

    @Override
    public Fragment createFragment()
    {
        mFragment = new ExpertAskQuestionFragment();
        return mFragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mFragment != null)
        {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
