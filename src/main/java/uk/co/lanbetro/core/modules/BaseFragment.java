/*
 * Base for content fragments: it inflates the layout a subclass names, lets the subclass fill the
 * views, runs the Localiser over the result and keeps the root view. Colours are looked up in the
 * Theme under the section from getRelatedSectionId, which BaseFragmentActivity also uses for its
 * toolbar and status bar colours. On each resume it may show a toast when Bluetooth is off,
 * tracked by a flag shared by all instances. The rest are argument readers with defaults, button
 * decoration, a localised alert, and no-op hooks for the location and beacon events the host
 * activity forwards.
 */
package uk.co.lanbetro.core.modules;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;

public abstract class BaseFragment extends Fragment
{
    /**
     * Assigned only at the end of onCreateView, so getRootView returns null, or an earlier view,
     * while setupContentLayout runs. Subclasses should use the rootView parameter there.
     */
    private View mRootView;
    /**
     * Static, so once set it stays set for the whole process and across all fragments. This limits
     * the toast to once unless alwaysShowBluetoothOffMessage is overridden to return true.
     */
    private static boolean mHasShownBluetoothOff = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(getContentLayout(), container, false);
        // Translation runs after this call, so it sees the views as the subclass left them.
        setupContentLayout(rootView, savedInstanceState);

        // Translate things in this UI
        Localiser.INSTANCE.translateUi((ViewGroup) rootView);

        mRootView = rootView;
        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Checked on every resume, so turning Bluetooth off while away can show the toast on
        // return, subject to the shared flag.
        showBluetoothWarningMessage();
    }

    public int getColor(String id)
    {
        // The section is null unless a subclass overrides getRelatedSectionId.
        String sectionId = getRelatedSectionId();
        int color = Theme.getInstance().getColor(sectionId, id);
        return color;
    }

    public void applyColorsToView(String backgroundId, String foregroundId, View view)
    {
        // Both ids are resolved through the section before the colours are applied.
        String actualBackgroundId = Theme.getInstance().getColorKey(getRelatedSectionId(), backgroundId);
        String actualForegroundId = Theme.getInstance().getColorKey(getRelatedSectionId(), foregroundId);
        Theme.getInstance().applyColorsToView(actualBackgroundId, actualForegroundId, view);
    }

    /**
     * Override to select section-specific theme colours, which the host activity also reads.
     */
    @Nullable
    public String getRelatedSectionId()
    {
        return null;
    }

    public abstract int getContentLayout();

    public abstract void setupContentLayout(View rootView, Bundle savedInstanceState);

    public View getRootView()
    {
        return mRootView;
    }

    public List<BadgeGroup> getBadgeGroups()
    {
        // Fetched under the key "BadgeGroups", and the result is used without a null check.
        BadgesBundle badgesBundle = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);
        return badgesBundle.getBadgeGroups();
    }

    /**
     * getArguments is null when the fragment was given no arguments, for example when the host
     * intent had no extras, so the default is returned.
     */
    public boolean getArgumentBoolean(String key, boolean defaultValue)
    {
        if (getArguments() == null)
        {
            return defaultValue;
        }
        return getArguments().getBoolean(key, defaultValue);
    }

    public String getArgumentString(String key, String defaultValue)
    {
        if (getArguments() == null)
        {
            return defaultValue;
        }
        return getArguments().getString(key, defaultValue);
    }

    public int getArgumentInt(String key, int defaultValue)
    {
        if (getArguments() == null)
        {
            return defaultValue;
        }
        return getArguments().getInt(key, defaultValue);
    }

    /**
     * Never returns null: missing arguments or a missing key both give a new empty list.
     */
    public List<String> getArgumentStringList(String key)
    {
        if (getArguments() == null)
        {
            return new ArrayList<>();
        }
        ArrayList<String> list =  getArguments().getStringArrayList(key);
        if (list == null)
        {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Adds a space at each end that gets an image, then covers that space with an ImageSpan; an id
     * of 0 means no image. For example, "Go" with both images becomes " Go ", with spans at [0,1)
     * and [3,4).
     */
    public void addImagesToButton(Button button, int leftImageId, int rightImageId)
    {
        String leftText = leftImageId != 0 ? " " : "";
        String rightText = rightImageId != 0 ? " " : "";
        String label = leftText + button.getText() + rightText;
        Spannable spannableLabel = new SpannableString(label);
        if (leftImageId != 0)
        {
            spannableLabel.setSpan(new ImageSpan(button.getContext(), leftImageId, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (rightImageId != 0)
        {
            spannableLabel.setSpan(new ImageSpan(button.getContext(), rightImageId, DynamicDrawableSpan.ALIGN_BASELINE), label.length() - 1, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        button.setText(spannableLabel);
    }

    public void quickAlert(String alertText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(alertText);
        // Uses the Localiser overload of getString with the key "BaseOK", not
        // Fragment.getString(int).
        builder.setNegativeButton(getString("BaseOK"), null);
        builder.show();
    }

    /**
     * The given code becomes the activity's result code and the activity then finishes, so the
     * fragment must be attached.
     */
    public void returnResult(int requestCode, Intent intent)
    {
        getActivity().setResult(requestCode, intent);
        getActivity().finish();
    }

    /**
     * Called by BaseFragmentActivity.locationUpdated with no argument; read the position through
     * getLastLocation.
     */
    public void locationUpdated()
    {
    }

    /**
     * Prefers the host activity's location and falls back to the application-wide one. Returns
     * null when not attached to a BaseActivity.
     */
    public Location getLastLocation()
    {
        if (getActivity() != null && getActivity() instanceof BaseActivity)
        {
            Location loc = ((BaseActivity) getActivity()).getLastLocation();

            if (loc == null)
            {
                loc = BaseApplication.getLastLoc();
            }

            return loc;
        }

        return null;
    }

    public String getString(String identifier)
    {
        return Localiser.INSTANCE.stringForIdentifier(identifier);
    }

    /**
     * Colour keys come from the style name, so "primary" reads "primary_background_color" and
     * "primary_text_color", with no section. Images are set as compound drawables at their
     * intrinsic size, and 0 clears that side.
     */
    public void styleButton(Button button, String styleClassName, int leftImageResource, int rightImageResource)
    {
        button.setBackgroundColor(Theme.getInstance().getColor(String.format("%s_background_color", styleClassName)));
        button.setTextColor(Theme.getInstance().getColor(String.format("%s_text_color", styleClassName)));
        Drawable leftImage = null;
        Drawable rightImage = null;

        if (leftImageResource != 0)
        {
            leftImage = ContextCompat.getDrawable(getContext(), leftImageResource);
        }

        if (rightImageResource != 0)
        {
            rightImage = ContextCompat.getDrawable(getContext(), rightImageResource);
        }

        button.setCompoundDrawablesWithIntrinsicBounds(leftImage, null, rightImage, null);
        Theme.getInstance().setFontStyle(FontStyle.BOLD, button);
    }

    /**
     * Forwarded by the host activity for each beacon event.
     */
    public void onBeaconFound(Beacon beacon, boolean allBeaconsFound)
    {
        // Nothing to do in base fragment
    }

    /**
     * The host activity appends this list to its own.
     */
    public List<Beacon> getBeaconsToFind()
    {
        // Nothing to do in base fragment
        return new ArrayList<>();
    }

    public boolean alwaysShowBluetoothOffMessage()
    {
        return false;
    }

    /**
     * Checks run in this order: the theme must define the message, then the shared flag, then a
     * Bluetooth adapter must exist and be exactly STATE_OFF. States that are turning on or off are
     * skipped, and the flag is set only when the toast is actually shown.
     */
    public void showBluetoothWarningMessage()
    {
        if (!Theme.getInstance().has("modules.beacons.bluetooth_off_message"))
        {
            return;
        }

        if (mHasShownBluetoothOff && !alwaysShowBluetoothOffMessage())
        {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            return;
        }
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF)
        {
            return;
        }

        mHasShownBluetoothOff = true;

        String message = Theme.getInstance().getString("modules.beacons.bluetooth_off_message");

        Toast t = new Toast(getContext());
        t.setDuration(Toast.LENGTH_LONG);
        Resources r = getContext().getResources();
        // Converts 64dp to pixels for the top offset, so a density of 2.0 gives 128 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, r.getDisplayMetrics());
        t.setGravity(Gravity.TOP, 0, px);

        // The custom layout must contain a txtMessage view.
        View v = getLayoutInflater().inflate(R.layout.custom_toast, null);
        TextView txtMessage = v.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        t.setView(v);
        t.show();
    }
}
