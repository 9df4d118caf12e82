/*
 * A compound row with step text, a status icon and a help button, driven through three states. In
 * the current state the icon's arrow swings sideways and the help button shows. In the done state
 * the row fades to 30% alpha, and in the inactive state the icon is hidden. State changes run
 * under stateLock. The state and text survive configuration changes through a Bundle.
 */
package net.dratero.photostopc;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class StepView extends LinearLayout implements View.OnClickListener {
	/**
	 * These are the values of the XML state attribute; applyState treats any value other than DONE
	 * or CURRENT as inactive.
	 */
	public static int STATE_INACTIVE = 0;
	public static int STATE_CURRENT = 1;
	public static int STATE_DONE = 2;

	protected static String superStateKey = "BUNDLE_SUPERSTATE";
	protected static String textKey = "BUNDLE_TEXT";
	protected static String stateKey = "BUNDLE_STATE";

	private TextView textView;
	private ImageView statusImage;
	private ImageView helpButton;

	private int state = STATE_INACTIVE;
	private boolean animate = true;
	private String helpText = null;

	private AnimatorSet fadeAnimatorSet;
	private ObjectAnimator arrowAnimator;
	private HelpListener helpListener = null;
	/**
	 * Guards applyState and the arrow stop in onWindowVisibilityChanged so animator starts and
	 * stops do not interleave.
	 */
	private Object stateLock = new Object();

	public StepView(Context context) {
		this(context, null);
	}

	/**
	 * Inflation casts the context to Activity, so it needs an Activity context. In edit mode
	 * nothing is inflated and the child views stay null.
	 */
	public StepView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Standard XML connection
		if (!isInEditMode()) {
			((Activity) getContext()).getLayoutInflater().inflate(R.layout.step_view, this, true);

			textView = (TextView) findViewById(R.id.textview);
			statusImage = (ImageView) findViewById(R.id.imageview);
			helpButton = (ImageView) findViewById(R.id.helpbtn);

			// Without XML attributes the defaults are: inactive, animated, no help text.
			if (attrs != null) {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepView, 0, 0);
				setText(a.getString(R.styleable.StepView_text));
				state = a.getInt(R.styleable.StepView_state, STATE_INACTIVE);
				animate = a.getBoolean(R.styleable.StepView_animate, true);
				helpText = a.getString(R.styleable.StepView_helpText);
				a.recycle();
			}
			helpButton.setOnClickListener(this);

			final float maxTranslateX = getResources().getDimensionPixelSize(
					R.dimen.stepview_arrow_translationx);
			// Moves from -d to +d over 1000 ms, reversing forever, so each sweep across takes one
			// second.
			arrowAnimator = ObjectAnimator.ofFloat(statusImage, "translationX", new float[] { -maxTranslateX, maxTranslateX });
			arrowAnimator.setDuration(1000);
			arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
			arrowAnimator.setRepeatMode(ValueAnimator.REVERSE);

			// The fade runs 1.0 to 0.95 over 500 ms, then 0.95 to 0.3 over 1000 ms. It is null
			// when animation is off, which makes startFadeAnimation a no-op.
			if (animate) {
				// Short initial fade
				ObjectAnimator initialFade = ObjectAnimator
						.ofFloat(this, "alpha", new float[] { 1.0F, 0.95F });
				initialFade.setDuration(500);
				// Then fade down further
				ObjectAnimator furtherFade = ObjectAnimator
						.ofFloat(this, "alpha", new float[] { 0.95F, 0.3F });
				furtherFade.setDuration(1000);
				fadeAnimatorSet = new AnimatorSet();
				fadeAnimatorSet.play(initialFade).before(furtherFade);
			} else
				fadeAnimatorSet = null;

			// Show the state given in XML
			applyState(state, true);
		}
	}

	public void setState(int newState) {
		applyState(newState, false);
	}

	/**
	 * applyNewStateOnly skips the fade and sets alpha to 0.3 at once; the constructor and restore
	 * use it. The fade also does not replay when the row is already done. E.g. CURRENT to DONE
	 * with animation on fades, DONE to DONE just sets 0.3.
	 */
	private void applyState(int newState, boolean applyNewStateOnly) {
		synchronized (stateLock) {
			if (newState == STATE_DONE) {
				stopArrowAnimation();
				statusImage.setBackgroundResource(R.drawable.btn_check_done_tick);
				if (this.animate) {
					if (applyNewStateOnly || this.state == STATE_DONE)
						ViewHelper.setAlpha(this, 0.3F);
					else
						startFadeAnimation();
				}
			} else if (newState == STATE_CURRENT) {
				statusImage.setBackgroundResource(R.drawable.btn_check_current_fwd);
				startArrowAnimation();
			} else {
				stopArrowAnimation();
				statusImage.setBackgroundResource(R.drawable.btn_check_hidden);
			}
			this.state = newState;

			// help button is only visible in the Current state
			helpButton.setVisibility(state == STATE_CURRENT ? VISIBLE : INVISIBLE);
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setText(int textResourceId) {
		textView.setText(getContext().getString(textResourceId));
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setHelpText(int helpResId) {
		this.helpText = getContext().getString(helpResId);
	}

	public void setStateAndText(int state, String text) {
		setText(text);
		setState(state);
	}

	public void setStateAndTextResource(int state, int textResourceId) {
		setText(textResourceId);
		setState(state);
	}

	/**
	 * Help text is read only on click, so setting it after the state is fine.
	 */
	public void setStateTextAndHelp(int state, String text, String helpText) {
		setText(text);
		setState(state);
		setHelpText(helpText);
	}

	public void setStateTextResourceAndHelpResource(int state, int textResourceId, int helpResId) {
		setText(textResourceId);
		setState(state);
		setHelpText(helpResId);
	}

	private void startFadeAnimation() {
		if (fadeAnimatorSet != null) {
			// Cancelling first makes start replay the fade from full alpha.
			if (fadeAnimatorSet.isRunning())
				fadeAnimatorSet.cancel();
			fadeAnimatorSet.start();
		}
	}

	/**
	 * Cancelling the fade keeps it from dimming the row again after it returns to current.
	 */
	private void resetAlpha() {
		// turn off any other animations first
		if (fadeAnimatorSet != null && fadeAnimatorSet.isRunning())
			fadeAnimatorSet.cancel();
		// Now reset alpha
		if (ViewHelper.getAlpha(this) != 1.0f)
			ViewHelper.setAlpha(this, 1.0f);
	}

	private void startArrowAnimation() {
		// Skipping an already-running arrow keeps CURRENT to CURRENT from restarting its sweep.
		if (arrowAnimator != null && !arrowAnimator.isRunning()) {
			resetAlpha();
			arrowAnimator.start();
		}
	}

	private void stopArrowAnimation() {
		// Also restores full alpha before a done fade begins, and recentres the icon.
		if (arrowAnimator != null && arrowAnimator.isRunning()) {
			resetAlpha();
			arrowAnimator.cancel();
			ViewHelper.setTranslationX(statusImage, 0.0F);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// A hidden window stops the arrow; it restarts only on the next setState(STATE_CURRENT).
		if (visibility != View.VISIBLE) {
			synchronized (stateLock) {
				stopArrowAnimation();
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Only the super state, the step state and the TextView state are saved; help text and the
		// animate flag are not.
		Bundle bundle = new Bundle();
		bundle.putParcelable(superStateKey, super.onSaveInstanceState());
		bundle.putInt(stateKey, state);
		bundle.putParcelable(textKey, textView.onSaveInstanceState());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the Bundle built by onSaveInstanceState.
		Bundle bundle = (Bundle) state;

		// Let the super class handle its state first
		super.onRestoreInstanceState(bundle.getParcelable(superStateKey));

		textView.onRestoreInstanceState(bundle.getParcelable(textKey));
		// Restoring with applyNewStateOnly shows a done step already faded, without animating.
		applyState(bundle.getInt(stateKey), true);
	}

	@Override
	public void onClick(View v) {
		// Does nothing when no listener is set; helpText may be null.
		if (v == helpButton && helpListener != null)
			helpListener.showHelp(helpText);
	}

	public void setStepHelpClickedListener(HelpListener listener) {
		this.helpListener = listener;
	}

}
