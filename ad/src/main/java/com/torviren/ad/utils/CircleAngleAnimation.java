package com.torviren.ad.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation {

    private Circle circle;

    private int max,current;
    float angle;

    public CircleAngleAnimation (Circle circle) {
        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // This ignores interpolatedTime, and max must be nonzero. For example, max 12 and current
        // 3 give 3*360/12 = 90, which is drawn as -90.
        int angle_new=current*360/max;
        circle.setAngle(-angle_new);
        circle.requestLayout();
    }

    public void setMax(int max){
    	this.max = max;
    }
    
    public void setCurrent(int current){
    	this.current = current;
    }
    
}
