package camera.vintage.vhs.video.encoder;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One encoder writing one track of a VideoRecorder. A subclass makes its codec in prepare, feeds it
 * on its own thread and calls finish exactly once when done, normally or after an error. Listener
 * calls are always delivered on the main thread.
 */
public abstract class Recorder {

    public interface Listener {
        void onStarted(Recorder recorder);
        void onStopped(Recorder recorder);
        void onFailed();
    }

    private static final String TAG = "Recorder";
    static final long TIMEOUT_US = 10000;
    // Empty polls of TIMEOUT_US, about 1 s, to wait for the end of stream; some codecs never send it.
    static final int END_OF_STREAM_TRIES = 100;
    static final int STARTED = 0, STOPPED = 1, FAILED = 2;

    final VideoRecorder recorder;
    MediaCodec codec;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int track = -1;
    volatile boolean done;

    Recorder(VideoRecorder recorder, Listener listener) {
        this.recorder = recorder;
        this.listener = listener;
        recorder.addEncoder(this);
    }

    // Makes and configures the codec; after an exception the recorder calls finish to free it.
    abstract void prepare() throws IOException;

    abstract void start();

    // Asks the encoder to end its stream; it finishes on its own thread. Does nothing once finished.
    abstract void stop();

    // Frees what the subclass made besides the codec: its thread, EGL or microphone.
    abstract void release();

    /**
     * Hands the codec's output to the muxer until none is left. With endOfStream it waits for the
     * end-of-stream buffer instead, giving up after END_OF_STREAM_TRIES empty polls in a row.
     */
    void drain(boolean endOfStream) {
        int emptyPolls = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyPolls >= END_OF_STREAM_TRIES) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track < 0) track = recorder.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                emptyPolls = 0;
                // Codec config data already travels in the track's format.
                if (info.size > 0 && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer data = outputBuffer(index);
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    recorder.writeSample(track, data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    // Ends the encoder once: frees it, then tells the recorder and the listener. A null error is a
    // normal stop; otherwise the whole recording is stopped, and onFailed comes before onStopped.
    final void finish(Exception error) {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        if (error != null) Log.e(TAG, getClass().getSimpleName() + " failed", error);
        try {
            release();
            // release is allowed in any codec state, so no stop first.
            if (codec != null) codec.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "release failed", e);
        }
        if (error != null && recorder.fail()) {
            post(FAILED);
            recorder.stop();
        }
        recorder.encoderStopped();
        post(STOPPED);
    }

    @SuppressWarnings("deprecation")
    private ByteBuffer outputBuffer(int index) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer(index) : codec.getOutputBuffers()[index];
    }

    // Listener calls go to the main thread, since the listener touches views.
    void post(final int event) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event == STARTED) listener.onStarted(Recorder.this);
                else if (event == STOPPED) listener.onStopped(Recorder.this);
                else listener.onFailed();
            }
        });
    }
}
