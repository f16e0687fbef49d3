/*
 * Shows the composed souvenir photo whose file path arrives in the arguments, and offers three
 * actions: save it to the device gallery, share it through a chooser, or return to the camera
 * screen. Saving first needs write-storage permission. savePhotoTapped saves at once if it is
 * granted, otherwise it shows a rationale dialog or requests the permission, and
 * onRequestPermissionsResult saves on a grant. The frame name argument is only carried through, so
 * that going back re-selects the same frame.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;

public class SouvenirReviewPhotoFragment extends BaseFragment {

    /**
     * Holds the absolute path of the composed JPEG; SouvenirTakePhotoFragment.photoTaken fills it
     * in.
     */
    public static final String ARG_PHOTO_PATH = "PHOTO_PATH";

    /**
     * Kept apart from the camera screen's request code 1, so each screen's result handler can
     * ignore the other's results.
     */
    private static final int REQUEST_EXT_STORAGE_PERMISSION = 2;
    private static final String FRAGMENT_DIALOG = "ext_permission_dialog";

    private void loadPhoto(String path, ImageView photo) {
        // decodeFile returns null when the file cannot be decoded, and the image view is then left
        // empty.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        photo.setImageBitmap(bitmap);
    }

    private void savePhotoTapped() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            savePhoto();
        } else {
            // True after an earlier denial without "don't ask again"; the dialog receives the
            // permission, this request code and the not-granted message.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ConfirmationDialogFragment.newInstance(Localiser.INSTANCE.stringForIdentifier("ext_storage_permission_confirmation"),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXT_STORAGE_PERMISSION,
                        Localiser.INSTANCE.stringForIdentifier("ext_storage_permission_not_granted"))
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            } else {
                // First request, or a request after "don't ask again", in which case the system
                // can answer with a denial straight away.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXT_STORAGE_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode != REQUEST_EXT_STORAGE_PERMISSION) {
            return;
        }

        // Only one permission is ever requested; empty arrays mean the request was interrupted,
        // which is taken as a cancellation.
        if (permissions.length != 1 || grantResults.length != 1) {
            return;
        }

        // A denial only shows a toast; nothing is retried until Save is tapped again.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            savePhoto();
        } else {
            Toast.makeText(getContext(),
                    Localiser.INSTANCE.stringForIdentifier("ext_storage_permission_not_granted"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void savePhoto() {
        String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        String savedPhotoUrl = null;

        if (photoPath != null) {
            try {
                // Copies the file into the MediaStore, using the same localised text as title and
                // description, and returns a content URL string, or null when the insert fails.
                savedPhotoUrl = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), photoPath,
                        Localiser.INSTANCE.stringForIdentifier("souvenir_your_photo"),
                        Localiser.INSTANCE.stringForIdentifier("souvenir_your_photo"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A null URL covers three cases: a missing path argument, a missing file, and a failed
        // insert. All of them share the one error dialog.
        if (savedPhotoUrl != null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_photo_saved"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_problem_saving_photo"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
        }
    }

    /**
     * Goes back to the camera screen with the same frame. ARG_NO_HELP stops the help overlay from
     * showing again on return.
     */
    private void cancelPhoto() {
        Fragment screen = new SouvenirTakePhotoFragment();
        Bundle options = new Bundle();
        options.putBoolean(SouvenirTakePhotoFragment.ARG_NO_HELP, true);
        // Passes the frame name back (null if it was never set) so the camera screen's
        // updateSelectedFrame can reselect that frame.
        options.putString(SouvenirTakePhotoFragment.ARG_FRAME, getArgumentString(SouvenirTakePhotoFragment.ARG_FRAME, null));
        screen.setArguments(options);
        ((MainActivity)getActivity()).showFragment(screen, null, null);
    }

    private void sharePhoto() {
        String photoPath = getArgumentString(ARG_PHOTO_PATH, null);

        // Without a path there is no file to attach, so an error dialog is shown and nothing is
        // shared.
        if (photoPath == null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_share_problem"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try {
                Method disableDeathOnFileUriExposureMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                disableDeathOnFileUriExposureMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoPath)));
        startActivity(Intent.createChooser(share, Localiser.INSTANCE.stringForIdentifier("souvenir_share_title")));
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_souvenir_review_photo;
    }

    @Override
    public void setupContentLayout(View layout, Bundle savedInstanceState) {
        final ImageView photo = layout.findViewById(R.id.photo);
        String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        // The path may be null; loadPhoto then leaves the image empty.
        loadPhoto(photoPath, photo);

        layout.findViewById(R.id.savePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhotoTapped();
            }
        });

        layout.findViewById(R.id.cancelPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPhoto();
            }
        });

        layout.findViewById(R.id.sharePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });
    }
}
