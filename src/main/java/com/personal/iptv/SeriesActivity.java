/*
 * Shows the episodes of one series, named by the launching intent's "series_id" and "name" extras,
 * and starts the player for a tapped episode. onCreate reads the active session, picks the Xtream
 * client or the profile's AccountSource, and calls loadEpisodes. Its callback stores every episode
 * in allEpisodes, rebuilds the season chips and runs applyFilter. Chip taps and search typing only
 * change activeSeason or searchQuery and rerun applyFilter, which hands a filtered copy to the
 * adapter. Rows read saved watch progress when they are bound, so onResume rebinds them to show
 * progress written during playback.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

// Lists episodes of one series with season filter chips and a text search box.
public final class SeriesActivity extends androidx.appcompat.app.AppCompatActivity {

    private XtreamClient client;
    private AccountSource source;
    private boolean isXtream = true;
    private WatchProgressStore progressStore;
    private EpisodeAdapter adapter;
    private View progress;
    private TextView empty;
    private HorizontalScrollView seasonScroll;
    private LinearLayout seasonChips;

    private final List<Models.MediaEntry> allEpisodes = new ArrayList<>();
    private String activeSeason = ""; // "" = jami mavsumlar
    private String searchQuery = "";

    /**
     * The context is wrapped before it reaches super, so every resource this activity resolves
     * goes through the wrapped context.
     */
    @Override public void attachBaseContext(Context newBase) {
        super.attachBaseContext(I18n.wrap(newBase));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.applyTheme(this);
        setContentView(R.layout.activity_series);
        I18n.localize(this);
        I18n.mirror(this, R.id.back);
        EdgeInsets.apply(this);

        SessionStore session = new SessionStore(this);
        // Without a stored server, username and password the activity closes before any view or
        // client is set up, which is why onResume checks adapter for null.
        if (!session.hasCredentials()) { finish(); return; }
        // The client is built for every profile type but is only used when isXtream is true.
        client = new XtreamClient(session.server(), session.username(), session.password());
        source = AccountSources.forActiveProfile(this);
        // This flag chooses the source both for loading episodes and for resolving play URLs.
        isXtream = SessionStore.TYPE_XTREAM.equals(session.activeType());
        progressStore = new WatchProgressStore(this);
        progress = findViewById(R.id.progress);
        empty = findViewById(R.id.empty);
        seasonScroll = findViewById(R.id.season_scroll);
        seasonChips = findViewById(R.id.season_chips);

        TextView title = findViewById(R.id.series_title);
        title.setText(getIntent().getStringExtra("name"));
        findViewById(R.id.back).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.episodes);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EpisodeAdapter();
        list.setAdapter(adapter);

        EditText searchInput = findViewById(R.id.search_episodes);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the full episode list at once.
                searchQuery = s.toString();
                applyFilter();
            }
            public void afterTextChanged(Editable s) {}
        });

        // A missing extra gives 0, which is passed on as the series id.
        int seriesId = getIntent().getIntExtra("series_id", 0);
        loadEpisodes(seriesId);
    }

    @Override public void onResume() {
        super.onResume();
        if (adapter != null) adapter.notifyDataSetChanged(); // refresh watch progress
    }

    /**
     * The spinner is shown here; the success path hides it in onEpisodesLoaded, and the error path
     * hides it and shows the message while leaving any earlier list in place.
     */
    private void loadEpisodes(int seriesId) {
        progress.setVisibility(View.VISIBLE);
        if (isXtream) {
            client.seriesEpisodes(seriesId, new XtreamClient.Callback<List<Models.MediaEntry>>() {
                @Override public void onSuccess(List<Models.MediaEntry> result) { onEpisodesLoaded(result); }
                @Override public void onError(String message) {
                    progress.setVisibility(View.GONE);
                    android.widget.Toast.makeText(SeriesActivity.this, message, android.widget.Toast.LENGTH_LONG).show();
                }
            });
        } else {
            source.episodes(seriesId, new AccountSource.Callback<List<Models.MediaEntry>>() {
                @Override public void onSuccess(List<Models.MediaEntry> result) { onEpisodesLoaded(result); }
                @Override public void onError(String message) {
                    progress.setVisibility(View.GONE);
                    android.widget.Toast.makeText(SeriesActivity.this, message, android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The loaded list replaces allEpisodes rather than adding to it. Chips are built before
     * filtering so that a season filter reset by buildSeasonChips already applies to this filter
     * pass.
     */
    private void onEpisodesLoaded(List<Models.MediaEntry> result) {
        progress.setVisibility(View.GONE);
        allEpisodes.clear();
        allEpisodes.addAll(result);
        buildSeasonChips();
        applyFilter();
        empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void buildSeasonChips() {
        // A LinkedHashSet drops repeated keys and keeps first-seen order, so season keys "1", "1",
        // "2" give chips for 1 and then 2. Episodes with a null or blank key get no chip and
        // appear only under the all-seasons chip.
        LinkedHashSet<String> seasons = new LinkedHashSet<>(); // saqlangan tartib bo'yicha
        for (Models.MediaEntry ep : allEpisodes) if (ep.seasonKey != null && !ep.seasonKey.isBlank()) seasons.add(ep.seasonKey);
        seasonChips.removeAllViews();
        // With zero or one distinct season the chip row is hidden and the season filter cleared.
        // For example, keys "1" and "1" leave a single season, so no row is shown.
        if (seasons.size() < 2) { seasonScroll.setVisibility(View.GONE); activeSeason = ""; return; }
        seasonScroll.setVisibility(View.VISIBLE);
        // The first chip carries the key "", which applyFilter treats as no season restriction.
        addSeasonChip(I18n.t("الكل"), "");
        for (String season : seasons) addSeasonChip(I18n.en() ? "Season " + season : "موسم " + season, season);
    }

    private void addSeasonChip(String label, String key) {
        TextView chip = (TextView) LayoutInflater.from(this).inflate(R.layout.view_season_chip, seasonChips, false);
        chip.setText(label);
        chip.setContentDescription(label);
        // Selection is taken from activeSeason when the chip is built; after the filter is reset,
        // the all-seasons chip starts selected.
        chip.setSelected(key.equals(activeSeason));
        chip.setOnClickListener(v -> onSeasonChipClicked(key, v));
        seasonChips.addView(chip);
    }

    private void onSeasonChipClicked(String key, View v) {
        // Tapping the chip that is already active does nothing: no haptic feedback and no
        // refilter.
        if (key.equals(activeSeason)) return;
        activeSeason = key;
        // Views are compared by identity, so only the tapped chip ends up selected.
        for (int i = 0; i < seasonChips.getChildCount(); i++) seasonChips.getChildAt(i).setSelected(seasonChips.getChildAt(i) == v);
        Motion.haptic(v);
        applyFilter();
    }

    private void applyFilter() {
        // Both the query and the episode name are lowercased with Locale.ROOT, so matching is a
        // case-insensitive substring test that does not depend on the device locale. For example,
        // " Pilot " becomes "pilot" and matches "The PILOT Episode".
        String q = searchQuery.trim().toLowerCase(Locale.ROOT);
        List<Models.MediaEntry> shown = new ArrayList<>();
        for (Models.MediaEntry ep : allEpisodes) {
            // The season must equal seasonKey exactly.
            if (!activeSeason.isEmpty() && !activeSeason.equals(ep.seasonKey)) continue;
            if (!q.isEmpty() && !ep.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(ep);
        }
        adapter.setItems(shown);
        // The empty view follows the filtered result, so it also appears when a search excludes
        // every episode.
        empty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Xtream URLs are built synchronously by the client. Other sources resolve the URL through a
     * callback, which checks isFinishing so that no player starts or message appears once this
     * screen is closing.
     */
    private void play(Models.MediaEntry entry) {
        if (isXtream) {
            Intent playerIntent = new Intent(this, PlayerActivity.class);
            playerIntent.putExtra("url", client.streamUrl(entry));
            startPlayerIntent(playerIntent, entry);
            return;
        }
        source.streamUrl(entry, new AccountSource.Callback<String>() {
            @Override public void onSuccess(String result) {
                if (isFinishing()) return;
                Intent playerIntent = new Intent(SeriesActivity.this, PlayerActivity.class);
                playerIntent.putExtra("url", result);
                startPlayerIntent(playerIntent, entry);
            }
            @Override public void onError(String message) {
                if (!isFinishing()) android.widget.Toast.makeText(SeriesActivity.this, message, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The player also gets the series id and name from this activity's own intent, tying the
     * episode to its series.
     */
    private void startPlayerIntent(Intent playerIntent, Models.MediaEntry entry) {
        playerIntent.putExtra("name", entry.name);
        playerIntent.putExtra("content_key", entry.key());
        playerIntent.putExtra("is_live", false);
        playerIntent.putExtra("stream_id", entry.id);
        playerIntent.putExtra("extension", entry.extension);
        playerIntent.putExtra("type", "episode");
        playerIntent.putExtra("series_id", getIntent().getIntExtra("series_id", 0));
        playerIntent.putExtra("series_name", getIntent().getStringExtra("name"));
        // A blank episode image falls back to the series image passed in by the launching intent.
        String img = entry.imageUrl.isBlank() ? getIntent().getStringExtra("imageUrl") : entry.imageUrl;
        playerIntent.putExtra("imageUrl", img);
        playerIntent.putExtra("description", entry.description);
        startActivity(playerIntent);
    }

    /**
     * The raw stored value for the key is parsed as JSON with position and duration, and the
     * percentage is capped at 99. For example, position 1800 and duration 3600 give 50, while
     * position equal to duration gives 99. A missing entry, unparsable text or a zero duration
     * gives 0.
     */
    private int progressPercent(String key) {
        Object raw = progressStore.raw().get(key);
        if (raw == null) return 0;
        try {
            org.json.JSONObject info = new org.json.JSONObject(String.valueOf(raw));
            long position = info.optLong("position");
            long duration = info.optLong("duration");
            return duration > 0 ? (int) Math.min(99, position * 100 / duration) : 0;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * The adapter keeps its own copy of the list, and setItems replaces all of it and rebinds
     * every row.
     */
    public final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {

        private final List<Models.MediaEntry> items = new ArrayList<>();

        public void setItems(List<Models.MediaEntry> value) {
            items.clear();
            items.addAll(value);
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return items.size(); }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
            return new VH(view);
        }

        @Override public void onBindViewHolder(VH holder, int position) {
            Models.MediaEntry entry = items.get(position);
            holder.title.setText(entry.name);
            // An episodeIndex of 0 or less hides the number view entirely.
            holder.number.setText(entry.episodeIndex > 0 ? String.valueOf(entry.episodeIndex) : "");
            holder.number.setVisibility(entry.episodeIndex > 0 ? View.VISIBLE : View.GONE);
            // The duration label is always emptied.
            holder.duration.setText("");
            // A blank image URL shows the fallback icon directly; otherwise the image is loaded
            // into the reused view with the same icon as its placeholder.
            if (entry.imageUrl.isBlank()) {
                com.bumptech.glide.Glide.with(SeriesActivity.this).clear(holder.thumb);
                holder.thumb.setImageDrawable(null);
                holder.thumb.setImageResource(R.drawable.ic_tv);
            } else {
                com.bumptech.glide.Glide.with(SeriesActivity.this)
                        .load(entry.imageUrl).placeholder(R.drawable.ic_tv).into(holder.thumb);
            }
            // The stored value decides whether the continue label and bar are shown, and
            // progressPercent supplies the bar's level separately.
            long saved = progressStore.get(entry.key());
            if (saved > 0) {
                holder.cont.setVisibility(View.VISIBLE);
                holder.cont.setText(I18n.t("استكمال"));
                holder.bar.setVisibility(View.VISIBLE);
                holder.bar.setProgress(progressPercent(entry.key()));
            } else { holder.cont.setVisibility(View.GONE); holder.bar.setVisibility(View.GONE); }
            // The accessibility description joins the name, the episode number when it is
            // positive, and the continue label when progress exists.
            holder.itemView.setContentDescription(entry.name
                    + (entry.episodeIndex > 0 ? ", " + I18n.t("حلقة ") + entry.episodeIndex : "")
                    + (saved > 0 ? ", " + I18n.t("استكمال") : ""));
            // Listeners are set again on every bind because holders are reused for different
            // entries.
            holder.itemView.setOnClickListener(v -> play(entry));
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> Motion.focus(v, hasFocus));
        }

        public final class VH extends RecyclerView.ViewHolder {
            final ImageView thumb;
            final TextView number;
            final TextView title;
            final TextView duration;
            final TextView cont;
            final ProgressBar bar;

            public VH(View view) {
                super(view);
                thumb = view.findViewById(R.id.ep_thumb);
                number = view.findViewById(R.id.ep_number);
                title = view.findViewById(R.id.ep_title);
                duration = view.findViewById(R.id.ep_duration);
                cont = view.findViewById(R.id.ep_continue);
                bar = view.findViewById(R.id.ep_progress);
            }
        }
    }
}
