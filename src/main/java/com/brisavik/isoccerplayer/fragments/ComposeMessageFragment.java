/*
 * Lets a player write a message, optionally attach one photo from the camera or the gallery, and
 * post it to the server as an activity. In the camera flow, createImageFile reserves a file and
 * records its URI in mCurrentPhotoPath, the capture intent writes the photo there, and
 * onActivityResult loads it back. In the gallery flow, onActivityResult decodes the returned URI
 * instead. Either way, setEncodedImage shrinks the bitmap and stores it as Base64 JPEG text, and
 * setImageAttached swaps the attach buttons for a preview and sets the flag that
 * submitMessagePressed reads. While the request runs, a ViewFlipper shows a progress bar in place
 * of the buttons, and a successful post pops the back stack.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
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

public class ComposeMessageFragment extends Fragment {

    protected EditText mMessageEditText;
    protected Button mSubmitButton;
    protected Button mCameraButton;
    protected Button mLibraryButton;
    protected ImageView mSelectedPhotoImageView;
    protected Button mSelectedPhotoButton;
    /**
     * Kept in step with the button visibility by setImageAttached; submitMessagePressed sends
     * encodedImage only while this is true.
     */
    protected boolean mImageAttached;
    /**
     * Base64 JPEG of the resized photo. Removing the photo does not clear it, but the false flag
     * keeps it from being sent.
     */
    protected String encodedImage;
    /**
     * Set only on the pre-KitKat gallery path.
     */
    private String selectedImagePath;
    protected RelativeLayout mButtonBar;
    protected ProgressBar mProgressBar;
    protected ViewFlipper mViewFlipper;

    /**
     * The request codes tell the two kinds of result apart in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_GET_PHOTO_FROM_LIBRARY = 2;

    /**
     * An empty Bundle is attached so getArguments() is non-null in onCreate.
     */
    public static ComposeMessageFragment newInstance() {
        ComposeMessageFragment fragment = new ComposeMessageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public ComposeMessageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
        Analytics.onCreate(getActivity().getApplicationContext());


        if (getArguments() != null) {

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
        // The window resizes when the soft keyboard opens, so the layout is fitted into the space
        // above the keyboard instead of being panned.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.fragment_compose_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        getActivity().getActionBar().setTitle("Message");

        mMessageEditText = (EditText) view.findViewById(R.id.compose_view_message_text);
        mCameraButton = (Button) view.findViewById(R.id.compose_view_take_photo_button);
        mLibraryButton = (Button) view.findViewById(R.id.compose_view_photo_library_button);
        mSelectedPhotoImageView = (ImageView) view.findViewById(R.id.compose_view_selected_photo_image_view);
        mSelectedPhotoButton = (Button) view.findViewById(R.id.compose_view_selected_photo_button);
        mSubmitButton = (Button) view.findViewById(R.id.compose_view_submit_button);
        mButtonBar = (RelativeLayout) view.findViewById(R.id.compose_view_button_bar);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.compose_view_flipper);
        mProgressBar = (ProgressBar) view.findViewById(R.id.compose_view_progress);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitMessagePressed();
            }
        });

        mCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPictureFromCameraPressed();
            }
        });

        mLibraryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser lists the apps that can return an image, and the pick comes back to
                // onActivityResult under REQUEST_GET_PHOTO_FROM_LIBRARY.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GET_PHOTO_FROM_LIBRARY);

            }
        });

        mSelectedPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the selected photo removes it and brings the camera and library buttons
                // back.
                setImageAttached(false);
            }
        });

        // Every new view starts with no image, with the attach buttons shown and the preview
        // hidden.
        setImageAttached(false);
        mMessageEditText.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();

        // analytics
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // analytics
        Analytics.activityResume(getActivity());
    }

    @Override
    public void onPause() {
        // analytics
        Analytics.activityPause(getActivity());
        // The keyboard is hidden after super.onPause. The focus check is needed because nothing
        // may hold focus.
        super.onPause();
        //hide software keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // analytics
        Analytics.activityStop(getActivity());
    }

    /**
     * With no image attached, this launches the camera only if the device reports one and shows a
     * toast otherwise. With an image attached, it removes the image instead.
     */
    public void getPictureFromCameraPressed () {
        if (!mImageAttached) {
            final PackageManager packageManager = getActivity().getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                dispatchTakePictureIntent();
            }
            else {
                Toast.makeText(getActivity(), "Camera not detected on your device", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            mImageAttached = false;
            setImageAttached(false);
        }
    }

    /**
     * The camera starts only when some app resolves ACTION_IMAGE_CAPTURE and the target file could
     * be created. If no app resolves it, nothing happens and no message is shown.
     */
    private void dispatchTakePictureIntent() {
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
                Toast.makeText(getActivity().getApplicationContext(),"failed to take picture",Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera app write the full-size photo to the reserved
                // file, which is why onActivityResult reads mCurrentPhotoPath rather than the
                // returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    String mCurrentPhotoPath;
    /**
     * The file is named JPEG_, then the timestamp and an underscore, then digits added by
     * createTempFile, then .jpg. The added digits keep two photos taken in the same second apart.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If the public Pictures directory is missing or cannot be written, createTempFile throws
        // an IOException, which dispatchTakePictureIntent catches and reports with a toast.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file: URI so the photo can be loaded when the camera returns
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch needs RESULT_OK. A cancelled pick or capture matches neither branch and
        // changes nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            String state = Environment.getExternalStorageState();

            // The toast is only a warning; the load below is still attempted.
            if(!Environment.MEDIA_MOUNTED.equals(state)){
                Toast.makeText(getActivity().getApplicationContext(),"unable to access external storage",Toast.LENGTH_LONG).show();
            }

            // This depends on mCurrentPhotoPath, which createImageFile set before the camera was
            // launched and instance state keeps if the fragment was recreated in between.
            Uri selectedImage = Uri.parse(mCurrentPhotoPath);
            // Tells any content observers registered for the photo's URI that it changed; this
            // class registers none itself.
            getActivity().getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getActivity().getContentResolver();
            Bitmap bitmap;
            try {
                // Loads the full-size photo. Any exception shows a toast and leaves the attach
                // state as it was.
                bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
                mSelectedPhotoImageView.setImageBitmap(bitmap);
                setImageAttached(true);
                setEncodedImage(bitmap);
            }
            catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
        else if (requestCode == REQUEST_GET_PHOTO_FROM_LIBRARY && resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen image's URI in the result intent.
            Uri selectedImageUri = data.getData();

            // Before KitKat, the URI is turned into a file path through the MediaStore data
            // column. From KitKat on, the content resolver opens the URI directly, so no file path
            // is needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                selectedImagePath = getPath(selectedImageUri);
                // A path that cannot be decoded yields a null bitmap, and then nothing is attached
                // and no message is shown.
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
                if (bitmap != null) {
                    setEncodedImage(bitmap);
                    mSelectedPhotoImageView.setImageBitmap(bitmap);
                    setImageAttached(true);
                }
            }
            else {
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImageUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();
                    if (bitmap != null) {
                        setEncodedImage(bitmap);
                        mSelectedPhotoImageView.setImageBitmap(bitmap);
                        setImageAttached(true);
                    }
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pipeline: resize to fit 1024 by 768, compress to JPEG at quality 50, then Base64-encode.
     * Base64.DEFAULT breaks the output into lines, so the text holds newlines.
     */
    public void setEncodedImage(Bitmap bitmap) {
        Bitmap resizedBitmap = getResizedBitmap(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();
        encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so the layout does not shift when the
     * state flips.
     */
    public void setImageAttached (boolean didAttach) {
        if (didAttach) {
            mImageAttached = true;
            mLibraryButton.setEnabled(false);
            mLibraryButton.setVisibility(View.INVISIBLE);
            mCameraButton.setEnabled(false);
            mCameraButton.setVisibility(View.INVISIBLE);
            mSelectedPhotoButton.setEnabled(true);
            mSelectedPhotoButton.setVisibility(View.VISIBLE);
            mSelectedPhotoImageView.setVisibility(View.VISIBLE);
        }
        else {
            mImageAttached = false;
            mLibraryButton.setEnabled(true);
            mLibraryButton.setVisibility(View.VISIBLE);
            mCameraButton.setEnabled(true);
            mCameraButton.setVisibility(View.VISIBLE);
            mSelectedPhotoButton.setEnabled(false);
            mSelectedPhotoButton.setVisibility(View.INVISIBLE);
            mSelectedPhotoImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The output fits 1024x768 (landscape or square) or 768x1024 (portrait), and both axes take
     * the smaller factor so the aspect ratio is kept. For example, a 4000x3000 photo gets scale
     * 0.256, and a 1000x1000 photo becomes 768x768. Small images are scaled up, never only down.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = 0;
        float scaleHeight = 0;

        // A square image (equal sides) takes the landscape branch and ends up 768x768.
        if (bm.getHeight() > bm.getWidth()) {
            scaleHeight = ((float) 1024) / height;
            scaleWidth = ((float) 768) /  width;
        }
        else {
            scaleWidth = ((float) 1024) / width;
            scaleHeight =  ((float) 768) / height;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));
        // With filter false, no smoothing is applied while scaling.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Used only on the pre-KitKat gallery path. A null URI gives null, and a null cursor falls
     * back to the URI's own path part.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            // managedQuery ties the cursor's lifecycle to the activity, so it is not closed here.
            // An empty cursor or one without the data column leaves the path null.
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            }
            else {
                path = uri.getPath();
            }
        }
        return path;
    }


    /**
     * The flipper shows one child at a time, either the progress bar or the button bar, looked up
     * by child index.
     */
    public void showProgressIndicator(boolean show) {
        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        }
        else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mButtonBar));
        }
    }

    /**
     * Only an empty message is rejected; text made only of spaces is still posted.
     */
    public void submitMessagePressed() {
        if (mMessageEditText.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(),"Please type a message to leave a comment",Toast.LENGTH_LONG).show();
        }
        else {
            showProgressIndicator(true);
            Session session = Session.getInstance(this.getActivity().getApplicationContext());
            RequestParams params = new RequestParams();
            params.add("authenticity_token", session.csrfToken);
            // A team id of -1 marks no current team, and then groupable_id is left out of the
            // request.
            if (session.currentTeamId != -1) {
                params.add("activity[groupable_id]", Integer.toString(session.currentTeamId));
            }
            params.add("activity[player_id]", Integer.toString(session.accountId));
            params.add("activity[creatable_id]", Integer.toString(session.accountId));
            params.add("activity[activitydesc_id]", Integer.toString(16));
            params.add("activity[description]", this.mMessageEditText.getText().toString());

            if (mImageAttached) {
                params.add("activity[image][content_type]", "image/jpeg");
                params.add("activity[image][file_name]", "api_uploaded_image.jpg");
                // The photo travels as a Base64 form field, not as a multipart file part.
                params.add("activity[image][file]", encodedImage);
            }

            ISHttpClient.post("activities", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {
                    // analytics
                    Analytics.track("A-postMessage", new Props("category", "activities", "label", "Player", "value", Boolean.toString(mImageAttached)));

                    showProgressIndicator(false);
                    // Clearing the attachment here means a screen that is not popped does not
                    // resend the old photo.
                    setImageAttached(false);
                    FragmentManager fm = getFragmentManager();
                    // On success the compose screen, if still shown, closes by popping the back stack.
                    if (fm != null) {
                        fm.popBackStack();
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseObject) {
                    // Bringing back the buttons lets the user retry; the text and any attached
                    // photo are kept.
                    showProgressIndicator(false);
                    error.printStackTrace();
                    System.out.println("response: "+responseObject);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(),"Failed to submit Message, please try again.",Toast.LENGTH_SHORT).show();
                    }
                }

                // an error body that is not JSON, such as an error page, is handled as one without a body
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }
}
