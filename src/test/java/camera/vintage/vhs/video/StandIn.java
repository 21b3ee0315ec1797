/*
 * Runs a server in a child JVM by launching StandInServer.java from source on port 18089, and
 * returns once the port accepts a connection. stop() kills that process and waits for it to exit.
 * awaitConfigFetch() lines Robolectric's main looper up with the AsyncTask serial queue. The
 * process is held in one static field, so start and stop must be called in pairs, one server at a
 * time.
 */
package camera.vintage.vhs.video;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs stubs/server/StandInServer.java on 18089, where the test JVM's http proxy setting points. */
final class StandIn {
    private static Process server;

    static void start() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StandInServer.java", "18089").directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Polls every 100 ms for up to 20 s. The first connection that succeeds returns, and the
        // try block closes its socket. Past the deadline, the process is stopped and the last
        // IOException is rethrown.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 18089)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    stop();
                    throw e;
                }
            }
        }
    }

    static void stop() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Lets StartActivity's 200 ms timer fire, waits until its config fetch has answered, idles. */
    static void awaitConfigFetch() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this countdown runs only
        // after every task queued before it. await gives up silently after 20 s, and the final
        // idle then delivers any results that were posted back.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
