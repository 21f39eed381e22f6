/*
 * Animation that scales the layout's progress down from its starting scale to zero and calls
 * moveToStart with the same interpolated time, so both advance together.
 */
package androidx.swiperefreshlayout.widget;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ScaledProgressAnimation extends Animation {
	public final SwipeRefreshLayout layout;

	public ScaledProgressAnimation(SwipeRefreshLayout layout) {
		this.layout = layout;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation transformation) {
		// Progress moves from layout.mStartingScale down to 0; with mStartingScale = 0.8, halfway
		// (0.5) gives 0.8 - 0.4 = 0.4.
		layout.setAnimationProgress(layout.mStartingScale - layout.mStartingScale * interpolatedTime);
		layout.moveToStart(interpolatedTime);
	}
}
