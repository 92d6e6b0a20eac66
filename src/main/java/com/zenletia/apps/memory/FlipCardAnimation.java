package com.zenletia.apps.memory;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation de retournement d'une carte autour de son axe vertical
 */
public class FlipCardAnimation extends Animation {

	/**
	 * Angles de depart et d'arrivee, en degres
	 */
	private final float start;
	private final float end;
	
	/**
	 * Centre de la rotation
	 */
	private final float centerX;
	private final float centerY;
	
	private Camera camera;
	
	public FlipCardAnimation(float start, float end, float centerX, float centerY) {
		this.start = start;
		this.end = end;
		this.centerX = centerX;
		this.centerY = centerY;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		this.camera = new Camera();
	}
	
	/**
	 * Tourne la carte autour de l'axe vertical passant par son centre
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = this.start + (this.end - this.start) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		
		this.camera.save();
		this.camera.rotateY(degrees);
		this.camera.getMatrix(matrix);
		this.camera.restore();
		
		// Ramene le centre de la carte a l'origine le temps de la rotation
		matrix.preTranslate(-this.centerX, -this.centerY);
		matrix.postTranslate(this.centerX, this.centerY);
	}
}
