/*
 * Abstract base view for drawing inside a 3-pixel inset frame. onSizeChanged stores the size and
 * builds bounds, and onDraw sets up a gray, anti-aliased stroke paint, then clips and shifts the
 * canvas to that inset. Subclasses call super.onDraw first, then draw with the frame's top-left as
 * their origin. The detector field is declared for subclasses but is not set here.
 */
package com.branerel.chorddetector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public abstract class ChordView extends View {
protected Paint paint = new Paint();
protected Resources r = getResources();
protected PitchDetector detector;
protected int width, height;
protected Rect bounds;

protected ChordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

@Override protected void onDraw(Canvas canvas) {
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setColor(r.getColor(android.R.color.darker_gray));
        paint.setStyle(Paint.Style.STROKE);
        canvas.clipRect(bounds);
        canvas.translate(bounds.left, bounds.top);
        }

@SuppressWarnings("SuspiciousNameCombination")
@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // Android sizes a view before it first draws it, so bounds exists by the time onDraw clips
        // to it.
        bounds = new Rect(3, 3, width - 3, height - 3);
        }

}
