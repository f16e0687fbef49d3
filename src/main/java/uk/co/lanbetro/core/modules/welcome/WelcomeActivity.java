/*
 * Shows a themed welcome message on the shared message-screen layout; its single button restarts
 * the app at the main screen. Everything happens in onCreate: the layout is filled with fixed
 * string resources, each view is styled from Theme keys, and the button's click listener builds
 * the intent that replaces this screen.
 */
package uk.co.lanbetro.core.modules.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Welcomes the user to the updated content (modules.post_update_welcome.enabled); its button leads
 * to the main screen.
 */
public class WelcomeActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is a generic message screen, so heading, body and button all get their texts
        // here rather than from the layout.
        setContentView(R.layout.misc_message_screen);

        Theme theme = Theme.getInstance();
        // The background colour goes on the layout's root view so it fills the whole screen.
        theme.applyColorToView("general.ui_screen_background_color", findViewById(R.id.lytMessageScreen));

        TextView heading = findViewById(R.id.txtMessageHeading);
        heading.setText(R.string.misc_welcome_title);
        theme.applyToTextView(heading, "general.ui_screen_heading_text_font", "general.ui_screen_heading_text_color");

        TextView body = findViewById(R.id.txtMessageBody);
        body.setText(R.string.misc_welcome_body);
        theme.applyToTextView(body, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color");

        Button button = findViewById(R.id.btnMessageContinue);
        button.setText(R.string.misc_welcome_continue);
        // Passing null gives the button the theme's default button styling.
        theme.themeButton(button, null);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task
                // and removes this screen and anything beneath it, so Back never returns to the
                // welcome message.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }
}
