package uk.co.lanbetro.core.modules.souvenirphoto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One pager page over the camera preview: the frame drawable from the "IMAGE" argument, scaled to
 * the width and lined up with the top, where the saved square photo is cut from.
 */
public class FrameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_START);

        int image = getArguments() != null ? getArguments().getInt("IMAGE", 0) : 0;
        if (image != 0) {
            imageView.setImageResource(image);
        }
        return imageView;
    }
}
