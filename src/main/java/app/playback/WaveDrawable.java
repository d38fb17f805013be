/*
 * Paints an opaque framed panel: a diagonal gradient fill, side bars, an inset outline, gradient
 * bands with five curved lines at top and bottom, a thin rule and a rounded thumb, all sized in
 * multiples of scale. onBoundsChange must run before draw, because it copies the bounds and builds
 * the three gradients that draw uses. Every step shares one Paint whose style, shader and color
 * are changed in place, so each step sets what the next one relies on. The static highlight
 * helpers are separate from drawing and mark one phrase in a TextView with fixed-color spans.
 */
package app.playback;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public final class WaveDrawable extends Drawable {
    /**
     * drawWave reads one color per line for waves 0 to 4, so this array needs at least five
     * entries.
     */
    public static final int[] WAVE_LINE_COLORS = {
            0x24F5D4A4, 0x38452719, 0x2FDDB389, 0x50583B2C, 0x1FE4C2A1
    };
    /**
     * Paired with the four stops 0, .19, .78 and 1 in onBoundsChange, so its length must stay
     * four.
     */
    public static final int[] GRADIENT_COLORS = {
            0xFFAE8567, 0xFF826047, 0xFF684B39, 0xFF402D24
    };
    public static final int[] BAR_COLORS = {0xFFFFDE91, 0xFFCADEB6, 0xFFDCC9F2};
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path wavePath = new Path();
    /**
     * bounds holds the rect from the last onBoundsChange; thumbRect is refilled on every draw
     * instead of being allocated.
     */
    public final RectF bounds = new RectF(), thumbRect = new RectF();
    /**
     * Multiplier for every size; with scale 2 the side bars are 6 px wide and the top band is 22
     * px tall.
     */
    public final float scale;
    public LinearGradient fillShader, topShader, bottomShader;

    public WaveDrawable(float scale) {this.scale = scale;}

    /**
     * True passes the whole text as the phrase, which is found at index 0; false passes an empty
     * phrase, which clears the current highlight.
     */
    public static void highlightAll(TextView view, boolean highlight) {
        highlightText(view, highlight ? view.getText().toString() : "", false);
    }

    /**
     * Only one highlight exists at a time, because the text is rebuilt from its plain string; a
     * miss or an empty phrase strips the old highlight, and lastIndex picks the last match instead
     * of the first.
     */
    public static void highlightText(TextView view, String phrase, boolean lastIndex) {
        CharSequence text = view.getText();
        String value = text.toString();
        // For "a b a" and phrase "a", lastIndex true gives start 4 and end 5.
        int start = phrase.isEmpty() ? -1 : lastIndex ? value.lastIndexOf(phrase) : value.indexOf(phrase);
        if (start < 0) {
            if (!(text instanceof Spanned)) return;
            for (BackgroundColorSpan span : ((Spanned) text).getSpans(0, value.length(), BackgroundColorSpan.class)) {
                if (span.getBackgroundColor() == 0xFFFFAFCB) {
                    // Setting the plain string drops every span, not only the highlight.
                    view.setText(value);
                    return;
                }
            }
            return;
        }
        int end = start + phrase.length();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // Skip when the same range is already highlighted
            for (BackgroundColorSpan span : spanned.getSpans(start, end, BackgroundColorSpan.class)) {
                if (span.getBackgroundColor() == 0xFFFFAFCB && spanned.getSpanStart(span) == start && spanned.getSpanEnd(span) == end)
                    return;
            }
        }
        SpannableString highlighted = new SpannableString(value);
        highlighted.setSpan(new BackgroundColorSpan(0xFFFFAFCB), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlighted.setSpan(new ForegroundColorSpan(0xFF202925), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(highlighted);
    }

    /**
     * Fills a band with the given gradient, then strokes five curves at 15, 32, 49, 66 and 83
     * percent of its height. It expects paint in FILL style and leaves it in FILL with white.
     */
    public final void drawWave(Canvas canvas, float top, float height, LinearGradient gradient) {
        paint.setShader(gradient);
        canvas.drawRect(bounds.left, top, bounds.right, top + height, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale * .65f);
        float waveWidth = bounds.width();
        for (int wave = 0; wave < 5; wave++) {
            // Wave 4 sits at .15 + 4 × .17 = .83 of the height; even waves bend by +scale and odd
            // waves by -scale.
            float y = top + height * (.15f + wave * .17f), curve = (wave % 2 == 0 ? scale : -scale);
            wavePath.rewind();
            wavePath.moveTo(bounds.left, y);
            // The second control point moves twice as far and in the opposite direction, so each
            // line swings one way and then back.
            wavePath.cubicTo(bounds.left + waveWidth * .33f, y + curve, bounds.left + waveWidth * .6f, y - curve * 2f, bounds.right, y);
            paint.setColor(WAVE_LINE_COLORS[wave]);
            canvas.drawPath(wavePath, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
    }

    @Override public final void draw(Canvas canvas) {
        // Bounds are empty until onBoundsChange runs, and the shaders are still null then.
        if (bounds.isEmpty()) return;
        canvas.save();
        // The clip keeps strokes and curves that overshoot from drawing outside the bounds.
        canvas.clipRect(bounds);
        paint.setShader(fillShader);
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
        paint.setColor(0xFF664632);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + scale * 3f, bounds.bottom, paint);
        canvas.drawRect(bounds.right - scale * 3f, bounds.top, bounds.right, bounds.bottom, paint);
        paint.setColor(0x55454B47);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale);
        // Outline inset 6·scale on the sides, 15·scale at the top and 20·scale at the bottom.
        canvas.drawRect(bounds.left + scale * 6f, bounds.top + scale * 15f, bounds.right - scale * 6f, bounds.bottom - scale * 20f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Band heights 11·scale and 16·scale must match the gradient spans built in
        // onBoundsChange.
        drawWave(canvas, bounds.top, scale * 11f, topShader);
        drawWave(canvas, bounds.bottom - scale * 16f, scale * 16f, bottomShader);
        paint.setColor(0x68776351);
        canvas.drawRect(bounds.left, bounds.bottom - scale * 7f, bounds.right, bounds.bottom - scale * 6f, paint);
        paint.setColor(0xFFECE4D0);
        float thumbX = bounds.left + scale * 21f;
        // The thumb is 18·scale wide and 4·scale tall, 21·scale from the left edge, between
        // bottom−12·scale and bottom−8·scale.
        thumbRect.set(thumbX, bounds.bottom - scale * 12f, thumbX + scale * 18f, bounds.bottom - scale * 8f);
        canvas.drawRoundRect(thumbRect, scale * 2f, scale * 2f, paint);
        canvas.restore();
    }

    @Override public final void onBoundsChange(Rect value) {
        bounds.set(value);
        fillShader = new LinearGradient(value.left, value.top, value.right, value.bottom, 0xFF26373A, 0xFF182326, Shader.TileMode.CLAMP);
        // The vertical gradients use x = 0 at both ends because only y changes, and their y range
        // equals the band that drawWave fills.
        topShader = new LinearGradient(0, value.top, 0, value.top + scale * 11f, GRADIENT_COLORS, new float[]{0, .19f, .78f, 1}, Shader.TileMode.CLAMP);
        bottomShader = new LinearGradient(0, value.bottom - scale * 16f, 0, value.bottom, GRADIENT_COLORS, new float[]{0, .19f, .78f, 1}, Shader.TileMode.CLAMP);
    }

    /**
     * Reports OPAQUE and ignores alpha and color filters, so the host cannot make it translucent.
     */
    @Override public final int getOpacity() {return PixelFormat.OPAQUE;}
    @Override public final void setAlpha(int value) {}
    @Override public final void setColorFilter(ColorFilter value) {}
}
