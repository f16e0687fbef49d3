package uk.co.lanbetro.core.modules.survey;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts a survey; the extra SurveyFragment.ARG_SURVEY_ID becomes the fragment's argument.
 */
public class SurveyActivity extends BaseFragmentActivity
{
    @Override
    public Fragment createFragment()
    {
        return new SurveyFragment();
    }
}
