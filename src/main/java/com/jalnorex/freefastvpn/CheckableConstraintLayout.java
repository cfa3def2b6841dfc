/*
 * A ConstraintLayout that keeps a checked flag and reports it as the android state_checked
 * drawable state, so state-list drawables on it can react. setChecked and toggle change the flag
 * and call refreshDrawableState, which makes the framework call onCreateDrawableState again to
 * rebuild the state array.
 */
package com.jalnorex.freefastvpn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class CheckableConstraintLayout extends ConstraintLayout implements Checkable {
   private final int[] checkedStateSet = new int[]{android.R.attr.state_checked};
   private boolean checked;

   public CheckableConstraintLayout(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   public static final int[] mergeStates(int[] baseState, int[] additionalState) {
      return mergeDrawableStates(baseState, additionalState);
   }

   @Override
   public boolean isChecked() {
      return this.checked;
   }

   @Override
   protected int[] onCreateDrawableState(int extraSpace) {
      // One extra slot is reserved so mergeStates can write state_checked into the returned array
      // when the flag is set; without it the merge would have no room.
      int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
      if (this.isChecked()) {
         mergeStates(drawableState, this.checkedStateSet);
      }

      return drawableState;
   }

   @Override
   public void setChecked(boolean checked) {
      if (checked != this.checked) {
         this.checked = checked;
         this.refreshDrawableState();
      }

   }

   // Flips the flag and refreshes the drawable state.
   @Override
   public void toggle() {
      this.checked = !this.checked;
      this.refreshDrawableState();
   }
}
