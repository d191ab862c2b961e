/*
 * Callback that PitchDetector calls from its audio thread whenever readings change.
 */
package com.branerel.chorddetector;

public interface ChordListener {
    void onChordChanged();
}
