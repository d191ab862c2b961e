/*
 * Runs MainActivity under Robolectric to check the permission paths and the chord name drawn for
 * synthetic audio. It also checks how the detector reacts to read errors, to pausing, and to
 * recorders that cannot be sized or built. Audio comes from ShadowAudioRecord sources, and the two
 * nested shadow classes replace AudioRecord's native calls for the tests that name them in
 * @Config. Each test opens the activity through open(), and the @After hook stops the detector so
 * recording does not outlive the test.
 */
package com.branerel.chorddetector;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.branerel.chordnamefinder.R;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    /**
     * This is volatile because the audio source reads it on whichever thread calls read, while the
     * test thread flips it.
     */
    private volatile boolean sounding;

    private MainActivity open(boolean granted) {
        // Granting before setup makes onCreate find the permission held and listen at once.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static ChordView view(MainActivity activity) {
        return activity.findViewById(R.id.chord_view);
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 20 seconds, idling the main looper each round so posted redraws and
        // dialogs run, and fails with "timed out" after that.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @After public void stopListening() {
        if (controller != null) view(controller.get()).detector.stop();
    }

    @Test public void grantedOpensTheChordViewAndListens() {
        MainActivity activity = open(true);
        assertTrue(view(activity) instanceof ChordNameView);
        assertTrue(view(activity).detector.isRunning());
    }

    @Test public void notGrantedAsksAndListensOnceGranted() {
        MainActivity activity = open(false);
        // The permission is requested with code 2, and nothing listens until it is granted.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(view(activity).detector.isRunning());
        // A denial leaves the detector stopped; only the later grant starts it.
        activity.onRequestPermissionsResult(2, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(view(activity).detector.isRunning());
        activity.onRequestPermissionsResult(2, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(view(activity).detector.isRunning());
    }

    @Test public void afterADenialTheRationaleShowsAndGrantAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        MainActivity activity = open(false);
        assertEquals(activity.getString(R.string.runtime_permission_record_audio_msg), dialogMessage());
        // While the rationale dialog is up, no permission has been requested yet; pressing its
        // positive button makes the request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void aChordShowsItsNameAndSilenceClearsIt() {
        double[] cMajor = {261.63, 329.63, 392.00};
        sounding = true;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t;
            @Override public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    double s = 0;
                    // Sums the three C major tones, treating t as a sample count at 44100 Hz; at
                    // 6000 per tone the sum stays within ±18000, inside the short range.
                    if (sounding) for (double f : cMajor) s += Math.sin(2 * Math.PI * f * t / 44100);
                    a[offset + i] = (short) (6000 * s);
                }
                return size;
            }
        });
        ChordView view = view(open(true));
        // Waits for a redraw that names C, then silences the source and waits for a redraw that
        // draws no name.
        await(() -> view.isDirty() && RunApp.shownName(view).equals("C"));
        sounding = false;
        await(() -> view.isDirty() && RunApp.shownName(view).isEmpty());
    }

    @Test public void aReadErrorStopsListening() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                // Every read fails, and the detector is expected to stop on its own.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        ChordView view = view(open(true));
        await(() -> !view.detector.isRunning());
    }

    @Test public void pausingStopsListeningAndResumingRestarts() {
        MainActivity activity = open(true);
        // Pausing stops a running detector, and resuming restarts it because it was running when
        // paused.
        controller.pause();
        assertFalse(view(activity).detector.isRunning());
        controller.resume();
        assertTrue(view(activity).detector.isRunning());
    }

    @Implements(AudioRecord.class)
    public static class NoBufferSize {
        @Implementation protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A minimum buffer size of 0 is expected to bring up the buffer error dialog.
            return 0;
        }
    }

    @Test @Config(shadows = NoBufferSize.class) public void noBufferSizeShowsTheBufferError() {
        MainActivity activity = open(true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.error_buffer), dialogMessage());
    }

    @Implements(AudioRecord.class)
    public static class NoRecorder {
        @Implementation protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A positive size lets the buffer check pass, so the failing setup below is what the
            // test reaches.
            return 4096;
        }

        @Implementation protected int native_setup(Object a, Object attributes, int[] rate, int channelMask, int channelIndexMask,
                int format, int buffer, int[] session, Parcel source, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            // A failing setup result leaves the recorder uninitialised, which the test expects to
            // show the init error.
            return -1;
        }
    }

    @Test @Config(shadows = NoRecorder.class) public void aRecorderThatFailsShowsTheInitError() {
        MainActivity activity = open(true);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.error_init), dialogMessage());
    }
}
