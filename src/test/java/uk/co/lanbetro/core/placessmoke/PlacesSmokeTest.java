package uk.co.lanbetro.core.placessmoke;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertAskQuestionActivity;
import uk.co.lanbetro.core.modules.souvenirphoto.Exif;
import uk.co.lanbetro.core.modules.texteditor.TextEditorActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesSmokeTest {
    private Context ctx() { return RuntimeEnvironment.getApplication(); }
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @org.junit.Before public void clear() { LanbeTroBundleManager.clearCache(); }

    @Test public void helpers() throws Exception {
        // A JPEG without Exif, then the same with an APP1 orientation 6 block
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        byte[] plain = out.toByteArray();
        assertEquals(-1, Exif.getOrientation(plain));
        byte[] tiff = {'M','M',0,42, 0,0,0,8, 0,1, 0x01,0x12, 0,3, 0,0,0,1, 0,6,0,0, 0,0,0,0};
        ByteArrayOutputStream j = new ByteArrayOutputStream();
        j.write(new byte[]{(byte)0xff,(byte)0xd8,(byte)0xff,(byte)0xe1});
        int len = 2 + 6 + tiff.length;
        j.write(new byte[]{(byte)(len >> 8), (byte)len, 'E','x','i','f',0,0});
        j.write(tiff);
        j.write(plain, 2, plain.length - 2);
        assertEquals(90, Exif.getOrientation(j.toByteArray()));
    }

    @Test public void expertAndEditor() throws Exception {
        ActivityController<ExpertAskQuestionActivity> c = Robolectric.buildActivity(ExpertAskQuestionActivity.class).setup();
        ExpertAskQuestionActivity a = c.get();
        idle();
        a.findViewById(R.id.question).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(TextEditorFragment.EXTRA_HIDE_COLOR, false));

        Intent editorIntent = new Intent(ctx(), TextEditorActivity.class).putExtra(TextEditorFragment.EXTRA_TEXT, "Old text");
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, editorIntent).setup().get();
        android.widget.EditText et = editor.findViewById(R.id.places_text_editor_text);
        assertEquals("Old text", et.getText().toString());
        et.setText("What bird is this?");
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("What bird is this?", result.getStringExtra(TextEditorFragment.EXTRA_TEXT));

        shadowOf(a).receiveResult(next, Activity.RESULT_OK, result);
        idle();
        assertEquals("What bird is this?", ((TextView) a.findViewById(R.id.question)).getText().toString());

        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowToast.getTextOfLatestToast());
        System.out.println("toast=" + ShadowToast.getTextOfLatestToast());
    }

    @Test public void souvenir() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        m.showFragment(new uk.co.lanbetro.core.modules.souvenirphoto.SouvenirTakePhotoFragment(), null, null);
        idle();
        android.support.v4.view.ViewPager pager = m.findViewById(R.id.souvenirFrames);
        assertEquals(2, pager.getAdapter().getCount());
        System.out.println("frame page child: " + pager.getChildCount() + " " + (pager.getChildCount() > 0 ? pager.getChildAt(0) : null));

        uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment.newInstance("Need camera", new String[]{Manifest.permission.CAMERA}, 1, "Not granted")
                .show(m.getSupportFragmentManager(), "dialog");
        idle();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(m).getNextStartedActivity();
        while (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) next = shadowOf(m).getNextStartedActivity();
        System.out.println("confirm -> " + next + " " + (next != null ? Arrays.toString(next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) : ""));
    }
}
