package com.renvoro.alarm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The live preview strip of the barrage card: a {@link BarrageRenderView} that runs on its own
 * while it is attached and shown.
 */
public class BarragePreviewView extends BarrageRenderView {

    public BarragePreviewView(Context context) { super(context); }
    public BarragePreviewView(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarragePreviewView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    public void setConfig(BarrageView.BarrageConfig config) {
        super.setConfig(config);
        // The card preview never holds the screen on; that belongs to the full screen.
        setKeepScreenOn(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isShown()) start();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (!isAttachedToWindow()) return;
        if (isShown()) {
            start();
        } else {
            stop();
        }
        setKeepScreenOn(false);
    }

    @Override
    public void start() {
        super.start();
        setKeepScreenOn(false);
    }
}
