package uk.co.lanbetro.core.placessmoke;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.ImageFaderActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.*;
import uk.co.lanbetro.core.helpers.FilenameUtils;
import uk.co.lanbetro.core.helpers.UrlString;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertAskQuestionActivity;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.places.PlacesListFragment;
import uk.co.lanbetro.core.modules.richcontent.ImageViewActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity;
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.Exif;
import uk.co.lanbetro.core.modules.texteditor.TextEditorActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorFragment;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesSmokeTest {
    private Context ctx() { return RuntimeEnvironment.getApplication(); }
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @org.junit.Before public void clear() { LanbeTroBundleManager.clearCache(); }

    private void writePlace(String id, String title, int order, double lat, double lng, boolean pinOnly) {
        PageBundleWriter w = new PageBundleWriter(new BundleFileManager(ctx(), StorageManager.INSTANCE.getDir(ctx()).getAbsolutePath()));
        PageBundle b = new PageBundle(null, id, "place");
        b.setTitle(title); b.setOrder(order); b.setLatitude(lat); b.setLongitude(lng); b.setPinOnly(pinOnly); b.setTriggerRadius(50);
        b.setBadgeGroups(new String[]{"history"});
        w.writeBundle(b, Arrays.asList(new BundleBodyItem(BodyItemType.HTML, "<p>Hello " + title + "</p>", null, null, new java.util.HashMap<>())), new ArrayList<>());
    }

    private void writePage(String id, String title) {
        PageBundleWriter w = new PageBundleWriter(new BundleFileManager(ctx(), StorageManager.INSTANCE.getDir(ctx()).getAbsolutePath()));
        PageBundle b = new PageBundle(null, id, "page");
        b.setTitle(title);
        w.writeBundle(b, Arrays.asList(new BundleBodyItem(BodyItemType.HTML, "<p>Body</p>", null, null, new java.util.HashMap<>())), new ArrayList<>());
    }

    @Test public void helpers() throws Exception {
        assertEquals("a/b.c/photo", FilenameUtils.removeExtention("a/b.c/photo.jpg"));
        assertEquals("a/b.c/photo", FilenameUtils.removeExtention("a/b.c/photo"));
        assertEquals("Give £5 now", UrlString.decode("Give+%C2%A35%20now", "UTF-8"));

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

    @Test public void pageAndLinks() throws Exception {
        writePage("page-about", "About us");
        File images = new File(StorageManager.INSTANCE.getDir(ctx()), "PageBundles/page-about/contents/images");
        images.mkdirs();
        new File(images, "castle.jpg").createNewFile();
        new File(images, "castle_fade.jpg").createNewFile();

        Intent i = new Intent(ctx(), RichContentActivity.class).putExtra(RichContentFragment.EXTRA_PAGE_ID, "page-about");
        Activity a = Robolectric.buildActivity(RichContentActivity.class, i).setup().get();
        idle();
        assertEquals("About us", a.getTitle().toString());
        WebView wv = a.findViewById(R.id.webViewMain);
        System.out.println("loaded: " + shadowOf(wv).getLastLoadedUrl() + " / " + shadowOf(wv).getLastLoadDataWithBaseURL());
        assertEquals(View.GONE, a.findViewById(R.id.lytAdditionalContentBar).getVisibility());

        String base = "file://" + images.getAbsolutePath();
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, base + "/castle.jpg"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
        Activity iv = Robolectric.buildActivity(ImageViewActivity.class, next).setup().get();
        assertNotNull(iv);

        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, base + "/castle_fade.jpg"));
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageFaderActivity.class.getName(), next.getComponent().getClassName());
        Activity fader = Robolectric.buildActivity(ImageFaderActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, fader.findViewById(R.id.places_fader_slider).getVisibility());

        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "sms::70070::::Give%205"));
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("sms:70070", next.getDataString());
        assertEquals("Give 5", next.getStringExtra("sms_body"));
    }

    @Test public void placeWithAdditionalContentAndCheckIn() throws Exception {
        writePlace("place1", "Castle", 2, 57.0, -2.0, false);
        writePage("page-about", "About us");
        PageBundle castle = new PageBundle(null, "place1", "place"); castle.setBadgeGroups(new String[]{"history"});
        new BadgeBundleWriter(new BundleFileManager(ctx(), StorageManager.INSTANCE.getDir(ctx()).getAbsolutePath()))
                .writeBundle(Arrays.asList(castle), new org.json.JSONArray("[{\"tag\":\"history\",\"icon\":null}]"), false);
        String json = AssetReader.readFileAsString(ctx(), "app.json");
        json = json.replaceFirst("\"modules\"\\s*:\\s*\\{", "\"modules\": {\"additional_content\": {\"place1\": {\"title\": \"More here\", \"subtitle\": \"2 things\", \"icon\": \"menu_quiz\", \"items\": ["
                + "{\"title\": \"About\", \"subtitle\": \"the page\", \"icon\": \"menu_page_about\", \"url\": \"wt://page/page-about\"},"
                + "{\"title\": \"Hunt\", \"url\": \"wt://hunt/hunt-1\"}, {\"title\": \"No link\"}]}},");
        Theme.getInstance().configureFromString(json);

        AdditionalContent content = new AdditionalContent("place1");
        assertEquals(2, content.availableItemsCount());
        assertEquals("More here", content.primaryCTATitle().toString());

        Intent i = new Intent(ctx(), PlaceActivity.class).putExtra(RichContentFragment.EXTRA_PAGE_ID, "place1");
        Activity a = Robolectric.buildActivity(PlaceActivity.class, i).setup().get();
        idle();
        assertEquals("Castle", a.getTitle().toString());
        View bar = a.findViewById(R.id.lytAdditionalContentBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("More here", ((TextView) a.findViewById(R.id.txtAdditionalContentCTATitle)).getText().toString());
        bar.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AdditionalContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("place1", next.getStringExtra("BUNDLE_ID"));

        Activity list = Robolectric.buildActivity(AdditionalContentActivity.class, next).setup().get();
        idle();
        ListView lv = list.findViewById(R.id.elementList);
        shadowOf(lv).populateItems();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Castle", list.getTitle().toString());
        shadowOf(lv).performItemClick(0);
        next = shadowOf(list).getNextStartedActivity();
        assertEquals(RichContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("page-about", next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));

        // Check-in via the share menu item
        Theme.getInstance().configureFromString(json.replace("\"allow_check_in_if_not_at_place\": false", "\"allow_check_in_if_not_at_place\": true"));
        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(d);
        d.cancel();
        idle();
        next = shadowOf(a).getNextStartedActivity();
        System.out.println("after check-in: " + next);
        d = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("second dialog: " + ((TextView) d.findViewById(R.id.message)).getText());
        d.cancel();
        idle();
        next = shadowOf(a).getNextStartedActivity();
        System.out.println("after groups: " + next + " " + (next != null ? next.getParcelableExtra(Intent.EXTRA_INTENT) : null));
    }

    @Test public void placesList() throws Exception {
        writePlace("place1", "Zoo", 1, 57.0, -2.0, false);
        writePlace("place2", "Abbey", 2, 57.1, -2.0, false);
        writePlace("place3", "Pin", 3, 57.2, -2.0, true);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        m.showFragment(new PlacesListFragment(), null, null);
        idle();
        ListView lv = m.findViewById(R.id.elementList);
        shadowOf(lv).populateItems();
        assertEquals(2, lv.getAdapter().getCount());
        System.out.println("row0=" + ((PageBundle) lv.getAdapter().getItem(0)).getTitle());
        shadowOf(lv).performItemClick(0);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("opened=" + next.getStringExtra(RichContentFragment.EXTRA_PAGE_ID));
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
