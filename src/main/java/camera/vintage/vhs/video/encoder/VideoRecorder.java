package camera.vintage.vhs.video.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes the tracks of its encoders into one MPEG-4 file. The muxer starts once every encoder has
 * added its track, and is stopped and released once every encoder has finished.
 */
public class VideoRecorder {

    private static final String TAG = "VideoRecorder";

    private final String path;
    private final MediaMuxer muxer;
    private final List<Recorder> encoders = new CopyOnWriteArrayList<>();
    private int trackCount, finishedCount;
    private boolean muxing;
    private volatile boolean failed;

    public VideoRecorder(String path) throws IOException {
        this.path = path;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getPath() {
        return path;
    }

    // A codec that cannot be created is thrown, after stopping all; other errors become onFailed.
    public void prepare() throws IOException {
        for (Recorder encoder : encoders) {
            try {
                encoder.prepare();
            } catch (IOException e) {
                stop();
                throw e;
            } catch (RuntimeException e) {
                encoder.finish(e);
                return;
            }
        }
    }

    public void start() {
        for (Recorder encoder : encoders) {
            if (failed) return;
            try {
                encoder.start();
            } catch (RuntimeException e) {
                encoder.finish(e);
            }
        }
    }

    public void stop() {
        for (Recorder encoder : encoders) encoder.stop();
    }

    void addEncoder(Recorder encoder) {
        encoders.add(encoder);
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++trackCount == encoders.size()) {
            muxer.start();
            muxing = true;
        }
        return track;
    }

    // Samples that come before the muxer has started are dropped.
    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxing) muxer.writeSampleData(track, data, info);
    }

    synchronized void encoderStopped() {
        if (++finishedCount < encoders.size()) return;
        try {
            // A muxer that never started is only released; stop also throws when nothing was written.
            if (muxing) muxer.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "muxer stop failed", e);
        }
        try {
            muxer.release();
        } catch (IllegalStateException e) {
            Log.w(TAG, "muxer release failed", e);
        }
    }

    // True only for the first failure, so the listener hears onFailed once.
    synchronized boolean fail() {
        if (failed) return false;
        failed = true;
        return true;
    }
}
