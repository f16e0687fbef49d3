/*
 * Tests the ask-an-expert flow: the consent dialog in front of the form, writing the question
 * through the text editor, adding a photo from the camera or gallery, and the e-mail handed to a
 * chooser. Setup registers apps for the camera and gallery intents but grants only fine location,
 * so the camera permission paths run unless a test grants it. The helpers share the form field and
 * the written text. openForm must run first. writeQuestion checks that the editor reopens with the
 * previous text. chooser drains the queue of started activities, so each call sees only what was
 * started since the last call.
 */
package uk.co.lanbetro.core.asktheexpert;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertAskQuestionActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lanbetro.core.souvenirphoto.SystemDialogs.*;

@RunWith(RobolectricTestRunner.class)
public class AskExpertTest
{
    /**
     * Set by openForm, and every form helper reads it.
     */
    private ExpertAskQuestionActivity form;
    /**
     * Holds the text last written through writeQuestion, starting empty. The editor must open
     * pre-filled with it.
     */
    private String written = "";

    @Before
    public void locationAllowedAndPhotoAppsInstalled() throws Exception
    {
        // FileProvider keeps the roots of the first test's files dir in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access is opened before it is read with a null target as a
        // static field.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Camera is not granted here, so a test that needs it either grants it or goes through the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        install(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "gallery");
    }

    private static void install(Intent intent, String app)
    {
        // Registers a made-up activity that resolves the intent, with names built from app. For
        // example, camera gives the package com.example.camera and the class
        // com.example.camera.Main.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + app;
        info.activityInfo.name = "com.example." + app + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String message(Dialog dialog)
    {
        // Reads the dialog's message text from the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void tap(Dialog dialog, int button)
    {
        // The button id is a platform id such as android.R.id.button1, and idle() follows the
        // click before returning.
        dialog.findViewById(button).performClick();
        idle();
    }

    private void openForm()
    {
        // Builds the form on its own, with no intent, so the consent step of the main screen is
        // not involved.
        form = Robolectric.buildActivity(ExpertAskQuestionActivity.class).setup().get();
        idle();
    }

    private String question()
    {
        return ((TextView) form.findViewById(R.id.question)).getText().toString();
    }

    /** Taps the question, types into the editor and goes back to the form. */
    private void writeQuestion(String text)
    {
        form.findViewById(R.id.question).performClick();
        // The tap must start the text editor for a result, with the colour control hidden.
        ShadowActivity.IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(TextEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra(TextEditorFragment.EXTRA_HIDE_COLOR, false));
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, edit.intent).setup().get();
        EditText box = editor.findViewById(R.id.places_text_editor_text);
        // The editor must open with the text from the previous call, which proves the form passes
        // its current question in.
        assertEquals(written, box.getText().toString());
        box.setText(text);
        written = text;
        // The back press sets the editor's result, and that code and intent are handed to the form
        // as the editor's answer.
        editor.onBackPressed();
        shadowOf(form).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** Taps the photo button (camera allowed) and picks the camera (button1) or the gallery (button2). */
    private ShadowActivity.IntentForResult choosePhotoSource(int button)
    {
        // Camera permission must already be granted, or a permission step comes before the choice
        // dialog.
        form.findViewById(R.id.photoButton).performClick();
        idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals("Would you like to add a photo to your question?", message(choice));
        tap(choice, button);
        return shadowOf(form).getNextStartedActivityForResult();
    }

    /** The last chooser the form started since the previous call, or null (Robolectric hands the latest first). */
    private Intent chooser()
    {
        Intent chooser = null;
        // Drains every started activity. Because the latest comes first, the first chooser seen is
        // kept and older ones are skipped: for a queue of chooser B, then a view intent, then
        // chooser A, it returns B.
        for (Intent next; (next = shadowOf(form).getNextStartedActivity()) != null; ) {
            chooser = chooser == null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : chooser;
        }
        return chooser;
    }

    /** Taps Send and returns the e-mail the chooser offers. */
    private Intent send()
    {
        // Use only once the form has a question and a photo. Otherwise Send shows a dialog first,
        // no chooser is started, and chooser() returns null.
        form.findViewById(R.id.emailButton).performClick();
        idle();
        Intent chooser = chooser();
        assertEquals("Choose an email app", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"expert@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A question for the expert", email.getStringExtra(Intent.EXTRA_SUBJECT));
        return email;
    }

    @Test
    public void consentIsAskedOnceThenTheFormOpens()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        openDrawerItem(main, "Ask an expert");
        // The intro shown must be the string configured in the theme.
        assertEquals(Theme.getInstance().getString("modules.ask_expert.intro"), ((TextView) main.findViewById(R.id.instructions)).getText().toString());

        main.findViewById(R.id.button).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals("Your question and email address are sent to our experts.", message(consent));
        // The neutral button opens the privacy terms, passing their URL in an extra, without
        // giving consent.
        tap(consent, android.R.id.button3);
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals("http://localhost:8765/privacy", terms.getStringExtra("com.thefinestartist.finestwebview.URL"));

        main.findViewById(R.id.button).performClick();
        // The negative button closes the dialog and starts nothing.
        tap(ShadowDialog.getLatestDialog(), android.R.id.button2);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.button).performClick();
        tap(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals(ExpertAskQuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The consent is kept
        ShadowDialog.reset();
        main.findViewById(R.id.button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ExpertAskQuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPrivacyMessageTheFormOpensStraightAway() throws Exception
    {
        JSONObject theme = new JSONObject(AssetReader.readFileAsString(RuntimeEnvironment.getApplication(), "app.json"));
        // Removing privacy_message from the configuration removes the consent step entirely.
        theme.getJSONObject("modules").getJSONObject("ask_expert").remove("privacy_message");
        Theme.getInstance().configureFromString(theme.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        openDrawerItem(main, "Ask an expert");
        main.findViewById(R.id.button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ExpertAskQuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void questionAndCameraPhotoAreEmailed()
    {
        openForm();
        assertEquals("Ask an expert", form.getTitle().toString());
        assertEquals("Tap here to write your question", question());
        writeQuestion("What bird is this?");
        assertEquals("What bird is this?", question());

        // Camera request interrupted, then refused, then allowed after the rationale
        form.findViewById(R.id.photoButton).performClick();
        // The first request ends with no answer and the second is refused, and the refusal shows a
        // toast.
        interruptPermission(form, Manifest.permission.CAMERA);
        form.findViewById(R.id.photoButton).performClick();
        answerPermission(form, Manifest.permission.CAMERA, false);
        assertEquals("Camera permission was not granted.", ShadowToast.getTextOfLatestToast());
        // Once a rationale is due, the tap shows it first. Accepting it leads to the request, and
        // granting the request leads to the choice dialog.
        shadowOf(form.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        form.findViewById(R.id.photoButton).performClick();
        idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("The camera is needed to take a photo for your question.", message(rationale));
        tap(rationale, android.R.id.button1);
        answerPermission(form, Manifest.permission.CAMERA, true);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals("Would you like to add a photo to your question?", message(choice));
        tap(choice, android.R.id.button1);

        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is asked to write expert.jpg under the file provider's external files root.
        assertEquals("content://uk.co.lanbetro.core.provider/external_files/expert.jpg", output.toString());
        // RESULT_OK with no data intent is enough, since the attachment later is this same output
        // URI.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Retake photo", ((TextView) form.findViewById(R.id.photoButton)).getText().toString());

        // With a photo, Send goes straight to the e-mail
        Intent email = send();
        // The body is a fixed lead-in, a blank line, then the question.
        assertEquals("Here is my question:\n\nWhat bird is this?", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(output, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendNeedsAQuestionAndConfirmsWithoutPhoto()
    {
        // Camera is granted up front, so the photo button goes straight to the choice dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openForm();
        form.findViewById(R.id.emailButton).performClick();
        idle();
        assertEquals("Please write your question first.", message(ShadowDialog.getLatestDialog()));
        // A question of only whitespace counts as none. The form then shows a different
        // placeholder from the first one, and Send is refused again without starting a chooser.
        writeQuestion("   ");
        assertEquals("Write your question here", question());
        form.findViewById(R.id.emailButton).performClick();
        idle();
        assertEquals("Please write your question first.", message(ShadowDialog.getLatestDialog()));
        assertNull(chooser());

        writeQuestion("Is this an otter?");
        form.findViewById(R.id.emailButton).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Send your question without a photo?", message(confirm));
        // Without a photo, Send asks for confirmation: button2 cancels and starts nothing, and
        // button1 sends.
        tap(confirm, android.R.id.button2);
        assertNull(chooser());
        form.findViewById(R.id.emailButton).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog(), android.R.id.button1);
        Intent email = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Here is my question:\n\nIs this an otter?", email.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        // A photo from the gallery is attached as the gallery gives it
        ShadowActivity.IntentForResult gallery = choosePhotoSource(android.R.id.button2);
        // The gallery request is wrapped in a chooser around an image GET_CONTENT intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The photo button's label changes just as it does after the camera.
        assertEquals("Retake photo", ((TextView) form.findViewById(R.id.photoButton)).getText().toString());
        assertEquals(picked, send().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
