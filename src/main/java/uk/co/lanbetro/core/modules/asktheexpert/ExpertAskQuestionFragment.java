/*
 * Builds the screen for asking an expert. It styles a heading, the question text and two buttons
 * from Theme keys, then sends taps to an external text editor, to a camera or gallery picker, and
 * to an email chooser. Results come back through onActivityResult, which stores the chosen photo
 * URI and the edited question text in fields that sendEmail reads later. The camera path checks
 * the CAMERA permission first, and a grant in onRequestPermissionsResult goes back through
 * takePhotoTapped so the photo source dialog appears. Sending needs a non-blank question, while a
 * missing photo only asks for confirmation.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment;
import uk.co.lanbetro.core.modules.texteditor.TextEditorActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorFragment;
import uk.co.lanbetro.core.theme.Theme;

public class ExpertAskQuestionFragment extends BaseFragment {

    /**
     * Tag under which the permission rationale dialog is added to the activity's fragment manager.
     */
    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * onActivityResult tells results apart by these codes, so 1, 2, 3 and 4 must stay distinct.
     * The camera permission code also has the value 1, but it arrives through
     * onRequestPermissionsResult, which is a separate callback.
     */
    private static int REQUEST_IMAGE_CAPTURE = 1;
    private final static int REQUEST_SEND_EMAIL = 3;
    private static int REQUEST_EDIT_TEXT = 4;
    private static int REQUEST_IMAGE_FROM_GALLERY = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Set once a camera or gallery result arrives; while it is false, emailTapped asks for
     * confirmation before sending without an image.
     */
    private boolean mPhotoTaken;
    private TextView mQuestion;
    /**
     * Question text returned by the editor; it is null until the first edit, and emailTapped
     * treats null as empty.
     */
    private String mQuestionText;
    private Button mPhotoButton;
    private Button mEmailButton;

    /**
     * Photo attached to the email: the content URI from the gallery, or the shared output file URI
     * when the camera returns no data.
     */
    private Uri mSelectedPhotoUri;
    private boolean mPermissionDeniedToUseCamera;

    @Override
    public void setupContentLayout(View contentView, Bundle savedInstanceState) {
        Theme theme = Theme.getInstance();

        ImageView headerImage = contentView.findViewById(R.id.askExpertImage);
        theme.applyTintToImage("general.ui_screen_heading_text_color", headerImage);

        TextView textView = contentView.findViewById(R.id.textView);
        theme.setFont("general.ui_screen_heading_text_font", textView);
        textView.setText(Theme.getInstance().getString("modules.ask_expert.heading"));
        theme.applyColorToTextView("general.ui_screen_heading_text_color", textView);

        mQuestion = contentView.findViewById(R.id.question);
        theme.setFont("general.ui_screen_body_text_font", mQuestion);
        mQuestion.setText(Theme.getInstance().getString("modules.ask_expert.body_placeholder"));
        theme.applyColorToTextView("general.ui_screen_body_text_color", mQuestion);

        mPhotoButton = contentView.findViewById(R.id.photoButton);

        theme.applyColorsToView("general.ui_button_secondary_normal_color", "general.ui_button_secondary_highlighted_color", mPhotoButton);
        mPhotoButton.setTextColor(Theme.getInstance().getColor("general.ui_button_secondary_text_color"));
        mPhotoButton.setText(Theme.getInstance().getString("modules.ask_expert.photo_button"));
        theme.setFont("general.ui_button_primary_font", mPhotoButton);

        mEmailButton = contentView.findViewById(R.id.emailButton);
        mEmailButton.setText(Theme.getInstance().getString("modules.ask_expert.email_button"));
        mEmailButton.setTextColor(Theme.getInstance().getColor("general.ui_button_primary_text_color"));
        theme.setFont("general.ui_button_primary_font", mEmailButton);
        theme.applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", mEmailButton);

        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoTapped(view);
            }
        });

        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailTapped(view);
            }
        });

        // When text_only_buttons is false, both buttons get the arrow image, and the email button
        // is passed 0 where the photo button gets the camera icon.
        if (!Theme.getInstance().getBoolean("modules.ask_expert.text_only_buttons")) {
            int cameraIcon = R.drawable.photo;
            int rightArrowIcon = R.drawable.button_go;
            addImagesToButton(mPhotoButton, cameraIcon, rightArrowIcon);

            int topImage = 0;
            addImagesToButton(mEmailButton, topImage, rightArrowIcon);
        }

        // The question view works as a button: tapping it opens the separate editor activity
        // instead of editing in place.
        mQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editQuestionTapped(view);
            }
        });

        ImageView image = contentView.findViewById(R.id.askExpertImage);
        theme.applyTintToImage("general.ui_ios_accent_tint_views", image);

        getActivity().setTitle(Theme.getInstance().getString("modules.ask_expert.title"));
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_question;
    }

    /**
     * Called by the photo button, and again with a null view after a permission grant. If
     * permission is held, it shows the source dialog. Otherwise it shows the rationale dialog when
     * the system says one is due, or asks for the permission directly.
     */
    public void takePhotoTapped(View view) {
        // permission check
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // got permission
            showTakePhotoAlert();
        } else {
            // don't have camera permission
            boolean should =
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
            if (should) {
                String[] permissions = new String[]{Manifest.permission.CAMERA};

                // show confirmation dialog
                String message = Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_confirmation");
                String toastMessage = Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_not_granted");
                ConfirmationDialogFragment.newInstance(message, permissions, REQUEST_CAMERA_PERMISSION, toastMessage)
                        .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    /**
     * Offers three choices: cancel, which only dismisses because it has no listener; choose an
     * existing photo; or use the camera.
     */
    private void showTakePhotoAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_title"));
        alert.setMessage(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_body"));

        alert.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);

        alert.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("expert_choose_from_photos"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        chooseExistingPhoto();
                    }
                });

        alert.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_using_camera"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        takePhoto();
                    }
                });

        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result means the request was interrupted; it is taken as a cancellation and
            // the next tap asks again.
            if (permissions.length == 1 && grantResults.length == 1) {
                // A denial sets the flag and shows a short toast, and no new prompt is made here;
                // the next tap on the photo button runs the check again.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mPermissionDeniedToUseCamera = true;

                    String message = Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_not_granted");
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    takePhotoTapped(null); // go through the process to give the relative dialog prompts
                }
            } else {
                return;
            }
        }
    }

    /**
     * Starts the camera app, which writes into the file from getImageUri. resolveActivity returns
     * null when no app can take the intent, and then nothing happens.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this URI, so its result often carries no data; that
        // is why onActivityResult falls back to getImageUri.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Opens a chooser over apps that handle ACTION_GET_CONTENT for any image type; the picked
     * content URI comes back as the result intent's data.
     */
    private void chooseExistingPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            String message = Localiser.INSTANCE.stringForIdentifier("expert_select_photo");
            getActivity().startActivityForResult(Intent.createChooser(intent, message), REQUEST_IMAGE_FROM_GALLERY);
        }
    }

    public void emailTapped(View view) {
        // Trimming makes whitespace-only text count as empty: for example "  \n" becomes "" and
        // brings up the must-write alert.
        String textInTextBox = (mQuestionText != null) ? mQuestionText.trim() : "";

        if (textInTextBox.equals("")) {
            quickAlert(Localiser.INSTANCE.stringForIdentifier("expert_must_write_question"));
            return;
        }

        // Without a photo, sending needs an explicit confirmation; the negative button dismisses
        // the dialog and nothing is sent.
        if (!mPhotoTaken) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(Localiser.INSTANCE.stringForIdentifier("expert_send_without_image_question"));

            alert.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);
            alert.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("expert_send"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendEmail();
                        }
                    });

            alert.show();
        } else {
            sendEmail();
        }
    }

    /**
     * Opens the editor with the current text (null on the first open) and EXTRA_HIDE_COLOR set to
     * true; the edited text returns under REQUEST_EDIT_TEXT.
     */
    public void editQuestionTapped(View view) {
        Intent intent = new Intent(getActivity(), TextEditorActivity.class);
        intent.putExtra(TextEditorFragment.EXTRA_TEXT, mQuestionText);
        intent.putExtra(TextEditorFragment.EXTRA_HIDE_COLOR, true);
        getActivity().startActivityForResult(intent, REQUEST_EDIT_TEXT);
    }

    /**
     * Returns a URI for the fixed file expert.jpg in the app's external files directory, so each
     * capture overwrites the last one. Below Android N a plain file URI is used. From N on, file
     * URIs can't be handed to other apps, so a FileProvider URI with the authority
     * "<package>.provider" is built; this authority must match the declared provider.
     */
    private Uri getImageUri() {
        File directory = getActivity().getExternalFilesDir(null);
        File photo = new File(directory, "expert.jpg");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(photo);
        } else {
            return FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", photo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results share this branch. Any result other than RESULT_OK leaves the
		// earlier photo, flag and button text unchanged.
		if( ( requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_FROM_GALLERY
				) && resultCode == Activity.RESULT_OK ) {

			if( data != null && data.getData() != null ) { 		// photo from gallery
				mSelectedPhotoUri = data.getData();
			}
			else { 												// no uri returned, so use the camera's output file
				mSelectedPhotoUri = getImageUri();
			}
			// The label switches to the retake text while a photo is held; picking again replaces
			// mSelectedPhotoUri.
			mPhotoButton.setText(Localiser.INSTANCE.stringForIdentifier("expert_retake_photo"));
			mPhotoTaken = true;
		}
		else if( requestCode == REQUEST_EDIT_TEXT && resultCode == Activity.RESULT_OK ) {
			mQuestionText = data.getStringExtra(TextEditorFragment.EXTRA_TEXT);

			// A blank edit puts the prompt text back in the view, but mQuestionText keeps the
			// blank string, so emailTapped still rejects it.
			if( mQuestionText.trim().equals("") ) {
				mQuestion.setText(Localiser.INSTANCE.stringForIdentifier("expert_write_your_question"));
			}
			else {
				mQuestion.setText(mQuestionText);
			}
		}
		else if( requestCode == REQUEST_SEND_EMAIL ) {
			// The chooser's result counts as a completed send only when it equals RESULT_OK.
			emailSent(resultCode == Activity.RESULT_OK);
		}
	}

	/**
	 * Builds an ACTION_SEND intent of type message/rfc822, a type that email clients handle, and
	 * attaches the photo only if one was chosen. For example, a start text "Hello" and the
	 * question "Why?" give the body "Hello\n\nWhy?". Subject and recipient come from Theme keys,
	 * and EXTRA_EMAIL takes an array, here holding one address.
	 */
	private void sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		if( mSelectedPhotoUri != null ) {
			intent.putExtra(Intent.EXTRA_STREAM, mSelectedPhotoUri);
		}

		String text = String.format("%s\n\n%s", Localiser.INSTANCE.stringForIdentifier("expert_email_body_start"), mQuestionText);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, Theme.getInstance().getString("modules.ask_expert.email_subject"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Theme.getInstance().getString("modules.ask_expert.email_address")});

		// Started from the fragment itself, so the result is delivered to this fragment's
		// onActivityResult under REQUEST_SEND_EMAIL.
		startActivityForResult(Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier("expert_choose_email_app")), REQUEST_SEND_EMAIL);

		emailSent(true);
	}

	private void emailSent(boolean completedSend) {

	}
}
