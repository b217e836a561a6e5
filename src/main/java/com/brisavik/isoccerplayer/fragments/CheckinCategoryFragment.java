/*
 * Lets a player post a check-in for one activity: a required message plus an optional photo, sent
 * as form parameters to the server's activities endpoint. The activity comes in through the
 * fragment arguments. Whether it is both time-based and active picks one of two layouts, and the
 * same fields are bound to either one. A photo from the camera or the library arrives in
 * onActivityResult, where it is shown, marked attached and stored as a resized Base64 JPEG.
 * checkinPressed reads that state to build the request. On success it posts a
 * CheckinCompletedEvent on the bus and pops the back stack; the fragment is registered on the bus
 * only between onResume and onPause.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.method.ScrollingMovementMethod;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.brisavik.isoccerplayer.BusEvents.CheckinCompletedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.Activitydesc;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONObject;

public class CheckinCategoryFragment extends Fragment {
    /**
     * Arguments key for the Activitydesc parcelable; newInstance writes it and onCreate reads it
     * back.
     */
    private static final String ARG_ACTIVITYDESC = "activitydesc";

    private String selectedImagePath;
    /**
     * Request codes that tell the camera result apart from the library result in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_GET_PHOTO_FROM_LIBRARY = 2;

    protected ImageLoader imageLoader;

    protected Button mCheckinButton;
    protected Button mPhotoButton;
    protected Button mGuideButton;
    protected Button mTimerButton;

    protected ViewFlipper mViewFlipper;
    protected ProgressBar mProgressBar;

    protected TextView mCheckinTitle;
    protected TextView mCheckinDescription;
    protected TextView mPointsLabel;

    protected ImageView mCheckinIcon;
    protected ImageView mPhotoImage;

    protected EditText mCheckinMessage;
    protected RelativeLayout mInputParent;

    protected Activitydesc mActivitydesc;
    /**
     * True while a picture is previewed and will be uploaded; checkinPressed sends encodedImage
     * only when this is set.
     */
    protected boolean mImageAttached;
    /**
     * Base64 text of the resized, compressed JPEG. Detaching leaves it in place, so mImageAttached
     * alone decides whether it is sent.
     */
    protected String encodedImage;

    /**
     * A "file:" URI string for the camera's output file. It is set by createImageFile before the
     * camera starts and parsed in onActivityResult.
     */
    String mCurrentPhotoPath;

    /**
     * Options for the activity icon: the badge shows while loading, images are cached in memory,
     * and EXIF orientation is applied.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_daily_challenge_badge)
            .cacheInMemory(true)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    public CheckinCategoryFragment() { }

    /**
     * Puts the Activitydesc in the arguments bundle, which the system restores with the fragment,
     * so onCreate can read it again after recreation.
     */
    public static CheckinCategoryFragment newInstance(Activitydesc activitydesc) {
        CheckinCategoryFragment fragment = new CheckinCategoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACTIVITYDESC, activitydesc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path so a photo taken while the fragment was destroyed can
        // still be loaded.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }
        Analytics.onCreate(this.getActivity().getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        // Every later lifecycle method dereferences mActivitydesc, so the fragment has to be
        // created through newInstance with a non-null Activitydesc.
        if (getArguments() != null) {
            mActivitydesc = (Activitydesc) getArguments().get(ARG_ACTIVITYDESC);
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
        // Pan mode moves the window so the focused message field stays visible above the keyboard,
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The daily layout is used only when the activity is both time-based and active.
        // onViewCreated, onResume and the success handler repeat the same test.
        return mActivitydesc.timeBased && mActivitydesc.active ?
                inflater.inflate(R.layout.fragment_checkin_daily_view, container, false) :
                inflater.inflate(R.layout.fragment_checkin_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle(mActivitydesc.displayName);

        // Both branches fill the same fields from different view ids. Only the daily layout has
        // guide and timer buttons, so those two fields stay null for the category layout and are
        // used only inside this branch.
        if (mActivitydesc.timeBased && mActivitydesc.active) {
            mCheckinIcon = (ImageView) view.findViewById(R.id.checkin_daily_input_icon);
            mCheckinTitle = (TextView) view.findViewById(R.id.checkin_daily_input_title);
            mCheckinDescription = (TextView) view.findViewById(R.id.checkin_daily_input_description_text);
            mPointsLabel = (TextView) view.findViewById(R.id.checkin_daily_input_points_label);
            mPhotoImage = (ImageView) view.findViewById(R.id.checkin_daily_input_photo_image);
            mPhotoButton = (Button) view.findViewById(R.id.checkin_daily_input_photo_button);
            mCheckinMessage = (EditText) view.findViewById(R.id.checkin_daily_input_edit_text);
            mCheckinButton = (Button) view.findViewById(R.id.checkin_daily_input_submit_button);
            mGuideButton = (Button) view.findViewById(R.id.checkin_daily_input_guide_button);
            mTimerButton = (Button) view.findViewById(R.id.checkin_daily_input_timer_button);
            mProgressBar = (ProgressBar) view.findViewById(R.id.checkin_daily_progress);
            mViewFlipper = (ViewFlipper) view.findViewById(R.id.checkin_daily_view_flipper);
            mInputParent = (RelativeLayout) view.findViewById(R.id.checkin_daily_input_content);

            // Lets a long description scroll inside its TextView.
            mCheckinDescription.setMovementMethod(new ScrollingMovementMethod());

            // The icon is loaded only for a non-null URL that UrlValidator accepts; otherwise the
            // view keeps whatever the layout gives it.
            if (mActivitydesc.imageUrl != null) {
                UrlValidator urlValidator = new UrlValidator();
                if (urlValidator.isValid(mActivitydesc.imageUrl)) {
                    imageLoader.displayImage(mActivitydesc.imageUrl, mCheckinIcon, options);
                }
            }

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

            // The guide and timer buttons appear only when their link exists, so showSkillVideo
            // and showTimerVideo are reachable only in that case.
            if (mActivitydesc.videoUrl == null) {
                mGuideButton.setVisibility(View.GONE);
            } else {
                mGuideButton.setVisibility(View.VISIBLE);
            }

            if (mActivitydesc.timerVideoLink == null) {
                mTimerButton.setVisibility(View.GONE);
            } else {
                mTimerButton.setVisibility(View.VISIBLE);
            }
        } else {
            mCheckinIcon = (ImageView) view.findViewById(R.id.checkin_category_icon);
            mCheckinTitle = (TextView) view.findViewById(R.id.checkin_category_title);
            mCheckinDescription = (TextView) view.findViewById(R.id.checkin_category_description_text);
            mPointsLabel = (TextView) view.findViewById(R.id.checkin_category_view_points_label);
            mPhotoImage = (ImageView) view.findViewById(R.id.checkin_category_photo_image);
            mPhotoButton = (Button) view.findViewById(R.id.checkin_category_photo_button);
            mCheckinMessage = (EditText) view.findViewById(R.id.checkin_category_edit_text);
            mCheckinButton = (Button) view.findViewById(R.id.checkin_category_submit_button);
            mProgressBar = (ProgressBar) view.findViewById(R.id.checkin_category_progress);
            mViewFlipper = (ViewFlipper) view.findViewById(R.id.checkin_category_view_flipper);
            mInputParent = (RelativeLayout) view.findViewById(R.id.checkin_category_content);
        }

        mCheckinTitle.setText(mActivitydesc.displayName);
        // Shows the reward with a plus sign; a defaultPoints of 10 displays as "+10".
        mPointsLabel.setText("+" + mActivitydesc.defaultPoints);
        mCheckinDescription.setText(mActivitydesc.activityDescription);
        mCheckinMessage.setHint(mActivitydesc.instruction);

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
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.activityResume(this.getActivity());
        // The bus delivers events to this fragment only while it is resumed; onPause unregisters
        // it to keep the calls paired.
        BusProvider.getInstance().register(this);
        // The screen name uses "Daily" for the daily layout and the activity's display name
        // otherwise, matching the label used when tracking a posted check-in.
        if(mActivitydesc.timeBased && mActivitydesc.active)
            Analytics.screen("A-Checkin Category View - Daily");
        else
            Analytics.screen("A-Checkin Category View - " + mActivitydesc.displayName);
    }

    @Override
    public void onPause() {
        Analytics.activityPause(this.getActivity());
        super.onPause();
        // Hides the keyboard when leaving, so it does not stay open over the next screen.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(this.getActivity());
    }

    /**
     * Check-in actions
     */

    public void checkinPressed() {
        // Only an exactly empty message is rejected; a message of spaces passes.
        if (mCheckinMessage.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), "Please type a message to checkin", Toast.LENGTH_LONG).show();
        } else {
            // Swaps the input for the progress bar until one of the response callbacks swaps it
            // back.
            showProgressIndicator(true);

            Session session = Session.getInstance(getActivity().getApplicationContext());
            RequestParams params = new RequestParams();
            // The CSRF token and account id come from the shared Session; the account id is sent
            // as both player and creator.
            params.add("authenticity_token", session.csrfToken);
            params.add("activity[player_id]", Integer.toString(session.accountId));
            params.add("activity[creatable_id]", Integer.toString(session.accountId));
            params.add("activity[activitydesc_id]", Integer.toString(mActivitydesc.activitydescId));
            params.add("activity[description]", mCheckinMessage.getText().toString());

            // A currentTeamId of -1 means no team, and groupable_id is then left out of the
            // request.
            if (session.currentTeamId != -1) {
                params.add("activity[groupable_id]", Integer.toString(session.currentTeamId));
            }

            // The photo travels inline as a Base64 string with a fixed JPEG content type and file
            // name.
            if (mImageAttached) {
                params.add("activity[image][content_type]", "image/jpeg");
                params.add("activity[image][file_name]", "api_uploaded_image.jpg");
                params.add("activity[image][file]", encodedImage);
            }
            ISHttpClient.post("activities", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject checkin) {
                    if (mActivitydesc.active && mActivitydesc.timeBased) {
                        Analytics.track("A-postCheckin", new Props("category", "checkin", "label", "Daily"));
                    } else {
                        Analytics.track("A-postCheckin", new Props("category", "checkin", "label", mActivitydesc.displayName));
                    }
                    showProgressIndicator(false);
                    // Clears the preview and the remove icon so the next check-in starts without a
                    // photo.
                    setImageAttached(false);
                    /**
                     * Updates the check-in list when player checks in.
                     */
                    BusProvider.getInstance().post(new CheckinCompletedEvent(checkin));
                    // getFragmentManager returns null if the fragment was detached before the
                    // response arrived; otherwise popping returns to the previous screen.
                    FragmentManager fm = CheckinCategoryFragment.this.getFragmentManager();
                    if (fm != null) {
                        fm.popBackStack();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    showProgressIndicator(false);
                    System.out.println("response: " + errorResponse);
                    // getActivity is null once the fragment is detached, and then the toast is
                    // skipped.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Failed to submit Message, please try again.", Toast.LENGTH_SHORT).show();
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

    public void showTimerVideo() {
        Analytics.track("A-timerVideoStarted", new Props("category", "timer", "label", "Player"));
        Intent activityIntent = new Intent(getActivity(), VideoPlayerActivity.class);
        // Timer mode sends an empty VIDEO_URL; timerVideoLink is read only to decide whether the
        // timer button is visible.
        activityIntent.putExtra("VIDEO_IS_TIMER", true);
        activityIntent.putExtra("VIDEO_URL", "");
        activityIntent.putExtra("SKILL_TITLE", mActivitydesc.displayName);
        // PREVIOUS_IS_TOP treats the current activity, not the new one, as the top for delivering
        // the intent.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(activityIntent);
    }

    public void showSkillVideo() {
        Intent activityIntent = new Intent(getActivity(), VideoPlayerActivity.class);
        activityIntent.putExtra("VIDEO_IS_TIMER", false);
        activityIntent.putExtra("VIDEO_URL", mActivitydesc.videoUrl);
        activityIntent.putExtra("SKILL_TITLE", mActivitydesc.displayName);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(activityIntent);
    }

    /**
     * Handle image functions.
     */
    public void photoButtonPressed() {
        // The photo button toggles: while a photo is attached it removes it, and otherwise it asks
        // for a source.
        if(mImageAttached) {
            setImageAttached(false);
        } else {
            /* Select from Gallery or Camera */
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Select the type");
            // The positive button opens the camera and the negative button opens the library.
            builder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPictureFromCameraPressed();
                }
            });
            builder.setNegativeButton("Library", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chooser result comes back as REQUEST_GET_PHOTO_FROM_LIBRARY, with the
                    // picked content URI in the result intent's data.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GET_PHOTO_FROM_LIBRARY);
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }
    }

    public void getPictureFromCameraPressed() {
        // Called only from the dialog, which appears only when nothing is attached. The else
        // branch detaches any photo already attached.
        if(!mImageAttached) {
            if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(getActivity(), "Camera not detected on your device", Toast.LENGTH_SHORT).show();
            }
        } else {
            mImageAttached = false;
            setImageAttached(false);
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app that can capture images, resolveActivity returns null and nothing is
        // started.
        if(takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                // Creating the file also records mCurrentPhotoPath. On IOException the user gets a
                // toast and the camera is not launched.
                photoFile = createImageFile();
            } catch(IOException ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), "failed to take picture", Toast.LENGTH_SHORT).show();
            }
            if(photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full picture to the file. The result is
                // then read through mCurrentPhotoPath rather than the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Names follow the pattern JPEG_yyyyMMdd_HHmmss_; createTempFile appends a unique suffix
        // and ".jpg" inside the public Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // The "file:" prefix makes Uri.parse in onActivityResult produce a file-scheme URI.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK is Activity's static constant reached through the instance. Cancelled or
        // failed results fall through both branches and change nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == getActivity().RESULT_OK) {
            String state = Environment.getExternalStorageState();
            // This only warns; the load below still runs, and its catch reports a failure.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Toast.makeText(getActivity().getApplicationContext(), "unable to access external storage", Toast.LENGTH_LONG).show();
            }
            Uri selectedImage = Uri.parse(mCurrentPhotoPath);
            // Notifies content observers registered for the new file's URI.
            getActivity().getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getActivity().getContentResolver();
            // Any exception here shows "Failed to load" and leaves the attachment state as it was.
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
                mPhotoImage.setImageBitmap(bitmap);
                setImageAttached(true);
                // The preview shows the full bitmap, while the encoded upload is the resized copy.
                setEncodedImage(bitmap);
            } catch(Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
        else if (requestCode == REQUEST_GET_PHOTO_FROM_LIBRARY && resultCode == getActivity().RESULT_OK) {
            /* Handle getting image from library */
            Uri selectedImageUri = data.getData();
            // Before KitKat the picked URI is resolved to a file path through the MediaStore DATA
            // column. From KitKat on, the image is read through a file descriptor from the content
            // resolver, which does not need a file path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                selectedImagePath = getPath(selectedImageUri);
                // decodeFile returns null when the path is null or can't be decoded, and then no
                // image is attached.
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);

                if (bitmap != null) {
                    setEncodedImage(bitmap);
                    mPhotoImage.setImageBitmap(bitmap);
                    setImageAttached(true);
                }
            } else {
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImageUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // The descriptor is closed after decoding, because the decoded bitmap no
                    // longer needs it.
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

    public void setEncodedImage(Bitmap bitmap) {
        Bitmap resizedBitmap = getResizedBitmap(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality is 50 on the 0–100 JPEG scale, which trades detail for a smaller request body.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        // Base64.DEFAULT wraps the output with line breaks.
        encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public void setImageAttached(boolean didAttach) {
        if(didAttach) {
            Log.d("checkin", "attach image with drawable");
            mImageAttached = true;
            // The x_button drawable above the button text shows that a photo is attached; pressing
            // the button again detaches it.
            mPhotoButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.x_button),null,null);
        } else {
            Log.d("checkin", "detach image");
            mImageAttached = false;
            // Resets the preview to the upload placeholder.
            mPhotoImage.setImageResource(R.drawable.ic_upload_photo);
            mPhotoButton.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Scales to fit a box, keeping the aspect ratio: portrait into 768 wide by 1024 tall,
     * landscape or square into 1024 by 768. Both axes take the smaller factor, so a 3000x2000 photo
     * scales by 0.341 and comes out 1024x683. Small images are scaled up as well as down.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleHeight;
        float scaleWidth;

        // Square images take the else branch and fit the 1024 by 768 box. For example, a 1500x2000
        // portrait gets 1024/2000 = 0.512 and 768/1500 = 0.512, giving 768x1024. A 1000x3000
        // portrait takes the smaller 0.341 and gives 341x1024.
        if(bm.getHeight() > bm.getWidth()) {
            scaleHeight = ((float) 1024) / height;
            scaleWidth = ((float) 768) / width;
        } else {
            scaleWidth = ((float) 1024) / width;
            scaleHeight = ((float) 768) / height;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));

        // Filtering is off (false), so the scaled pixels are sampled without bilinear smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Looks up the DATA column for the URI through managedQuery, which leaves the cursor's
     * lifecycle to the activity. A null cursor falls back to the URI's own path. A missing column
     * or an empty result gives null, and so does a null URI.
     */
    public String getPath(Uri uri) {
        String path = null;
        if(uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);

            if (cursor != null) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            } else {
                path = uri.getPath();
            }
        }
        return path;
    }

    public void showProgressIndicator(boolean show) {
        if (show) {
            // Children are looked up by reference each time, so the progress bar and input content
            // can sit in either order inside the flipper.
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mInputParent));
        }
    }
}
