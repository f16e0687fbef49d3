/*
 * Backs a list view of places. Each row is inflated and themed once, then refilled for whichever
 * place the list recycles it for. The reference location and the place list are both read on every
 * getView call. A new location therefore shows only when rows are next bound, while updatePlaces
 * triggers a redraw itself. Badge images are decoded on background threads through one shared
 * SDImageLoader.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

/**
 * Rows of places with their badge, title and the distance from the reference location (or the
 * subtitle when there is no location or distances are turned off).
 */
public class PlacesListAdapter extends BaseAdapter {

    private final Context mContext;
    private final SDImageLoader mImageLoader = new SDImageLoader();
    private List<PageBundle> mPlaces;
    private Location mReferenceLocation;

    public PlacesListAdapter(Context context, List<PageBundle> places) {
        mContext = context;
        // A null list becomes an empty one, so getCount starts at 0 instead of failing.
        mPlaces = places != null ? places : new ArrayList<PageBundle>();
    }

    public void setReferenceLocation(Location location) {
        mReferenceLocation = location;
    }

    public void updatePlaces(List<PageBundle> places) {
        mPlaces = places;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public PageBundle getItem(int position) {
        return mPlaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so the same place can get a different id after updatePlaces.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.places_list_item, parent, false);

            // Theming runs only when a row is inflated; recycled rows keep the colours and fonts
            // they were given at that point.
            Theme theme = Theme.getInstance();
            TextView title = (TextView) view.findViewById(R.id.places_item_title);
            theme.applyColorToTextView("general.ui_screen_primary_text_color", title);
            theme.setFont("general.ui_screen_primary_text_font", title);
            TextView detail = (TextView) view.findViewById(R.id.places_item_detail);
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", detail);
            theme.setFont("general.ui_screen_body_text_font", detail);
            theme.applyTintToImage("general.ui_accessory_tint_color", (ImageView) view.findViewById(R.id.places_item_disclosure));
            theme.applyColorToView("general.ui_table_separator_color", view.findViewById(R.id.places_item_divider));
        }

        PageBundle place = getItem(position);

        ((TextView) view.findViewById(R.id.places_item_title)).setText(place.getTitle());

        String detailText = place.getSubtitle();
        if (mReferenceLocation != null && !Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            detailText = place.getDistanceString(mContext, mReferenceLocation);
        }
        TextView detail = (TextView) view.findViewById(R.id.places_item_detail);
        detail.setText(detailText);
        // A null or empty detail text hides the second line entirely rather than leaving a blank
        // gap under the title.
        detail.setVisibility(detailText == null || detailText.isEmpty() ? View.GONE : View.VISIBLE);

        ImageView image = (ImageView) view.findViewById(R.id.places_item_image);
        // The old image is cleared first. Otherwise a recycled row would keep showing the previous
        // place's badge until the background decode sets the new one.
        image.setImageDrawable(null);
        mImageLoader.load(place.getBadgePath().getAbsolutePath(), image);

        return view;
    }
}
