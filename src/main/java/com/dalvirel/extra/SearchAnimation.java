package com.dalvirel.extra;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view round a circle of the given radius about its own place, one turn every 2 seconds
 * of the duration the caller sets (the "searching" magnifier).
 */
public class SearchAnimation extends Animation {
	private static final long TURN_MILLIS = 2000;
	private float radius;

	public SearchAnimation(View view, float _radius) {
		radius = _radius;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Turns = duration / 2000 ms; a 6000 ms duration makes three turns. At time 0 the view
		// sits radius to the right.
		double angle = 2 * Math.PI * interpolatedTime * getDuration() / TURN_MILLIS;
		t.getMatrix().setTranslate((float) (radius * Math.cos(angle)),
				(float) (radius * Math.sin(angle)));
	}
}
