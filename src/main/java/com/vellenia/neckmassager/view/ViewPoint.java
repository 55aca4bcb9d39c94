package com.vellenia.neckmassager.view;

/**
 * One point of a path for ViewPathEvaluator. operation: 0 = start, 1 = line to (x, y),
 * 2 = quadratic curve over (x, y) to (x1, y1), 3 = cubic curve over (x, y) and (x1, y1) to (x2, y2).
 */
public class ViewPoint {
    public float x, y;
    public float x1, y1;
    public float x2, y2;
    public int operation;

    public ViewPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
