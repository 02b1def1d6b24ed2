/*
 * Exercises the media download path from end to end. A workout loaded through the repository
 * supplies its movements' media URLs, and each cached file is deleted so that the download must
 * really happen. A MediaFileUtils downloader is then given the URLs and a listener. The listener
 * writes into atomics that the test thread polls, because completion arrives asynchronously. After
 * completion, the announced total must equal both the last progress value and the summed lengths
 * of the cached files, and a second downloader over the same URLs must find nothing missing.
 */
package com.telvavo.workoutwoman.weightloss.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvavo.workoutwoman.weightloss.DataTestSupport;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.Movement;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A workout's movement media downloaded into the media cache the way the workout screen does it,
 * against the server replacement (started as .ci/run does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaFileUtilsTest {

    @Before
    public void setUp() {
        DataTestSupport.init();
    }

    @Test
    public void movementMediaIsSizedThenDownloadedWithProgress() throws Exception {
        AtomicReference<Workout> workout = new AtomicReference<>();
        // The callback may run off the test thread, so the result passes through an
        // AtomicReference; its success flag is ignored and the wait below ends only once data is
        // non-null.
        TrainingRepository.getInstance().loadWorkout("w3", (success, data) -> workout.set(data));
        DataTestSupport.waitFor(() -> workout.get() != null);

        MediaFileUtils downloader = new MediaFileUtils();
        Set<String> urls = new HashSet<>();
        for (Movement movement : workout.get().getMovementList()) {
            // Deleting each cache file first makes hasMissingFiles true and makes the downloaded
            // sizes measurable; the set drops duplicate URLs, so the size sum below counts each
            // file once.
            MediaFileUtils.cacheFileFor(movement.getMediaUrl()).delete();
            downloader.addUrl(movement.getMediaUrl());
            urls.add(movement.getMediaUrl());
        }
        // Atomics let listener callbacks made on another thread publish values that the test reads
        // after waitFor returns.
        AtomicLong total = new AtomicLong();
        AtomicLong progress = new AtomicLong();
        AtomicBoolean complete = new AtomicBoolean();
        downloader.setListener(new MediaFileUtils.DownloadListener() {
            @Override
            public void onComplete() {
                complete.set(true);
            }

            @Override
            public void onTotalSize(long totalBytes) {
                total.set(totalBytes);
            }

            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                // Only the latest value is kept, so the later check sees the final running count
                // rather than a sum of reports.
                progress.set(downloadedBytes);
            }

            @Override
            public void onError() {
            }
        });
        // This is true here because every cache file was just deleted; checkAndDownload then sizes
        // and fetches them, reporting through the listener.
        assertTrue(downloader.hasMissingFiles());
        downloader.checkAndDownload();
        DataTestSupport.waitFor(complete::get);

        assertTrue(total.get() > 0);
        // The last progress report must reach the announced total; for example, files of 1000 and
        // 3000 bytes give a total of 4000 and a final progress of 4000.
        assertEquals(total.get(), progress.get());
        long sizes = 0;
        for (String url : urls) {
            sizes += MediaFileUtils.cacheFileFor(url).length();
        }
        assertEquals(total.get(), sizes);
        downloader.release();

        // The next visit of the workout checks its urls with a new downloader.
        MediaFileUtils next = new MediaFileUtils();
        for (String url : urls) {
            next.addUrl(url);
        }
        // The fresh instance shares no state with the first, so false here can only come from the
        // files now on disk.
        assertFalse(next.hasMissingFiles());
        next.release();
    }
}
