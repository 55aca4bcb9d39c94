/*
 * Computes the point at a given animation fraction along one path segment, for use with a property
 * animator over ViewPoint values. The end value's operation code selects the segment type. A
 * segment starts where the previous one ended, and that end is (x1, y1) after a quadratic segment,
 * (x2, y2) after a cubic one, and (x, y) otherwise. Operation 0, or an unknown code, jumps
 * straight to the end value's x and y.
 */
package com.vellenia.neckmassager.view;

import android.animation.TypeEvaluator;

public class ViewPathEvaluator implements TypeEvaluator<ViewPoint> {

    // operation: 0 = start, 1 = line, 2 = quadratic curve, 3 = cubic curve
    @Override
    public ViewPoint evaluate(float fraction, ViewPoint startValue,
                              ViewPoint endValue) {
        // This default covers operation 0 and any unknown code, so those segments snap without
        // interpolation.
        float x = endValue.x;
        float y = endValue.y;
        //点属于直线，则不需要其他值
        if (endValue.operation == 1) {

            // 起始位置，如果上一位置点属于抛物线，则需要直线的起始点即为抛物线的终点
            float lineStartX = startValue.x;
            // A start value with operation 2 and x1 = 50 makes the line start at x = 50.
            lineStartX = startValue.operation == 2 ? startValue.x1 : lineStartX;
            lineStartX = startValue.operation == 3 ? startValue.x2 : lineStartX;

            float lineStartY = startValue.y;
            lineStartY = startValue.operation == 2 ? startValue.y1 : lineStartY;
            lineStartY = startValue.operation == 3 ? startValue.y2 : lineStartY;

            // 终点
            x = lineStartX + fraction * (endValue.x - lineStartX);
            // Fraction 0.5 from 50 to 150 gives 100.
            y = lineStartY + fraction * (endValue.y - lineStartY);
        } else if (endValue.operation == 3) {
            // 起始位置，如果上一位置点属于抛物线，则需要直线的起始点即为抛物线的终点
            float curveStartX = startValue.x;
            curveStartX = startValue.operation == 2 ? startValue.x1 : curveStartX;
            curveStartX = startValue.operation == 3 ? startValue.x2 : curveStartX;

            float curveStartY = startValue.y;
            curveStartY = startValue.operation == 2 ? startValue.y1 : curveStartY;
            curveStartY = startValue.operation == 3 ? startValue.y2 : curveStartY;

            // Cubic weights: the end value's x/y and x1/y1 are the two control points, and x2/y2
            // is the endpoint. At fraction 0.5 the weights are 0.125, 0.375, 0.375 and 0.125,
            // which sum to 1.
            float fraction3 = fraction * fraction * fraction;
            float fraction2 = 3 * fraction * fraction * (1 - fraction);
            float fraction1 = 3 * fraction * (1 - fraction) * (1 - fraction);
            float fraction0 = (1 - fraction) * (1 - fraction) * (1 - fraction);
            x = curveStartX * fraction0 + endValue.x * fraction1 + endValue.x1 * fraction2 + endValue.x2 * fraction3;
            y = fraction0 * curveStartY + fraction1 * endValue.y + fraction2 * endValue.y1 + fraction3 * endValue.y2;
        } else if (endValue.operation == 0) {
            x = endValue.x;
            y = endValue.y;
        } else if (endValue.operation == 2) {
            //起始位置是，则需要抛物线的起始点即为上一个的终点
            float quadStartX = startValue.x;
            quadStartX = startValue.operation == 2 ? startValue.x1 : quadStartX;
            quadStartX = startValue.operation == 3 ? startValue.x2 : quadStartX;

            float quadStartY = startValue.y;
            quadStartY = startValue.operation == 2 ? startValue.y1 : quadStartY;
            quadStartY = startValue.operation == 3 ? startValue.y2 : quadStartY;

            //使用到一个属性动画的公式，一阶贝塞尔曲线：B(t) = P0+ (P1-P0)*t , t∈[0,1]
            //二阶贝塞尔曲线：B(t) = (1-t) (1-t)*P0 + 2*(1-t)*t*P1 + t*t*P2，t∈[0,1];
            x = (1 - fraction) * (1 - fraction) * quadStartX
                    + 2 * (1 - fraction) * fraction * endValue.x
                    + fraction * fraction * endValue.x1;
            // Here the end value's x/y is the control point and x1/y1 is the endpoint. At fraction
            // 0.5 the weights are 0.25, 0.5 and 0.25.
            y = (1 - fraction) * (1 - fraction) * quadStartY
                    + 2 * (1 - fraction) * fraction * endValue.y
                    + fraction * fraction * endValue.y1;
        } else {
            x = endValue.x;
            y = endValue.y;
        }
        // Each call builds a new ViewPoint from x and y and leaves both inputs unchanged.
        return new ViewPoint(x, y);
    }
}
