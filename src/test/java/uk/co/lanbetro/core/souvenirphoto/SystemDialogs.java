/*
 * Static helpers for what the tests do outside the app's own views: picking a drawer item, and
 * answering or cancelling the runtime permission request that an activity has started. Each public
 * helper drains the main looper at the end, so posted UI work has run before the next assertion.
 * pendingRequest is the shared step: it finds the permission intent that answerPermission and
 * interruptPermission then return through ShadowActivity.receiveResult.
 */
package uk.co.lanbetro.core.souvenirphoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import uk.co.lanbetro.core.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the user does outside the app's own views: the drawer, and the system's permission dialog. */
public final class SystemDialogs
{
    private SystemDialogs()
    {
    }

    public static void idle()
    {
        // Runs every main-looper task that is due now, including tasks that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void openDrawerItem(Activity main, String title)
    {
        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // An item with a submenu is searched through that submenu; otherwise the top-level
            // menu is searched, so plain top-level items are found too.
            Menu items = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu() : menu;
            for (int j = 0; j < items.size(); j++) {
                // contentEquals compares the String with the CharSequence title by content.
                if (title.contentEquals(items.getItem(j).getTitle())) {
                    // The action goes through the top-level menu, which also resolves ids that
                    // belong to submenu items.
                    menu.performIdentifierAction(items.getItem(j).getItemId(), 0);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("No drawer item " + title);
    }

    /** The permission request the activity has pending, which must be for this permission. */
    private static Intent pendingRequest(Activity activity, String permission)
    {
        ShadowActivity.IntentForResult request;
        do {
            // Starts for result that are not permission requests are consumed and skipped; running
            // out returns null and fails the assertion.
            request = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("no permission request for " + permission, request);
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
        // Only a request for exactly this one permission is accepted.
        assertArrayEquals(new String[]{permission}, request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        return request.intent;
    }

    /** The request ends with no answer, as when the screen turns while the system dialog shows. */
    public static void interruptPermission(Activity activity, String permission)
    {
        shadowOf(activity).receiveResult(pendingRequest(activity, permission), Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Answers the permission request the activity has pending. */
    public static void answerPermission(Activity activity, String permission, boolean grant)
    {
        Intent request = pendingRequest(activity, permission);
        if (grant) {
            // The grant is made before the result arrives, so a permission check made while
            // handling it already sees the permission granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // Names and results are parallel arrays with one entry each, in the same order.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }
}
