/*
 * Turns a JSON match feed into Match rows, then filters them by day and search text, groups them
 * under league headers and formats their labels for display. parse builds Match and Tv objects
 * from the reply, filter keeps live matches and the chosen days, and group buckets the survivors
 * per league and sorts headers and rows. Results live in static state (cache, cacheAt, WAIT) that
 * every caller shares, and finishLoad is posted to the main thread so that state is updated there.
 * Names, status words and day labels switch between Arabic and English through an en flag that
 * defaults to I18n.en().
 */
package com.personal.iptv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Sports fixtures — pure logic behind the Matches tab.
final class Fixtures
{
	// Master switch for the whole Matches area.
	static final boolean ENABLED = false;

	// Source of the match list.
	static final String URL = "https://sohbatna.com/api/v1/hooksha-matches";
	// How far ahead "soon" reaches, in seconds.
	static final long SOON_S = 15L * 60L;
	// Footer note for the Matches list.
	static final String FOOTER =
		"\u0627\u0644\u0645\u0648\u0627\u0639\u064a\u062f \u0648\u0627\u0644\u0646\u062a\u0627\u0626\u062c \u0645\u0646 FilGoal \u00b7 \u062a\u064f\u062d\u062f\u064e\u0651\u062b \u0643\u0644 \u062f\u0642\u064a\u0642\u0629";

	/**
	 * Last list handed out, null until load or finishLoad stores one; cached() returns this same
	 * list object, not a copy.
	 */
	private static List<Match> cache;
	/**
	 * Cleared by finishLoad when a fetch ends.
	 */
	private static boolean cacheLoading;
	/**
	 * Wall-clock milliseconds of the last store into cache, 0 before any store.
	 */
	private static long cacheAt;

	// Callers waiting for the fetch in flight.
	private static final List<Loaded> WAIT = new ArrayList<>();

	private Fixtures() {}

	// One match row.
	public static final class Match
	{
		/**
		 * Text fields start as empty strings so callers can test isEmpty without null checks;
		 * parse also yields "" for missing or JSON-null keys through str.
		 */
		String id = "", league = "", round = "", home = "", away = "";
		String status = "pre";    // pre | live | off | post
		String statusText = "", minute = "";  // minute is rendered as 65'
		long start;               // epoch seconds
		Integer hs, as, hp, ap;   // score and penalty score, null when unknown
		String homeEn = "", awayEn = "", leagueEn = "";
		int homeId, awayId;
		String homeLogo = "", awayLogo = "";
		/**
		 * parse falls back to this 999 when the feed gives no leagueOrder, so such leagues sort
		 * after any with a lower order.
		 */
		int leagueOrder = 999;
		final List<Tv> channels = new ArrayList<>();

		/**
		 * Each check compares against one exact lowercase word, so a status outside the four makes
		 * all of them false.
		 */
		public boolean live() { return "live".equals(status); }
		public boolean post() { return "post".equals(status); }
		public boolean off() { return "off".equals(status); }
		public boolean pre() { return "pre".equals(status); }

		public String title() { return title(I18n.en()); }

		// Home × away in the viewer's language.
		public String title(boolean en) { return Fixtures.homeName(this, en) + " \u00D7 " + Fixtures.awayName(this, en); }
	}

	// One broadcaster for a match; the commentator is "" when unknown.
	public static final class Tv
	{
		final String name;
		final String commentator;
		public Tv(String name, String commentator)
		{
			this.name = name;
			this.commentator = commentator;
		}
	}

	// League header node with its matches.
	public static final class League
	{
		/**
		 * Incremented by group for each live match; compareLeagues only tests whether it is above
		 * zero.
		 */
		int live;                                     // live inside the group
		final List<Match> items = new ArrayList<>();
		final String name;
		final int order;
		public League(String name, int order)
		{
			this.name = name;
			this.order = order;
		}
	}

	public enum Action { NONE, /** show 🔔 and allow opting in */ BELL }

	public interface Loaded
	{
		void done(List<Match> data);
	}

	// Only games more than 60s away can be remembered.
	public static Action action(Match m, long nowS)
	{
		// Strictly more than 60 s: with nowS 1000, a start of 1060 gives NONE and 1061 gives BELL.
		if (m.pre() && m.start > nowS + 60) return Action.BELL;
		return Action.NONE;
	}

	// Live league first, then its API order, then earliest start.
	static int compareLeagues(HashMap starts, League a, League b)
	{
		// Arguments are swapped (b before a), so a league holding a live match sorts before one
		// without.
		int byLive = Boolean.compare(b.live > 0, a.live > 0);
		if (byLive != 0) return byLive;
		if (a.order != b.order) return Integer.compare(a.order, b.order);
		// starts holds each league's first match in feed order, recorded by group before its rows
		// are sorted.
		return Long.compare((Long) starts.get(a), (Long) starts.get(b));
	}

	// Start-time order within a league.
	static int compareStart(Match a, Match b) { return Long.compare(a.start, b.start); }

	public static String awayName(Match m, boolean en)
	{
		// English is used only when both English names exist, and it is returned as is; the Arabic
		// name goes through teamName to lose any " | ..." suffix.
		return useEn(m, en) ? m.awayEn : teamName(m.away);
	}

	public static String awayName(Match m) { return awayName(m, I18n.en()); }

	public static String homeName(Match m, boolean en)
	{
		return useEn(m, en) ? m.homeEn : teamName(m.home);
	}

	public static String homeName(Match m) { return homeName(m, I18n.en()); }

	public static long cachedAt() { return cacheAt; }

	public static List<Match> cached() { return cache; }

	// Day number of an epoch-seconds instant in the given zone.
	public static long dayIndex(long s, TimeZone zone)
	{
		// Converts to milliseconds and adds the zone's offset at that instant, so daylight-saving
		// shifts are counted.
		long v = s * 1000L; v += zone.getOffset(v);
		// Java division truncates toward zero: v = -1 ms gives d = 0, the remainder is non-zero
		// and v is negative, so the result becomes -1.
		long d = v / 86400000L;
		// Floor division, so instants before the epoch land on the right day.
		return v - d * 86400000L != 0 && (v ^ 86400000L) < 0 ? d - 1 : d;
	}

	private static final String[] WEEKDAYS = {
		"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت" };
	private static final String[] MONTHS = {
		"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
		"يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر" };

	public static String dayLabel(long s, long nowS, TimeZone zone)
	{
		return dayLabel(s, nowS, zone, I18n.en());
	}

	public static String dayLabel(long s, long nowS, TimeZone zone, boolean en)
	{
		// Compares calendar days, not 24-hour spans: 23:50 today against 00:10 next day is a diff
		// of 1, giving the Tomorrow word.
		long diff = dayIndex(s, zone) - dayIndex(nowS, zone);
		if (diff == 0) return en ? "Today" : "\u0627\u0644\u064A\u0648\u0645";
		if (diff == 1) return en ? "Tomorrow" : "\u063A\u062F\u0627\u064B";
		if (diff == -1) return en ? "Yesterday" : "\u0623\u0645\u0633";
		// Beyond one day either way, English uses an en-GB pattern with weekday, day and month
		// names; Arabic builds the same parts from the arrays.
		Calendar cal = Calendar.getInstance(zone);
		cal.setTimeInMillis(s * 1000L);
		if (en)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM", new Locale("en",
					"GB"));
			sdf.setTimeZone(zone);
			return sdf.format(new Date(s * 1000L));
		}
		// DAY_OF_WEEK runs 1 for Sunday to 7, hence the -1 into WEEKDAYS, which starts on Sunday;
		// MONTH is already zero-based.
		return WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1] + "\u060C "
			+ cal.get(Calendar.DATE) + " " + MONTHS[cal.get(Calendar.MONTH)];
	}

	// Live matches always; otherwise today only, or today and later when
	// anyDay is set. A query must match names, leagues or channels.
	public static List<Match> filter(List<Match> all, boolean anyDay, String query, long nowS, TimeZone zone)
	{
		long todayD = dayIndex(nowS, zone);
		List<Match> out = new ArrayList<>();
		// A null list gives an empty result rather than an exception.
		if (all == null) return out;
		for (Match m : all)
		{
			long dd = dayIndex(m.start, zone);
			// Live matches skip the day test, so a match that kicked off yesterday and is still
			// live stays listed.
			if (m.live() || (anyDay ? dd >= todayD : dd == todayD))
			{
				if (query != null && !query.isEmpty())
				{
					// Arabic and English names, leagues and every channel name are joined with
					// spaces into one text that the query is tested against.
					StringBuilder hay = new StringBuilder(m.home).append(' ')
						.append(m.away).append(' ').append(m.league).append(' ')
						.append(m.homeEn).append(' ').append(m.awayEn).append(' ')
						.append(m.leagueEn);
					for (Tv tv : m.channels) hay.append(' ').append(tv.name);
					if (!Search.matches(hay.toString(), query)) continue;
				}
				out.add(m);
			}
		}
		return out;
	}

	// Group into per-league lists, live league first.
	public static List<League> group(List<Match> filtered) { return group(filtered, I18n.en()); }
	public static List<League> group(List<Match> filtered, boolean en)
	{
		// Keyed by the raw Arabic league, in first-seen order; the header takes its display name
		// and order from that league's first match.
		Map<String, League> by = new LinkedHashMap<>();
		for (Match m : filtered)
		{
			League g = by.get(m.league);
			if (g == null)
			{
				g = new League(leagueName(m, en), m.leagueOrder);
				by.put(m.league, g);
			}
			g.items.add(m);
			if (m.live()) g.live++;
		}
		List<League> groups = new ArrayList<>(by.values());
		final HashMap starts = new HashMap();
		// Each group was created while adding a match, so item 0 always exists.
		for (League g : groups) starts.put(g, g.items.get(0).start);
		// Collections.sort is stable, so leagues equal on all three keys keep their first-seen
		// order.
		Collections.sort(groups, (x, y) -> compareLeagues(starts, x, y));
		for (League g : groups)
		{
			// Rows sort by kickoff; equal starts keep feed order because the sort is stable.
			Collections.sort(g.items, (x, y) -> compareStart(x, y));
		}
		return groups;
	}

	// English when the viewer follows English and the source named it,
	// otherwise the Arabic name.
	public static String leagueName(Match m, boolean en)
	{
		return en && !m.leagueEn.isEmpty() ? m.leagueEn : m.league;
	}

	// The feed is switched off (ENABLED), so this answers an empty list at once.
	public static void load(boolean force, final Loaded loaded)
	{
		// Replaces the cache with a new empty list and calls back at once on the caller's thread.
		cache = new ArrayList<Match>();
		cacheAt = System.currentTimeMillis();
		loaded.done(cache);
	}

	// Runs on the main thread when a fetch ends: keeps the result or logs
	// the error, then answers every waiter.
	private static void finishLoad(String error, List<Match> matches)
	{
		// Cleared before any waiter runs, so a waiter that starts another load sees no fetch in
		// flight.
		cacheLoading = false;
		// On failure the old cache and timestamp stay as they were, but waiters still receive
		// null.
		if (matches != null)
		{
			cache = matches;
			cacheAt = System.currentTimeMillis();
		}
		else
		{
			ErrorLog.log("Matches", "fixtures: " + error);
		}
		// Waiters are copied and the queue emptied first, so a callback that queues itself again
		// lands in the next round instead of altering this loop.
		ArrayList<Loaded> waiters = new ArrayList<Loaded>(WAIT);
		WAIT.clear();
		for (Loaded w : waiters) w.done(matches);
	}

	// Fetches and parses the feed, then hands the result to the main thread.
	private static void fetchMatches()
	{
		List<Match> data = null;
		String error = null;
		// When the exception has no message, its simple class name becomes the error text.
		try { data = parse(Net.request(URL, null, 90000)); }
		catch (Exception e) { error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
		final String fErr = error;
		final List<Match> fData = data;
		// The result is handed over through Net.MAIN so finishLoad touches the shared state there
		// rather than on the fetching thread.
		Net.MAIN.post(new Runnable() { public void run()
		{
			finishLoad(fErr, fData);
		}});
	}

	private static Integer num(JSONObject o, String key)
	{
		// Missing or null keys give null; numbers are truncated by intValue (2.9 becomes 2); text
		// is trimmed and parsed (" 3 " becomes 3) and null when not an integer.
		if (!o.has(key) || o.isNull(key)) return null;
		Object v = o.opt(key);
		if (v instanceof Number) return ((Number) v).intValue();
		try { return Integer.parseInt(String.valueOf(v).trim()); }
		catch (NumberFormatException e) { return null; }
	}

	private static String str(JSONObject o, String key)
	{
		// org.json's isNull is also true for a missing key, so absent fields become ""; other
		// values become their trimmed text, so 42 becomes "42".
		return o.isNull(key) ? "" : String.valueOf(o.opt(key)).trim();
	}

	public static List<Match> parse(String json) throws Exception
	{
		// A missing or non-array "matches" fails with "bad reply"; text that is not JSON already
		// throws in the JSONObject constructor.
		JSONArray rows = new JSONObject(json).optJSONArray("matches");
		if (rows == null) throw new Exception("bad reply");
		List<Match> out = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject o = rows.optJSONObject(i);
			// Entries that are not objects are skipped, not counted as errors.
			if (o == null) continue;
			Match m = new Match();
			m.id = str(o, "id");
			m.league = str(o, "league");
			m.round = str(o, "round");
			m.home = str(o, "home");
			m.away = str(o, "away");
			m.homeEn = str(o, "homeEn");
			m.awayEn = str(o, "awayEn");
			m.leagueEn = str(o, "leagueEn");
			Integer homeId = num(o, "homeId");
			Integer awayId = num(o, "awayId");
			m.homeId = homeId == null ? 0 : homeId;
			m.awayId = awayId == null ? 0 : awayId;
			m.homeLogo = str(o, "homeLogo");
			m.awayLogo = str(o, "awayLogo");
			m.status = str(o, "status");
			// An empty or missing status counts as not started.
			if (m.status.isEmpty()) m.status = "pre";
			m.statusText = str(o, "statusText");
			m.minute = str(o, "minute");
			Integer order = num(o, "leagueOrder");
			m.leagueOrder = order == null ? 999 : order;
			// A missing start becomes 0, which filter places on the epoch's day.
			m.start = o.optLong("start", 0L);
			m.hs = num(o, "hs");
			m.as = num(o, "as");
			m.hp = num(o, "hp");
			m.ap = num(o, "ap");
			JSONArray tvs = o.optJSONArray("channels");
			if (tvs != null)
			{
				for (int j = 0; j < tvs.length(); j++)
				{
					JSONObject t = tvs.optJSONObject(j);
					// Channels without a name are dropped; the commentator may be "".
					if (t != null && !str(t, "name").isEmpty())
						m.channels.add(new Tv(str(t, "name"), str(t, "commentator")));
				}
			}
			out.add(m);
		}
		return out;
	}

	// EPG-style entry for a match: a two-hour slot from kickoff, described
	// by league and, when known, the first channel's commentator.
	public static Models.EpgEntry programme(Match m)
	{
		// Only the first channel's commentator is shown.
		String commentator = m.channels.isEmpty() ? "" : m.channels.get(0).commentator;
		boolean en = I18n.en();
		String title = m.title(en);
		String desc = leagueName(m, en)
			+ (!commentator.isEmpty() ? I18n.t(" \u2014 تعليق ") + commentator : "");
		// The slot ends 7200 s (two hours) after kickoff whatever the match state.
		return new Models.EpgEntry(title, desc, m.start, m.start + 7200L, false, "");
	}

	public static String tvLine(Match m)
	{
		StringBuilder sb = new StringBuilder();
		for (Tv tv : m.channels)
		{
			// The separator goes only between entries, so no channels gives "".
			if (sb.length() > 0) sb.append(" \u00B7 ");
			sb.append(tv.name);
			if (!tv.commentator.isEmpty()) sb.append(" \u2014 ").append(tv.commentator);
		}
		return sb.toString();
	}

	// English team names only when asked for and both came down.
	public static boolean useEn(Match m, boolean en)
	{
		return en && !m.homeEn.isEmpty() && !m.awayEn.isEmpty();
	}

	// Short status label: minute for live, FT for post, the status for off,
	// blank for upcoming.
	public static String status(Match m) { return status(m, I18n.en()); }
	public static String status(Match m, boolean en)
	{
		String so = statusText(m.statusText, en);
		// Live order: minute first ("65" becomes "65'"), then the mapped status text, then the
		// plain live word.
		if (m.live()) return !m.minute.isEmpty() ? m.minute + "'"
			: (!so.isEmpty() ? so : (en ? "Live" : "\u0645\u0628\u0627\u0634\u0631"));
		if (m.post()) return en ? "FT" : "\u0627\u0646\u062A\u0647\u062A";
		if (m.off()) return !so.isEmpty() ? so : (en ? "Postponed" : "\u0645\u0624\u062C\u0644\u0629");
		return "";
	}

	// Kickoff time until a score exists, then the score (with penalties when known).
	public static String score(Match m, TimeZone zone)
	{
		// Kickoff time is shown until a home score exists in a live or finished match; hs 2, as 1,
		// hp 4, ap 3 gives "2 - 1 (4 - 3)".
		if (!(m.live() || m.post()) || m.hs == null) return hhmm(m.start, zone);
		return m.hs + " - " + m.as
			+ (m.hp != null ? " (" + m.hp + " - " + m.ap + ")" : "");
	}

	public static String emptyText(boolean anyDay, boolean searching)
	{
		// The search message wins over the day-range messages.
		return I18n.t(searching ? "لا توجد نتائج" : anyDay ? "لا توجد مباريات" : "لا توجد مباريات اليوم");
	}

	public static String hhmm(long s, TimeZone zone)
	{
		Calendar cal = Calendar.getInstance(zone);
		cal.setTimeInMillis(s * 1000L);
		// Locale.US keeps ASCII digits; the 24-hour clock is zero-padded, so 9:05 becomes "09:05".
		return String.format(Locale.US, "%02d:%02d",
			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	public static String noChannelText(Match m)
	{
		// With channels, the message names only the first channel.
		return m.channels.isEmpty()
			? I18n.t("لا توجد قناة ناقلة معروفة لهذه المباراة")
			: I18n.t("القناة الناقلة (") + m.channels.get(0).name
				+ I18n.t(") غير موجودة في اشتراكك");
	}

	public static String doneText(Match m)
	{
		String st = statusText(m.statusText, I18n.en());
		// Finished matches get a fixed line; others append the status text, or a fallback word
		// when it is empty.
		return m.post() ? I18n.t("انتهت المباراة")
			: I18n.t("المباراة ") + (st.isEmpty() ? I18n.t("مؤجل") : st);
	}

	// Arabic status text, or its English label; unknown non-empty text reads as "Live".
	public static String statusText(String arText, boolean en)
	{
		// Arabic text comes back untrimmed; only the English lookup trims its key.
		if (!en) return arText == null ? "" : arText;
		String key = arText == null ? "" : arText.trim();
		String mapped = STATUS_EN.get(key);
		// An unmapped non-empty text reads as "Live"; empty text stays "".
		return mapped != null ? mapped : (key.isEmpty() ? "" : "Live");
	}

	// Arabic status text → English.
	private static final Map<String, String> STATUS_EN = new HashMap<>();
	static
	{
		// Flat pairs of Arabic text then English label; spelling variants of one phase map to the
		// same label.
		String[] s = {
			"الشوط الاول", "1st half",     "الشوط الأول", "1st half",
			"الشوط الثاني", "2nd half",    "استراحة", "HT",       "بين الشوطين", "HT",
			"الشوط الاضافي الاول", "ET 1", "الشوط الإضافي الأول", "ET 1",
			"الشوط الاضافي الثاني", "ET 2","الشوط الإضافي الثاني", "ET 2",
			"ركلات الترجيح", "Penalties",  "ضربات الترجيح", "Penalties",
			"انتهت", "FT",                 "لم تبدأ", "Not started",
			"تأجيل", "Postponed",          "مؤجلة", "Postponed",
			"إلغاء", "Cancelled",          "ألغيت", "Cancelled",
			"متوقفة", "Suspended"
		};
		// Steps by two so s[i] is the key and s[i + 1] its value.
		for (int i = 0; i < s.length; i += 2) STATUS_EN.put(s[i], s[i + 1]);
	}

	// Drops a " | ..." suffix from a team name.
	public static String teamName(String s) { return TEAM_SUFFIX.matcher(s == null ? "" : s).replaceFirst("").trim(); }
	/**
	 * Whitespace, a pipe and everything after it, across line breaks thanks to DOTALL: "Team A |
	 * x" becomes "Team A".
	 */
	private static final Pattern TEAM_SUFFIX = Pattern.compile("\\s*\\|.*$", Pattern.DOTALL);
}
