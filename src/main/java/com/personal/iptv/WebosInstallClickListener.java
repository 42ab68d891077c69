/*
 * Routes clicks from views in WebosInstallActivity to one of its two static handlers, choosing the
 * handler by the action index fixed at construction.
 */
package com.personal.iptv;

import android.view.View;

public final class WebosInstallClickListener implements View.OnClickListener {
   public final int action;
   public final WebosInstallActivity activity;

   public WebosInstallClickListener(WebosInstallActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch(this.action) {
      case 0:
         WebosInstallActivity.onFirstButtonClick(this.activity, view);
         break;
      // Any action other than 0, including negatives, goes to the second handler.
      default:
         WebosInstallActivity.onSecondButtonClick(this.activity, view);
      }

   }
}
