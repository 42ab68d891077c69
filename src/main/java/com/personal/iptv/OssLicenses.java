package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The open-source notices screen.
 */
final class OssLicenses {
   static final String URL = "https://app.example/licenses";

   /**
    * Each row must have exactly three strings; show reads indexes 0 to 2 and would throw on a
    * shorter row.
    */
   static final String[][] ITEMS = new String[][]{
      {"Cairo (font)", "SIL Open Font License 1.1", "Copyright 2009 The Cairo Project Authors"},
      {"Changa (font)", "SIL Open Font License 1.1", "Copyright 2018 The Changa Project Authors (https://github.com/googlefonts/changa-vf)"},
      {"Lucide (icons)", "ISC License", "Copyright (c) Lucide Icons and Contributors · icons derived from Feather: MIT, Copyright (c) 2013-present Cole Bemis"},
      {"AndroidX (AppCompat, RecyclerView, Security, MediaRouter)", "Apache License 2.0", "Copyright The Android Open Source Project"},
      {"AndroidX Media3 (ExoPlayer, HLS, UI, Cast)", "Apache License 2.0", "Copyright The Android Open Source Project"},
      {"Google Play services Cast framework", "Android Software Development Kit License", "Copyright Google LLC"},
      {"Glide", "BSD, part MIT and Apache 2.0", "Copyright 2014 Google, Inc. All rights reserved."},
      {"QR Code Generator for JavaScript (ported to QrCode.java)", "MIT License", "Copyright (c) 2009 Kazuhiko Arase"},
      {"Adhan recording «Beautiful adhan.ogg» (Wikimedia Commons)", "CC0 1.0 (public domain)", "Adam-synagda — commons.wikimedia.org/wiki/File:Beautiful_adhan.ogg"}
   };

   private OssLicenses() { }

   public static void show(Activity a) {
      // Density converts dp to pixels; for example, 22 dp at density 2.0 gives 44 px of padding.
      float d = a.getResources().getDisplayMetrics().density;
      LinearLayout root = new LinearLayout(a);
      root.setOrientation(LinearLayout.VERTICAL);
      int hp = (int) (22 * d);
      int vp = (int) (8 * d);
      root.setPadding(hp, vp, hp, vp);

      TextView head = new TextView(a);
      head.setText(I18n.t("يستخدم هذا التطبيق المكونات مفتوحة المصدر التالية وفق تراخيصها:"));
      head.setTextColor(0xFF7F98A6);
      head.setTextSize(13);
      root.addView(head);

      SpannableStringBuilder sb = new SpannableStringBuilder();
      for (String[] it : ITEMS) {
         // The blank-line separator goes only between entries, never before the first.
         if (sb.length() > 0) sb.append("\n\n");
         // Each span runs from the saved start to the current end and is exclusive on both sides,
         // so text appended later does not take on its style.
         int s = sb.length();
         sb.append(it[0]);
         sb.setSpan(new StyleSpan(Typeface.BOLD), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         sb.append(" · ");
         s = sb.length();
         sb.append(it[1]);
         sb.setSpan(new ForegroundColorSpan(0xFF00D1D1), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         sb.append("\n");
         s = sb.length();
         sb.append(it[2]);
         sb.setSpan(new ForegroundColorSpan(0xFF7F98A6), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         sb.setSpan(new RelativeSizeSpan(0.9f), s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // The license-text pointer follows the last entry and carries no span.
      sb.append("\n\n").append(I18n.t("النصوص الكاملة للتراخيص:")).append("\n").append(URL);

      TextView body = new TextView(a);
      body.setText(sb);
      body.setTextColor(0xFFDDE7EC);
      body.setTextSize(13);
      body.setTextDirection(View.TEXT_DIRECTION_LTR);
      body.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
      body.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      body.setPadding(0, (int) (10 * d), 0, 0);
      // One flat reading direction for the whole block: left-aligned,
      // naturally wrapping lines.
      body.setLineSpacing(3 * d, 1f);
      ScrollView sv = new ScrollView(a);
      sv.addView(body);
      // A fixed 320 dp height makes a long list scroll instead of growing the dialog.
      root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (320 * d)));

      // A null listener on the positive button just closes the dialog.
      new AlertDialog.Builder(a, AppResources.style.Dialog6Screens)
         .setTitle(I18n.t("تراخيص المصادر المفتوحة"))
         .setView(root)
         .setPositiveButton(I18n.t("إغلاق"), null)
         .show();
   }
}
