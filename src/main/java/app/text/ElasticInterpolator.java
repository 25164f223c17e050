/*
 * Interpolator that gives a decaying oscillation, overshooting 1 and then settling at 1.
 */
package app.text;

import android.view.animation.Interpolator;

/**
 * 类似弹弹球动画
 */

public class ElasticInterpolator implements Interpolator {
    public float period;

    public ElasticInterpolator(float period) {
        this.period = period;
    }

    @Override
    public float getInterpolation(float input) {
        // Exponentially damped sine plus 1. With period 0.4, input 0 gives sin(-π/2)+1 = 0, and
        // input 1 gives 2^-10·sin(4.5π)+1 ≈ 1.001.
        return (float) (Math.pow(2,-10 * input) * Math.sin((input - period / 4) * (2 * Math.PI) / period) + 1);
    }
}
