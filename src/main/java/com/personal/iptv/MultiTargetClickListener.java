/*
 * Dispatches a click to one of four static handlers in different classes, chosen by the action
 * index; the target object is cast to whatever that handler expects.
 */
package com.personal.iptv;

import android.view.View;
import android.widget.TextView;

// The target's type depends on the action index.
public final class MultiTargetClickListener implements View.OnClickListener {
   public final int action;
   public final Object target;

   public MultiTargetClickListener(Object target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch(this.action) {
      case 0:
         // The cast happens at click time, so a target of the wrong type throws ClassCastException
         // then, not at construction.
         MultiScreenActivity.Slot.onSlotClick((MultiScreenActivity.Slot)this.target, view);
         break;
      case 1:
         Saver.onSaverClick((Saver)this.target, view);
         break;
      case 2:
         DetailsActivity.onNarrationClick((TextView)this.target, view);
         break;
      default:
         SeriesActivity.onSeriesClick((SeriesActivity)this.target, view);
      }

   }
}
