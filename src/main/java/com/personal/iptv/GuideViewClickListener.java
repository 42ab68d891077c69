/*
 * Routes a click to one of four static GuideView handlers, picked by the action index given at
 * construction, so one listener class serves several buttons.
 */
package com.personal.iptv;

import android.view.View;

public final class GuideViewClickListener implements View.OnClickListener {
   public final int action;
   public final GuideView guideView;

   public GuideViewClickListener(GuideView guideView, int action) {
      this.action = action;
      this.guideView = guideView;
   }

   @Override
   public final void onClick(View view) {
      switch(this.action) {
      case 0:
         GuideView.onFirstButtonClick(this.guideView, view);
         break;
      case 1:
         GuideView.onSecondButtonClick(this.guideView, view);
         break;
      case 2:
         GuideView.onThirdButtonClick(this.guideView, view);
         break;
      // Every action outside 0 to 2, not only 3, falls to the fourth handler.
      default:
         GuideView.onFourthButtonClick(this.guideView, view);
      }

   }
}
