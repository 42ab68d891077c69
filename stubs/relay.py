"""Stand-in for the phone-remote relay (tv-relay.example). The TV: POST /api/v1/remote/open gives a
pairing code and a session token; GET /api/v1/remote/<token>/poll?after=N gives the commands queued
after id N. The phone: GET /r/<code> is its page, and POST /r/<code> with {"cmd","arg"} queues one
command for that TV."""
import json, secrets, threading

HOSTS = ["tv-relay.example"]
_lock = threading.Lock()
_by_token = {}
_by_code = {}

PAGE = """<!doctype html><meta name="viewport" content="width=device-width"><title>Remote</title>
<body style="font:20px sans-serif;text-align:center">%s<p><input id="q"><button onclick="s('text',q.value)">Search</button>
<script>function s(c,a){fetch(location.pathname,{method:'POST',body:JSON.stringify({cmd:c,arg:a||null})})}</script>"""
KEYS = "up down left right ok back home playpause prev next vol- vol+ mute".split()


def _json(status, obj):
    return status, {"Content-Type": "application/json"}, json.dumps(obj)


def handle(req):
    parts = req.path.strip("/").split("/")
    if req.path == "/api/v1/remote/open" and req.method == "POST":
        with _lock:
            code = "%06d" % secrets.randbelow(1000000)
            while code in _by_code:
                code = "%06d" % secrets.randbelow(1000000)
            s = {"token": secrets.token_hex(16), "code": code, "cmds": [], "next": 1}
            _by_token[s["token"]], _by_code[code] = s, s
        return _json(200, {"code": code, "token": s["token"]})
    if len(parts) == 5 and parts[:3] == ["api", "v1", "remote"] and parts[4] == "poll":
        with _lock:
            s = _by_token.get(parts[3])
            if s is None:
                return _json(404, {"error": "no session"})
            after = int(req.query.get("after") or 0)
            return _json(200, {"cmds": [c for c in s["cmds"] if c["id"] > after]})
    if len(parts) == 2 and parts[0] == "r":
        with _lock:
            s = _by_code.get(parts[1])
            if s is None:
                return 404, {}, "unknown code"
            if req.method == "GET":
                buttons = "".join('<button onclick="s(\'%s\')">%s</button> ' % (k, k) for k in KEYS)
                return 200, {"Content-Type": "text/html; charset=utf-8"}, PAGE % buttons
            try:
                o = json.loads(req.body or b"{}")
            except ValueError:
                return _json(400, {"error": "bad json"})
            if not o.get("cmd"):
                return _json(400, {"error": "cmd is required"})
            s["cmds"].append({"id": s["next"], "cmd": str(o["cmd"]), "arg": o.get("arg")})
            s["next"] += 1
            return _json(200, {"ok": True, "id": s["next"] - 1})
    return _json(404, {"error": "not found"})
