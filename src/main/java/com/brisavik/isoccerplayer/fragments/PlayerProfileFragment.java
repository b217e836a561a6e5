/*
 * Shows the signed-in player's profile and lets the player replace the profile photo with a camera
 * shot. When the view is created it wires three buttons and fires two asynchronous GET requests
 * whose callbacks fill the friend and team counts. It then fills the other labels from the shared
 * Session singleton and asks the session to refresh. While resumed it is registered on the app
 * bus, so a TeamUpdatedEvent redraws the session data. The photo path runs from the button press
 * through a camera check, a temp file recorded in mCurrentPhotoPath, the camera activity and
 * onActivityResult, then downscaling and JPEG/Base64 encoding into encodedImage, and ends with a
 * PUT upload.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.Common;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.segment.android.Analytics;
import com.segment.android.models.Props;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerProfileFragment extends Fragment {

    protected ImageView mPlayerImage;
    protected TextView playerName, scoreLabel, badgeLabel, levelsLabel, activitiesLabel, touchesLabel, friendsNumberLabel, teamsNumberLabel;
    protected ImageView badgeImage;
    protected Button mPlayerImageButton, mFriendsButton, mTeamsButton;
    /**
     * Base64 text of the last downscaled JPEG. setEncodedImage writes it and submitProfileImage
     * reads it, so the encode must run before each upload.
     */
    protected String encodedImage;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Profile picture display: the ic_pp drawable while loading, in-memory caching, EXIF
     * orientation honoured, and corners rounded with radius 5.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_pp)
            .cacheInMemory(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(5))
            .build();

    private String selectedImagePath;

    public static PlayerProfileFragment newInstance() {
        PlayerProfileFragment fragment = new PlayerProfileFragment();
        // The arguments bundle stays empty because every value shown comes from Session or the
        // server.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PlayerProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera's target file path, so a result that arrives after the fragment
            // was recreated can still find the photo.
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        // The Analytics calls here and in onStart, onResume, onPause and onStop report this
        // fragment's lifecycle through its hosting activity.
        Analytics.onCreate(getActivity().getApplicationContext());
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // kept for the camera's result if the fragment is recreated while the camera is open
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player_profile, container, false);
    }

    /* After the view is created, find views and start profile request */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getActionBar().setTitle("Profile");

        friendsNumberLabel = (TextView)view.findViewById(R.id.profile_friends_number_label);
        teamsNumberLabel  = (TextView)view.findViewById(R.id.profile_teams_number_label);
        touchesLabel  = (TextView)view.findViewById(R.id.profile_touches_label);
        levelsLabel  = (TextView)view.findViewById(R.id.profile_levels_raised_label);
        activitiesLabel  = (TextView)view.findViewById(R.id.profile_activities_label);
        scoreLabel  = (TextView)view.findViewById(R.id.profile_points_label);
        badgeLabel  = (TextView)view.findViewById(R.id.profile_badge_label);
        badgeImage  = (ImageView)view.findViewById(R.id.profile_badge_image);
        playerName = (TextView)view.findViewById(R.id.profile_name_label);
        mPlayerImage =  (ImageView)view.findViewById(R.id.profile_player_image);

        mPlayerImageButton = (Button)view.findViewById(R.id.profile_player_image_button);
        mFriendsButton = (Button)view.findViewById(R.id.profile_friends_button);
        mTeamsButton = (Button)view.findViewById(R.id.profile_teams_button);

        mPlayerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPictureFromCameraPressed();
            }
        });
        mFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                // Swaps the friend list into the shared container and records a back stack entry
                // named "profile", so Back returns to this screen.
                fragmentManager.beginTransaction().replace(R.id.container, FriendListFragment.newInstance())
                        .addToBackStack("profile").commit();
            }
        });
        mTeamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.container, TeamListFragment.newInstance())
                        .addToBackStack("profile").commit();
            }
        });

        Session currentSession = Session.getInstance(getActivity().getApplicationContext());
        // getFriends and getTeams only queue requests, so their labels fill in later, after
        // updatePlayerData below has already drawn the session values. The catch only covers their
        // declared JSONException.
        try {
            getFriends();
            getTeams();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updatePlayerData();
        // The labels were drawn from the session as cached at this point, before this refresh is
        // requested.
        currentSession.updatePlayerSession();
    }

    /* Called when fragment is attached to activity */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.activityStart(getActivity());
    }

    /* Register to app bus to receive team update notifications */
    @Override
    public void onResume() {

        super.onResume();
        // Kept paired with the unregister in onPause, so bus events reach this fragment only while
        // it is resumed and its views exist.
        BusProvider.getInstance().register(this);

        Analytics.activityResume(getActivity());
        Analytics.screen("A-Profile View - Player");
    }

    /* Unregister from app bus to receive team update notifications */
    @Override
    public void onPause() {

        Analytics.activityPause(getActivity());
        // Unregisters before super.onPause, the mirror image of onResume registering after
        // super.onResume.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        Analytics.activityStop(getActivity());
    }

    /* Updates player's personal data from current session */
    public void updatePlayerData() {
        Session currentSession = Session.getInstance(getActivity().getApplicationContext());

        // Name is shown as first and last name joined by one space.
        playerName.setText(currentSession.firstName+" "+currentSession.lastName);

        scoreLabel.setText(Integer.toString(currentSession.totalPoints));
        touchesLabel.setText(Integer.toString(currentSession.totalTouches));
        activitiesLabel.setText(Integer.toString(currentSession.activityCount));
        levelsLabel.setText(Integer.toString(currentSession.levelsRaised));

        // Common chooses both the badge drawable and the badge text colour from the same
        // overallLevel.
        badgeImage.setImageDrawable( getResources().getDrawable(Common.badgeForLevel(currentSession.overallLevel)));
        // "#.#" shows at most one decimal: 3.47 becomes "3.5" and 4.0 becomes "4".
        badgeLabel.setText(new DecimalFormat("#.#").format((currentSession.overallLevel)));
        badgeLabel.setTextColor(Common.colorForBadgeTextForLevel(currentSession.overallLevel));

        UrlValidator urlValidator = new UrlValidator();

        // Only a string that UrlValidator accepts (null or malformed strings are rejected) is
        // handed to the image loader. Anything else shows the placeholder drawable.
        if(urlValidator.isValid(currentSession.largeThumb)) {
            imageLoader.displayImage(currentSession.largeThumb, mPlayerImage, options);
        }
        else {
            System.out.println("bad url");
            mPlayerImage.setImageResource(R.drawable.ic_profile_photo_placeholder);
        }

    }

    /* Retrieves list of friends. Sets friend count label from number of active friends. */
    public void getFriends() throws JSONException {
        // GET on "friendships" with no parameters. The count is set only in the async callback.
        ISHttpClient.get("friendships", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray friendList) {
                // The response can arrive after the fragment has left its activity. In that case
                // it returns before touching the session or the views.
                if (getActivity() == null) {
                    return;
                }
                Session currentSession = Session.getInstance(getActivity().getApplicationContext());
                int numFriends = 0;
                if (friendList.length() > 0) {
                    for (int i = 0; i < friendList.length(); i++) {
                        try {
                            // Counts only entries whose friendship_active is true and whose id is
                            // not the player's own accountId. For example, [{active, id 7},
                            // {inactive, id 8}, {active, own id}] gives 1. An entry missing either
                            // key is logged and not counted.
                            if(friendList.getJSONObject(i).getBoolean("friendship_active") && friendList.getJSONObject(i).getInt("id") != currentSession.accountId) {
                                numFriends += 1;
                            }
                        } catch (JSONException e) {
                            Log.d("playerprofile", "bad friend access");
                        }
                    }
                }
                // An empty array leaves the count at 0.
                friendsNumberLabel.setText(Integer.toString(numFriends));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() != null) {
                    // Failure only shows a toast, so the label keeps its layout default.
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /* Retrieves list of teams. Sets team count label from team count.*/
    public void getTeams() throws JSONException {
        ISHttpClient.get("teams", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray teamList) {
                // The count is the raw array length with no filtering: a three-element array shows
                // "3".
                teamsNumberLabel.setText(Integer.toString(teamList.length()));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /* Called when event is sent to event bus - updates player info*/
    @Subscribe
    public void onTeamUpdatedEvent(TeamUpdatedEvent  event) {
        // The event's contents are ignored. It simply triggers a redraw from whatever Session
        // currently holds.
        updatePlayerData();
    }

    /*****************************************************************************/
    // Profile photo updates

    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * A "file:" URI string naming the temp file the camera writes to. createImageFile sets it,
     * onSaveInstanceState keeps it, and onActivityResult reads it.
     */
    String mCurrentPhotoPath;

    /* Used to process the results from requesting a profile photo */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this fragment's own request code with a success result. A cancelled capture
        // is ignored.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Log.d("profile", "successful photo activity finished");
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "unable to access external storage", Toast.LENGTH_LONG).show();
            }
            // Parses the "file:" string built in createImageFile back into the URI of the written
            // photo.
            Uri selectedImage = Uri.parse(mCurrentPhotoPath);
            getActivity().getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getActivity().getContentResolver();
            Bitmap bitmap;
            try {
                // Decodes the full-size photo. The encode must come before the submit because
                // submitProfileImage reads encodedImage.
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
                setEncodedImage(bitmap);
                submitProfileImage();
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to load",
                        Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
    }
    /* Submits new image to server. Uses newly encoded photo - does not use a cached image*/
    public void submitProfileImage() {
        // Declared final so the success callback can ask the same session to refresh.
        final Session session = Session.getInstance(getActivity().getApplicationContext());

        RequestParams params = new RequestParams();
        // The photo travels as Base64 text in an ordinary form field, with a fixed JPEG content
        // type and file name, alongside the session's authenticity token.
        params.add("authenticity_token", session.csrfToken);
        params.add("profile[picture][content_type]", "image/jpeg");
        params.add("profile[picture][file_name]", "api_uploaded_image.jpg");
        params.add("profile[picture][file]", encodedImage);

        ISHttpClient.put("profiles/1/picture", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {

                Log.d("profile", "photo uploaded successfully");
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Photo uploaded successfully", Toast.LENGTH_LONG).show();
                }
                Analytics.track("A-uploadNewPhoto", new Props("category", "profile", "label", "Player"));
                // Refreshes the session after a successful upload, so later reads of its data
                // reflect the server's state.
                session.updatePlayerSession();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseObject) {
                error.printStackTrace();
                System.out.println("response: "+responseObject);
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Failed to upload photo, please try again.", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
    /* When profile photo button pressed, call launch photo request if device has camera*/
    public void getPictureFromCameraPressed() {
        // Checks the device camera feature before building any intent; without a camera only a
        // toast appears.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            dispatchTakePictureIntent();
        }
        else {
            Toast.makeText(getActivity(), "Camera not detected on your device", Toast.LENGTH_SHORT).show();
        }

    }

    /* Creates request intent for system camera */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;

            try {
                // On IOException photoFile stays null, so the check below skips launching the
                // camera.
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), "failed to take picture", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image to this file. That is why
                // onActivityResult reads from mCurrentPhotoPath rather than from the returned
                // intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Creates an empty file in the public Pictures directory named like
     * JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg. createTempFile adds the digits, so two shots in the
     * same second get distinct files. Its side effect of setting mCurrentPhotoPath is what ties
     * the capture to the later result.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for reading the photo back in onActivityResult
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /* Takes original bitmap, resizes, converts to jpg,  and generates encoded string */
    public void setEncodedImage(Bitmap selectedImage) {
        // first resize
        Bitmap resizedBitmap = getResizedBitmap(selectedImage);

        ByteArrayOutputStream baos=new  ByteArrayOutputStream();
        // JPEG at quality 50. Both the size and the quality trade detail for a smaller upload.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG,50, baos);
        byte[] byteArrayImage = baos.toByteArray();

        // Base64.DEFAULT wraps the output with line breaks. The text is stored in the field rather
        // than returned.
        encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /* Get image, resize, for encoding */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth;
        float scaleHeight;
        if(bm.getHeight() > bm.getWidth()) {
            // Portrait source fits 768 wide by 1024 high, both axes by the smaller factor so the
            // aspect ratio is kept. A 1500x3000 bitmap gets scale 0.341 and comes out 512x1024.
            scaleHeight = ((float) 1024) / height;
            scaleWidth = ((float) 768) / width;
        }
        else {
            // Landscape or square source fits 1024 wide by 768 high. A 2000x2000 bitmap gets scale
            // 0.384 and becomes 768x768.
            scaleWidth = ((float) 1024) / width;
            scaleHeight = ((float) 768) / height;
        }
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;

    }



}
