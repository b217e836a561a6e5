package com.brisavik.isoccerplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisavik.isoccerplayer.activities.MainActivity;
import com.brisavik.isoccerplayer.classes.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.SignIn;
import stubserver.StubServer;

/**
 * The app as a user starts it: the stub server, a sign-in through the stand-in, then the launcher.
 */
public abstract class AppTest
{
    protected StubServer stub;
    protected Session session;
    protected ActivityController<MainActivity> controller;

    @Before
    public void signIn() throws Exception
    {
        // Clears the session left by the previous test, so each test signs in afresh.
        Session.instance = null;
        stub = StubServer.start();
        SignIn.signIn(RuntimeEnvironment.getApplication(), stub);
        session = Session.getInstance(RuntimeEnvironment.getApplication());
        // Sign-in is asynchronous. The session is ready once it holds the stub's token and a
        // current team name.
        waitFor(() -> stub.token.equals(session.csrfToken) && !session.currentTeamName.isEmpty());
    }

    @After
    public void stopServer()
    {
        stub.stop();
    }

    protected MainActivity launch()
    {
        // setup() runs create, start and resume, so the team feed's first requests are already
        // sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Opens a top-level screen from the action bar's menu. */
    protected void open(MainActivity activity, String screen)
    {
        // The menu item id is the title's index in SCREENS, the same id MainActivity switches on.
        shadowOf(activity).clickMenuItem(java.util.Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        idle();
    }

    /** Answers the dialog shown last with its positive button: its listener runs, and nothing after it. */
    public static void positive()
    {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // One task rather than idle(): requests the listener sends stay unanswered, so a test can
        // look at the state in between.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Taps the view and lets what it sends land. */
    public static void tap(View view)
    {
        view.performClick();
        idle();
    }

    /** The visible rows of a list whose texts include the given text. */
    public static View row(android.widget.ListView list, String text)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (texts(list.getChildAt(i)).contains(text))
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Answers the photo library that the activity started with a picture. */
    public static void pickFromLibrary(Activity activity) throws java.io.IOException
    {
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        // A small real JPEG, so code that decodes the picture gets a valid image.
        writePhoto(photo, 40, 30);
        pickFromLibrary(activity, photo);
    }

    /** Answers the photo library that the activity started with the file. */
    public static void pickFromLibrary(Activity activity, java.io.File file)
    {
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The result carries the file's URI as its data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        idle();
    }

    public static void writePhoto(java.io.File file, int width, int height) throws java.io.IOException
    {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file))
        {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Gives the device a camera app that takes pictures. */
    public static void installCamera(Activity activity)
    {
        shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture intent, so a lookup for ACTION_IMAGE_CAPTURE finds
        // one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Created up front so photo files can be written there.
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /**
     * Takes a photo with the camera that the action started; the screen is recreated (rotated) while
     * the camera is in front, and the recreated activity gets the photo.
     */
    protected MainActivity takePhotoWhileRecreated(Runnable startCamera) throws java.io.IOException
    {
        startCamera.run();
        idle();
        android.content.Intent capture = capturePhoto(controller.get());
        // The photo file is written before recreating, while the camera would be in front.
        MainActivity recreated = controller.recreate().get();
        idle();
        // The result data is empty. The photo exists only in the file named by EXTRA_OUTPUT, so
        // the recreated activity must still know that path.
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, new android.content.Intent());
        idle();
        return recreated;
    }

    /** The camera that the activity started writes its photo: the intent it was started with. */
    public static android.content.Intent capturePhoto(Activity activity) throws java.io.IOException
    {
        android.content.Intent capture = shadowOf(activity).getNextStartedActivity();
        writePhoto(new java.io.File(((android.net.Uri) capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30);
        return capture;
    }

    /** Does what sends the screen's requests, then leaves the screen (Back) before the answers land. */
    public static void leaveBeforeAnswers(Activity activity, Runnable action)
    {
        action.run();
        // The action's transactions are committed first, so the pop removes the form it opened.
        // The pop then runs before any answer lands.
        activity.getFragmentManager().executePendingTransactions();
        activity.getFragmentManager().popBackStack();
        activity.getFragmentManager().executePendingTransactions();
        idle();
    }

    /** Runs the main looper, where the HTTP answers land, until the condition holds. */
    public static void waitFor(BooleanSupplier condition)
    {
        // Ten seconds. The 20 ms sleeps between polls let the HTTP threads make progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out");
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the requests in flight land: runs the main looper until no thread of the HTTP library (its requests and
     * its JSON parsers) is at work and nothing waits on the looper, three times running.
     */
    public static void idle()
    {
        int[] quiet = {0};
        // Counts consecutive quiet polls and resets on any work. A single quiet poll can fall
        // between one answer and the request it triggers.
        waitFor(() -> (quiet[0] = !httpAtWork() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) == 3);
    }

    private static boolean httpAtWork()
    {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (StackTraceElement frame : stack)
            {
                // A thread counts as busy while any frame of the library is on its stack.
                if (frame.getClassName().startsWith("com.loopj.android.http."))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts the screen shows, in the order of its views. */
    public static List<String> texts(Activity activity)
    {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // Hidden views and all their children are skipped, so only what a user could see is
        // listed.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
