package com.raltarex.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.raltarex.library.R;

/**
 * Click listener that plays the scale_down_and_up_small animation on the clicked view and runs
 * iRun either when the animation starts or when it ends.
 */
public class ButtonAnimation implements View.OnClickListener
{
    private final IRun iRun;
    /**
     * Set while an animation is playing. Clicks in that time are ignored, so iRun runs at most
     * once per animation.
     */
    private boolean _buttonIsDisabled;
    private final boolean runOnEndOfAnimation;

    /**
     * Create a button animation using the scale_down_and_up_small animation.
     * Run method run on end of that animation
     * @param iRun action to run, must not be null
     */
    public static ButtonAnimation onEnd(IRun iRun)
    {
        return new ButtonAnimation(iRun, true);
    }

    /**
     * Create a button animation using the scale_down_and_up_small animation.
     * Run method run on start of that animation
     * @param iRun action to run, must not be null
     */
    public static ButtonAnimation onStart(IRun iRun)
    {
        return new ButtonAnimation(iRun, false);
    }

    public ButtonAnimation(IRun iRun, boolean runOnEndOfAnimation)
    {
        this.runOnEndOfAnimation = runOnEndOfAnimation;

        if (iRun == null)
            throw new NullPointerException("ButtonAnimation iRun cannot be null in constructor");

        this.iRun = iRun;
    }

    @Override
    public void onClick(View view)
    {
        if (_buttonIsDisabled)
            return;

        _buttonIsDisabled = true;

        Animation a = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_down_and_up_small);

        a.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if (!runOnEndOfAnimation)
                    iRun.run(view.getContext());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (runOnEndOfAnimation)
                    iRun.run(view.getContext());

                // Cleared only after iRun returns, so the view accepts clicks again once the
                // animation has ended.
                _buttonIsDisabled = false;
            }
        });

        view.startAnimation(a);
    }
}
