/*
 * Wires the chord view to a PitchDetector and starts listening once the record permission is held.
 * It stops the detector on pause and restarts it on resume only if it was running, and each chord
 * change redraws the view.
 */
package com.branerel.chorddetector;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.branerel.chordnamefinder.R;

public class MainActivity extends Activity implements ChordListener {
    private PitchDetector detector;
    private ChordView chordView;
    // Whether the detector was running when the activity paused, so resuming starts it again.
    private boolean resume;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        chordView = findViewById(R.id.chord_view);
        detector = new PitchDetector(this, this);
        chordView.detector = detector;
        if (PermissionHelper.requestRecordPermission(this)) listen();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 is the one the record request uses; a denial or an empty result leaves
        // the detector stopped.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) listen();
    }

    @Override protected void onResume() {
        super.onResume();
        if (resume) listen();
    }

    @Override protected void onPause() {
        super.onPause();
        // This is read before stop(), which makes isRunning false.
        resume = detector.isRunning();
        detector.stop();
    }

    private void listen() {
        if (!detector.isRunning()) detector.start();
    }

    @Override public void onChordChanged() {
        // postInvalidate may be called from any thread, unlike invalidate.
        chordView.postInvalidate();
    }
}
