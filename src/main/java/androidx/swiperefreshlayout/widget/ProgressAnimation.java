/*
 * Animation that hands each interpolated time straight to the layout's setAnimationProgress, so
 * progress follows the animation's interpolator.
 */
package androidx.swiperefreshlayout.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ProgressAnimation extends Animation {
	public final SwipeRefreshLayout layout;

	public ProgressAnimation(SwipeRefreshLayout layout) {
		this.layout = layout;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation transformation) {
		layout.setAnimationProgress(interpolatedTime);
	}
}
