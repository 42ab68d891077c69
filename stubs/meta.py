"""Stand-in for the maker's title-metadata service: POST https://sync.example/api/v1/meta with
{"type": "movie"|"series", "name": "<title>"} (Sync.meta, read by DetailsActivity). It looks the title up in its
own small table below, by type and by the name with case, spacing and a trailing "(year)" ignored, and answers
found:true with the fields it holds, or found:false. It serves no host itself: the sync stand-in (stubs/sync.py),
which answers sync.example, hands /api/v1/meta to handle() here."""
import json, re

TITLES = {
    ("movie", "the quiet harbour"): {
        "plot": "A lighthouse keeper finds a letter from 1952 and follows it up the coast.",
        "genre": "Mystery, Drama", "cast": "Anna Reed, Tom Vale", "director": "J. Marlow", "year": "2024",
        "runtime": "95 min", "rating": "6.9", "trailer": "qh2024trail", "source": "Meta stand-in",
        "backdrop": "", "poster": ""},
    ("movie", "رحلة إلى الجنوب"): {
        "plot": "عائلة تسافر عبر الصحراء بحثاً عن بيت قديم.", "genre": "دراما، مغامرة", "year": "2023",
        "runtime": "102 min", "rating": "7.1", "source": "Meta stand-in", "trailer": ""},
    ("series", "بيت الجد"): {
        "plot": "ثلاثة أجيال تحت سقف واحد.", "genre": "دراما عائلية", "year": "2022", "runtime": "45 min",
        "rating": "7.8", "source": "Meta stand-in", "trailer": ""},
}


def key(kind, name):
    name = re.sub(r"\s*\(\d{4}\)\s*$", "", " ".join(str(name).split())).casefold()
    return ("series" if kind == "series" else "movie", name)


def handle(req):
    if req.method != "POST" or req.path != "/api/v1/meta":
        return 404, {"Content-Type": "application/json"}, json.dumps({"error": "not found"})
    try:
        ask = json.loads(req.body.decode("utf-8") or "{}")
    except ValueError:
        return 400, {"Content-Type": "application/json"}, json.dumps({"error": "bad json"})
    hit = TITLES.get(key(ask.get("type"), ask.get("name", "")))
    out = dict(hit, found=True) if hit else {"found": False}
    return 200, {"Content-Type": "application/json; charset=utf-8"}, json.dumps(out, ensure_ascii=False)
