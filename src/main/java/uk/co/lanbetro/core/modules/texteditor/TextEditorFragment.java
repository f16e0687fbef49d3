package uk.co.lanbetro.core.modules.texteditor;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;

/**
 * A full-screen text box holding the text passed in EXTRA_TEXT; the host returns the edited text
 * under the same key.
 */
public class TextEditorFragment extends BaseFragment {

    public static final String EXTRA_TEXT = "uk.co.lanbetro.core.modules.texteditor.EXTRA_TEXT";
    /**
     * Callers set this to leave out colour choices; the editor offers none, so it changes nothing.
     */
    public static final String EXTRA_HIDE_COLOR = "uk.co.lanbetro.core.modules.texteditor.EXTRA_HIDE_COLOR";

    private EditText mEditText;

    @Override
    public int getContentLayout() {
        return R.layout.places_text_editor;
    }

    @Override
    public void setupContentLayout(View rootView, Bundle savedInstanceState) {
        Theme theme = Theme.getInstance();

        mEditText = (EditText) rootView.findViewById(R.id.places_text_editor_text);
        theme.applyColorToView("general.ui_screen_background_color", rootView);
        theme.setFont("general.ui_screen_body_text_font", mEditText);
        theme.applyColorToTextView("general.ui_screen_body_text_color", mEditText);

        if (savedInstanceState == null) {
            String text = getArgumentString(EXTRA_TEXT, "");
            mEditText.setText(text);
            mEditText.setSelection(mEditText.getText().length());
        }
        mEditText.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public String getText() {
        return mEditText != null ? mEditText.getText().toString() : getArgumentString(EXTRA_TEXT, "");
    }
}
