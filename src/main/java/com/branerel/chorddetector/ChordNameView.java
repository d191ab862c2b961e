/*
 * Turns the detector's peaks into a slot array, asks ChordNames for its name and draws that name
 * centred, with the text sized to the view.
 */
package com.branerel.chorddetector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Draws the name of the chord that the detector's peaks spell, centred in large type.
 */
public class ChordNameView extends ChordView {
    public ChordNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean[] notes = new boolean[24];
        // Only the first peakCount peaks count, and taking each note index modulo 24 keeps every
        // note inside the array.
        for (int i = 0; i < detector.peakCount; i++) notes[detector.peaks.noteIndices[i] % 24] = true;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // A 400-pixel-tall view gets 100-pixel text with its baseline at y 200.
        paint.setTextSize(bounds.height() / 4f);
        canvas.drawText(ChordNames.detectName(notes), bounds.width() / 2f, bounds.height() / 2f, paint);
    }
}
