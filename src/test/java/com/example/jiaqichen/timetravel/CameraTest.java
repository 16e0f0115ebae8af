/*
 * Robolectric tests of the Camera screen. The first test registers an activity for
 * ACTION_IMAGE_CAPTURE and writes a small JPEG to the file the app asked for. It then returns
 * RESULT_OK and checks the preview and the upload recorded by the local server. The second test
 * stops the server before uploading and checks that the screen stays open.
 */
package com.example.jiaqichen.timetravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo from the camera app, shown and uploaded. The test stands in for the camera app. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule
    public WebService web = new WebService();

    @Test
    public void photoIsShownAndUploaded() throws Exception {
        // Puts alice in the preferences, so the upload carries her name.
        HomeTest.logIn();
        // Gives Robolectric's package manager one activity that answers the capture intent, so
        // that intent resolves in this environment.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        Camera camera = Robolectric.setupActivity(Camera.class);
        // Camera asks for the photo as soon as it is set up; the requested file is the path of the
        // EXTRA_OUTPUT uri.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 bitmap compressed to JPEG at quality 90 gives a real, small image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, because the photo is expected in the EXTRA_OUTPUT
        // file.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) camera.findViewById(R.id.imageView1)).getDrawable());

        camera.findViewById(R.id.upload).performClick();
        // Runs the upload task and its post-back before anything is checked.
        web.flush();
        Map<String, String> upload = web.server.uploads.get(0);
        // The upload names the image by its file name without ".jpg". The server saves it as that
        // name plus ".jpg", and the next line compares the two files byte for byte.
        assertEquals(photo.getName().replace(".jpg", ""), upload.get("imagename"));
        assertEquals("alice", upload.get("username"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(upload.get("file")).toPath()));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void uploadWithNoAnswerKeepsTheScreen() {
        Camera camera = Robolectric.setupActivity(Camera.class);
        // With the server stopped the upload gets no answer, so the screen must not finish.
        web.server.stop();
        camera.findViewById(R.id.upload).performClick();
        web.flush();
        assertFalse(camera.isFinishing());
    }
}
