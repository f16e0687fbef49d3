package uk.co.lanbetro.core.modules.texteditor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the text editor. Leaving it, by back or the up arrow, returns RESULT_OK with the edited
 * text in TextEditorFragment.EXTRA_TEXT.
 */
public class TextEditorActivity extends BaseFragmentActivity
{
    private TextEditorFragment mFragment;

    @Override
    public Fragment createFragment()
    {
        mFragment = new TextEditorFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed()
    {
        Intent result = new Intent();
        result.putExtra(TextEditorFragment.EXTRA_TEXT, mFragment.getText());
        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
    }
}
