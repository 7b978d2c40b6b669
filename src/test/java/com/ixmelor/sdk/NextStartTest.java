/*
 * Drives UnityAPI.initialize against the backend process that Backend starts, reading what the SDK
 * sent from the lines the backend prints. Failed starts and a config that fails to parse each
 * leave a record in a cache file, and awaitStored polls those files so each step waits for the
 * write before the next failure. The last, successful start is then checked through the metrics
 * lines the backend prints.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmelor.externals.UnityAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts that fail leave the SDK off and store why; the next start uploads what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class NextStartTest {

    /**
     * Waits for the callback given to initialize and fails after 60 s; the callback also fires
     * when a start fails, as the first two starts below show.
     */
    private static void start(Application application, String key) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        UnityAPI.initialize(application, key, done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /**
     * Tries up to 100 times with 100 ms between, about 10 s, reading the file's first serialized
     * object as a List and returning once its size equals count. An IOException, as when the file
     * is read mid-write, only leads to another try.
     */
    static void awaitStored(File file, int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    if (((List<?>) in.readObject()).size() == count) {
                        return;
                    }
                } catch (java.io.IOException beingWritten) {
                    // read again
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(file + " never held " + count + " metrics");
    }

    @Test
    public void failedStartsAreStoredAndUploadedAtTheNextStart() throws Exception {
        Backend backend = new Backend();
        Application application = RuntimeEnvironment.getApplication();

        // With a null application the callback still fires but the SDK stays uninitialized.
        start(null, "demo-key");
        assertFalse(UnityAPI.initialized());

        // A key the backend does not know makes it print a config refused line, and that failure
        // becomes the first record in the init file.
        start(application, "unknown-key");
        assertFalse(UnityAPI.initialized());
        assertFalse(UnityAPI.accelerated());
        backend.await("config refused", "");
        File initFailures = new File(application.getCacheDir(), "com.ixmelor.NMInitMetricsFile.ser");
        // the refused start is written before the next failure
        awaitStored(initFailures, 1);

        // Constructing a config that lacks the required keys is enough to store a second init
        // failure and one exception record, without any start.
        IxmelorConfig unreadable = new IxmelorConfig(new JSONObject("{\"IsProxyEnabled\": true}"));
        assertFalse(unreadable.parsed);
        awaitStored(initFailures, 2);
        awaitStored(new File(application.getCacheDir(), "com.ixmelor.NMExceptionsFile.ser"), 1);

        // The successful start uploads what was stored: the metrics line holding init_exception
        // lists both failures in the order they happened, and the line with st 1 names
        // IxmelorConfig as the class. substring(8) drops the eight-character prefix "metrics ".
        start(application, "demo-key");
        assertTrue(UnityAPI.initialized());
        JSONObject uploaded = new JSONObject(backend.await("metrics ", "init_exception").substring(8));
        assertEquals(4, uploaded.getInt("st"));
        assertEquals(InitMetricsStore.InitError.API_FETCH_FAILURE.code,
                uploaded.getJSONArray("init_exception").getJSONObject(0).getInt("t"));
        assertEquals(InitMetricsStore.InitError.INVALID_CONFIGURATION.code,
                uploaded.getJSONArray("init_exception").getJSONObject(1).getInt("t"));
        JSONObject exception = new JSONObject(backend.await("metrics ", "\"st\":1").substring(8));
        assertEquals(IxmelorConfig.class.getName(), exception.getString("class"));
    }
}
