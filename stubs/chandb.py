"""Stand-in for the open channel database server (https://chandb.example), which ChannelDb downloads to classify
M3U channels: GET /data/chandb-v1.json answers {"rows": [[id, name, [aliases], country, [categories], nsfw,
blocked], ...]} built from the table below (ids are the tvg-id / epg channel ids that playlists carry). Other paths
answer 404, other methods 405."""
import json

HOSTS = ["chandb.example"]

# id, name, aliases, country, categories, nsfw, blocked
CHANNELS = [
    ("news24.ar", "الإخبارية 24", ["Al Ekhbariya 24", "الاخبارية"], "SA", ["News"], False, False),
    ("sportone.en", "Sport One", ["Sport 1", "SportOne"], "GB", ["Sports"], False, False),
    ("kids.ar", "قناة الأطفال", ["Kids Channel AR"], "SA", ["Kids"], False, False),
    ("cineplus.fr", "Ciné Plus", ["Cine Plus"], "FR", ["Movies"], False, False),
    ("quran.sa", "القرآن الكريم", ["Quran TV"], "SA", ["Religious"], False, False),
    ("nightclub.xx", "Night Club", [], "", ["Adult"], True, False),
    ("pirate.xx", "Pirate Cinema", ["Pirate Movies"], "", ["Movies"], False, True),
]


def rows():
    return [[cid, name, list(aliases), cc, list(cats), nsfw, blocked]
            for cid, name, aliases, cc, cats, nsfw, blocked in CHANNELS]


def handle(req):
    if req.path != "/data/chandb-v1.json":
        return 404, {"Content-Type": "text/plain"}, "not found"
    if req.method not in ("GET", "HEAD"):
        return 405, {"Allow": "GET, HEAD"}, ""
    body = json.dumps({"version": 1, "count": len(CHANNELS), "rows": rows()}, ensure_ascii=False)
    return 200, {"Content-Type": "application/json; charset=utf-8"}, body
