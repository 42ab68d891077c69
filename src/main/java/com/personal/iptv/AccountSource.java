/*
 * Callback-based read contract for browsing an account's categories, media, series episodes and
 * stream URLs; each call reports through onSuccess or onError.
 */
package com.personal.iptv;

import java.util.List;

/** Provider-neutral read model for an account. */
interface AccountSource {
  void categories(Models.Section section, Callback<List<Models.Category>> cb);
  void media(Models.Section section, String genre, Callback<List<Models.MediaEntry>> cb);
  void episodes(int seriesId, Callback<List<Models.MediaEntry>> cb);
  void streamUrl(Models.MediaEntry entry, Callback<String> cb);

  interface Callback<T> { void onSuccess(T data); void onError(String message); }
}
