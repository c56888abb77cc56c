/*
 * Supplies slide animations for fragment open and close transitions in a Lottozahlenmanager
 * activity, with the direction chosen by its animNachLinks flag. onAttach must run first to store
 * the activity. Until then, and for other transits, onCreateAnimation returns null and no custom
 * animation is used. When an entering animation ends, the activity's onFragmentEnterAnimationEnd
 * is called with the fragment.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FragmentFlipAnimationDelegate {

	private Lottozahlenmanager lzm = null;

	public void onAttach(Activity activity) {
		if (activity instanceof Lottozahlenmanager) {
			lzm = (Lottozahlenmanager) activity;
		}
	}

	/**
	 * For example, with animNachLinks true the entering fragment uses rechts_rein and the leaving
	 * fragment uses links_raus.
	 */
	public Animation onCreateAnimation(final Fragment fragment, int transit, boolean enter, int nextAnim)
	{
		if (lzm != null && (transit==FragmentTransaction.TRANSIT_FRAGMENT_OPEN || transit==FragmentTransaction.TRANSIT_FRAGMENT_CLOSE))
		{
			Animation anim;
			int animationId;
			if (enter)
			{
				if (lzm.animNachLinks)	{
					animationId = R.anim.rechts_rein;
				} else {
					animationId = R.anim.links_rein;
				}
			} else {
				if (lzm.animNachLinks)	{
					animationId = R.anim.links_raus;
				} else {
					animationId = R.anim.rechts_raus;
				}
			}

			anim = AnimationUtils.loadAnimation(lzm, animationId);

			if (enter)
			{
				// Only the entering side notifies, so the activity is told once per transition.
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						lzm.onFragmentEnterAnimationEnd(fragment);
					}
				});

			}
			return anim;
		}
		else {
			return null;
		}
	}

}
