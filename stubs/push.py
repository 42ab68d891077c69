"""Stand-in for the maker's push registration service (service.example): POST /api/v1/push/register
with {"dev","token","lang"} records the device's FCM token (the newest per device);
GET /api/v1/push/registered lists what it holds. FCM itself is Google's and not stood in."""
import json, threading

HOSTS = ["service.example"]
_lock = threading.Lock()
_devices = {}


def handle(req):
    if req.path == "/api/v1/push/register" and req.method == "POST":
        try:
            o = json.loads(req.body or b"{}")
        except ValueError:
            return 400, {}, '{"error":"bad json"}'
        if not o.get("dev") or not o.get("token"):
            return 400, {}, '{"error":"dev and token are required"}'
        with _lock:
            _devices[o["dev"]] = {"dev": o["dev"], "token": o["token"], "lang": o.get("lang", "")}
        return 200, {"Content-Type": "application/json"}, '{"ok":true}'
    if req.path == "/api/v1/push/registered":
        with _lock:
            return 200, {"Content-Type": "application/json"}, json.dumps({"devices": list(_devices.values())})
    return 404, {}, '{"error":"not found"}'
