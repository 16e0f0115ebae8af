/*
 * Captures a photo with the device camera into a temporary file, shows it on screen and, on click,
 * uploads it with the username as a multipart POST. onCreate looks for a system app labelled
 * Camera to target, creates the output file and launches the capture intent. onActivityResult then
 * decodes that file into the image view. onClick relies on mImageUri having been set by onCreate.
 * The upload task builds the request, sends it through JSONParser and reads separate file and
 * database status flags from the reply.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends Activity {

    JSONParser jsonParser;

    private static final String FILE_UPLOAD_URL = "http://timetravel.example/webservice/fileupload.php";

    MultipartEntityBuilder multipartEntityBuilder;


    /**
     * Request code that onActivityResult matches to recognise the capture result.
     */
    private final static int REQUEST_IMAGE_CAPTURE = 1;
    private Uri mImageUri;
    File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        PackageManager packageManager = this.getPackageManager();
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        String cameraPackage=null;
        for(int i=0;i<apps.size();++i)
        {
            // Only system apps whose label equals Camera, ignoring case, are chosen, and the first
            // match wins; FLAG_SYSTEM is the bit value 1, so the masked result is either 0 or 1.
            if((apps.get(i).flags & ApplicationInfo.FLAG_SYSTEM)==1)
                if(apps.get(i).loadLabel(packageManager).toString().equalsIgnoreCase("Camera")) {
                    cameraPackage= apps.get(i).packageName;
                    break;
                }
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no match was found, cameraPackage stays null and setPackage(null) leaves the intent
        // open to any app that handles image capture.
        takePictureIntent.setPackage(cameraPackage);


        try {
            photo=this.createTemporaryFile("image",".jpg");
            // createTempFile reserves a unique name made of the prefix, generated digits and .jpg;
            // deleting the file keeps only the path, which is handed to the camera app as its
            // output location.
            photo.delete();
        }
        catch(Exception e)
        {
            Log.e("Camera","Can't create file to take picture!");
            Toast.makeText(Camera.this, "Please check SD card! Image shot is impossible!", Toast.LENGTH_SHORT).show();
            // Without a file there is no output Uri, so the activity ends instead of launching the
            // camera.
            finish();
            return;

        }
        mImageUri = Uri.fromFile(photo);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private File createTemporaryFile(String part, String ext) throws Exception{

        // getExternalCacheDir returns null when external storage is unavailable, and
        // createTempFile then falls back to the default temporary directory.
        File tempDir=getExternalCacheDir();

        return File.createTempFile(part, ext, tempDir);
    }



    // acquire bitmap result and show in the screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_IMAGE_CAPTURE
                && resultCode == RESULT_OK ) {
            // Notifies observers of the photo Uri that its content changed before the image is
            // read back.
            this.getContentResolver().notifyChange(mImageUri, null);
            ContentResolver cr = this.getContentResolver();
            Bitmap bitmap;
            try {
                // Loads the full-size image from the file the camera wrote; any failure, including
                // a missing file, lands in the catch and shows a toast.
                bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);

                ImageView imageView1=findViewById(R.id.imageView1);
                imageView1.setImageBitmap(bitmap);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", "Failed to load", e);
            }
        }
    }



    public void onClick(View v)
    {
        // mImageUri is a file Uri, so getPath yields the file system path of the captured photo.
        File file=new File(mImageUri.getPath());

        new UploadFileToServer().execute(file);

    }

    private class UploadFileToServer extends AsyncTask<File, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(File... file2upload) {
            try {

                Log.d("request!", "starting");
                jsonParser = new JSONParser();
                SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(Camera.this);

                String username = sharedPref.getString("username",
                        "unknown");
                //grab the image name; the extension is cut off below
                String imagename = file2upload[0].getName();

                multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
                multipartEntityBuilder.addPart("image", new FileBody(file2upload[0]));
                // Sends the file name without its last four characters, which strips the .jpg
                // suffix from names made by createTemporaryFile, so image123.jpg becomes image123;
                // the name must be at least four characters long.
                multipartEntityBuilder.addPart("imagename", new StringBody(imagename.substring(0, imagename.length() - 4)));
                multipartEntityBuilder.addPart("username", new StringBody(username));


                HttpEntity httpEntity = multipartEntityBuilder.build();

                // The parameter map is null because the multipart entity carries all fields; a
                // null reply ends the task with a null result.
                JSONObject json = jsonParser.makeHttpRequest(FILE_UPLOAD_URL, "POST", null, httpEntity);
                if (json == null) return null;
                Log.d("File upload attempt", json.toString());

                // json success tag
                int success = json.getInt("file_success");

                // A file_success of 1 finishes the activity, but processing continues and reads
                // the database status from the same reply.
                if (success == 1) {
                    // successfully uploaded
                    Log.d("File uploaded!", json.toString());
                    finish();
                } else {
                    // failed to upload
                    Log.d("Upload Failure!", json.getString("file_message"));
                }

                String file_response = json.getString("file_message");
                String db_response = json.getString("db_message");

                int db_success = json.getInt("db_success");

                // The database status is judged on its own, so either success flag alone is enough
                // to finish the activity.
                if (db_success == 1) {
                    // successfully inserted into database
                    Log.d("File info inserted!", json.toString());
                    finish();
                } else {
                    // failed to insert
                    Log.d("Database Failure!", json.getString("db_message"));
                }
                // The result joins both server messages; a JSONException, such as a missing key,
                // leads to a null result instead.
                return file_response + db_response;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            // Logs the combined server message, or null after any failure.
            Log.e("Server", "Response from server: " + result);

            super.onPostExecute(result);
        }
    }
}
