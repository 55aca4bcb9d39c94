/*
 * Draws six mode buttons as filled circles spaced evenly on a ring around the view's centre, each
 * with an icon above a text label, and reports the tapped button to a listener. Nothing is drawn
 * until set becomes true, which happens in setViewSize, setSelectView or on a touch. setViewSize
 * reads getWidth and getHeight, so it needs to run after layout to give the ring and buttons a
 * size. A press that hits a button stores its index in select and sets down, which adds a
 * translucent halo; the following release clears down and hands select to the listener.
 */
package com.vellenia.neckmassager.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.neckmassager.R;

import java.util.ArrayList;
import java.util.List;

public class ModeSelectView extends View {
    private Context context;
    private Paint paint;
    private int radius;
    /**
     * Index 0 to 5 of the highlighted button, written by setSelectView and by a successful hit in
     * getViewTouchIndex.
     */
    private int select;
    private boolean set = false;
    private Paint imagePaint;
    private int modeRadius;
    private int viewWidth;
    private int viewHeight;
    /**
     * True only between an ACTION_DOWN that hit a button and the next ACTION_UP; onDraw reads it
     * to add the halo ring.
     */
    private boolean down = false;

    public interface OnModeViewSelectListener {
        void onModeViewSelectListener(int select);
    }

    private OnModeViewSelectListener listener;

    /**
     * Parallel to resourceTextId by button position; the loops read indexes 0 to 5, so both arrays
     * need at least six entries.
     */
    int[] resourceId = {R.mipmap.synthesize, R.mipmap.tuina, R.mipmap.beat, R.mipmap.zhenjiu, R.mipmap.guasha, R.mipmap.rounie};
    int[] resourceTextId = {R.string.synthesize, R.string.tuina, R.string.beat, R.string.zhenjiu, R.string.guasha, R.string.rounie};
    private Paint textPaint;
    private Rect rect;
    List<String> modeTexts;
    private Paint backPaint;
    /**
     * Seven slots, but the decode and draw loops only fill and read indexes 0 to 5.
     */
    private Bitmap bitmaps[] = new Bitmap[7];

    /**
     * Labels are re-read from resources right away, while icons for the new ids are decoded on the
     * next onDraw.
     */
    public void setRes(int[] resourceId, int[] resourceTextId) {
        this.resourceId = resourceId;
        this.resourceTextId = resourceTextId;
        modeTexts.clear();
        for (int i : resourceTextId)
            modeTexts.add(getStringResource(context, i));
        invalidate();
    }

    private String getStringResource(Context context,int id){
        return context.getResources().getString(id);
    }

    public void setOnModeViewSelectListener(OnModeViewSelectListener listener) {
        this.listener = listener;
    }

    public ModeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.WHITE);
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        rect = new Rect();
        modeTexts = new ArrayList<>();
        for (int i : resourceTextId)
            modeTexts.add(getStringResource(context, i));
        backPaint = new Paint();
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setAntiAlias(true);
        backPaint.setStrokeWidth(dpToPx(6));
        backPaint.setColor(Color.WHITE);
        backPaint.setAlpha(80);
        for (int i = 0; i < 6; i++) {
            Bitmap image = BitmapFactory.decodeResource(this.getResources(), resourceId[i]);
            bitmaps[i] = setBitmapSize(image, modeRadius, modeRadius);
        }
    }

    /**
     * Example: width 600, height 1000, top_height 200, bottom_height 0 gives 800 > 600, so
     * modeRadius = (int)(0.37*600/2) = 111 and radius = 489/2 - 111 = 133. The cap then lowers
     * modeRadius to 100, while radius keeps the value derived from 111.
     */
    public void setViewSize(int top_height, int bottom_height) {
        viewHeight = this.getHeight();
        viewWidth = this.getWidth();
        if (viewHeight - top_height > viewWidth - bottom_height) {
            modeRadius = (int) (0.37f * (viewWidth - bottom_height) / 2);
            radius = ((viewWidth - modeRadius) / 2 - modeRadius);
        } else {
            modeRadius = (int) (0.37f * (viewHeight - top_height) / 2);
            radius = ((viewHeight - modeRadius) / 2 - modeRadius);
        }
        if (modeRadius > 100)
            modeRadius = 100;
        set = true;
        invalidate();
    }

    public void setSelectView(int select) {
        this.select = select;
        set = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!set)
            return;
        // Each icon is recycled right after it is drawn, so every frame decodes the icons again
        // before drawing.
        for (int i = 0; i < 6; i++) {
            Bitmap image = BitmapFactory.decodeResource(this.getResources(), resourceId[i]);
            bitmaps[i] = setBitmapSize(image, modeRadius, modeRadius);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 6; i++) {
            if (select == i)
                paint.setColor(Color.GREEN);
            else
                paint.setColor(Color.parseColor("#a600fd"));
            // Button i sits i*60 degrees clockwise from straight up; y uses -cos because screen y
            // grows downward. For i = 1, the offset is (0.866*radius, -0.5*radius), to the upper
            // right.
            double radian = i * Math.PI / 3;
            double rxx = radius * Math.sin(radian);
            double ryy = -radius * Math.cos(radian);
            float rx = (float) (rxx + viewWidth / 2);
            float ry = (float) (ryy + viewHeight / 2);
            canvas.drawCircle((int) rx, (int) ry, modeRadius, paint);

            if (select == i && down)
                canvas.drawCircle((int) rx, (int) ry, modeRadius + dpToPx(3), backPaint);

            // modeRadius/7 is integer division, so a radius of 100 gives 14 dp, converted to px.
            textPaint.setTextSize(dpToPx(modeRadius / 7));

            String text = modeTexts.get(i);
            textPaint.getTextBounds(text, 0, text.length(), rect);
            int w = rect.width();
            int h = rect.height();
            // The icon's top goes at ry - halfHeight and the text baseline at ry + halfHeight,
            // centring the icon-plus-text block; text height 20 with modeRadius 100 gives 60.
            int halfHeight = (h + modeRadius) / 2;
            if (bitmaps[i] != null) {
                canvas.drawBitmap(bitmaps[i], rx - modeRadius / 2, ry - halfHeight, imagePaint);
                bitmaps[i].recycle();
            }
            canvas.drawText(text, rx - w / 2, ry + halfHeight, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the gesture so the matching ACTION_UP reaches this view; a press
        // outside every button falls through to View.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getViewTouchIndex(event.getX(), event.getY())) {
            set = true;
            down = true;
            invalidate();
            return true;
        }
        // Reports the index found on ACTION_DOWN, wherever the finger is lifted.
        if (event.getAction() == MotionEvent.ACTION_UP && down) {
            set = true;
            down = false;
            if (listener != null)
                listener.onModeViewSelectListener(select);
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stops at the first circle containing the point and writes its index into select as a side
     * effect. Each axis distance is truncated to int before the Euclidean length is compared to
     * modeRadius.
     */
    private boolean getViewTouchIndex(float x, float y) {
        for (int i = 0; i < 6; i++) {
            double radian = i * Math.PI / 3;
            double rxx = radius * Math.sin(radian);
            double ryy = -radius * Math.cos(radian);
            float rx = (float) (rxx + viewWidth / 2);
            float ry = (float) (ryy + viewHeight / 2);
            int dx = (int) Math.abs(x - rx);
            int dy = (int) Math.abs(y - ry);
            double len = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            if (len <= modeRadius) {
                select = i;
                return true;
            }
        }
        return false;
    }

    /**
     * The 0.5 is a rounding offset: at density 2, 6 dp gives 12.5 px.
     */
    private float dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density + 0.5f;
    }

    /**
     * Both scale factors are 1, so the returned copy keeps the source's own width and height.
     */
    private Bitmap setBitmapSize(Bitmap src, float newWidth, float newHeight) {
        // 原始图宽和高
        int width = src.getWidth();
        int height = src.getHeight();
        // 通过缩放比率, 设置图片的长和宽
        float scaleWidth = 1;
        float scaleHeight = 1;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 生成新的图片
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
    }
}
