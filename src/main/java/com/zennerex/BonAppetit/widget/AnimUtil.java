/*
 * Builds a damped swinging animation from seven rotations about a fixed pivot, played back to back
 * by stacking start offsets (0, 300, 700 ms and so on, 2950 ms in all). The swings alternate in
 * direction and, after the second, shrink.
 */
package com.zennerex.BonAppetit.widget;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;

public class AnimUtil {

  public static Animation createBalanceAnimation(int centerX, int centerY, float fromDegree,
                                                 boolean direction) {

    // time to each rotate
    int duration[] = {300, 400, 400, 400, 450, 500, 500};
    // angle to rotate
    float angle[] = {4, -7.6f, 6.6f, -5.2f, 3.6f, -2.2f, 0.8f};
    // A true direction mirrors every swing, so the motion starts by turning the other way.
    if (direction) {
      // reverse
      for (int i = 0; i < angle.length; i++) {
        angle[i] = -1 * angle[i];
      }
    }

    AnimationSet set = new AnimationSet(true);
    RotateAnimation rotate;
    long startOffset = 0;
    for (int i = 0; i < angle.length; i++) {
      rotate = new RotateAnimation(fromDegree, angle[i] + fromDegree, centerX, centerY);
      rotate.setInterpolator(new DecelerateInterpolator());
      // Only the first rotation starts from the given tilt; later ones start at zero, and the
      // angles sum to zero: 4 - 7.6 = -3.6, then 3.0, -2.2, 1.4, -0.8 and 0.
      fromDegree = 0;
      rotate.setDuration(duration[i]);
      rotate.setStartOffset(startOffset);
      startOffset += duration[i];
      set.addAnimation(rotate);
    }
    set.setFillAfter(true);
    return set;
  }
}
