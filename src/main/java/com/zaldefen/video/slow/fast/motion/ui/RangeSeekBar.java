package com.zaldefen.video.slow.fast.motion.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range inside [absoluteMinValue, absoluteMaxValue]. The
 * user drags either thumb; the left one never passes the right one. It draws itself, so it needs
 * no resources, and it measures to its thumbs' height when added without LayoutParams. Bounds
 * may be Integer, Long, Float or Double.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/** TIED: both thumbs sit under the finger; the first move picks the one that can follow it. */
	private static final int NONE = 0, MIN_THUMB = 1, MAX_THUMB = 2, TIED = 3;

	private final T absoluteMinValue;
	private final double absoluteMin, absoluteMax;
	/** The thumbs' places on the bar, 0 at the left end and 1 at the right. */
	private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
	private int pressedThumb = NONE;
	private OnRangeSeekBarChangeListener<T> listener;

	private final float thumbRadius, lineHeight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	/** Held inside the bounds and not above the selected maximum; the listener is not called. */
	public void setSelectedMinValue(T value) {
		normalizedMinValue = Math.min(valueToNormalized(value), normalizedMaxValue);
		invalidate();
	}

	/** Held inside the bounds and not below the selected minimum; the listener is not called. */
	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = Math.max(valueToNormalized(value), normalizedMinValue);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (thumbRadius * 16) : MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) Math.ceil(thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);
		paint.setColor(Color.GRAY);
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
		drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
		drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setColor(pressed ? 0xFF0099CC : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius - lineHeight / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = thumbAt(event.getX());
			if (pressedThumb == NONE) {
				return super.onTouchEvent(event);
			}
			setPressed(true);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NONE) {
				double oldMin = normalizedMinValue, oldMax = normalizedMaxValue;
				double value = screenToNormalized(event.getX());
				if (pressedThumb == TIED) {
					pressedThumb = value < normalizedMinValue ? MIN_THUMB : MAX_THUMB;
				}
				if (pressedThumb == MIN_THUMB) {
					normalizedMinValue = Math.min(value, normalizedMaxValue);
				} else {
					normalizedMaxValue = Math.max(value, normalizedMinValue);
				}
				invalidate();
				if (listener != null && (oldMin != normalizedMinValue || oldMax != normalizedMaxValue)) {
					listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = NONE;
			setPressed(false);
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** The thumb under x, within a thumb's width of its centre; the nearer one if both are. */
	private int thumbAt(float x) {
		boolean onMin = Math.abs(x - normalizedToScreen(normalizedMinValue)) <= thumbRadius * 2;
		boolean onMax = Math.abs(x - normalizedToScreen(normalizedMaxValue)) <= thumbRadius * 2;
		if (onMin && onMax) {
			if (normalizedMinValue == normalizedMaxValue) {
				return TIED;
			}
			return Math.abs(x - normalizedToScreen(normalizedMinValue)) < Math.abs(x - normalizedToScreen(normalizedMaxValue))
					? MIN_THUMB : MAX_THUMB;
		}
		return onMin ? MIN_THUMB : onMax ? MAX_THUMB : NONE;
	}

	private float normalizedToScreen(double normalized) {
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float x) {
		float width = getWidth() - 2 * thumbRadius;
		if (width <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	private double valueToNormalized(T value) {
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		Number n;
		if (absoluteMinValue instanceof Double) {
			n = v;
		} else if (absoluteMinValue instanceof Float) {
			n = (float) v;
		} else if (absoluteMinValue instanceof Long) {
			n = Math.round(v);
		} else {
			n = (int) Math.round(v);
		}
		return (T) n;
	}
}
