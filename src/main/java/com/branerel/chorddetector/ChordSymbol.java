package com.branerel.chorddetector;

/**
 * root 0–11 indexes NOTE_NAMES. quality indexes QUALITY_NAMES in findChord's numbering.
 */
public class ChordSymbol {
    public int root;    // note index of the chord root
    public int quality; // index into the quality names
    public ChordSymbol(int r, int q){
        this.root=r;
        this.quality=q;
    }
}
