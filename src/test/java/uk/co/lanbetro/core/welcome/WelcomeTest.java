/*
 * Robolectric test that opens the welcome screen, checks its heading, presses continue and expects
 * MainActivity to start with FLAG_ACTIVITY_CLEAR_TASK set.
 */
package uk.co.lanbetro.core.welcome;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.welcome.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest
{
    @Test
    public void welcomeLeadsToANewMainScreen()
    {
        // setup() runs create, start and resume, so the layout exists before the views are looked
        // up.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(welcome.getString(R.string.misc_welcome_title), ((TextView) welcome.findViewById(R.id.txtMessageHeading)).getText().toString());
        welcome.findViewById(R.id.btnMessageContinue).performClick();
        // Robolectric records the started intent instead of launching it; if the click starts
        // nothing, this is null and the next line throws.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
