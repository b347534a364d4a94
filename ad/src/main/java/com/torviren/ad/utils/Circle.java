/*
 * Draws a white stroked arc that starts at the top (270°) and sweeps clockwise by the angle passed
 * to setAngle, which invalidates the view so it is redrawn. Any measure spec is ignored: the view
 * always sizes itself to 30 dp square.
 */
package com.torviren.ad.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The pre-roll's count-down: the arc of the angle it is given, drawn from the top.
 */
public class Circle extends View {

	private static final float SIZE_DP = 30;
	private static final float STROKE_DP = 3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private float angle;

	public Circle(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
	}

	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Insetting by half the stroke keeps the stroke inside the view: a 3 dp stroke at density
		// 2 is 6 px wide, so the inset is 3 px.
		float inset = paint.getStrokeWidth() / 2;
		rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// A sweep of 360 draws the full circle.
		canvas.drawArc(rect, 270, angle, false, paint);
	}
}
