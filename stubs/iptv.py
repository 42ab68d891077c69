"""Stand-in for an IPTV provider, on http://127.0.0.1:8090: an Xtream panel (player_api.php, xmltv.php, get.php
M3U playlist, /live|movie|series/{user}/{pass}/{id}.{ext}, /timeshift/...), a Stalker/Ministra portal at
/stalker_portal/server/load.php, and tiny real media made here at start with python only: an MPEG-TS of silent
MP3 frames, an MP4 of 16-bit PCM (a tone), and HLS playlists of TS segments (live: a window that moves with the
clock; movie.m3u8 / series.m3u8: ended); a live channel's TS runs three minutes, a movie 100 s, an episode 3 s.
Answers come from stubs/iptv_catalog.json; times and EPG from the clock (archived channels' short EPG also lists
their last two ended programmes, with has_archive).
Accounts: wrong password -> auth 0; "expired" -> status Expired; "maxed" -> active_cons >= max_connections."""
import base64, json, math, os, re, secrets, struct, time, zlib
from urllib.parse import quote

PORT = 8090
CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "iptv_catalog.json"), encoding="utf-8"))
USERS = {u["username"]: u for u in CAT["users"]}
LIVE = {c["stream_id"]: c for c in CAT["live"]}
MOVIES = {m["stream_id"]: m for m in CAT["movies"]}
SERIES = {s["series_id"]: s for s in CAT["series"]}
EPISODES = {e["id"]: (s, season, n + 1, e) for s in CAT["series"]
            for season, eps in s["seasons"].items() for n, e in enumerate(eps)}
TOKENS = {}          # Stalker token -> MAC
PAGE = 3             # Stalker page size (Ministra uses 14; small here so that paging runs)
SEG = 4              # HLS segment seconds


# ---- media ------------------------------------------------------------------------------------------------
def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) if crc & 0x80000000 else crc << 1
            crc &= 0xFFFFFFFF
    return crc


MP3_FRAME = b"\xff\xfb\x14\xc0" + bytes(92)   # MPEG-1 layer III, 32 kbit/s, 48 kHz, mono, silent: 96 bytes
MP3_TICKS = 1152 * 90000 // 48000             # one frame in 90 kHz ticks


def ts_packet(pid, payload, cc, start=False, pcr=None):
    """One 188-byte packet from the front of payload (stuffed through the adaptation field); returns (packet, rest)."""
    af = b"\x10" + struct.pack(">IH", (pcr >> 1) & 0xFFFFFFFF, ((pcr & 1) << 15) | 0x7E00) if pcr is not None else b""
    chunk = payload[:184 - (1 + len(af) if af else 0)]
    need = 184 - len(chunk)
    field = b""
    if need == 1:
        field = b"\x00"
    elif need > 1:
        body = af or b"\x00"
        field = bytes([need - 1]) + body + b"\xff" * (need - 1 - len(body))
    head = bytes([0x47, (0x40 if start else 0) | (pid >> 8), pid & 0xFF, (0x30 if need else 0x10) | cc])
    return head + field + chunk, payload[len(chunk):]


def psi(table_id, body):
    sec = bytes([table_id]) + struct.pack(">H", 0xB000 | (len(body) + 4)) + body
    return b"\x00" + sec + struct.pack(">I", crc32_mpeg(sec))


PAT = psi(0x00, struct.pack(">HBBBHH", 1, 0xC1, 0, 0, 1, 0xE000 | 0x1000))
PMT = psi(0x02, struct.pack(">HBBBHH", 1, 0xC1, 0, 0, 0xE000 | 0x100, 0xF000) + struct.pack(">BHH", 0x03, 0xE000 | 0x100, 0xF000))


def make_ts(seconds, pts0=0):
    """An MPEG-TS of `seconds` of silent MP3 whose first PTS is pts0 (90 kHz)."""
    out = [ts_packet(0, PAT.ljust(184, b"\xff"), 0, True)[0], ts_packet(0x1000, PMT.ljust(184, b"\xff"), 0, True)[0]]
    frames, cc, pts = int(seconds * 48000 / 1152), 0, pts0
    for i in range(0, frames, 8):
        n = min(8, frames - i)
        p = pts & 0x1FFFFFFFF
        stamp = bytes([0x21 | ((p >> 29) & 0x0E), (p >> 22) & 0xFF, ((p >> 14) & 0xFE) | 1, (p >> 7) & 0xFF, ((p << 1) & 0xFE) | 1])
        es = MP3_FRAME * n
        pes = b"\x00\x00\x01\xc0" + struct.pack(">H", len(es) + 8) + b"\x80\x80\x05" + stamp + es
        first = True
        while pes:
            pkt, pes = ts_packet(0x100, pes, cc, first, p if first else None)
            out.append(pkt)
            cc, first = (cc + 1) & 15, False
        pts += n * MP3_TICKS
    return b"".join(out)


def box(kind, *parts):
    data = b"".join(parts)
    return struct.pack(">I", len(data) + 8) + kind + data


def make_mp4(seconds, rate=8000):
    """An MP4 with one track of 16-bit little-endian mono PCM ('sowt'): a 440 Hz tone."""
    n = seconds * rate
    pcm = b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * 440 * i / rate))) for i in range(n))
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    ms = seconds * 1000
    stsd = box(b"stsd", struct.pack(">II", 0, 1),
               box(b"sowt", bytes(6), struct.pack(">HHHIHHHHI", 1, 0, 0, 0, 1, 16, 0, 0, rate << 16)))

    def moov(offset):
        stbl = box(b"stbl", stsd, box(b"stts", struct.pack(">IIII", 0, 1, n, 1)),
                   box(b"stsc", struct.pack(">IIIII", 0, 1, 1, n, 1)), box(b"stsz", struct.pack(">III", 0, 2, n)),
                   box(b"stco", struct.pack(">III", 0, 1, offset)))
        minf = box(b"minf", box(b"smhd", bytes(8)), box(b"dinf", box(b"dref", struct.pack(">II", 0, 1), box(b"url ", struct.pack(">I", 1)))), stbl)
        mdia = box(b"mdia", box(b"mdhd", struct.pack(">IIIIIHH", 0, 0, 0, rate, n, 0x55C4, 0)),
                   box(b"hdlr", struct.pack(">II", 0, 0), b"soun", bytes(12), b"SoundHandler\0"), minf)
        tkhd = box(b"tkhd", struct.pack(">IIIIII", 7, 0, 0, 1, 0, ms), bytes(8), struct.pack(">HHHH", 0, 0, 0x0100, 0), matrix, struct.pack(">II", 0, 0))
        mvhd = box(b"mvhd", struct.pack(">IIIII", 0, 0, 0, 1000, ms), struct.pack(">IH", 0x10000, 0x0100), bytes(10), matrix, bytes(24), struct.pack(">I", 2))
        return box(b"moov", mvhd, box(b"trak", tkhd, mdia))
    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 0x200), b"isommp41")
    size = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(size) + box(b"mdat", pcm)


def make_png(rgb):
    row = b"\x00" + bytes(rgb) * 16
    chunk = lambda k, d: struct.pack(">I", len(d)) + k + d + struct.pack(">I", zlib.crc32(k + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(row * 16)) + chunk(b"IEND", b"")


TS = make_ts(6)
LIVE_TS = make_ts(180)   # a live channel runs on: three minutes
MP4 = make_mp4(3)
MOVIE_MP4 = make_mp4(100)   # long enough for a saved position to count (30 s in, 60 s before the end)


def hls(key, live):
    """Media playlist of SEG-second TS segments: live slides with the clock, VOD has 3 segments and ends."""
    first = int(time.time()) // SEG - 2 if live else 0
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEG, "#EXT-X-MEDIA-SEQUENCE:%d" % first]
    for s in range(first, first + 3):
        lines += ["#EXTINF:%d.0," % SEG, "/hls/%s/%d.ts" % (key, s)]
    if not live:
        lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n"


def media(req, ext, key, live):
    ext = ext.lower()
    if ext == "m3u8":
        return 200, {"Content-Type": "application/vnd.apple.mpegurl"}, hls(key, live)
    if ext in ("mp4", "mkv", "mov", "avi"):
        return ranged(req, MOVIE_MP4 if key.startswith("movie") else MP4, "video/mp4")
    return ranged(req, LIVE_TS if live else TS, "video/mp2t")


def ranged(req, data, ctype):
    m = re.match(r"bytes=(\d+)-(\d*)", req.headers.get("Range") or "")
    if not m:
        return 200, {"Content-Type": ctype, "Accept-Ranges": "bytes"}, data
    a = int(m.group(1))
    b = min(int(m.group(2)) if m.group(2) else len(data) - 1, len(data) - 1)
    if a >= len(data):
        return 416, {"Content-Range": "bytes */%d" % len(data)}, b""
    return 206, {"Content-Type": ctype, "Content-Range": "bytes %d-%d/%d" % (a, b, len(data))}, data[a:b + 1]


# ---- EPG ----------------------------------------------------------------------------------------------------
def programmes(ch, t0, t1):
    """[(start, stop, title, description)] of the channel's slots that overlap [t0, t1)."""
    slot = ch["slot_min"] * 60
    out = []
    for k in range(int(t0 // slot), int(math.ceil(t1 / slot))):
        title = ch["titles"][k % len(ch["titles"])]
        out.append((k * slot, (k + 1) * slot, title, "%s — %s" % (title, ch["name"])))
    return out


def stamp(t, fmt="%Y-%m-%d %H:%M:%S"):
    return time.strftime(fmt, time.gmtime(t))


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def short_epg(ch, limit):
    now = time.time()
    slot = ch["slot_min"] * 60
    # a channel with an archive also lists its last two programmes, which ended and can be replayed
    t0 = now - 2 * slot if ch["tv_archive"] else now
    rows = []
    for i, (a, b, title, desc) in enumerate(programmes(ch, t0, now + slot * limit)[:limit]):
        rows.append({"id": str(a), "epg_id": "1", "title": b64(title), "lang": "", "start": stamp(a), "end": stamp(b),
                     "description": b64(desc), "channel_id": ch["epg_channel_id"], "start_timestamp": str(a),
                     "stop_timestamp": str(b), "now_playing": 1 if a <= now < b else 0,
                     "has_archive": 1 if ch["tv_archive"] and b <= now else 0})
    return {"epg_listings": rows}


def xmltv(host):
    now = time.time()
    esc = lambda s: s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")
    out, seen = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="iptv stand-in">'], set()
    for ch in CAT["live"]:
        if ch["epg_channel_id"] in seen:
            continue
        seen.add(ch["epg_channel_id"])
        out.append('<channel id="%s"><display-name>%s</display-name><icon src="http://%s/img/%d.png"/></channel>'
                   % (esc(ch["epg_channel_id"]), esc(ch["name"]), host, ch["stream_id"]))
    seen = set()
    for ch in CAT["live"]:
        if ch["epg_channel_id"] in seen:
            continue
        seen.add(ch["epg_channel_id"])
        for a, b, title, desc in programmes(ch, now - 6 * 3600, now + 24 * 3600):
            out.append('<programme start="%s +0000" stop="%s +0000" channel="%s"><title>%s</title><desc>%s</desc></programme>'
                       % (stamp(a, "%Y%m%d%H%M%S"), stamp(b, "%Y%m%d%H%M%S"), esc(ch["epg_channel_id"]), esc(title), esc(desc)))
    out.append("</tv>")
    return "\n".join(out)


# ---- Xtream panel -------------------------------------------------------------------------------------------
def account(user, pw):
    u = USERS.get(user)
    return u if u is not None and u["password"] == pw else None


def playable(user, pw):
    u = account(user, pw)
    return u is not None and u["status"] == "Active" and not (0 < u["max_connections"] <= u["active_cons"])


def user_info(u, host):
    exp = int(time.time() + u["exp_hours"] * 3600)
    now = int(time.time())
    return {"user_info": {"username": u["username"], "password": u["password"], "message": "", "auth": 1,
                          "status": u["status"], "exp_date": str(exp), "is_trial": "0",
                          "active_cons": str(u["active_cons"]), "created_at": str(now - 365 * 86400),
                          "max_connections": str(u["max_connections"]), "allowed_output_formats": ["m3u8", "ts"]},
            "server_info": {"url": host.split(":")[0], "port": str(PORT), "https_port": "", "server_protocol": "http",
                            "rtmp_port": "", "timezone": "UTC", "timestamp_now": now, "time_now": stamp(now)}}


def live_row(c, host):
    return {"num": c["stream_id"] - 100, "name": c["name"], "stream_type": "live", "stream_id": c["stream_id"],
            "stream_icon": "http://%s/img/%d.png" % (host, c["stream_id"]), "epg_channel_id": c["epg_channel_id"],
            "added": "1760000000", "is_adult": 0, "category_id": c["category_id"], "custom_sid": "",
            "tv_archive": c["tv_archive"], "direct_source": "", "tv_archive_duration": c.get("tv_archive_duration", 0)}


def movie_row(m, host):
    return {"num": m["stream_id"] - 200, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
            "stream_icon": "http://%s/img/%d.png" % (host, m["stream_id"]), "rating": m["rating"],
            "rating_5based": round(float(m["rating"]) / 2, 2), "added": str(m["added"]), "is_adult": 0,
            "category_id": m["category_id"], "container_extension": m["container_extension"], "plot": m["info"]["plot"]}


def series_row(s, host):
    return {"num": s["series_id"] - 300, "name": s["name"], "series_id": s["series_id"],
            "cover": "http://%s/img/%d.png" % (host, s["series_id"]), "plot": s["info"]["plot"], "rating": s["rating"],
            "rating_5based": round(float(s["rating"]) / 2, 2), "last_modified": str(s["added"]), "category_id": s["category_id"]}


def player_api(q, host):
    u = account(q.get("username", ""), q.get("password", ""))
    if u is None:
        return {"user_info": {"auth": 0}}
    action = q.get("action", "")
    if not action or u["status"] != "Active":
        return user_info(u, host)
    cat = q.get("category_id", "")
    keep = lambda rows: [r for r in rows if not cat or r["category_id"] == cat]
    if action == "get_live_categories":
        return [dict(c, parent_id=0) for c in CAT["live_categories"]]
    if action == "get_vod_categories":
        return [dict(c, parent_id=0) for c in CAT["vod_categories"]]
    if action == "get_series_categories":
        return [dict(c, parent_id=0) for c in CAT["series_categories"]]
    if action == "get_live_streams":
        return keep([live_row(c, host) for c in CAT["live"]])
    if action == "get_vod_streams":
        return keep([movie_row(m, host) for m in CAT["movies"]])
    if action == "get_series":
        return keep([series_row(s, host) for s in CAT["series"]])
    if action == "get_vod_info":
        m = MOVIES.get(int(q.get("vod_id", "0") or 0))
        if m is None:
            return []
        info = dict(m["info"], movie_image="http://%s/img/%d.png" % (host, m["stream_id"]), rating=m["rating"],
                    backdrop_path=["http://%s/img/%d.png" % (host, m["stream_id"] + 1000)])
        return {"info": info, "movie_data": {"stream_id": m["stream_id"], "name": m["name"], "added": str(m["added"]),
                                             "category_id": m["category_id"], "container_extension": m["container_extension"]}}
    if action == "get_series_info":
        s = SERIES.get(int(q.get("series_id", "0") or 0))
        if s is None:
            return []
        info = dict(s["info"], name=s["name"], cover="http://%s/img/%d.png" % (host, s["series_id"]), rating=s["rating"],
                    category_id=s["category_id"], backdrop_path=[])
        eps = {season: [{"id": str(e["id"]), "episode_num": n + 1, "title": e["title"], "container_extension": "mp4",
                         "season": int(season), "info": {"plot": "%s — %s" % (s["name"], e["title"]), "rating": s["rating"],
                                                         "movie_image": "http://%s/img/%d.png" % (host, e["id"])}}
                        for n, e in enumerate(lst)] for season, lst in s["seasons"].items()}
        return {"seasons": [{"season_number": int(k), "name": "Season %s" % k} for k in s["seasons"]], "info": info, "episodes": eps}
    if action == "get_short_epg":
        ch = LIVE.get(int(q.get("stream_id", "0") or 0))
        return short_epg(ch, max(1, int(q.get("limit", "4") or 4))) if ch else {"epg_listings": []}
    return []


def m3u(host, user, pw):
    base = "http://%s" % host
    lines = ['#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (base, quote(user), quote(pw))]
    groups = {c["category_id"]: c["category_name"] for k in ("live_categories", "vod_categories", "series_categories") for c in CAT[k]}
    for c in CAT["live"]:
        lines += ['#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s/img/%d.png" group-title="%s",%s'
                  % (c["epg_channel_id"], c["name"], base, c["stream_id"], groups[c["category_id"]], c["name"]),
                  "%s/live/%s/%s/%d.ts" % (base, user, pw, c["stream_id"])]
    for m in CAT["movies"]:
        lines += ['#EXTINF:-1 tvg-id="" tvg-name="%s" tvg-logo="%s/img/%d.png" group-title="%s",%s'
                  % (m["name"], base, m["stream_id"], groups[m["category_id"]], m["name"]),
                  "%s/movie/%s/%s/%d.%s" % (base, user, pw, m["stream_id"], m["container_extension"])]
    for eid, (s, season, n, e) in EPISODES.items():
        name = "%s S%02dE%02d" % (s["name"], int(season), n)
        lines += ['#EXTINF:-1 tvg-id="" tvg-name="%s" tvg-logo="%s/img/%d.png" group-title="%s",%s'
                  % (name, base, s["series_id"], groups[s["category_id"]], name),
                  "%s/series/%s/%s/%d.mp4" % (base, user, pw, eid)]
    return "\n".join(lines) + "\n"


# ---- Stalker / Ministra portal ------------------------------------------------------------------------------
def stalker(req, host):
    q = req.query
    mac = (re.search(r"mac=([0-9A-Fa-f:]+)", req.headers.get("Cookie") or "") or [None, ""])[1].upper()
    kind, action = q.get("type", ""), q.get("action", "")
    if kind == "stb" and action == "handshake":
        tok = secrets.token_hex(16).upper()
        TOKENS[tok] = mac
        return {"js": {"token": tok, "random": secrets.token_hex(20)}}
    auth = (req.headers.get("Authorization") or "").replace("Bearer ", "").strip()
    if TOKENS.get(auth) != mac or mac not in CAT["macs"]:
        return None
    if action == "get_profile":
        return {"js": {"id": "1", "mac": mac, "status": 0, "stb_type": "MAG250", "login": "", "fname": "", "phone": "",
                       "tariff_plan": "Full", "end_date": stamp(time.time() + USERS["demo"]["exp_hours"] * 3600)}}
    if kind == "itv" and action == "get_genres":
        return {"js": [{"id": "*", "title": "All"}] + [{"id": c["category_id"], "title": c["category_name"]} for c in CAT["live_categories"]]}
    if action == "get_categories" and kind in ("vod", "series"):
        cats = CAT["vod_categories" if kind == "vod" else "series_categories"]
        return {"js": [{"id": "*", "title": "All"}] + [{"id": c["category_id"], "title": c["category_name"]} for c in cats]}
    if action == "get_ordered_list":
        if q.get("movie_id"):
            return {"js": stalker_item(kind, int(q["movie_id"]), host)}
        cat = q.get("genre" if kind == "itv" else "category", "")
        if kind == "itv":
            rows = [{"id": str(c["stream_id"]), "name": c["name"], "number": str(c["stream_id"] - 100),
                     "cmd": "ffmpeg http://localhost/ch/%d_" % c["stream_id"], "logo": "http://%s/img/%d.png" % (host, c["stream_id"]),
                     "tv_genre_id": c["category_id"], "xmltv_id": c["epg_channel_id"]} for c in CAT["live"]]
        elif kind == "vod":
            rows = [{"id": str(m["stream_id"]), "name": m["name"], "cmd": "ffmpeg http://localhost/vod/%d.%s" % (m["stream_id"], m["container_extension"]),
                     "screenshot_uri": "http://%s/img/%d.png" % (host, m["stream_id"]), "category_id": m["category_id"],
                     "rating_imdb": m["rating"], "description": m["info"]["plot"]} for m in CAT["movies"]]
        else:
            rows = [{"id": str(s["series_id"]), "name": s["name"], "screenshot_uri": "http://%s/img/%d.png" % (host, s["series_id"]),
                     "category_id": s["category_id"], "rating_imdb": s["rating"], "description": s["info"]["plot"]} for s in CAT["series"]]
        rows = [r for r in rows if not cat or cat == "*" or r.get("category_id", r.get("tv_genre_id")) == cat]
        p = max(1, int(q.get("p", "1") or 1))
        return {"js": {"total_items": len(rows), "max_page_items": PAGE, "selected_item": 0, "cur_page": p,
                       "data": rows[(p - 1) * PAGE:p * PAGE]}}
    if action == "create_link":
        m = re.search(r"/(ch|vod)/(\d+)(?:_|\.(\w+))", q.get("cmd", ""))
        if not m:
            return {"js": {"cmd": "", "error": "nothing_to_play"}}
        page = "live" if m.group(1) == "ch" else "movie"
        url = "http://%s/play/%s.php?mac=%s&stream=%s&extension=%s&play_token=%s" % (host, page, mac, m.group(2), m.group(3) or "ts", auth)
        return {"js": {"id": m.group(2), "cmd": "ffmpeg " + url}}
    return {"js": []}


def stalker_item(kind, sid, host):
    if kind == "series" and sid in SERIES:
        s = SERIES[sid]
        return {"total_items": len(EPISODES), "data": [
            {"id": str(eid), "name": e["title"], "season_num": season, "episode_num": str(n), "description": "%s — %s" % (s["name"], e["title"]),
             "screenshot_uri": "http://%s/img/%d.png" % (host, eid), "cmd": "ffmpeg http://localhost/vod/%d.mp4" % eid}
            for eid, (ss, season, n, e) in EPISODES.items() if ss is s]}
    m = MOVIES.get(sid)
    if m is None:
        return {"total_items": 0, "data": []}
    i = m["info"]
    return {"total_items": 1, "data": [{"id": str(sid), "name": m["name"], "description": i["plot"], "actors": i["cast"],
                                        "director": i["director"], "genres_str": i["genre"], "time": i["duration"],
                                        "year": i["releasedate"][:4], "rating_imdb": m["rating"],
                                        "screenshot_uri": "http://%s/img/%d.png" % (host, sid)}]}


# ---- routing ------------------------------------------------------------------------------------------------
def js(obj, status=200):
    return status, {"Content-Type": "application/json; charset=utf-8"}, json.dumps(obj, ensure_ascii=False)


def handle(req):
    host = req.headers.get("Host") or "127.0.0.1:%d" % PORT
    path, q = req.path, req.query
    if path == "/player_api.php":
        return js(player_api(q, host))
    if path == "/xmltv.php":
        if account(q.get("username", ""), q.get("password", "")) is None:
            return 401, {}, b""
        return 200, {"Content-Type": "application/xml; charset=utf-8"}, xmltv(host)
    if path == "/get.php":
        if not playable(q.get("username", ""), q.get("password", "")):
            return 401, {}, b""
        return 200, {"Content-Type": "audio/x-mpegurl; charset=utf-8"}, m3u(host, q["username"], q["password"])
    if path == "/stalker_portal/server/load.php":
        out = stalker(req, host)
        return js(out) if out is not None else (401, {"Content-Type": "text/plain"}, "Authorization failed.")
    m = re.match(r"^/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)$", path)
    if m:
        kind, user, pw, sid, ext = m.groups()
        known = {"live": LIVE, "movie": MOVIES, "series": EPISODES}[kind]
        if not playable(user, pw):
            return 403, {}, b""
        if int(sid) not in known:
            return 404, {}, b""
        return media(req, ext, "%s-%s" % (kind, sid), kind == "live")
    m = re.match(r"^/timeshift/([^/]+)/([^/]+)/(\d+)/(\d{4}-\d\d-\d\d:\d\d-\d\d)/(\d+)\.ts$", path)
    if m:
        if not playable(m.group(1), m.group(2)):
            return 403, {}, b""
        ch = LIVE.get(int(m.group(5)))
        return media(req, "ts", "", False) if ch and ch["tv_archive"] else (404, {}, b"")
    m = re.match(r"^/hls/([\w-]+)/(\d+)\.ts$", path)
    if m:
        seq = int(m.group(2))
        return 200, {"Content-Type": "video/mp2t"}, make_ts(SEG, seq * SEG * 90000)
    m = re.match(r"^/play/(live|movie)\.php$", path)
    if m:
        if TOKENS.get(q.get("play_token", "")) != q.get("mac", "").upper():
            return 403, {}, b""
        return media(req, q.get("extension", "ts"), "stb-" + q.get("stream", "0"), m.group(1) == "live")
    m = re.match(r"^/img/(\d+)\.png$", path)
    if m:
        n = int(m.group(1))
        return 200, {"Content-Type": "image/png"}, make_png(((n * 67) % 200 + 40, (n * 131) % 200 + 40, (n * 29) % 200 + 40))
    return 404, {"Content-Type": "text/plain"}, "not found"
