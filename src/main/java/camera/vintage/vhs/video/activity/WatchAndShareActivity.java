/*
 * Shows one captured file, given by the "path" and "type" intent extras, and offers sharing. Type
 * 1000 is decoded into a bitmap on an ImageView; any other type is prepared in a MediaPlayer on a
 * background task and handed to DisplayMediaGLSV, which is configured through the RenderSettings
 * singleton's orientation and aspect ratio. Playback starts only after the view calls onReady and
 * the player exists; a runnable then polls the position every 100 ms while playing. One seek
 * listener serves both the position and volume bars. Each share button sends the file with
 * ACTION_SEND to a fixed app package, or opens that package's store page when it is not installed.
 */
package camera.vintage.vhs.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import camera.vintage.vhs.video.DisplayMediaGLSV;
import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.RenderSettings;
import camera.vintage.vhs.video.customview.SolSeparateRight;
import camera.vintage.vhs.video.customview.TextViewRegular;
import camera.vintage.vhs.video.customview.VerticalSeekBar;
import camera.vintage.vhs.video.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class WatchAndShareActivity extends Activity implements View.OnClickListener, DisplayMediaGLSV.OnReadyToPlayListener {

    private VerticalSeekBar volumeBar;
    private ImageView playImage, controllerImage, playCenterImage, sizeImage;
    private RelativeLayout mediaController;
    private SeekBar playSeekBar;
    private TextViewRegular currentTimeText, durationText;
    private LinearLayout actionGalleryLayout;
    private SolSeparateRight separateVertical;
    /**
     * Flipped by the size button; it only switches the icon and hides the side layouts, and does
     * not touch the render settings.
     */
    private boolean isStretched = false;
    /**
     * Mirrors whether the player was started here; it gates the toggles, the progress loop,
     * toggleController and the pause in onPause.
     */
    private boolean isPlaying = false;
    /**
     * Set only by onReady; until then togglePlayback ignores taps.
     */
    private boolean readyToPlay;
    private int mediaType;
    private MediaPlayer mediaPlayer;
    /**
     * Length of the video in milliseconds, read from the file rather than from the player.
     */
    private long mediaDuration;
    private String mediaPath;
    private Handler handler;
    private DisplayMediaGLSV videoView;
    private RenderSettings sharedData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wns);
        initViews();
    }

    private void initViews() {
        // A missing "type" extra defaults to 1000, so the file is treated as an image.
        mediaPath = getIntent().getStringExtra("path");
        mediaType = getIntent().getIntExtra("type", 1000);

        findViewById(R.id.tvBack).setOnClickListener(this);
        findViewById(R.id.rlImageGplus).setOnClickListener(this);
        findViewById(R.id.rlImageTwitter).setOnClickListener(this);
        findViewById(R.id.rlImageFacebook).setOnClickListener(this);
        findViewById(R.id.rlImageYoutube).setOnClickListener(this);
        findViewById(R.id.rlImageInsta).setOnClickListener(this);
        findViewById(R.id.rlImagePinterest).setOnClickListener(this);

        volumeBar = findViewById(R.id.sbVolume);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar runs from 0 to the music stream's maximum and starts full, so the first playback
        // gain is 1.0; moving it changes only this player's gain, not the system volume.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(seekListener);

        playSeekBar = findViewById(R.id.sbPlay);

        findViewById(R.id.rlPlay).setOnClickListener(this);
        findViewById(R.id.rlSize).setOnClickListener(this);
        playImage = findViewById(R.id.imgvPlay);
        sizeImage = findViewById(R.id.imgvSize);

        actionGalleryLayout = findViewById(R.id.llActionGallery);
        separateVertical = findViewById(R.id.separateVertical);
        playCenterImage = findViewById(R.id.imgvPlayCenter);
        playCenterImage.setOnClickListener(this);

        durationText = findViewById(R.id.tvDuration);
        currentTimeText = findViewById(R.id.tvCurrentTime);

        sharedData = RenderSettings.getInstance();
        // Rotates 0 degrees about the z axis, which resets the shared singleton's orientation
        // matrix before this view renders with it.
        Matrix.setRotateM(sharedData.orientationMatrix, 0, 0, 0, 0, 1.0f);

        ImageView mediaBmp = findViewById(R.id.imgvMediaDisplay);
        mediaController = findViewById(R.id.rlMediaController);

        controllerImage = findViewById(R.id.imgvController);
        controllerImage.setOnClickListener(this);

        handler = new Handler();

        videoView = findViewById(R.id.my_video_view);
        videoView.setSharedData(sharedData);
        videoView.setOnReadyToPlayListener(this);

        // 1000 is an image, anything else is played as a video
        if (mediaType == 1000) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // inScaled false decodes at the file's own pixel size with no density scaling; an
            // unreadable file yields null and the view stays empty.
            Bitmap bmp = BitmapFactory.decodeFile(mediaPath, options);
            mediaBmp.setVisibility(View.VISIBLE);
            mediaBmp.setImageBitmap(bmp);
            playCenterImage.setVisibility(View.INVISIBLE);
            mediaController.setVisibility(View.INVISIBLE);
        } else {
            mediaBmp.setVisibility(View.GONE);
            // Player setup and metadata reads happen off the UI thread.
            new MediaLoadTask().execute();
        }
    }

    /**
     * onPostExecute runs on the UI thread: it passes the player to the view and sizes the position
     * bar in whole seconds (65,400 ms gives a max of 65). The listener is attached only after that
     * max is known.
     */
    private class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            prepareMediaPlayer();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            videoView.setMediaPlayer(mediaPlayer);
            durationText.setText(MediaUtils.formatDuration(mediaDuration));
            playSeekBar.setMax((int) (mediaDuration / 1000));
            playSeekBar.setOnSeekBarChangeListener(seekListener);
        }

    }

    /**
     * Runs on the background thread. prepareAsync returns without waiting, and the dimensions and
     * duration come from MediaUtils reading the file, not from the player.
     */
    private void prepareMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaPath);
            mediaPlayer.prepareAsync();
            int h = MediaUtils.getVideoHeight(mediaPath);
            int w = MediaUtils.getVideoWidth(mediaPath);

            // The shorter side is divided by each side: for h 1080 and w 1920, min is 1080, so [0]
            // is 1.0 and [1] is 0.5625.
            sharedData.aspectRatio[0] = (float) (Math.min(h, w)) / (h);
            sharedData.aspectRatio[1] = (float) (Math.min(h, w)) / (w);

            mediaDuration = MediaUtils.getDurationMs(mediaPath);

        } catch (IOException e) {
            e.printStackTrace();
            // Toasts must be shown from the UI thread, so the message is posted there from the
            // worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "File has been deleted or cannot be read!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Does nothing until the view has reported ready and a player exists, so early taps are
     * ignored.
     */
    private void togglePlayback() {
        if (readyToPlay && mediaPlayer != null) {
            if (isPlaying) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    private void startPlayback() {
        // Keeps the display awake while playing; pausePlayback clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts the progress loop at once; the runnable then reschedules itself.
        handler.post(progressUpdater);
        mediaPlayer.setVolume(volumeFor(volumeBar.getProgress()), volumeFor(volumeBar.getProgress()));
        mediaPlayer.start();
        // With looping on, playback never completes, and no completion listener is kept.
        mediaPlayer.setLooping(true);
        videoView.setHasNotPlayedYet(false);
        isPlaying = true;
        playImage.setImageResource(R.drawable.ic_pause);
        mediaPlayer.setOnCompletionListener(null);
        controllerImage.setClickable(true);

        playCenterImage.setVisibility(View.GONE);
    }

    /**
     * Maps bar progress to the player's 0..1 gain; for example, 5 of a max of 15 gives about
     * 0.333.
     */
    private float volumeFor(int progress) {
        return (float) progress / volumeBar.getMax();
    }

    /**
     * Shows the controls and the centre play button, and makes the controller image unclickable so
     * the controls cannot be hidden while paused.
     */
    private void pausePlayback() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
        isPlaying = false;
        playImage.setImageResource(R.drawable.ic_play);

        controllerImage.setClickable(false);
        playCenterImage.setVisibility(View.VISIBLE);
        mediaController.setVisibility(View.VISIBLE);
    }

    /**
     * Pending progress updates are removed before release so the runnable never touches a freed
     * player. The player is stopped only if it is playing, but it is always released and set to
     * null, so later toggles do nothing.
     */
    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            if (isPlaying) {
                mediaPlayer.stop();
                playImage.setImageResource(R.drawable.ic_play);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;

        controllerImage.setClickable(false);
        playCenterImage.setVisibility(View.VISIBLE);
        mediaController.setVisibility(View.VISIBLE);

    }

    /**
     * Reschedules itself every 100 ms while playing and stops on its own once paused or released.
     * A position of 42,750 ms sets the bar to 42, while the text uses the full milliseconds.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                int currentSeconds = mediaPlayer.getCurrentPosition() / 1000;

                currentTimeText.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                playSeekBar.setProgress(currentSeconds);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Shared by both bars and told apart by view id. Only user changes act, so setProgress from
     * progressUpdater never triggers a seek.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar.getId() == R.id.sbPlay) {
                    if (mediaPlayer != null) {
                        // The bar holds seconds, so a progress of 30 seeks to 30,000 ms.
                        mediaPlayer.seekTo(playSeekBar.getProgress() * 1000);  // In milliseconds
                        currentTimeText.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(volumeFor(volumeBar.getProgress()), volumeFor(volumeBar.getProgress()));
                    }
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgvController:
                toggleController();
                break;
            case R.id.imgvPlayCenter:
                togglePlayback();
                playCenterImage.setVisibility(View.GONE);
                break;
            case R.id.rlPlay:
                togglePlaybackFromButton();
                break;
            case R.id.rlSize:
                toggleStretch();
                break;
            case R.id.rlImageGplus:
                shareToGplus(mediaType);
                break;
            case R.id.rlImageTwitter:
                shareToTwitter(mediaType);
                break;
            case R.id.rlImageFacebook:
                shareToFacebook(mediaType);
                break;
            case R.id.rlImageYoutube:
                shareToYoutube(mediaType);
                break;
            case R.id.rlImageInsta:
                shareToInstagram(mediaType);
                break;
            case R.id.rlImagePinterest:
                shareToPinterest(mediaType);
                break;
            case R.id.tvBack:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Takes effect only while playing; when paused, the controls stay visible.
     */
    private void toggleController() {
        if (isPlaying) {
            if (mediaController.getVisibility() != View.VISIBLE) {
                mediaController.setVisibility(View.VISIBLE);
            } else mediaController.setVisibility(View.GONE);
        }
    }

    private void togglePlaybackFromButton() {
        togglePlayback();
    }

    private void toggleStretch() {
        if (isStretched) {
            isStretched = false;
            sizeImage.setImageResource(R.drawable.ic_stretch);
            separateVertical.setVisibility(View.VISIBLE);
            actionGalleryLayout.setVisibility(View.VISIBLE);
        } else {
            isStretched = true;
            sizeImage.setImageResource(R.drawable.ic_shink);
            separateVertical.setVisibility(View.GONE);
            actionGalleryLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onReady() {
        // Called through OnReadyToPlayListener once the video view is ready; it unlocks
        // togglePlayback.
        readyToPlay = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) videoView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) videoView.onPause();
        // Leaving the screen pauses playback so audio, the progress loop and screen-on stop; the
        // user must tap to resume.
        if (isPlaying) {
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only type 1001 stops and releases the player and the video view here.
        if (mediaType == 1001) {
            stopPlayback();
            if (videoView != null)
                videoView.release();
        }
    }

    /**
     * A null launch intent means the target package is not installed, so its store page opens
     * instead. From API 24, file URIs cannot be passed to other apps, so a content URI is built
     * from the "<package>.fileprovider" authority, and read and write access is granted to each
     * activity that resolves the intent. Earlier versions use a plain file URI.
     */
    private void shareImage(String targetPackage, String pathImage) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(targetPackage);

        if (launchIntent != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage(targetPackage);
            File media = new File(pathImage);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", media);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                uri = Uri.fromFile(media);
            }

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/jpg");
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Opens the store listing via a market URI in a new task.
            intent.setData(Uri.parse("market://details?id=" + targetPackage));
            startActivity(intent);
        }
    }

    /**
     * Each share method follows the same rule: type 1000 shares as an image, and every other type
     * shares as a video to the same package.
     */
    private void shareToFacebook(int mediaType) {
        if (mediaType == 1000) {
            shareImage("com.facebook.katana", mediaPath);
        } else {
            shareVideo("com.facebook.katana", mediaPath);
        }
    }

    private void shareToPinterest(int mediaType) {
        if (mediaType == 1000) {
            shareImage("com.pinterest", mediaPath);
        } else {
            shareVideo("com.pinterest", mediaPath);
        }
    }

    private void shareToTwitter(int mediaType) {
        if (mediaType == 1000) {
            shareImage("com.twitter.android", mediaPath);
        } else {
            shareVideo("com.twitter.android", mediaPath);
        }
    }

    private void shareToGplus(int mediaType) {
        if (mediaType == 1000) {
            shareImage("com.google.android.apps.plus", mediaPath);
        } else {
            shareVideo("com.google.android.apps.plus", mediaPath);
        }
    }

    private void shareToInstagram(int mediaType) {
        if (mediaType == 1000) {
            shareImage("com.instagram.android", mediaPath);
        } else {
            shareVideo("com.instagram.android", mediaPath);
        }
    }

    private void shareToYoutube(int mediaType) {
        if (mediaType == 1000) {
            shareImage("com.google.android.youtube", mediaPath);
        } else {
            shareVideo("com.google.android.youtube", mediaPath);
        }
    }

    private void shareVideo(String targetPackage, String pathVideo) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(targetPackage);

        if (launchIntent != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage(targetPackage);
            File media = new File(pathVideo);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", media);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                uri = Uri.fromFile(media);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("video/*");
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + targetPackage));
            startActivity(intent);
        }
    }
}
