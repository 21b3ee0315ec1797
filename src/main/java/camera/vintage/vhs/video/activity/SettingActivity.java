/*
 * Settings screen that shows a live camera preview next to three tabs (preset, manual, setting)
 * for editing the film filter and recording options. onCreate opens the package-named preferences,
 * then initViews binds each control, restores the check boxes and radios from stored or current
 * values, and only then attaches their listeners. The listeners write into the FilmFilterParams
 * and AppSettings instances and, for boxes and radios, into prefs. A CameraController is wired to
 * the GL preview and its surface holder, and a posted layout pass sizes that preview to a 4:3 box
 * inside its container. onResume disables the back controls, onPreviewStarted enables them again,
 * and onPreviewFailed shows a dialog whose OK button closes the task.
 */
package camera.vintage.vhs.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import camera.vintage.vhs.video.CameraController;
import camera.vintage.vhs.video.CameraPreviewGLSV;
import camera.vintage.vhs.video.FilmFilterParams;
import camera.vintage.vhs.video.AppSettings;
import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.RenderSettings;
import camera.vintage.vhs.video.customview.SolCheckBox;
import camera.vintage.vhs.video.customview.SolRadioButton;

public class SettingActivity extends Activity implements OnClickListener, CameraController.PreviewListener {

    private Handler handler;

    /**
     * Measured once after layout; its size decides how big the preview and its frame become.
     */
    private RelativeLayout previewContainer;
    private CameraPreviewGLSV cameraPreview;
    /**
     * Resized to hold the preview plus padding on every side.
     */
    private FrameLayout previewFrame;


    /**
     * Child 0 holds both the preset and the manual layouts, and child 1 holds the settings panel.
     */
    private ViewSwitcher contentSwitcher;
    private LinearLayout presetLayout;
    private RelativeLayout paramLayout;

    private TextView backText;

    /**
     * Children 0 to 3 hold the red, green, blue and grey seek bar groups, in that order.
     */
    private ViewFlipper colorFlipper;
    private ImageView redButton;
    private ImageView greenButton;
    private ImageView blueButton;
    private ImageView greyButton;
    private ImageView[] colorViews;

    /**
     * Each bar shows a filter value times 100, and user moves write progress / 100f back.
     */
    private SeekBar redShadowBar;
    private SeekBar redHighlightBar;
    private SeekBar greenShadowBar;
    private SeekBar greenHighlightBar;
    private SeekBar blueShadowBar;
    private SeekBar blueHighlightBar;
    private SeekBar greySaturationBar;
    private SeekBar greyBrightnessBar;
    private SeekBar greyContrastBar;

    //region effect control panel item
    private SolCheckBox vignetteCheckBox;
    private SolCheckBox grainCheckBox;
    private SolCheckBox screenCheckBox;
    private SolCheckBox lightLeakCheckBox;
    private SolCheckBox edgeleadCheckBox;
    private SolCheckBox vibrationCheckBox;
    private SolCheckBox borderCheckBox;
    //endregion

    //region film type setting panel item
    private Button button1920;
    private Button button1930;
    private Button button1950;
    private Button button1960;
    private Button button1970;
    //endregion

    private SolRadioButton anVRadio;
    private SolRadioButton videoOnlyRadio;
    private SolRadioButton tvRadio;
    private SolRadioButton hdRadio;

    //region user options
    private AppSettings videoSettings;
    private RenderSettings renderSettings;
    private FilmFilterParams vintageFilter;
    //endregion

    //region camera controller view presenter
    private CameraController cameraPresenter;
    //endregion

    private boolean cameraConnected;

    private TextView presetTab, manualTab, settingTab;
    /**
     * Set in the posted layout runnable: first the measured container size, then the padded size
     * given to the frame.
     */
    private int previewContainerWidth, previewContainerHeight;
    /**
     * Preview size in pixels with a 4:3 ratio, derived from the container size minus padding.
     */
    private int videoWidth, videoHeight;

    private SharedPreferences prefs;
    /**
     * One editor is reused for every change, and each write is committed right away with apply().
     */
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initViews, because every findViewById there looks inside this layout.
        setContentView(R.layout.activity_setting);

        // Preferences file named after the package, private to the app. The effect boxes and
        // radios read and write their keys here.
        this.prefs = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the keep-screen-on flag that onResume adds, so the screen can sleep while the
        // activity is paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.cameraPresenter != null) {
            // Lets go of the camera controller created in initViews. The null check covers a pause
            // before that creation.
            this.cameraPresenter.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Back controls stay disabled until the camera reports that the preview started.
        disableBackButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared by the four color buttons. It shows one flipper page and marks only the pressed
     * button as chosen.
     */
    private OnClickListener colorButtonListener = new OnClickListener() {
        public void onClick(View v) {
            // Clear all button states
            ImageView[] buttonList = {redButton, greenButton, blueButton, greyButton};
            for (ImageView button : buttonList) {
                // Every button is reset first, so exactly one keeps the chosen background after
                // the click.
                button.setBackgroundResource(R.drawable.item_unchoosed_square);
            }

            // Set pressed button state
            v.setBackgroundResource(R.drawable.item_choosed_square);

            // The switch order matches the flipper children. An unknown id still changes
            // backgrounds but leaves the page unchanged.
            switch (v.getId()) {
                case R.id.imgvBtnRed:
                    colorFlipper.setDisplayedChild(0);
                    break;
                case R.id.imgvBtnGreen:
                    colorFlipper.setDisplayedChild(1);
                    break;
                case R.id.imgvBtnBlue:
                    colorFlipper.setDisplayedChild(2);
                    break;
                case R.id.imgvBtnGrey:
                    colorFlipper.setDisplayedChild(3);
                    break;
            }
        }
    };

    /**
     * Handles two exclusive pairs: sound on or off, and the TV or HD output. Each choice goes into
     * AppSettings and prefs together.
     */
    private OnCheckedChangeListener videoModeListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.rbAnV:
                    // Each pair acts as a radio group. Changing one flips its partner, which fires
                    // this listener again for the partner. Only the branch of the button that is
                    // now checked writes, so the stored value always matches the checked button.
                    videoOnlyRadio.setChecked(!isChecked);
                    if (!isChecked) break;
                    videoSettings.setSoundEnabled(true);
                    prefsEditor.putBoolean("sound", true).apply();
                    break;
                case R.id.rbVideoOnly:
                    anVRadio.setChecked(!isChecked);
                    if (!isChecked) break;
                    videoSettings.setSoundEnabled(false);
                    prefsEditor.putBoolean("sound", false).apply();
                    break;
                // TV stores ratio 43 with output false, and HD stores ratio 169 with output true.
                case R.id.rbTV:
                    hdRadio.setChecked(!isChecked);
                    if (!isChecked) break;
                    videoSettings.setRatio(43);
                    prefsEditor.putBoolean("output", false).apply();
                    break;
                // Example: HD tapped while TV is checked. This branch runs with true and unchecks
                // TV, so the TV branch runs with false, sets HD to true (no change), and breaks.
                // Back here, ratio 169 and output true are stored.
                case R.id.rbHD:
                    tvRadio.setChecked(!isChecked);
                    if (!isChecked) break;
                    videoSettings.setRatio(169);
                    prefsEditor.putBoolean("output", true).apply();
                    break;
            }
        }
    };

    private OnCheckedChangeListener effectToggleListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.cbVignette:
                    // Each effect is toggled only when it differs from isChecked, so it follows the
                    // box even after a preset changed it. Vibration and border are set directly
                    // from the checked state.
                    if (isChecked != vintageFilter.vignette >= 1.6) vintageFilter.toggleVignette();
                    // buttonView.isChecked() equals isChecked inside this callback, so the stored
                    // key always matches the box.
                    prefsEditor.putBoolean("vignette", buttonView.isChecked()).apply();
                    break;
                case R.id.cbGrain:
                    // Example: grain is 0.2 and the box is checked. true differs from (0.2 >=
                    // 0.4), which is false, so toggleGrain runs. If grain were already 0.5,
                    // nothing would change.
                    if (isChecked != vintageFilter.grain >= 0.4) vintageFilter.toggleGrain();
                    prefsEditor.putBoolean("grain", buttonView.isChecked()).apply();
                    break;
                case R.id.cbScreen:
                    if (isChecked != vintageFilter.screen >= 0.4) vintageFilter.toggleScreen();
                    prefsEditor.putBoolean("screen", buttonView.isChecked()).apply();
                    break;
                case R.id.cbLightLeak:
                    if (isChecked != vintageFilter.leakAmount >= 0.4) vintageFilter.toggleLeak();
                    prefsEditor.putBoolean("lightleak", buttonView.isChecked()).apply();
                    break;
                case R.id.cbEdgelead:
                    if (isChecked != vintageFilter.worn >= 1.2) vintageFilter.toggleWorn();
                    prefsEditor.putBoolean("edgelead", buttonView.isChecked()).apply();
                    break;
                case R.id.cbVibration:
                    // Vibration has no threshold. The flag simply copies the box state.
                    vintageFilter.sineEnabled = buttonView.isChecked();
                    prefsEditor.putBoolean("vibration", buttonView.isChecked()).apply();
                    break;
                case R.id.cbBorder:
                    // Border is 1 when the box is checked and 0 when it is not.
                    if (buttonView.isChecked()) {
                        vintageFilter.setBorder(1);
                    } else {
                        vintageFilter.setBorder(0);
                    }
                    prefsEditor.putBoolean("border", buttonView.isChecked()).apply();
                    break;
            }
        }
    };

    /**
     * Maps bar progress linearly into the filter. Start and stop of tracking need no action.
     */
    private OnSeekBarChangeListener effectSeekListener = new OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write values, so setProgress calls made in code never feed back into
            // the filter. Changes here go to the filter object and not to prefs.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.sbRedShadow:
                        // Example: progress 75 stores 0.75f in redShadow.
                        vintageFilter.redShadow = progress / 100f;
                        break;
                    case R.id.sbRedHighlight:
                        vintageFilter.redHighs = progress / 100f;
                        break;
                    case R.id.sbGreenShadow:
                        vintageFilter.greenShadow = progress / 100f;
                        break;
                    case R.id.sbGreenHighlight:
                        vintageFilter.greenHighs = progress / 100f;
                        break;
                    case R.id.sbBlueShadow:
                        vintageFilter.blueShadow = progress / 100f;
                        break;
                    case R.id.sbBlueHighlight:
                        vintageFilter.blueHighs = progress / 100f;
                        break;
                    case R.id.sbGreyBrightness:
                        vintageFilter.brightness = progress / 100f;
                        break;
                    case R.id.sbGreyContrast:
                        vintageFilter.contrast = progress / 100f;
                        break;
                    case R.id.sbGreySaturation:
                        vintageFilter.desaturation = progress / 100f;
                        break;
                }
            }
        }
    };

    /**
     * Binds views and wires listeners in a fixed order. Values are restored before each group's
     * listener is attached, and views are bound before showPresetTab uses them.
     */
    private void initViews() {
        this.handler = new Handler();

        this.previewContainer = findViewById(R.id.rlPreviewSetting);
        this.previewFrame = findViewById(R.id.flPreviewSetting);

        this.contentSwitcher = findViewById(R.id.vsFragmentSetting);

        this.presetTab = findViewById(R.id.tvPreset);
        this.manualTab = findViewById(R.id.tvManual);
        this.settingTab = findViewById(R.id.tvSetting);

        this.presetTab.setOnClickListener(this);
        this.manualTab.setOnClickListener(this);
        this.settingTab.setOnClickListener(this);

        this.previewFrame = findViewById(R.id.flPreviewSetting);

        this.redButton = findViewById(R.id.imgvBtnRed);
        this.greenButton = findViewById(R.id.imgvBtnGreen);
        this.blueButton = findViewById(R.id.imgvBtnBlue);
        this.greyButton = findViewById(R.id.imgvBtnGrey);
        this.colorFlipper = findViewById(R.id.vfFragentSeekbarColor);

        this.redShadowBar = findViewById(R.id.sbRedShadow);
        this.redHighlightBar = findViewById(R.id.sbRedHighlight);
        this.greenShadowBar = findViewById(R.id.sbGreenShadow);
        this.greenHighlightBar = findViewById(R.id.sbGreenHighlight);
        this.blueShadowBar = findViewById(R.id.sbBlueShadow);
        this.blueHighlightBar = findViewById(R.id.sbBlueHighlight);
        this.greySaturationBar = findViewById(R.id.sbGreySaturation);
        this.greyBrightnessBar = findViewById(R.id.sbGreyBrightness);
        this.greyContrastBar = findViewById(R.id.sbGreyContrast);

        // Fetched before the bars are set, because their starting positions come from its fields.
        this.vintageFilter = FilmFilterParams.getInstance(this);
        // (int) truncates, so a value of 0.756 shows as 75. The filter value itself is not touched
        // until the user drags.
        this.redShadowBar.setProgress((int) (this.vintageFilter.redShadow * 100));
        this.redHighlightBar.setProgress((int) (this.vintageFilter.redHighs * 100));
        this.greenShadowBar.setProgress((int) (this.vintageFilter.greenShadow * 100));
        this.greenHighlightBar.setProgress((int) (this.vintageFilter.greenHighs * 100));
        this.blueShadowBar.setProgress((int) (this.vintageFilter.blueShadow * 100));
        this.blueHighlightBar.setProgress((int) (this.vintageFilter.blueHighs * 100));
        this.greySaturationBar.setProgress((int) (this.vintageFilter.desaturation * 100));
        this.greyBrightnessBar.setProgress((int) (this.vintageFilter.brightness * 100));
        this.greyContrastBar.setProgress((int) (this.vintageFilter.contrast * 100));
        SeekBar[] seekBars = {this.redShadowBar, this.redHighlightBar, this.greenShadowBar, this.greenHighlightBar,
                this.blueShadowBar, this.blueHighlightBar, this.greySaturationBar, this.greyBrightnessBar, this.greyContrastBar};
        // Attached after every setProgress call, although the fromUser check would also ignore
        // those calls.
        for (SeekBar seekBar : seekBars) {
            seekBar.setOnSeekBarChangeListener(this.effectSeekListener);
        }

        this.vignetteCheckBox = findViewById(R.id.cbVignette);
        this.grainCheckBox = findViewById(R.id.cbGrain);
        this.screenCheckBox = findViewById(R.id.cbScreen);
        this.lightLeakCheckBox = findViewById(R.id.cbLightLeak);
        this.edgeleadCheckBox = findViewById(R.id.cbEdgelead);
        this.vibrationCheckBox = findViewById(R.id.cbVibration);
        this.borderCheckBox = findViewById(R.id.cbBorder);

        // Boxes are set from prefs before their listener is attached on the next lines. Attaching
        // it first would fire it for each restored box and write each value back to prefs.
        this.vignetteCheckBox.setChecked(this.prefs.getBoolean("vignette", true));
        this.grainCheckBox.setChecked(this.prefs.getBoolean("grain", true));
        this.screenCheckBox.setChecked(this.prefs.getBoolean("screen", false));
        this.lightLeakCheckBox.setChecked(this.prefs.getBoolean("lightleak", false));
        this.edgeleadCheckBox.setChecked(this.prefs.getBoolean("edgelead", false));
        this.vibrationCheckBox.setChecked(this.prefs.getBoolean("vibration", true));
        this.borderCheckBox.setChecked(this.prefs.getBoolean("border", true));

        // Restoring the boxes above did not run this listener, so the filter keeps its own current
        // values until the user flips a box.
        this.vignetteCheckBox.setOnCheckedChangeListener(this.effectToggleListener);
        this.grainCheckBox.setOnCheckedChangeListener(this.effectToggleListener);
        this.screenCheckBox.setOnCheckedChangeListener(this.effectToggleListener);
        this.lightLeakCheckBox.setOnCheckedChangeListener(this.effectToggleListener);
        this.edgeleadCheckBox.setOnCheckedChangeListener(this.effectToggleListener);
        this.vibrationCheckBox.setOnCheckedChangeListener(this.effectToggleListener);
        this.borderCheckBox.setOnCheckedChangeListener(this.effectToggleListener);

        this.button1920 = findViewById(R.id.btn1920);
        this.button1930 = findViewById(R.id.btn1930);
        this.button1950 = findViewById(R.id.btn1950);
        this.button1960 = findViewById(R.id.btn1960);
        this.button1970 = findViewById(R.id.btn1970);

        // Handled in onClick, where each button applies one filter preset.
        this.button1920.setOnClickListener(this);
        this.button1930.setOnClickListener(this);
        this.button1950.setOnClickListener(this);
        this.button1960.setOnClickListener(this);
        this.button1970.setOnClickListener(this);

        // Same four buttons as in colorButtonListener, kept as an array for attaching the
        // listener.
        this.colorViews = new ImageView[]{
                this.redButton,
                this.greenButton,
                this.blueButton,
                this.greyButton
        };

        for (ImageView button : this.colorViews) {
            button.setOnClickListener(this.colorButtonListener);
        }

        // Both the color pages and the tab content fade when they change.
        this.colorFlipper.setInAnimation(this, R.anim.fade_in);
        this.colorFlipper.setOutAnimation(this, R.anim.fade_out);

        this.contentSwitcher.setInAnimation(this, R.anim.fade_in);
        this.contentSwitcher.setOutAnimation(this, R.anim.fade_out);

        this.presetLayout = findViewById(R.id.llPreset);
        this.paramLayout = findViewById(R.id.rlParam);
        // tvBack and tvBackSetting both end the activity in onClick. backText is also one of the
        // controls that onResume disables.
        this.backText = findViewById(R.id.tvBack);
        this.backText.setOnClickListener(this);
        TextView menuBtn = findViewById(R.id.tvBackSetting);
        menuBtn.setOnClickListener(this);

        // Preset tab is shown by default
        showPresetTab();

        // Must be assigned before the radios below read their starting state from it.
        videoSettings = AppSettings.getInstance();

        this.anVRadio = findViewById(R.id.rbAnV);
        this.videoOnlyRadio = findViewById(R.id.rbVideoOnly);
        this.tvRadio = findViewById(R.id.rbTV);
        this.hdRadio = findViewById(R.id.rbHD);

        this.anVRadio.setChecked(this.videoSettings.isSoundEnabled());
        this.videoOnlyRadio.setChecked(!this.videoSettings.isSoundEnabled());
        // A TV or HD radio is checked only when the ratio is exactly 43 or 169. Any other value
        // leaves both unchecked.
        this.tvRadio.setChecked(this.videoSettings.getRatio() == 43);
        this.hdRadio.setChecked(this.videoSettings.getRatio() == 169);

        // Attached after the starting state is set, so restoring the radios writes nothing to
        // AppSettings or prefs.
        this.anVRadio.setOnCheckedChangeListener(this.videoModeListener);
        this.videoOnlyRadio.setOnCheckedChangeListener(this.videoModeListener);
        this.tvRadio.setOnCheckedChangeListener(this.videoModeListener);
        this.hdRadio.setOnCheckedChangeListener(this.videoModeListener);

        // Create camera controller session
        this.renderSettings = RenderSettings.getInstance();
        // The controller receives preview callbacks through setPreviewListener, render events
        // through setObserver, and surface lifecycle callbacks through the holder.
        this.cameraPresenter = new CameraController(this, this.renderSettings);
        // The activity is notified through onPreviewStarted or onPreviewFailed.
        this.cameraPresenter.setPreviewListener(this);
        this.cameraPreview = findViewById(R.id.my_setting_preview);
        cameraPreview.setObserver(this.cameraPresenter);
        SurfaceHolder holder = this.cameraPreview.getHolder();
        // The controller receives surface created, changed and destroyed events for the preview.
        holder.addCallback(this.cameraPresenter);
        // Push-buffer surfaces were needed for camera preview before Honeycomb. Later platforms
        // ignore this type.
        if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB)
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Fixing previews
        this.previewContainer.post(new Runnable() {
            // Runs after the container has been laid out, so getWidth and getHeight give real
            // sizes instead of 0.
            public void run() {
                previewContainerWidth = previewContainer.getWidth();
                previewContainerHeight = previewContainer.getHeight();

                // The padding dimension doubled, covering both sides, in pixels.
                int basePadding = (int) (getResources().getDimension(R.dimen.padding_cam_preview) * 2);

                // Minus the padding value
                videoHeight = (int) (previewContainerHeight - (getResources().getDimension(R.dimen.padding_cam_preview) * 2));
                // Example: container 1000x600 and padding 20 give basePadding 40. The height
                // becomes 560 and the width 560*4/3 = 746, which fits within 960, so the frame
                // becomes 786x600.
                videoWidth = videoHeight * 4 / 3;

                // Too wide: the width is fitted instead. Example: a 700x600 container gives 746 >
                // 660, so the width becomes 660 and the height 660*3/4 = 495, and the frame
                // becomes 700x535.
                if (videoWidth > previewContainerWidth - basePadding) {
                    videoWidth = (int) (previewContainerWidth - (getResources().getDimension(R.dimen.padding_cam_preview) * 2));
                    videoHeight = videoWidth * 3 / 4;
                }

                // Add the padding value
                previewContainerWidth = videoWidth + basePadding;
                previewContainerHeight = videoHeight + basePadding;
                // The frame's existing params object gets the padded size.
                RelativeLayout.LayoutParams previewFrameParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                previewFrameParams.width = previewContainerWidth;
                previewFrameParams.height = previewContainerHeight;

                // The preview gets exactly the video size, centered in the frame, which leaves the
                // padding visible around it.
                FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(videoWidth, videoHeight);
                previewParams.gravity = Gravity.CENTER;
                cameraPreview.setLayoutParams(previewParams);
            }
        });
    }

    /**
     * One handler for the tab labels, the two back controls and the five preset buttons. Other
     * views fall through to the default and do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvPreset: {
                showPresetTab();
                return;
            }
            case R.id.tvManual: {
                showManualTab();
                return;
            }
            case R.id.tvSetting: {
                showSettingTab();
                return;
            }
            case R.id.tvBack: {
                finish();
                return;
            }
            case R.id.tvBackSetting: {
                finish();
                return;
            }
            case R.id.btn1920: {
                // Presets change the filter object only. The seek bars and check boxes are not
                // moved here.
                vintageFilter.applyPresetWarm();
                return;
            }
            case R.id.btn1930: {
                vintageFilter.applyPresetCool();
                return;
            }
            case R.id.btn1950: {
                vintageFilter.applyPresetFaded();
                return;
            }
            case R.id.btn1960: {
                vintageFilter.applyPresetDefault();
                return;
            }
            case R.id.btn1970: {
                vintageFilter.applyPresetBright();
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Context.getColor(int) exists only from API 23 (M), so older versions go through
     * Resources.getColor.
     */
    private void showPresetTab() {
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            presetTab.setTextColor(getResources().getColor(R.color.white));
            manualTab.setTextColor(getResources().getColor(R.color.color_text_title));
            settingTab.setTextColor(getResources().getColor(R.color.color_text_title));
        } else {
            presetTab.setTextColor(getColor(R.color.white));
            manualTab.setTextColor(getColor(R.color.color_text_title));
            settingTab.setTextColor(getColor(R.color.color_text_title));
        }
        // Preset and manual share child 0, so the switcher only moves when coming from the
        // settings panel.
        if (this.contentSwitcher.getDisplayedChild() != 0) {
            this.contentSwitcher.setDisplayedChild(0);
        }
        // Within child 0, the preset list replaces the parameter panel, and GONE also frees its
        // space.
        this.presetLayout.setVisibility(View.VISIBLE);
        this.paramLayout.setVisibility(View.GONE);
        // INVISIBLE hides these three boxes but keeps their space. The other four effect boxes
        // stay visible on both tabs.
        this.screenCheckBox.setVisibility(View.INVISIBLE);
        this.lightLeakCheckBox.setVisibility(View.INVISIBLE);
        this.edgeleadCheckBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Same color and switcher handling as showPresetTab, but with the manual label highlighted.
     */
    private void showManualTab() {
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            presetTab.setTextColor(getResources().getColor(R.color.color_text_title));
            manualTab.setTextColor(getResources().getColor(R.color.white));
            settingTab.setTextColor(getResources().getColor(R.color.color_text_title));
        } else {
            presetTab.setTextColor(getColor(R.color.color_text_title));
            manualTab.setTextColor(getColor(R.color.white));
            settingTab.setTextColor(getColor(R.color.color_text_title));
        }
        if (this.contentSwitcher.getDisplayedChild() != 0) {
            this.contentSwitcher.setDisplayedChild(0);
        }
        // The preset list is kept INVISIBLE here, unlike GONE for the panel in preset mode, so it
        // still takes up space.
        this.presetLayout.setVisibility(View.INVISIBLE);
        this.paramLayout.setVisibility(View.VISIBLE);
        // Shows the three boxes that the preset tab hides.
        this.screenCheckBox.setVisibility(View.VISIBLE);
        this.lightLeakCheckBox.setVisibility(View.VISIBLE);
        this.edgeleadCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * The settings panel is child 1. The visibility set inside child 0 stays until a preset or
     * manual tab is chosen again.
     */
    private void showSettingTab() {
        if (VERSION.SDK_INT < VERSION_CODES.M) {
            presetTab.setTextColor(getResources().getColor(R.color.color_text_title));
            manualTab.setTextColor(getResources().getColor(R.color.color_text_title));
            settingTab.setTextColor(getResources().getColor(R.color.white));
        } else {
            presetTab.setTextColor(getColor(R.color.color_text_title));
            manualTab.setTextColor(getColor(R.color.color_text_title));
            settingTab.setTextColor(getColor(R.color.white));
        }
        if (this.contentSwitcher.getDisplayedChild() != 1) {
            this.contentSwitcher.setDisplayedChild(1);
        }
    }

    //region Utilities
    private void enableBackButtons() {
        if (this.settingTab != null) {
            this.settingTab.setEnabled(true);
        }
        if (this.backText != null) {
            this.backText.setEnabled(true);
        }
    }

    /**
     * Counterpart of enableBackButtons, called from onResume while the camera is starting.
     */
    private void disableBackButtons() {
        if (this.settingTab != null) {
            this.settingTab.setEnabled(false);
        }
        if (this.backText != null) {
            this.backText.setEnabled(false);
        }
    }

    /**
     * Called by the controller once the preview is running. It hands the controller to the preview
     * view and re-enables the back controls.
     */
    @Override
    public void onPreviewStarted() {
        this.cameraConnected = true;
        this.cameraPreview.setCameraController(this.cameraPresenter);

        enableBackButtons();
    }

    /**
     * Called by the controller when it cannot open the camera. The back controls stay disabled, so
     * the dialog is the way out.
     */
    @Override
    public void onPreviewFailed() {
        this.cameraConnected = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle("Failed");
        builder.setMessage("Fail to connect to camera");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes this activity and every activity below it in the same task, not just
                // this screen.
                SettingActivity.this.finishAffinity();
            }
        });

        builder.show();
    }
    //endregion
}
