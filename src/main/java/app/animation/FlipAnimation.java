/*
 * Turns a view about its vertical axis through half a turn in 700 ms on an accelerate-decelerate
 * curve, hiding one view and showing the other from the midpoint on. The framework's call to
 * initialize records the center and creates the Camera that applyTransformation uses on each
 * frame. swapViews exchanges the two views and reverses the turn for the way back.
 */
package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
	private Camera camera;

	private View frontView;
	private View backView;

	private float centerX;
	private float centerY;

	private boolean forward = true;

	/**
	 * Creates a 3D flip animation between two views.
	 * 
	 * @param frontView
	 *            First view in the transition.
	 * @param backView
	 *            Second view in the transition.
	 */
	public FlipAnimation(View frontView, View backView) {
		this.frontView = frontView;
		this.backView = backView;

		setDuration(700);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void swapViews() {
		// Stays false from then on; a second call swaps the views back but keeps this direction.
		this.forward = false;

		View temp = this.backView;
		this.backView = this.frontView;
		this.frontView = temp;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		final float centerX = this.centerX;
		final float centerY = this.centerY;
		// The PI factors cancel, so yaw runs from 0 to 180 degrees; at 0.25 it is 45.
		float yaw = (float) (interpolatedTime * Math.PI * 180 / Math.PI);

		if (interpolatedTime >= 0.5f) {
			// Subtracting 180 keeps the second view face-on instead of mirrored: 135 at 0.75
			// becomes -45, which forward negates to 45.
			yaw -= 180f;
			frontView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);
		}

		if (forward) {
			yaw = -yaw;
		}

		final Matrix matrix = transformation.getMatrix();

		camera.save();
		camera.rotateY(yaw);
		camera.getMatrix(matrix);
		camera.restore();

		// Moving the pivot to the center makes the view turn about its middle instead of its left
		// edge.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Integer division, so a width of 101 gives 50.
		centerX = width / 2;
		centerY = height / 2;
		camera = new Camera();
	}
}
