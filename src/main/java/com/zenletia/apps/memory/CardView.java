package com.zenletia.apps.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Vue d'une carte
 */
public class CardView extends ImageView {

	/**
	 * ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Positionnement de la carte
	 */
	private int posx = 0;
	private int posy = 0;
	
	/**
	 * Etats de la carte (face/dos et visible/invisible)
	 */
	private boolean state;
	private boolean visible;
	
	/**
	 * Images recto/verso
	 */
	private Bitmap picture;
	private Bitmap back;
	
	public CardView(Context context, Bitmap picture, Bitmap back) {
		super(context);
		
		this.picture = picture;
		this.back = back;
		// A new card draws its back (state false) and counts as face down (visible false).
		this.state = false;
		this.visible = false;
		// Not clickable, so the view does not consume taps and they can reach the activity's
		// onTouchEvent.
		this.setClickable(false);
	}
	
	/**
	 * Verifie l'etat de la face de la carte
	 */
	public boolean isFaceDown(){
		// Reads visible rather than state. visible flips when the animation starts, so a card
		// counts as face up from the first frame of its flip, while the drawn face changes only
		// halfway through.
		return !this.visible;
	}
	
	/**
	 * Effectue la rotation de la carte (recto/verso)
	 */
	public void flipCard(){
		// The turn direction depends on visible, so revealing and hiding tilt opposite ways.
		if(this.visible){
			this.applyRotation(0, 90);
		}else{
			this.applyRotation(0, -90);
		}
	}
	
	/**
	 * Definit la position de la carte
	 */
	public void move(int posx, int posy){
		this.posx = posx;
		this.posy = posy;
		this.invalidate();
	}
	
	/**
	 * Retoune la position x de la carte
	 */
	public int getPositionX(){
		return this.posx;
	}
	
	/**
	 * Retoune la position y de la carte
	 */
	public int getPositionY(){
		return this.posy;
	}
	
	/**
	 * Retourne la largeur reelle de la carte
	 */
	public int getRealWidth(){
		// Sizes come only from the face picture. The back is drawn at the same position.
		return this.picture.getWidth();
	}
	
	/**
	 * Retourne la hauteur reelle de la carte
	 */
	public int getRealHeight(){
		return this.picture.getHeight();
	}
	
	/**
	 * Gere l'affichage de la carte
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.state){
			canvas.drawBitmap(picture, this.posx, this.posy, null);
		}else {
			canvas.drawBitmap(back, this.posx, this.posy, null);
		}
	}

	/**
	 * Retaille les images de la carte
	 */
	public void resizePictures(int width, int height) {
		this.picture = resize(this.picture, width, height);
		this.back = resize(this.back, width, height);
	}

	/**
	 * Applique une rotation sur l'image de la carte
	 */
	public void rotate(int angle) {
		Matrix mat = new Matrix();
		mat.postRotate(angle);
		// The result has the rotated bounds. After 90 or 270 degrees, width and height swap, and
		// getRealWidth/getRealHeight report the swapped size.
		Bitmap bm = Bitmap.createBitmap(this.picture, 0, 0, this.getRealWidth(), this.getRealHeight(), mat, true);
		this.picture = bm;
		this.invalidate();
	}
	
	/**
	 * Retaille l'image passee en parametre
	 */
	private Bitmap resize(Bitmap bm, int newWidth, int newHeight){
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// Garde le ratio de l'image
		float scale = Math.min(scaleWidth, scaleHeight);
		
		// change la taille
		Matrix matrix = new Matrix();
		// Example: a 200x300 picture fitted to a 120x120 cell gives scales 0.6 and 0.4. The
		// smaller, 0.4, yields 80x120, so the card can be narrower than its cell.
		matrix.postScale(scale, scale);
		
		// Recree une nouvelle image scalee
		Bitmap resizedBitmap = Bitmap.createBitmap(
			bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}
	
	/**
	 * Gere l'animation de la carte
	 */
	private void applyRotation(float start, float end) {
		// Calcule le centre de la carte
		final float centerX = this.posx + CardView.this.picture.getWidth() / 2.0f; 
		final float centerY = this.posy + CardView.this.picture.getHeight() / 2.0f;

		// Applique la rotation
		FlipCardAnimation rotation =	new FlipCardAnimation(start, end, centerX, centerY);

		rotation.setDuration(Moteur.FLIP_ANIMATION_DURATION);
		// Keeps the final transform. After the reversed pass that transform is the flat starting
		// angle.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		
		// L'animation est rejouee une fois a l'envers pour revenir a plat
		rotation.setRepeatMode(Animation.REVERSE);
		// With REVERSE and one repeat, the card turns edge-on and back again, so the whole flip
		// lasts twice FLIP_ANIMATION_DURATION. onAnimationRepeat fires once, at the edge-on
		// moment, where swapping the bitmap cannot be seen.
		rotation.setRepeatCount(1);

		// Gestion du changement de l'etat a mi-animation
		rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {
				// Change l'etat des images
				CardView.this.state = !CardView.this.state;
				
				// Reeffectue le rendu
				CardView.this.invalidate();
			}

			public void onAnimationStart(Animation animation) {
				// Change la visibilite de la carte
				CardView.this.visible = !CardView.this.visible;
			}
		});

		// Lance l'animation
		this.startAnimation(rotation);
	}
}
