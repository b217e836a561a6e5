/*
 * Collects a check-in for one activity and skill, made of a required message and an optional
 * photo, and posts it to the "activities" endpoint. A photo comes either from the camera or from a
 * picker. The camera writes into a temp file whose path is kept in mCurrentPhotoPath and in the
 * saved state. onActivityResult decodes the picture, shows it, and stores a downscaled JPEG as
 * Base64 in encodedImage, while mImageAttached marks whether that photo is sent. During the post a
 * ViewFlipper swaps the form for a progress bar. On success a CheckinCompletedEvent goes out on
 * the shared bus and the back stack is popped to the screen before the skill picker. The guide and
 * timer buttons open VideoPlayerActivity.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.BusEvents.CheckinCompletedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.Activitydesc;
import com.brisavik.isoccerplayer.models.Skill;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class CheckinChallengeInputFragment extends Fragment {

    protected TextView mCheckinTitle;
    protected TextView mCheckinDescription;
    protected ImageView mPhotoImage;
    protected Button mPhotoButton;
    protected EditText mCheckinMessage;
    protected Button mGuideButton;
    protected Button mTimerButton;
    protected Button mCheckinButton;

    protected RelativeLayout mInputParent;
    protected ProgressBar mProgressBar;
    protected ViewFlipper mViewFlipper;

    /**
     * Only this flag decides whether encodedImage is sent; detaching clears the flag but leaves
     * the last encoded string in place.
     */
    protected boolean mImageAttached;
    protected String encodedImage;

    private static final String ARG_ACTIVITYDESC = "activitydesc";
    private static final String ARG_SKILL = "skill";
    protected Activitydesc mActivitydesc;
    protected Skill mSkill;

    /**
     * Both arguments must be non-null: mSkill supplies the action bar title and the video data,
     * and mActivitydesc supplies the texts and the posted ID.
     */
    public static CheckinChallengeInputFragment newInstance(Activitydesc activitydesc, Skill skill){
        CheckinChallengeInputFragment fragment = new CheckinChallengeInputFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACTIVITYDESC, activitydesc);
        args.putParcelable(ARG_SKILL, skill);
        fragment.setArguments(args);
        return fragment;
    }

    public CheckinChallengeInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so that a camera result delivered to a recreated fragment can still find
        // the photo file.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        // Analytics
        Analytics.onCreate(getActivity().getApplicationContext());

        // data setup
        if(getArguments() != null){
            mActivitydesc = (Activitydesc) getArguments().get(ARG_ACTIVITYDESC);
            mSkill = (Skill) getArguments().get(ARG_SKILL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // kept for the camera's result if the fragment is recreated while the camera is open
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on the activity's window, so the whole activity pans to keep the focused message
        // field visible above the keyboard instead of resizing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checkin_challenge_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance){
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle(mSkill.name);

        //view setup
        mCheckinTitle = (TextView)view.findViewById(R.id.checkin_challenge_input_title);
        mCheckinDescription = (TextView)view.findViewById(R.id.checkin_challenge_input_description_text);
        mPhotoImage = (ImageView)view.findViewById(R.id.checkin_challenge_input_photo_image);
        mPhotoButton = (Button)view.findViewById(R.id.checkin_challenge_input_photo_button);
        mCheckinMessage = (EditText)view.findViewById(R.id.checkin_challenge_input_edit_text);
        mGuideButton = (Button)view.findViewById(R.id.checkin_challenge_input_guide_button);
        mTimerButton = (Button)view.findViewById(R.id.checkin_challenge_input_timer_button);
        mCheckinButton = (Button)view.findViewById(R.id.checkin_challenge_input_submit_button);

        mProgressBar = (ProgressBar)view.findViewById(R.id.checkin_challenge_input_progress);
        mViewFlipper = (ViewFlipper)view.findViewById(R.id.checkin_challenge_input_view_flipper);
        mInputParent = (RelativeLayout)view.findViewById(R.id.checkin_challenge_input_content);

        mCheckinTitle.setText(mActivitydesc.displayName);
        mCheckinDescription.setText(mActivitydesc.activityDescription);
        mCheckinMessage.setHint("What Challenge did you take? What was your score?");

        //event setup
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoButtonPressed();
            }
        });

        mCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkinPressed();
            }
        });

        mGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSkillVideo();
            }
        });

        mTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerVideo();
            }
        });

        // Begins in the detached state: placeholder thumbnail and no remove icon on the photo
        // button.
        setImageAttached(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume(){
        super.onResume();
        Analytics.activityResume(getActivity());
        // Paired with the unregister at the end of onPause, so the fragment is on the bus only
        // while resumed.
        BusProvider.getInstance().register(this);
        Analytics.screen("A-Checkin Challenge Input View");
    }

    @Override
    public void onPause(){
        Analytics.activityPause(getActivity());
        super.onPause();

        // hide keyboard, if open
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = this.getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    //------- API Calls ------------
    public void checkinPressed(){
        // Only a completely empty message is rejected; a message made only of spaces passes.
        if(mCheckinMessage.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), "Please type a message to checkin", Toast.LENGTH_LONG).show();

        } else {

            // Shown before the request is built; both the success and failure callbacks switch
            // back to the form.
            showProgressIndicator(true);

            Session session = Session.getInstance(getActivity().getApplicationContext());

            RequestParams params = new RequestParams();
            // The account ID fills both the player and creatable fields. The team is sent only
            // when currentTeamId is not -1, which this code treats as meaning no team.
            params.add("authenticity_token", session.csrfToken);
            params.add("activity[player_id]", Integer.toString(session.accountId));
            params.add("activity[creatable_id]", Integer.toString(session.accountId));
            params.add("activity[activitydesc_id]", Integer.toString(mActivitydesc.activitydescId));
            params.add("activity[description]", mCheckinMessage.getText().toString());
            if(session.currentTeamId != -1) {
                params.add("activity[groupable_id]", Integer.toString(session.currentTeamId));
            }


            // The photo travels as an ordinary form field holding the Base64 string, with a fixed
            // content type and file name, not as a multipart file part.
            if (mImageAttached) {
                params.add("activity[image][content_type]", "image/jpeg");
                params.add("activity[image][file_name]", "api_uploaded_image.jpg");
                params.add("activity[image][file]", encodedImage);
            }

            ISHttpClient.post("activities", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, JSONObject checkin) {

                    // Tracks the skill ID as the event value and the activity's display name as
                    // the label.
                    Analytics.track("A-postCheckin", new Props("category", "checkin", "label", mActivitydesc.displayName, "value", mSkill.skillId));

                    showProgressIndicator(false);
                    // Clears the attachment so a reused form does not resend the same photo.
                    setImageAttached(false);

                    BusProvider.getInstance().post( new CheckinCompletedEvent(checkin));
                    // The response can arrive after the fragment is detached, when there is no
                    // manager. The inclusive pop of "checkinchallenge" removes this screen
                    // together with the skill picker beneath it.
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack("checkinchallenge", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable error, JSONObject responseObject) {
                    showProgressIndicator(false);
                    System.out.println("response: " + responseObject);
                    // Same detachment guard as on success, since the toast needs a live activity.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Failed to submit Message, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }

                // an error body that is not JSON, such as an error page, is handled as one without a body
                @Override
                public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(status, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    //--------------- Video -----------------

    public void showTimerVideo(){

        Analytics.track("A-timerVideoStarted", new Props("category", "timer", "label", "Player"));

        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        // The timer video passes an empty URL and relies on VIDEO_IS_TIMER; the guide video below
        // passes the skill's own URL.
        intent.putExtra("VIDEO_IS_TIMER", true);
        intent.putExtra("VIDEO_URL", "");
        intent.putExtra("SKILL_TITLE", mSkill.name);

        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(intent);
    }

    public void showSkillVideo(){

        Analytics.track("A-guideVideoStartedFromCheckin", new Props("category", "videos", "label", "Player", "value", mSkill.skillId));

        Intent intent = new Intent(this.getActivity(), VideoPlayerActivity.class);
        intent.putExtra("VIDEO_IS_TIMER", false);
        intent.putExtra("VIDEO_URL", mSkill.videoUrl);
        intent.putExtra("SKILL_TITLE", mSkill.name);

        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        this.getActivity().startActivity(intent);
    }

    //---------------- Take Photo ----------------

    public void photoButtonPressed(){

        // The photo button toggles: with a photo attached, a press removes it; otherwise a dialog
        // offers the camera or the library.
        if (mImageAttached == true){
            setImageAttached(false);
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Select the type")
                    .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getPictureFromCameraPressed();
                        }
                    })
                    .setNegativeButton("Library", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // Started from the fragment, so the chosen picture comes back to this
                            // fragment's onActivityResult under REQUEST_GET_PHOTO_FROM_LIBRARY.
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GET_PHOTO_FROM_LIBRARY);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public void getPictureFromCameraPressed(){
        // no image attached yet: take a new photo
        if (mImageAttached == false){
            // Checks that the device has a camera at all; dispatchTakePictureIntent then checks
            // separately for an app that can take the picture.
            if (getActivity().getPackageManager().hasSystemFeature(getActivity().getPackageManager().FEATURE_CAMERA)){
                dispatchTakePictureIntent();
            }
            else{
                Toast.makeText(getActivity(), "Camera not detected on your device", Toast.LENGTH_SHORT).show();
            }
        }

        else if (mImageAttached == true){
            mImageAttached = false;
            setImageAttached(false);
        }
    }

    /**
     * Request codes matched in onActivityResult to tell a camera result from a library result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_GET_PHOTO_FROM_LIBRARY = 2;

    private void dispatchTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), "failed to take picture", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image into this file, so the result
                // intent carries no picture; onActivityResult reads the file back through
                // mCurrentPhotoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    /**
     * Set by createImageFile just before the camera starts, and carried across recreation by
     * onSaveInstanceState and onCreate.
     */
    String mCurrentPhotoPath;
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Photos go to the shared public Pictures directory on external storage, so they remain
        // after the app is removed.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // file: URI of the new photo, read back in onActivityResult
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            String state = Environment.getExternalStorageState();
            // Only warns when external storage is not mounted; loading is still attempted below,
            // and any failure falls into the catch.
            if (!Environment.MEDIA_MOUNTED.equals(state)){
                Toast.makeText(getActivity().getApplicationContext(), "unable to access external storage", Toast.LENGTH_LONG).show();
            }

            Uri selectedImage = Uri.parse(mCurrentPhotoPath);
            getActivity().getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getActivity().getContentResolver();
            try {
                Bitmap bitmap;
                // The full-size bitmap is shown in the thumbnail, while setEncodedImage stores a
                // downscaled copy for upload.
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
                mPhotoImage.setImageBitmap(bitmap);
                setImageAttached(true);
                setEncodedImage(bitmap);
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
        else if (requestCode == REQUEST_GET_PHOTO_FROM_LIBRARY && resultCode == Activity.RESULT_OK){
            // Before KitKat the URI is resolved to a file path through getPath; from KitKat on the
            // image is read through a file descriptor from the content resolver, which works
            // without a file path.
            Uri selectedImageUri = data.getData();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                selectedImagePath = getPath(selectedImageUri);
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
                // A picture that cannot be decoded gives null and leaves the attachment state
                // unchanged.
                if (bitmap != null) {
                    setEncodedImage(bitmap);
                    mPhotoImage.setImageBitmap(bitmap);
                    setImageAttached(true);
                }
            }
            else{
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImageUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // The descriptor is closed once decoding is done; the decoded bitmap does not
                    // depend on it.
                    parcelFileDescriptor.close();
                    if (bitmap != null) {
                        setEncodedImage(bitmap);
                        mPhotoImage.setImageBitmap(bitmap);
                        setImageAttached(true);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /************************************************************************************************
     * Encodes the downsized bitmap to the global encodedImage
     * @param   image   a bitmap image to be converted to Base64 encoded string
     ************************************************************************************************/
    public void setEncodedImage(Bitmap image){
        // Downscales first, then compresses to JPEG at quality 50. Base64.DEFAULT inserts line
        // breaks into the output, and that string is what checkinPressed sends.
        Bitmap resizedBitmap = getResizedBitmap(image);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /************************************************************************************************
     * If bool param is true, marks the image as attached and shows the remove (x) drawable on the
     * photo button.  If false, resets the photo thumbnail and clears the photo button's drawables
     * @param   didAttach    informs whether or not an image is attached
     ************************************************************************************************/
    public void setImageAttached(boolean didAttach){
        if (didAttach == true){
            Log.d("checkin", "attach image with drawable");
            mImageAttached = true;
            // The remove icon goes above the button text. The intrinsic-bounds variant sizes it;
            // the detach branch passes nulls, which removes every drawable.
            mPhotoButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.x_button), null, null);
        }
        else {
            Log.d("checkin", "detach image");
            mImageAttached = false;
            mPhotoImage.setImageResource(R.drawable.ic_upload_photo);
            mPhotoButton.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Scales both axes by the same factor, the smaller of the two fit ratios. For example, a
     * portrait photo of 1500 by 3000 gets min(768/1500, 1024/3000) = 0.341, giving about 512 by
     * 1024.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth;
        float scaleHeight;

        // Scales to fit 768 by 1024 for portrait or 1024 by 768 otherwise, both axes by the smaller
        // factor so the aspect ratio is kept: a 3000 by 2000 photo gets 0.341.
        // Smaller images are scaled up.
        if (bm.getHeight() > bm.getWidth()){
            scaleHeight = ((float) 1024) / height;
            scaleWidth = ((float) 768) / width;
        }
        else {
            scaleWidth = ((float) 1024) / width;
            scaleHeight = ((float) 768) / height;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));
        // With filtering off, pixels are sampled without smoothing, and the whole source area is
        // scaled.
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Written only by the pre-KitKat library branch of onActivityResult.
     */
    private String selectedImagePath;
    /**
     * Looks up the DATA column for the URI. It returns null for a null URI, a missing column or an
     * empty cursor, and falls back to the URI's own path only when the query gives no cursor.
     * managedQuery ties the cursor's lifecycle to the activity.
     */
    public String getPath(Uri uri) {
        String result = null;
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
            } else
                result = uri.getPath();
        }
        return result;
    }

    /**
     * Switches the view flipper between the progress indicator and the input content.
     * @param   showProgress    indicate whether or not to show progress spinner.
     */
    public void showProgressIndicator(boolean showProgress){

        if (showProgress){
            // Looks up each child's index at call time, so the order of children in the layout
            // does not matter, as long as both views are direct children of the flipper.
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        }
        else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mInputParent));
        }
    }

}
