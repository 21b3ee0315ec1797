/*
 * Runs the main camera screen. It restores sound, output ratio, film-filter and camera choices
 * from SharedPreferences into shared settings objects, then wires a GL preview view to a
 * CameraController that owns the camera. It also sizes the preview to the largest 4:3 box that
 * fits its layout. Photos go through a static capture flag on the preview, which hands the frame
 * back through onPictureTaken. Videos go through a VideoRecorder fed by a video encoder and an
 * optional audio encoder, with a Handler ticking the on-screen timer. Buttons stay disabled from
 * each onResume until the preview reports it has started, and onPause stops any recording before
 * releasing the camera.
 */
package camera.vintage.vhs.video.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import camera.vintage.vhs.video.CameraController;
import camera.vintage.vhs.video.CameraPreviewGLSV;
import camera.vintage.vhs.video.AppSettings;
import camera.vintage.vhs.video.FilmFilterParams;
import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.RenderSettings;
import camera.vintage.vhs.video.SoundPlayer;
import camera.vintage.vhs.video.VideoConfig;
import camera.vintage.vhs.video.encoder.AudioEncoder;
import camera.vintage.vhs.video.encoder.Recorder;
import camera.vintage.vhs.video.encoder.VideoEncoder;
import camera.vintage.vhs.video.encoder.VideoRecorder;
import camera.vintage.vhs.video.util.BitmapUtils;
import camera.vintage.vhs.video.utils.FileLister;
import camera.vintage.vhs.video.utils.MediaUtils;
import camera.vintage.vhs.video.utils.Paths;
import camera.vintage.vhs.video.customview.DrawingView;
import camera.vintage.vhs.video.customview.RatingDialog;
import camera.vintage.vhs.video.customview.TextViewBold;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click handler for every control, the preview's picture listener, the rating dialog's
 * listener and the camera controller's preview listener.
 */
public class MainActivity extends Activity implements View.OnClickListener, CameraPreviewGLSV.PictureListener, RatingDialog.RatingListener, CameraController.PreviewListener {

    /**
     * True from the start of startRecording until stopRecording; toggleRecording and onPause use
     * it to choose between starting and stopping.
     */
    private boolean isRecording;
    private boolean cameraReady;
    private boolean flashOn;
    /**
     * Set by the layout runnable in setup: the frame is the 4:3 camera area plus twice the preview
     * padding on each axis.
     */
    private int frameWidth, frameHeight;
    private int previewWidth, previewHeight;
    private int cameraWidth, cameraHeight;
    /**
     * Counts 100 ms timer ticks since recording began, so elapsed seconds are this value divided
     * by 10.
     */
    private int elapsedTicks;

    private TextViewBold timeText;
    private VideoRecorder videoRecorder;
    private CameraPreviewGLSV cameraPreview;
    private Handler handler;
    private RatingDialog ratingDialog;
    /**
     * Kept so a failed recording can delete its partial file even after videoRecorder has been
     * dropped.
     */
    private String videoPath;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private AppSettings settings;
    private SoundPlayer soundPlayer;
    private RenderSettings renderSettings;
    private CameraController cameraHelper;
    private DrawingView drawingView;
    /**
     * True unless the stored camera id is 1, which this class treats as the front camera.
     */
    private boolean useBackCamera;
    private ImageView flashButton, switchButton, settingButton, galleryButton, shootButton, recordButton;
    private Animation blinkAnimation;
    private ImageView recordingIndicator;
    private RelativeLayout previewLayout;
    private FrameLayout previewFrame;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both media directories are created up front so later saves and file listings find them
        // present.
        File imageFile = new File(Paths.imageDir);
        if (!imageFile.exists()) imageFile.mkdirs();
        File videoFile = new File(Paths.videoDir);
        if (!videoFile.exists()) videoFile.mkdirs();

        // reqGlEsVersion carries the major version in its upper 16 bits, so values below 0x20000
        // mean no OpenGL ES 2.0. This flag is only set on such devices that also run an older SDK
        // or are not an emulator build, and it only triggers a toast; startup continues.
        boolean notSupported = ((ActivityManager)(this.getSystemService(Context.ACTIVITY_SERVICE)))
                .getDeviceConfigurationInfo().reqGlEsVersion < 0x20000 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                || (!Build.FINGERPRINT.startsWith("generic") && !Build.FINGERPRINT.startsWith("unknown")
                && !Build.MODEL.contains("google_sdk") && !Build.MODEL.contains("Emulator")
                && !Build.MODEL.contains("Android SDK built for x86")));

        if (notSupported) {
            Toast.makeText(this, "This device does not support!", Toast.LENGTH_SHORT).show();
        }


        setContentView(R.layout.activity_main);

        // A private preferences file named after the package holds every setting read here; the
        // single editor is reused for all later writes.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setup();
    }

    private void setup() {
        settings = AppSettings.getInstance();
        // Copies the stored sound choice into AppSettings, which startRecording later reads to
        // decide whether to attach an audio encoder.
        boolean soundEnabled = prefs.getBoolean("sound", true);
        if (soundEnabled) {
            settings.setSoundEnabled(true);
        } else {
            settings.setSoundEnabled(false);
        }
        // The "output" preference maps to the ratio codes 169 and 43; onPictureTaken treats only
        // 43 as the signal to scale photos down to 640x480.
        boolean widescreen = prefs.getBoolean("output", false);
        if (widescreen) {
            settings.setRatio(169);
        } else {
            settings.setRatio(43);
        }
        FilmFilterParams filmFilterParams = FilmFilterParams.getInstance(this);
        boolean addVignette = prefs.getBoolean("vignette", true);
        // Each filter is toggled only when it differs from its preference, so it follows the
        // preference however often onCreate runs.
        if (addVignette != filmFilterParams.vignette >= 1.6) filmFilterParams.toggleVignette();
        // Each filter has its own "on" threshold: 1.6 for vignette, 0.4 for grain, screen and
        // leak, and 1.2 for worn. For example, a stored grain of true with a current grain of 0.2
        // gives true != false, so the grain is toggled once.
        boolean addGrain = prefs.getBoolean("grain", true);
        if (addGrain != filmFilterParams.grain >= 0.4) filmFilterParams.toggleGrain();
        boolean addScreen = prefs.getBoolean("screen", false);
        if (addScreen != filmFilterParams.screen >= 0.4) filmFilterParams.toggleScreen();
        boolean addLeak = prefs.getBoolean("lightleak", false);
        if (addLeak != filmFilterParams.leakAmount >= 0.4) filmFilterParams.toggleLeak();
        boolean addWorn = prefs.getBoolean("edgelead", false);
        if (addWorn != filmFilterParams.worn >= 1.2) filmFilterParams.toggleWorn();
        // The vibration effect is a plain flag rather than a toggled value, so it is assigned
        // directly.
        filmFilterParams.sineEnabled = prefs.getBoolean("vibration", true);
        boolean addBorder = prefs.getBoolean("border", true);
        if (addBorder) {
            filmFilterParams.setBorder(1);
        } else {
            filmFilterParams.setBorder(0);
        }

        previewLayout = findViewById(R.id.rlPreview);
        previewFrame = findViewById(R.id.flPreview);
        galleryButton = findViewById(R.id.btnGallery);
        settingButton = findViewById(R.id.btnSetting);
        switchButton = findViewById(R.id.btnSwitch);
        flashButton = findViewById(R.id.btnFlash);
        shootButton = findViewById(R.id.imgvShoot);
        recordButton = findViewById(R.id.imgvRecord);
        galleryButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        shootButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        // The same stored camera id (default 0) is given to the render settings, the controller
        // and useBackCamera, so all three agree on which camera is active.
        drawingView = findViewById(R.id.drawing_surface);
        renderSettings = RenderSettings.getInstance();
        renderSettings.setCameraId(prefs.getInt("which", 0));
        cameraHelper = new CameraController(this, renderSettings);
        cameraHelper.setPreviewListener(this);
        cameraHelper.setCameraId(prefs.getInt("which", 0));
        useBackCamera = prefs.getInt("which", 0) != 1;

        handler = new Handler();
        timeText = findViewById(R.id.tvCurrentTimeRecord);
        cameraPreview = findViewById(R.id.my_camera_preview);
        // The controller observes the preview and receives the surface callbacks, so surface
        // creation and destruction drive the camera through it.
        cameraPreview.setObserver(cameraHelper);
        SurfaceHolder holder = cameraPreview.getHolder();
        holder.addCallback(cameraHelper);
        // Pre-Honeycomb surfaces need the push-buffer type set explicitly for camera preview.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Posted so that it runs after layout, when the preview layout reports real sizes. It
        // tries full height first, then falls back to full width. For example, a 1000x700 layout
        // with padding 20 gives a 660-high camera box that is 880 wide, which fits within 960, so
        // the frame becomes 920x700. An 800x700 layout instead overflows (880 > 760), giving
        // 760x570 and an 800x610 frame.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                previewWidth = previewLayout.getWidth();
                previewHeight = previewLayout.getHeight();
                frameWidth = previewWidth;
                frameHeight = previewHeight;
                int padding = (int) (2.0f * getResources().getDimension(R.dimen.padding_cam_preview));
                cameraHeight = (int) (frameHeight - 2.0f * getResources().getDimension(R.dimen.padding_cam_preview));
                cameraWidth = (int) (cameraHeight * (4 / 3.0));
                if (cameraWidth > (frameWidth - padding)) {
                    cameraWidth = (int) (frameWidth - 2.0f * getResources().getDimension(R.dimen.padding_cam_preview));
                    cameraHeight = (int) (cameraWidth / (4 / 3.0));
                }
                frameWidth = cameraWidth + padding;
                frameHeight = cameraHeight + padding;
                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                rlParams.width = frameWidth;
                rlParams.height = frameHeight;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cameraWidth, cameraHeight);
                layoutParams.gravity = Gravity.CENTER;
                cameraPreview.setLayoutParams(layoutParams);
            }
        });
        recordingIndicator = findViewById(R.id.imgvRecording);
        soundPlayer = new SoundPlayer(this);
        ratingDialog = new RatingDialog(this);
        ratingDialog.setListener(this);

        // Loads sounds and runs the rating check off the main thread. The dialog itself is shown
        // through runOnUiThread. The rating count only grows on launches where at least one image
        // or video already exists, and only while rating_status is 0. The dialog appears once the
        // count reaches 5, for example on the fifth such launch, after a one-second pause.
        new Thread(new Runnable() {
            @Override
            public void run() {
                soundPlayer.loadSound(R.raw.camera_shutter);
                soundPlayer.loadSounds(R.raw.start_record, R.raw.stop_record);
                int ratingStatus = prefs.getInt("rating_status", 0);
                if (ratingStatus == 0) {
                    int count =  prefs.getInt("rating_count", 0);
                    if (FileLister.listImages(Paths.imageDir).size() > 0 || FileLister.listVideos(Paths.videoDir).size() > 0) {
                        count++;
                        prefsEditor.putInt("rating_count", count).apply();
                    }
                    SystemClock.sleep(1000);
                    if(count >= 5 ) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ratingDialog != null) {
                                    ratingDialog.show();
                                }
                            }
                        });
                    }
                }
            }
        }).start();

        // The blink animation is loaded once and reused for the recording indicator on every
        // recording.
        blinkAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.twinkling);
    }

    @Override
    public void onClick(View v) {
        // Recording goes through the permission check first, so it only starts once microphone
        // access is granted.
        switch (v.getId()) {
            case R.id.btnSwitch:
                switchCamera();
                break;
            case R.id.btnFlash:
                toggleFlash();
                break;
            case R.id.btnGallery:
                // Leaving for the gallery or settings triggers onPause, which releases the camera.
                // The flash flag and icon are reset so the button reads "off" on return.
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_no_flash);
                    flashOn = false;
                }
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                break;
            case R.id.btnSetting:
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_no_flash);
                    flashOn = false;
                }
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                break;
            case R.id.imgvShoot:
                takePhoto();
                break;
            case R.id.imgvRecord:
                checkAudioPermission();
                break;
        }
    }
    /**
     * Only flips between ids 0 and 1. The drawing view is enabled for the back camera only,
     * matching the front-camera check in onPreviewStarted. The new id is stored so the next
     * onCreate reopens the same camera, and the controller then restarts with it.
     */
    private void switchCamera() {
        if (cameraHelper.getCameraCount() > 1) {
            if (useBackCamera) {
                cameraHelper.setCameraId(1);
                renderSettings.setCameraId(1);
                useBackCamera = false;
                cameraPreview.setDrawingViewSet(false);
            } else {
                cameraHelper.setCameraId(0);
                renderSettings.setCameraId(0);
                useBackCamera = true;
                cameraPreview.setDrawingViewSet(true);
            }
            prefsEditor.putInt("which", cameraHelper.getCameraId()).apply();
            cameraHelper.restartCamera();
        } else {
            Toast.makeText(MainActivity.this, "Not Supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the torch through the controller's camera parameters. Any exception, including one
     * from a missing camera or an unsupported mode, falls back to showing flash off and a toast.
     */
    private void toggleFlash() {
        try {
            Camera.Parameters parameters = cameraHelper.getCamera().getParameters();
            if (!flashOn) {
                flashButton.setImageResource(R.drawable.ic_flash);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                flashOn = true;
            } else {
                flashButton.setImageResource(R.drawable.ic_no_flash);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashOn = false;
            }

            cameraHelper.getCamera().setParameters(parameters);
        } catch (Exception e) {
            flashButton.setImageResource(R.drawable.ic_no_flash);
            flashOn = false;
            Toast.makeText(MainActivity.this, "Not Supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only sets a static request flag on the preview. The image then arrives in onPictureTaken,
     * which is registered as the preview's picture listener in onPreviewStarted.
     */
    private void takePhoto() {
        soundPlayer.playFirst();
        CameraPreviewGLSV.captureRequested = true;
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording(true);
        } else {
            startRecording();
        }
    }

    /**
     * From Android M the microphone permission is checked at runtime. Request code 2222 must match
     * the check in onRequestPermissionsResult, which toggles recording once access is granted.
     * Older versions grant it at install time.
     */
    private void checkAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        2222
                );
            } else {
                toggleRecording();
            }
        } else {
            toggleRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2222) {
            // An empty result array means the request was interrupted, so recording is started
            // only on an explicit grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleRecording();
            }
        }
    }

    /**
     * The null checks let these be called before setup has found the views.
     */
    private void enableButtons(){
        if(flashButton !=null ) flashButton.setEnabled(true);
        if(switchButton != null ) switchButton.setEnabled(true);
        if(settingButton !=null ) settingButton.setEnabled(true);
        if(galleryButton !=null ) galleryButton.setEnabled(true);
        if(shootButton !=null ) shootButton.setEnabled(true);
        if(recordButton !=null ) recordButton.setEnabled(true);
    }
    private void disableButtons(){

        if(flashButton !=null ) flashButton.setEnabled(false);
        if(switchButton != null ) switchButton.setEnabled(false);
        if(settingButton !=null ) settingButton.setEnabled(false);
        if(galleryButton !=null ) galleryButton.setEnabled(false);
        if(shootButton !=null ) shootButton.setEnabled(false);
        if(recordButton !=null ) recordButton.setEnabled(false);
    }
    @Override
    protected void onPause() {
        // Recording is stopped and saved before the controller releases the camera, so the file is
        // finalized while its sources are still available.
        if (isRecording) {
            isRecording = false;
            stopRecording(true);
        }

        if (cameraHelper != null) {
            cameraHelper.release();
        }
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Controls stay disabled from here until onPreviewStarted re-enables them, so no click
        // reaches a camera that is not yet previewing.
        disableButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraPreview.release();
    }

    private void startRecording() {
        // The flag is set before the null check, so when a recorder already exists nothing else
        // happens and the next toggle stops it.
        isRecording = true;

        if (videoRecorder == null) {
            soundPlayer.playSecond();
            // Sleeps 500 ms on the calling thread after the start sound, before the timer and
            // encoders begin.
            SystemClock.sleep(500);
            elapsedTicks = 0;
            timeText.setText("00:00");
            final VideoConfig config = VideoConfig.getInstance();
            // The timer starts before the recorder is prepared, so the displayed time includes
            // setup.
            handler.postDelayed(timerTask, 100);
            videoPath = Paths.videoDir + "vintage_" + MediaUtils.currentTimestamp() + ".mp4";

            try {
                videoRecorder = new VideoRecorder(videoPath);
                // The encoders are not stored here; the running VideoEncoder reaches the preview
                // through recordingListener.onStarted. An audio encoder is added only when sound
                // is enabled in AppSettings.
                new VideoEncoder(videoRecorder, recordingListener, config.getDisplayWidth(), config.getDisplayHeight());

                if (settings.isSoundEnabled()) {
                    new AudioEncoder(videoRecorder, recordingListener);
                }
                if (videoRecorder != null) {
                    videoRecorder.prepare();
                    videoRecorder.start();
                    recordingIndicator.setVisibility(View.VISIBLE);
                    recordingIndicator.setAnimation(blinkAnimation);
                    blinkAnimation.start();
                }
            } catch (IOException | NullPointerException e) {
                Log.e("START RECORD", "startCapture:", e);
                stopRecording(false);
            }
        }

    }

    /**
     * Clears the timer and indicator in both cases. With save true, the recorder is stopped and
     * nulled so startRecording can create a new one, and the file is scanned so media apps can see
     * it. With save false, the file at videoPath is deleted and the recorder is dropped without
     * being stopped.
     */
    private void stopRecording(boolean save) {
        isRecording = false;
        timeText.setText("");
        handler.removeCallbacks(timerTask);
        elapsedTicks = 0;

        if (save) {
            File file = new File(videoRecorder.getPath());
            if (videoRecorder != null) {
                videoRecorder.stop();
                videoRecorder = null;
            }
            MediaUtils.scanMediaFile(file, this);
            showToast(MainActivity.this, "Video has been saved!");
        } else {
            MediaUtils.deleteFile(videoPath);
            videoRecorder = null;
            showToast(MainActivity.this, "This device only support the TV size (640x480) for vintage video! \n Please change your settings!");
        }

        blinkAnimation.cancel();
        recordingIndicator.setAnimation(null);
        soundPlayer.playThird();
        recordingIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPictureTaken(Bitmap source) {
        Bitmap picture = BitmapUtils
                .rotate(BitmapUtils.transform(source, 1), 180.0F);
        String imagePath = Paths.imageDir + "vintage_" + MediaUtils.currentTimestamp() + ".png";
        if(settings.getRatio() == 43) {
            Bitmap save = Bitmap.createScaledBitmap(picture, 640, 480, false);
            if (save != null) {
                MediaUtils.saveBitmap(imagePath, save);
            }
        } else {
            MediaUtils.saveBitmap(imagePath, picture);
        }

        MediaUtils.scanMediaFile(new File(imagePath), MainActivity.this);
        picture.recycle();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(MainActivity.this, "Photo has been saved!");
            }
        });
    }

    @Override
    public void onPreviewStarted() {
        cameraReady = true;
        cameraPreview.setCameraController(cameraHelper);
        cameraPreview.setDrawingView(drawingView);
        if (cameraHelper.getCameraId() == 1) {
            cameraPreview.setDrawingViewSet(false);
        }
        cameraPreview.setTakePictureListener(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableButtons();
            }
        },200);

    }

    @Override
    public void onPreviewFailed() {
        cameraReady = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Failed");
        builder.setMessage("Fail to connect to camera");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        });
        builder.show();

    }

    /**
     * Inflates a custom toast layout. The x offset is the negative width of the button panel,
     * which shifts the toast left of centre by that width. The panel is looked up on this activity
     * regardless of the context passed in.
     */
    public void showToast(Context context, String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout,
                null);
        TextViewBold text = layout.findViewById(R.id.tvToast);
        text.setText(message);

        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0 -findViewById(R.id.rlButtonFunc).getWidth(),  0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Gives the running VideoEncoder to the preview when it starts and clears it when it stops.
     * Any failure discards the recording.
     */
    private final Recorder.Listener recordingListener = new Recorder.Listener() {
        @Override
        public void onStarted(Recorder r) {
            if (r instanceof VideoEncoder) {
                cameraPreview.setVideoEncoder((VideoEncoder) r);
            }
        }

        @Override
        public void onStopped(Recorder r) {
            if (r instanceof VideoEncoder) {
                cameraPreview.setVideoEncoder(null);
            }
        }

        @Override
        public void onFailed() {
            stopRecording(false);
        }
    };

    /**
     * Reposts itself every 100 ms until stopRecording removes it. For example, 125 ticks give 12
     * seconds after integer division.
     */
    private Runnable timerTask = new Runnable() {
        public void run() {
            elapsedTicks++;
            int seconds = (elapsedTicks / 10);
            timeText.setText(MediaUtils.formatSeconds(seconds));
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onLater() {
        prefsEditor.putInt("rating_count", 0).apply();
        prefsEditor.putInt("rating_status", 0).apply();
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
    }

    @Override
    public void onNo() {
        prefsEditor.putInt("rating_count", 0).apply();
        prefsEditor.putInt("rating_status", 1).apply();
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
    }

    @Override
    public void onRate() {
        prefsEditor.putInt("rating_count", 0).apply();
        prefsEditor.putInt("rating_status", 2).apply();
        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("market://details?id=camera.vintage.vhs.video"));
        startActivity(i);
    }

}
