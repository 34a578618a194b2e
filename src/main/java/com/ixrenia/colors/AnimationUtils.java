/*
 * Holds one shared set of view animations loaded from animation resources and starts them on
 * views. getInstance builds the single instance on first call, and every caller gets the same
 * Animation objects. The jump and slight-jump animations carry a listener that restarts them when
 * they end, so they loop until replaced. playAnimation and playJump skip views that already run
 * the animation and defer the start to a later message on the calling thread's looper.
 */
package com.ixrenia.colors;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

public class AnimationUtils {
    private static AnimationUtils sInstance;
    /**
     * Resets and restarts any animation it is attached to when that animation ends, making it
     * loop. Being a field initializer, it exists before the constructor attaches it.
     */
    private Animation.AnimationListener REPEATING_LISTENER = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animation.reset();
            animation.start();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    private Animation mJumpAnimation;
    private Animation mTapAnimation;
    private Animation mFoundAnimation;
    private Animation mJumpSlightlyAnimation;

    /**
     * Loads the animations through the application object from HomeApp.get(), so that object must
     * exist first. The found animation keeps its final transform once it ends, because fill-after
     * is set.
     */
    private AnimationUtils() {
        mJumpAnimation = android.view.animation.AnimationUtils.loadAnimation(HomeApp.get(), R.anim.jump);
        mJumpAnimation.setAnimationListener(REPEATING_LISTENER);
        mJumpSlightlyAnimation = android.view.animation.AnimationUtils.loadAnimation(HomeApp.get(), R.anim.jump_slightly);
        mJumpSlightlyAnimation.setAnimationListener(REPEATING_LISTENER);
        mTapAnimation = android.view.animation.AnimationUtils.loadAnimation(HomeApp.get(), R.anim.tap);
        mFoundAnimation = android.view.animation.AnimationUtils.loadAnimation(HomeApp.get(), R.anim.found);
        mFoundAnimation.setFillAfter(true);
    }

    public static AnimationUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AnimationUtils();
        }
        return sInstance;
    }

    public Animation getJump() {
        return mJumpAnimation;
    }

    public Animation getTap() {
        return mTapAnimation;
    }

    public Animation getFound() {
        return mFoundAnimation;
    }

    public Animation getJumpSlightly() {
        return mJumpSlightlyAnimation;
    }

    /**
     * Nothing happens when the view already holds this exact Animation object. new Handler() binds
     * to the calling thread's looper, so this must run on a thread with one, such as the main
     * thread.
     */
    public void playAnimation(final View view, final Animation anim) {
        if (view.getAnimation() != anim) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    view.startAnimation(anim);
                }
            });
        }
    }

    /**
     * Starts the jump only when the view has no animation, has one not yet started, or has one
     * that has ended.
     */
    public void playJump(View view) {
        if (view.getAnimation() == null || !view.getAnimation().hasStarted() || view.getAnimation().hasEnded()) {
            playAnimation(view, getJump());
        }
    }
}
