/*
 * Runs the launch screen, which offers three actions: create, which needs the camera, storage and
 * audio permissions and then opens the main screen; gallery, which needs storage and then opens
 * the gallery screen; and an overlay fragment. On creation it starts crash reporting and stores
 * the installed version code in a static field. If a network is available, it also posts the
 * package name to a config endpoint in the background. The reply sets the static serverActive flag
 * and decides whether an update dialog appears. The openGallery field carries the tapped choice
 * across the asynchronous permission request to proceed().
 */
package camera.vintage.vhs.video.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.customview.UpdateDialog;
import camera.vintage.vhs.video.ui.MoreAppsFragment;
import camera.vintage.vhs.video.utils.MediaUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Public and static, so it can be read without an instance; defaults to true and only changes
     * when a config reply parses with an integer "Active" field, becoming true only for the value
     * 1.
     */
    public static boolean serverActive = true;
    /**
     * Starts at 1 until onCreate reads the installed versionCode; ConfigFetchTask compares the
     * server's version against it.
     */
    public static int currentVersionCode = 1;
    /**
     * Remembers which button started the permission request, because the result arrives later in a
     * separate callback that cannot see the tapped view.
     */
    private boolean openGallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.layoutCreate).setOnClickListener(this);
        findViewById(R.id.layoutGallery).setOnClickListener(this);
        findViewById(R.id.layoutMoreApps).setOnClickListener(this);

        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        // If the package lookup fails, currentVersionCode keeps its previous value and the update
        // comparison uses that.
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The fetch runs only when a network is available, about 200 ms after creation, via a
        // Handler on the main thread; it is not retried.
        if (MediaUtils.isNetworkAvailable(this)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new ConfigFetchTask().execute();
                }
            }, 200);
        }

    }

    /**
     * Below API 23 permissions are granted at install time, so the screen proceeds at once.
     * Otherwise only the missing permissions are requested, and if none are missing no dialog is
     * shown. Request code 1111 must match the case in onRequestPermissionsResult.
     */
    private void requestPermissions(String[] per) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            proceed();
        } else {
            ArrayList<String> permissions = new ArrayList<>();
            for (String p : per) {
                if (!isPermissionGranted(p))
                    permissions.add(p);
            }
            if (permissions.isEmpty())
                proceed();
            else
                ActivityCompat.requestPermissions(StartActivity.this, permissions.toArray(new String[permissions.size()]), 1111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1111: {
                // An empty result array (an interrupted request) closes the screen just as a
                // denial does.
                if (grantResults.length > 0) {
                    boolean allOk = true;
                    for (int r : grantResults) {
                        // Every requested permission must be granted; for example, results
                        // [GRANTED, DENIED, GRANTED] leave allOk false, and the activity finishes.
                        allOk = allOk & (r == PackageManager.PERMISSION_GRANTED);
                    }
                    if (allOk)
                        proceed();
                    else finish();
                } else finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The next screen is started without finishing this one, so pressing Back returns here.
     */
    private void proceed() {
        if (openGallery)
            openGalleryScreen();
        else
            openMainScreen();
    }

    private void openMainScreen() {
        Intent intent = new Intent(StartActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    private void openGalleryScreen() {
        Intent intent = new Intent(StartActivity.this, GalleryActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private boolean isPermissionGranted(String permission) {
        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutCreate:
                openGallery = false;

                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO});

                break;
            case R.id.layoutGallery:
                openGallery = true;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

                break;
            case R.id.layoutMoreApps:
                // The tag lookup stops repeated taps from stacking copies; adding to the back
                // stack lets Back remove the overlay from layoutRoot.
                if (getSupportFragmentManager().findFragmentByTag("more_app") == null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack("more_app");
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    ft.add(R.id.layoutRoot, MoreAppsFragment.newInstance(), "more_app");
                    ft.commit();
                }
                break;
        }

    }

    /**
     * A non-static inner class: it writes the outer static fields from a background thread and
     * hands updateAvailable to onPostExecute through its own field.
     */
    private class ConfigFetchTask extends AsyncTask<Void, Void, Void> {
        private boolean updateAvailable = false;

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            try {

                // The request body is a JSON object with the single key PackageID.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("PackageID", getPackageName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                URL url = new URL("http://config.example/api/app/v1/AppGetConfig");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read timeout is 10 s and connect timeout is 15 s; a timeout lands in the
                // IOException catch and leaves both flags unchanged.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setUseCaches(false);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);


                // getOutputStream already opens the connection, so the body is fully written and
                // closed before connect() and the response read.
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(jsonObject.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                String content = MediaUtils.readStream(inputStream);

                try {
                    try {
                        // The reply must hold integer "Active" and "CurrentCodeVersion" and a
                        // string "NewPackageID"; a missing key throws after the earlier fields are
                        // already assigned. Example: server version 12 against installed 10 sets
                        // updateAvailable to true.
                        JSONObject obj = new JSONObject(content);
                        serverActive = obj.getInt("Active") == 1;
                        updateAvailable = obj.getInt("CurrentCodeVersion") > currentVersionCode;
                        Log.d("PACKAGE", obj.getString("NewPackageID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released on every path, including failures.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the fetch. A finishing or destroyed screen (such as one
            // rotated during the fetch) has no window left to show the dialog in.
            if (updateAvailable && !isFinishing() && !isDestroyed())
                new UpdateDialog(StartActivity.this).show(1);

        }

    }


}
