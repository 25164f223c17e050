/*
 * Applies each frame of CardListHolder's height animation. The animated float is truncated to an
 * int height, and the bottom margin is zero only when the height is 0. The layout update is then
 * posted to the main thread through LayoutRefreshTask.
 */
package app.card.holder;

import android.animation.ValueAnimator;

import androidx.recyclerview.widget.RecyclerView;

import app.jsbridge.ThreadUtils;

public class HeightAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final CardListHolder holder;
    public final RecyclerView.LayoutParams params;
    public final float margin;

    public HeightAnimatorListener(CardListHolder holder, RecyclerView.LayoutParams params, float margin) {
        this.holder = holder;
        this.params = params;
        this.margin = margin;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        Float value = (Float) valueAnimator.getAnimatedValue();
        params.height = value.intValue();
        if (value.intValue() == 0) {
            params.bottomMargin = 0;
        } else {
            params.bottomMargin = (int) margin;
        }

        ThreadUtils.runOnMainThread(new LayoutRefreshTask(this));
    }
}
