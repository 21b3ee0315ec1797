/*
 * Shows the saved photos or videos in a four-column grid and opens a tapped item in
 * WatchAndShareActivity. The tab icons rebuild the item list from one of two fixed folders and
 * hand it to the adapter. The adapter is built only after the gallery frame has been laid out,
 * because it needs the frame's width, and that same posted task loads the photo tab first. Tap and
 * long-press callbacks from the adapter turn a selected flag on or off for every item. Two guide
 * overlays appear after delays on background threads, and each can be turned off for good through
 * a boolean in the SharedPreferences file named after the package.
 */
package camera.vintage.vhs.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.ui.MediaAdapter;
import camera.vintage.vhs.video.ui.MediaItem;
import camera.vintage.vhs.video.utils.FileLister;
import camera.vintage.vhs.video.utils.GridSpacingDecoration;
import camera.vintage.vhs.video.utils.Paths;
import camera.vintage.vhs.video.customview.TextViewBold;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity implements View.OnClickListener, MediaAdapter.MediaActionListener {

    private ImageView imgvPhoto;
    private ImageView imgvVideo;
    private TextView tvPhoto;
    private TextView tvVideo;
    private RecyclerView rvListMedia;

    private MediaAdapter adapter;
    /**
     * Replaced by a new list on each tab switch and passed to the adapter with setItems. The click
     * callbacks index this field with adapter positions, so it must stay the list most recently
     * passed to setItems.
     */
    private List<MediaItem> mediaItems;
    private TextViewBold tvNoData;

    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout rlGuide;
    private ImageView imgvGuide;
    /**
     * Holds the keys guide_1 and guide_2, which both read as true when absent. Writing false stops
     * that guide from showing again.
     */
    private SharedPreferences prefs;
    /**
     * Assigned on the startup background thread, so it can still be null if the guide is dismissed
     * very early.
     */
    private Animation fadeOutAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        initViews();
    }

    private void initViews() {
        imgvPhoto = findViewById(R.id.imgvPhoto);
        imgvVideo = findViewById(R.id.imgvVideo);
        TextView tvBack = findViewById(R.id.tvBack);
        tvBack.setOnClickListener(this);
        tvPhoto = findViewById(R.id.tvPhoto);
        imgvPhoto.setOnClickListener(this);
        tvVideo = findViewById(R.id.tvVideo);
        imgvVideo.setOnClickListener(this);

        rvListMedia = findViewById(R.id.rvListMedia);
        rvListMedia.setHasFixedSize(true);
        // The grid uses four columns, so eight items fill two rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        rvListMedia.setLayoutManager(gridLayoutManager);
        rvListMedia.addItemDecoration(new GridSpacingDecoration(this));
        mediaItems = new ArrayList<>();
        tvNoData = findViewById(R.id.tvNoData);

        final FrameLayout flGallery = findViewById(R.id.flGallery);
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        rlGuide = findViewById(R.id.rlGuide);
        ImageView imgvDismissGuide = findViewById(R.id.imgvDismissGuide);
        imgvDismissGuide.setOnClickListener(this);
        TextViewBold tvDont = findViewById(R.id.tvDont);
        tvDont.setOnClickListener(this);
        imgvGuide = findViewById(R.id.imgvGuide);

        // Runs after layout, so flGallery.getWidth() returns the measured width rather than 0.
        // showPhotos uses the adapter, so it is called here, after the adapter has been created.
        flGallery.post(new Runnable() {
            @Override
            public void run() {
                adapter = new MediaAdapter(GalleryActivity.this, mediaItems, flGallery.getWidth());
                adapter.setListener(GalleryActivity.this);
                rvListMedia.setAdapter(adapter);
                showPhotos();
            }
        });

        // Sleeps on a worker thread so the first guide fades in about one second after the screen
        // opens. It is skipped once guide_1 has been set to false. View changes are posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fadeOutAnimation = AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.fade_out);
                SystemClock.sleep(1000L);
                if (prefs.getBoolean("guide_1", true)) {
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.fade_in);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rlGuide.setAnimation(fadeInAnimation);
                            imgvGuide.setImageResource(R.drawable.guide_1);
                            rlGuide.setVisibility(View.VISIBLE);
                            fadeInAnimation.start();
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.imgvPhoto:
                showPhotos();
                break;
            case R.id.imgvVideo:
                showVideos();
                break;
            case R.id.imgvDismissGuide:
                // Checked because fadeOutAnimation is set by the startup thread, which may not
                // have run yet. Without the animation the overlay is simply hidden.
                if (fadeOutAnimation != null) {
                    rlGuide.setAnimation(fadeOutAnimation);
                    fadeOutAnimation.start();
                }
                rlGuide.setVisibility(View.GONE);
                break;
            // Hides the overlay and permanently turns off whichever guide is currently showing.
            case R.id.tvDont:
                rlGuide.setVisibility(View.GONE);
                // Selected items mean the second (long-press) guide is the one showing; with no
                // items it is the first.
                if (mediaItems.size() > 0 && mediaItems.get(0).isSelected()) {
                    prefsEditor.putBoolean("guide_2", false).apply();
                } else {
                    prefsEditor.putBoolean("guide_1", false).apply();
                }
                break;
        }
    }

    /**
     * Highlights the photo tab and reloads the grid from Paths.imageDir. Below API 23 the
     * Resources.getColor overload without a theme is used, because the themed overload needs that
     * level.
     */
    private void showPhotos() {
        imgvPhoto.setImageResource(R.drawable.ic_photo_choosed);
        imgvVideo.setImageResource(R.drawable.ic_video);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tvPhoto.setTextColor(getResources().getColor(R.color.color_bg_title));
            tvVideo.setTextColor(getResources().getColor(R.color.color_text));
        } else {
            tvPhoto.setTextColor(getResources().getColor(R.color.color_bg_title, null));
            tvVideo.setTextColor(getResources().getColor(R.color.color_text, null));
        }

        mediaItems = new ArrayList<>();
        List<String> list = FileLister.listImages(Paths.imageDir);
        if (list != null) {
            // Walks the listing backwards, so a listing of a, b, c fills the grid as c, b, a. A
            // null listing is treated the same as an empty one.
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaItem item = new MediaItem();
                // 1000 marks an image. It is forwarded as the "type" extra when the item is
                // opened, and videos use 1001.
                item.setType(1000);
                item.setPath(list.get(i));
                mediaItems.add(item);
            }
        }
        // An empty list leaves the grid blank and shows the message text instead.
        if (mediaItems.size() > 0) {
            tvNoData.setText("");
        } else {
            tvNoData.setText("No images to display.");
        }
        adapter.setItems(mediaItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirrors showPhotos for the video tab, reading Paths.videoDir and tagging each item with type
     * 1001.
     */
    private void showVideos() {
        imgvPhoto.setImageResource(R.drawable.ic_photo);
        imgvVideo.setImageResource(R.drawable.ic_video_choosed);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tvPhoto.setTextColor(getResources().getColor(R.color.color_text));
            tvVideo.setTextColor(getResources().getColor(R.color.color_bg_title));
        } else {
            tvPhoto.setTextColor(getResources().getColor(R.color.color_text, null));
            tvVideo.setTextColor(getResources().getColor(R.color.color_bg_title, null));
        }

        mediaItems = new ArrayList<>();
        List<String> list = FileLister.listVideos(Paths.videoDir);
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaItem item = new MediaItem();
                item.setType(1001);
                item.setPath(list.get(i));
                mediaItems.add(item);
            }
        }
        if (mediaItems.size() > 0) {
            tvNoData.setText("");
        } else {
            tvNoData.setText("No videos to display.");
        }
        adapter.setItems(mediaItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap on a selected item clears the selection on every item instead of opening it. Because a
     * long press selects all items, this leaves selection mode. A tap on an unselected item opens
     * it with its path and type.
     */
    @Override
    public void onItemClick(int position) {
        if (mediaItems.get(position).isSelected()) {
            for (int i = 0; i < mediaItems.size(); i++) {
                mediaItems.get(i).setSelected(false);
            }
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(this, WatchAndShareActivity.class);
            intent.putExtra("path", mediaItems.get(position).getPath());
            intent.putExtra("type", mediaItems.get(position).getType());
            startActivity(intent);
        }
    }


    /**
     * Selects every item, not just the pressed one. The tvDont branch relies on this when it
     * checks only item 0 to tell which guide is showing. About half a second later the second
     * guide is shown, unless guide_2 is false.
     */
    @Override
    public void onItemLongClick(int position) {
        for (int i = 0; i < mediaItems.size(); i++) {
            mediaItems.get(i).setSelected(true);
        }
        adapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(500);
                if (prefs.getBoolean("guide_2", true)) {
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.fade_in);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rlGuide.setAnimation(fadeInAnimation);
                            imgvGuide.setImageResource(R.drawable.guide_2);
                            rlGuide.setVisibility(View.VISIBLE);
                            fadeInAnimation.start();
                        }
                    });

                }
            }
        }).start();
    }
}
