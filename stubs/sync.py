"""Stand-in for the maker's sync service (sync.example). POST /api/v1/sync keeps, per uid and per
key, the entry with the newest stamp (favs, later, teams: "at"; prog: "updatedAt"; favOrder and
layout: their "at") and answers the merged set. /api/v1/meta is handed to stubs/meta.py."""
import json, threading

try:
    import meta
except ImportError:
    meta = None

HOSTS = ["sync.example"]
_lock = threading.Lock()
_users = {}
LISTS = {"favs": "at", "later": "at", "teams": "at", "prog": "updatedAt"}


def _json(status, obj):
    return status, {"Content-Type": "application/json"}, json.dumps(obj)


def _merge(uid, body):
    u = _users.setdefault(uid, {k: {} for k in LISTS})
    for name, stamp in LISTS.items():
        for e in body.get(name) or []:
            k = e.get("k") if isinstance(e, dict) else None
            if not k:
                continue
            have = u[name].get(k)
            if have is None or int(e.get(stamp) or 0) > int(have.get(stamp) or 0):
                u[name][k] = e
    for name in ("favOrder", "layout"):
        o = body.get(name)
        if isinstance(o, dict) and int(o.get("at") or 0) > int((u.get(name) or {}).get("at") or 0):
            u[name] = o
    out = {name: list(u[name].values()) for name in LISTS}
    for name in ("favOrder", "layout"):
        if name in u:
            out[name] = u[name]
    return out


def handle(req):
    if req.path.startswith("/api/v1/meta"):
        return meta.handle(req) if meta else _json(404, {"error": "no meta"})
    if req.path == "/api/v1/sync" and req.method == "POST":
        try:
            body = json.loads(req.body)
        except ValueError:
            return _json(400, {"error": "bad json"})
        if not isinstance(body, dict) or not body.get("uid"):
            return _json(400, {"error": "uid is required"})
        with _lock:
            return _json(200, _merge(body["uid"], body))
    return _json(404, {"error": "not found"})
