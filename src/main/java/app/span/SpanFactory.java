package app.span;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** Makes the drawing objects that each span keeps and reuses on every draw. */
public final class SpanFactory {
    private SpanFactory() {
    }

    public static Rect newRect() {
        return new Rect();
    }

    public static RectF newRectF() {
        return new RectF();
    }

    public static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }
}
