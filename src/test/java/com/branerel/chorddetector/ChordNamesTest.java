/*
 * Checks ChordNames against hand-built slot arrays: named chords, an unnamed pair of notes, and
 * the templates that buildTemplate returns.
 */
package com.branerel.chorddetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChordNamesTest {
    /**
     * Builds a 24-slot array with only the given slots set.
     */
    private static boolean[] notes(int... slots) {
        boolean[] n = new boolean[24];
        for (int s : slots) n[s] = true;
        return n;
    }

    @Test public void namesNoteSets() {
        assertEquals("C", ChordNames.detectName(notes(0, 4, 7)));
        assertEquals("Am", ChordNames.detectName(notes(9, 12, 16)));
        assertEquals("C7", ChordNames.detectName(notes(0, 4, 7, 10)));
        assertEquals("Cm7", ChordNames.detectName(notes(0, 3, 7, 10)));
        assertEquals("CM7", ChordNames.detectName(notes(0, 4, 7, 11)));
        // Slots 0, 4, 7 and 9 are expected to be named Am7, not a C chord.
        assertEquals("Am7", ChordNames.detectName(notes(0, 4, 7, 9)));
        // Two adjacent slots match no chord, so the name is empty.
        assertEquals("", ChordNames.detectName(notes(0, 1)));
    }

    @Test public void buildTemplateMarksOnlyTheChordNotes() {
        assertArrayEquals(notes(12, 16, 19, 23), ChordNames.buildTemplate(11, 12));
        assertArrayEquals(notes(0, 3, 7), ChordNames.buildTemplate(1, 0));
    }
}
