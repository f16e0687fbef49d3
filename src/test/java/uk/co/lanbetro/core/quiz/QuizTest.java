/*
 * Robolectric test of the quiz opened from the drawer. The first opening shows an intro dialog,
 * and its positive button leads to a list of questions whose title counts right answers. Each
 * question opens a dialog of choices and then a result dialog, and reopening the quiz goes
 * straight to the list with the answers kept. The helpers find each dialog as the latest one
 * ShadowAlertDialog recorded, idling the main looper first so dialogs shown by posted work exist;
 * openQuiz resets that record so an older dialog is not returned.
 */
package uk.co.lanbetro.core.quiz;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizTest
{
    @Test
    public void drawerQuizOpensAtItsIntroThenAtItsQuestionsAndAnswersMoveItOn()
    {
        ((BaseApplication) RuntimeEnvironment.getApplication()).setUpdateCheckRun(true);
        // Set before the activity is built, so its startup sees the update check as already run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog intro = openQuiz(main);
        assertEquals("Countryside quiz", shadowOf(intro).getTitle().toString());
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog list = latest();
        assertEquals("Countryside quiz (0 of 4 right)", shadowOf(list).getTitle().toString());
        // Questions not yet answered start with a bullet; index 1 is the second question.
        assertEquals("\u2022 What should you take home with you?", shadowOf(list).getItems()[1].toString());

        // A right answer, then a wrong one that names the right one
        list = answer(list, 0, 1, "Right!");
        list = answer(list, 1, 0, "Not quite. The answer is: Your litter");
        // One of the two answered questions is right, and the title counts only right answers.
        assertEquals("Countryside quiz (1 of 4 right)", shadowOf(list).getTitle().toString());
        // An answered question swaps its bullet for a tick when right or a cross when wrong.
        assertEquals("\u2713 What should you do with a gate on the trail?", shadowOf(list).getItems()[0].toString());
        assertEquals("\u2717 What should you take home with you?", shadowOf(list).getItems()[1].toString());

        // Once started, the quiz opens at its questions, the answers kept
        list.dismiss();
        assertEquals("Countryside quiz (1 of 4 right)", shadowOf(openQuiz(main)).getTitle().toString());
    }

    private static AlertDialog answer(AlertDialog list, int question, int choice, String result)
    {
        // Taps the question row, picks the choice in the dialog that opens, checks the result
        // message, then closes it with the positive button, which brings the list back.
        shadowOf(list).clickOnItem(question);
        AlertDialog dialog = latest();
        // The choice is picked by position, and the position also serves as the row id.
        dialog.getListView().performItemClick(dialog.getListView(), choice, choice);
        dialog = latest();
        assertEquals(result, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return latest();
    }

    private static AlertDialog openQuiz(MainActivity main)
    {
        ShadowAlertDialog.reset();
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Only items inside submenus are searched; a top-level item with no submenu gives null
            // and is skipped.
            Menu section = menu.getItem(i).getSubMenu();
            for (int j = 0; section != null && j < section.size(); j++) {
                if (section.getItem(j).getTitle().toString().equals("Quiz")) {
                    // Every item titled Quiz is performed, because the loop has no early exit.
                    menu.performIdentifierAction(section.getItem(j).getItemId(), 0);
                }
            }
        }
        return latest();
    }

    private static AlertDialog latest()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog has been shown since the last reset; the cast assumes the latest
        // dialog is an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
