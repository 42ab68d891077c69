"""Stand-in for the maker's app service (app.example): health, licence and update, plus Google's
connectivity probe (www.google.com/generate_204) that Net.internetUp falls back to.
The licence server always refuses: a check answers that the device is not licensed, and an
activation code gets a refusal reason from LoginErrors.forLicenseKey's list (bad_code for a code that
was never issued, rate_limited after 5 tries a minute). Updates: GET /api/v1/update?code=N answers
the newest release, its APK URL and whether an update past N is forced; releases are published with
POST /api/v1/update/publish {"versionCode","versionName","force","notes"} and withdrawn with
POST /api/v1/update/withdraw."""
import io, json, re, threading, time, zipfile

HOSTS = ["app.example", "www.google.com"]
CURRENT = {"versionCode": 71, "versionName": "8.0.3", "force": False, "notes": ""}
_lock = threading.Lock()
_releases = [dict(CURRENT)]
_tries = {}


def _json(status, obj):
    return status, {"Content-Type": "application/json"}, json.dumps(obj)


def _apk(rel):
    # A package file of a real size, so the app's download shows progress.
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_STORED) as z:
        z.writestr("AndroidManifest.xml", '<manifest package="com.example.hooksha" android:versionCode="%d"'
                   ' android:versionName="%s"/>' % (rel["versionCode"], rel["versionName"]))
        z.writestr("classes.dex", bytes(i % 251 for i in range(400_000)))
    return buf.getvalue()


def _activate(body):
    dev, code = str(body.get("dev", "")), str(body.get("code", ""))
    now = time.time()
    with _lock:
        recent = [t for t in _tries.get(dev, []) if now - t < 60] + [now]
        _tries[dev] = recent
    if len(recent) > 5:
        return "rate_limited"
    # No code was ever issued here, so every code is refused; a malformed one as well.
    return "bad_code"


def handle(req):
    if req.host == "www.google.com":
        return (204, {}, b"") if req.path == "/generate_204" else (404, {}, b"")
    p = req.path
    body = {}
    if req.body:
        try:
            body = json.loads(req.body)
        except ValueError:
            return _json(400, {"error": "bad json"})
    if p == "/api/v1/health":
        return _json(200, {"ok": True})
    if p == "/api/v1/licence" and req.method == "POST":
        return _json(200, {"ok": False, "reason": "", "dev": body.get("dev", "")})
    if p == "/api/v1/licence/activate" and req.method == "POST":
        return _json(200, {"ok": False, "reason": _activate(body)})
    if p in ("/api/v1/update/publish", "/api/v1/update/withdraw") and req.method == "POST":
        with _lock:
            if p.endswith("withdraw"):
                _releases[:] = [dict(CURRENT)]
            else:
                _releases.append({"versionCode": int(body["versionCode"]), "versionName": str(body["versionName"]),
                                  "force": bool(body.get("force")), "notes": str(body.get("notes", ""))})
        return _json(200, {"ok": True})
    if p == "/api/v1/update":
        have = int(req.query.get("code") or 0)
        with _lock:
            newest = max(_releases, key=lambda r: r["versionCode"])
            forced = any(r["force"] for r in _releases if r["versionCode"] > have)
        return _json(200, {"versionCode": newest["versionCode"], "versionName": newest["versionName"],
                           "url": "https://app.example/api/v1/update/apk/%d" % newest["versionCode"],
                           "force": forced, "notes": newest["notes"]})
    m = re.fullmatch(r"/api/v1/update/apk/(\d+)", p)
    if m:
        with _lock:
            rel = next((r for r in _releases if r["versionCode"] == int(m.group(1))), None)
        if rel is None:
            return 404, {}, b"no such release"
        return 200, {"Content-Type": "application/vnd.android.package-archive"}, _apk(rel)
    return _json(404, {"error": "not found"})
