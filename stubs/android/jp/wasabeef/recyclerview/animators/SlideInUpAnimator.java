// Stand-in for jp.wasabeef.recyclerview.animators.SlideInUpAnimator (recyclerview-animators),
// whose served builds do not fit the support RecyclerView 28 the app uses (1.x is built for an
// older RecyclerView, 4.x is AndroidX only). A working item animator on RecyclerView 28: added
// items slide up from below while fading in; removals, moves and changes animate as in
// DefaultItemAnimator. Only the no-argument constructor is used by the app.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

/**
 * Extends DefaultItemAnimator, so removed items only fade out, unlike the library's
 * SlideInUpAnimator, which also slides them down; an added item starts below by its own height, or
 * by the root view's height when its height is still zero, a fallback the library does not use.
 */
public class SlideInUpAnimator extends DefaultItemAnimator {

	private final ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
	private final ArrayList<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();

	public SlideInUpAnimator() {
	}

	@Override
	public boolean animateAdd(RecyclerView.ViewHolder holder) {
		endAnimation(holder);
		View view = holder.itemView;
		view.setTranslationY(view.getHeight() > 0 ? view.getHeight() : view.getRootView().getHeight());
		view.setAlpha(0f);
		pendingAdds.add(holder);
		return true;
	}

	@Override
	public void runPendingAnimations() {
		super.runPendingAnimations();
		ArrayList<RecyclerView.ViewHolder> adds = new ArrayList<>(pendingAdds);
		pendingAdds.clear();
		for (final RecyclerView.ViewHolder holder : adds) {
			final View view = holder.itemView;
			final ViewPropertyAnimator animation = view.animate();
			runningAdds.add(holder);
			animation.translationY(0f).alpha(1f).setDuration(getAddDuration())
					.setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animator) {
							dispatchAddStarting(holder);
						}

						@Override
						public void onAnimationCancel(Animator animator) {
							view.setTranslationY(0f);
							view.setAlpha(1f);
						}

						@Override
						public void onAnimationEnd(Animator animator) {
							animation.setListener(null);
							view.setTranslationY(0f);
							view.setAlpha(1f);
							if (runningAdds.remove(holder)) {
								dispatchAddFinished(holder);
								if (!isRunning()) dispatchAnimationsFinished();
							}
						}
					}).start();
		}
	}

	@Override
	public void endAnimation(RecyclerView.ViewHolder holder) {
		View view = holder.itemView;
		if (pendingAdds.remove(holder)) {
			view.setTranslationY(0f);
			view.setAlpha(1f);
			dispatchAddFinished(holder);
		}
		if (runningAdds.contains(holder)) view.animate().cancel();
		super.endAnimation(holder);
	}

	@Override
	public void endAnimations() {
		for (int i = pendingAdds.size() - 1; i >= 0; i--) {
			RecyclerView.ViewHolder holder = pendingAdds.remove(i);
			holder.itemView.setTranslationY(0f);
			holder.itemView.setAlpha(1f);
			dispatchAddFinished(holder);
		}
		for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdds)) {
			holder.itemView.animate().cancel();
		}
		super.endAnimations();
	}

	@Override
	public boolean isRunning() {
		return !pendingAdds.isEmpty() || !runningAdds.isEmpty() || super.isRunning();
	}
}
