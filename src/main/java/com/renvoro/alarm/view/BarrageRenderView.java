package com.renvoro.alarm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Draws a {@link BarrageView.BarrageConfig}: its text on its background colour, scrolled left,
 * right, back and forth or held still at its speed, with its size, letter spacing, stroke,
 * transparency, mirroring and effect (1 gradient, 2 neon glow, 3 beat). The text size is a share
 * of the view's height (fontSize / 100), so the card preview and the full screen look alike.
 * Scrolling runs between {@link #start()} and {@link #stop()}.
 */
public class BarrageRenderView extends View {

    public static final int DIRECTION_FIXED = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_RECIPROCAL = 3;

    public static final int EFFECT_GRADIENT = 1;
    public static final int EFFECT_NEON = 2;
    public static final int EFFECT_BEAT = 3;

    public static final int MIRROR_HORIZONTAL = 1;
    public static final int MIRROR_VERTICAL = 2;

    private final BarrageView.BarrageConfig config = new BarrageView.BarrageConfig();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean running = false;
    /** Left edge of the text, in px from the view's left edge. NaN until placed. */
    private float textX = Float.NaN;
    /** Direction of travel in reciprocal mode: -1 left, +1 right. */
    private int bounceSign = -1;
    /** Set when a single-play pass has ended; the text is then no longer drawn. */
    private boolean passDone = false;
    private long lastFrameMs = 0L;
    private final long startMs = AnimationUtils.currentAnimationTimeMillis();

    public BarrageRenderView(Context context) { super(context); init(); }
    public BarrageRenderView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public BarrageRenderView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        textPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Takes a copy of the config, so later edits of the caller's object show only when it is set
     * again. A new text, direction or size restarts the pass; other changes keep the position.
     */
    public void setConfig(BarrageView.BarrageConfig newConfig) {
        if (newConfig == null) newConfig = new BarrageView.BarrageConfig();
        boolean restart = !safeEquals(config.text, newConfig.text)
                || config.scrollDirection != newConfig.scrollDirection
                || config.fontSize != newConfig.fontSize
                || config.letterSpacing != newConfig.letterSpacing
                || config.singlePlay != newConfig.singlePlay;
        config.copyFrom(newConfig);
        if (config.text == null) config.text = "";
        if (restart) {
            textX = Float.NaN;
            passDone = false;
            bounceSign = -1;
            if (running) lastFrameMs = AnimationUtils.currentAnimationTimeMillis();
        }
        setKeepScreenOn(config.screenAlwaysOn && running);
        invalidate();
    }

    public void start() {
        if (running) return;
        running = true;
        lastFrameMs = AnimationUtils.currentAnimationTimeMillis();
        setKeepScreenOn(config.screenAlwaysOn);
        postInvalidateOnAnimation();
    }

    public void stop() {
        running = false;
        lastFrameMs = 0L;
        setKeepScreenOn(false);
    }

    public boolean isRunning() {
        return running;
    }

    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the layout, the strip is as wide as offered and 96 dp high.
        int preferredHeight = (int) (96 * getResources().getDisplayMetrics().density);
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            w = MeasureSpec.getSize(widthMeasureSpec);
        }
        int h = resolveSize(preferredHeight, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size sets the text size, so the pass starts over.
        textX = Float.NaN;
        passDone = false;
    }

    private float textSizePx() {
        return getHeight() * Math.max(config.fontSize, 1f) / 100f;
    }

    /** Scroll speed in px per second: speed 1.0 moves the text its own height each second. */
    private float pixelsPerSecond(float textSize) {
        return config.speed * textSize * 1.2f;
    }

    private void placeAtStart(float textWidth) {
        int w = getWidth();
        switch (config.scrollDirection) {
            case DIRECTION_LEFT:
                textX = w;
                break;
            case DIRECTION_RIGHT:
                textX = -textWidth;
                break;
            case DIRECTION_RECIPROCAL:
                textX = Math.max(0f, w - textWidth);
                bounceSign = -1;
                break;
            default:
                textX = (w - textWidth) / 2f;
                break;
        }
    }

    private void advance(float textWidth, float dx) {
        int w = getWidth();
        // A pass is the text crossing the view; the distance wraps round however long the step
        // was, so the position only depends on the running time.
        float cycle = w + textWidth;
        switch (config.scrollDirection) {
            case DIRECTION_LEFT:
                textX -= dx;
                if (textX < -textWidth) {
                    if (config.singlePlay) passDone = true;
                    else textX = w - ((-textWidth - textX) % cycle);
                }
                break;
            case DIRECTION_RIGHT:
                textX += dx;
                if (textX > w) {
                    if (config.singlePlay) passDone = true;
                    else textX = -textWidth + ((textX - w) % cycle);
                }
                break;
            case DIRECTION_RECIPROCAL: {
                // The text travels between the two edges: inside the view when it fits, otherwise
                // far enough for each end to show. u runs over one round trip: leftwards from max,
                // then back rightwards.
                float min = Math.min(0f, w - textWidth);
                float max = Math.max(0f, w - textWidth);
                float span = max - min;
                if (span <= 0f) {
                    textX = min;
                    break;
                }
                float u = bounceSign < 0 ? (max - textX) : span + (textX - min);
                u += dx;
                if (u >= 2 * span && config.singlePlay) {
                    textX = max;
                    bounceSign = -1;
                    passDone = true;
                    break;
                }
                u %= 2 * span;
                if (u < span) {
                    textX = max - u;
                    bounceSign = -1;
                } else {
                    textX = min + (u - span);
                    bounceSign = 1;
                }
                break;
            }
            default:
                textX = (w - textWidth) / 2f;
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(config.backgroundColor);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        long now = AnimationUtils.currentAnimationTimeMillis();
        float baseSize = textSizePx();
        float size = baseSize;
        if (config.effectType == EFFECT_BEAT && config.beatSpeed > 0) {
            // One beat every beatSpeed ms: the text swells by up to 15 % and back.
            double phase = Math.PI * ((now - startMs) % config.beatSpeed) / config.beatSpeed;
            size = baseSize * (1f + 0.15f * (float) Math.sin(phase));
        }
        String text = config.text == null ? "" : config.text;
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(config.letterSpacing);
        float textWidth = textPaint.measureText(text);
        // Positions follow the unscaled width, so a beat does not jolt the scrolling.
        textPaint.setTextSize(baseSize);
        float baseWidth = textPaint.measureText(text);
        textPaint.setTextSize(size);

        if (Float.isNaN(textX)) placeAtStart(baseWidth);
        if (running && lastFrameMs != 0L && !passDone && now > lastFrameMs) {
            advance(baseWidth, pixelsPerSecond(baseSize) * (now - lastFrameMs) / 1000f);
        }
        if (running) lastFrameMs = now;

        if (!passDone && !text.isEmpty()) {
            int alpha = Math.max(0, Math.min(255, config.textAlpha));
            textPaint.setShader(null);
            textPaint.clearShadowLayer();
            textPaint.setColor(config.textColor);
            float x = textX - (textWidth - baseWidth) / 2f;
            if (config.effectType == EFFECT_GRADIENT) {
                textPaint.setShader(new LinearGradient(x, 0, x + Math.max(textWidth, 1f), 0,
                        config.gradientStartColor, config.gradientEndColor, Shader.TileMode.CLAMP));
            } else if (config.effectType == EFFECT_NEON && config.neonIntensity > 0) {
                textPaint.setShadowLayer(config.neonIntensity, 0, 0, config.textColor);
            }
            textPaint.setAlpha(alpha);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline = h / 2f - (fm.ascent + fm.descent) / 2f;

            canvas.save();
            if (config.mirrorType == MIRROR_HORIZONTAL) {
                canvas.scale(-1f, 1f, w / 2f, h / 2f);
            } else if (config.mirrorType == MIRROR_VERTICAL) {
                canvas.scale(1f, -1f, w / 2f, h / 2f);
            }
            if (config.strokeWidth > 0f) {
                // The outline is black behind light text and white behind dark text.
                strokePaint.set(textPaint);
                strokePaint.setShader(null);
                strokePaint.clearShadowLayer();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(config.strokeWidth);
                int c = config.textColor;
                double luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                strokePaint.setColor(luminance > 128 ? Color.BLACK : Color.WHITE);
                strokePaint.setAlpha(alpha);
                canvas.drawText(text, x, baseline, strokePaint);
            }
            canvas.drawText(text, x, baseline, textPaint);
            canvas.restore();
        }

        boolean animating = config.scrollDirection != DIRECTION_FIXED || config.effectType == EFFECT_BEAT;
        if (running && !passDone && animating) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Nothing is scheduled while detached; start() is needed again after re-attaching.
        stop();
        super.onDetachedFromWindow();
    }
}
