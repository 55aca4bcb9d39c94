/*
 * start builds four ViewPoints from the view's current size and animates between them with
 * ViewPathEvaluator. Each update stores the evaluated point and invalidates the view, and onDraw
 * paints a white dot there. start must run after layout, because a zero width and height put every
 * point at the origin. When the animation ends, the hosting activity opens ProductActivity and
 * finishes.
 */
package com.vellenia.neckmassager.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellenia.neckmassager.activity.ProductActivity;

/**
 * Start screen animation: a dot runs a path of a line, a quadratic and a cubic curve. At its end
 * the product screen opens and the start screen closes.
 */
public class LauncherView extends View {
    private Paint paint;
    private ViewPoint point;

    public LauncherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    public void start() {
        // Points are fractions of the size; for a 1000 by 2000 view the path starts at (100, 1000)
        // and runs a line to (300, 1000).
        float w = getWidth(), h = getHeight();
        ViewPoint start = new ViewPoint(w * 0.1f, h * 0.5f);
        ViewPoint line = new ViewPoint(w * 0.3f, h * 0.5f);
        // The operation codes follow ViewPoint: 1 is a line, 2 a quadratic curve and 3 a cubic
        // curve, each drawn from the previous point.
        line.operation = 1;
        ViewPoint quad = new ViewPoint(w * 0.45f, h * 0.3f);
        quad.x1 = w * 0.6f;
        quad.y1 = h * 0.5f;
        quad.operation = 2;
        ViewPoint cubic = new ViewPoint(w * 0.7f, h * 0.7f);
        cubic.x1 = w * 0.8f;
        cubic.y1 = h * 0.3f;
        cubic.x2 = w * 0.9f;
        cubic.y2 = h * 0.5f;
        cubic.operation = 3;
        ValueAnimator animator = ValueAnimator.ofObject(new ViewPathEvaluator(), start, line, quad, cubic);
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                point = (ViewPoint) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view's context must be an Activity, or this cast throws when the animation
                // ends.
                Activity activity = (Activity) getContext();
                activity.startActivity(new Intent(activity, ProductActivity.class));
                activity.finish();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (point != null) {
            // The radius follows the width: a 900-pixel-wide view draws a dot of radius 34.
            canvas.drawCircle(point.x, point.y, getWidth() / 30f + 4, paint);
        }
    }
}
