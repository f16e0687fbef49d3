/*
 * Builds a themed message screen with a theme heading, a fixed failure message from the app's
 * resources and one button. Pressing the button starts UpdaterActivity with ARG_INITIAL_UPDATE set
 * to true, in a fresh task that clears this screen and anything under it.
 */
package uk.co.lanbetro.core.modules.updater;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Shown when the first content download failed, so the app has no content yet; its button tries
 * the first download again.
 */
public class FirstUpdateActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.misc_message_screen);

        Theme theme = Theme.getInstance();
        theme.applyColorToView("general.ui_screen_background_color", findViewById(R.id.lytMessageScreen));

        TextView heading = findViewById(R.id.txtMessageHeading);
        heading.setText(theme.getString("modules.updater.title"));
        theme.applyToTextView(heading, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color");

        TextView body = findViewById(R.id.txtMessageBody);
        // The body and button texts are string resources, while the heading text comes from the
        // theme.
        body.setText(R.string.misc_first_update_failed);
        theme.applyToTextView(body, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color");

        Button button = findViewById(R.id.btnMessageContinue);
        button.setText(R.string.misc_first_update_try_again);
        theme.themeButton(button, null);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(FirstUpdateActivity.this, UpdaterActivity.class);
                intent.putExtra(UpdaterFragment.ARG_INITIAL_UPDATE, true);
                // NEW_TASK together with CLEAR_TASK removes this activity and the rest of its
                // task, so Back from the updater cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
