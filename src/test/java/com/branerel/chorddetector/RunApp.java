package com.branerel.chorddetector;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.branerel.chordnamefinder.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.locks.LockSupport;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Starts the app under Robolectric, its host here, and plays a 16-bit mono WAV file into it: the
 * microphone is a device, and this is its stand-in. It prints the chord name that the view draws
 * each time that name changes. Run: mvn -B test -Dtest=RunApp -Dwav=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    // The next sample of the file to play; Robolectric asks the provider for a source at each read.
    private double position;

    /** The text that the view draws, or "" if it draws none. */
    static String shownName(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getTextHistoryCount() == 0 ? "" : drawn.getDrawnTextEvent(0).text;
    }

    @Test public void run() throws Exception {
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
        float wavRate = wav.getFormat().getSampleRate();
        ShortBuffer samples = ByteBuffer.wrap(wav.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Copies the file's samples at the recorder's rate, as fast as a microphone gives them.
            @Override public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                int n = 0;
                for (; n < size && (int) position < samples.limit(); n++, position += wavRate / record.getSampleRate())
                    a[offset + n] = samples.get((int) position);
                LockSupport.parkNanos(n * 1_000_000_000L / record.getSampleRate());
                return n;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        ChordView view = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.chord_view);
        String shown = "";
        boolean running;
        do {
            running = view.detector.isRunning();
            shadowOf(Looper.getMainLooper()).idle();
            if (view.isDirty()) {
                String name = shownName(view);
                if (!name.equals(shown)) System.out.println("Chord: " + (name.isEmpty() ? "(none)" : name));
                shown = name;
            }
            LockSupport.parkNanos(5_000_000);
        } while (running);
    }
}
