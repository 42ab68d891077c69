"""Stand-in for the install-report server (reports.example): POST /api/v1/diag takes one JSON report (kind,
ok, step, app_version, os, model, trace) and keeps it; GET /api/v1/diag lists the reports kept so far."""
import json

HOSTS = ["reports.example"]
REPORTS = []


def handle(req):
    if req.path != "/api/v1/diag":
        return 404, {}, "not found"
    if req.method == "GET":
        return 200, {"Content-Type": "application/json"}, json.dumps(REPORTS)
    try:
        report = json.loads(req.body.decode("utf-8"))
    except ValueError:
        return 400, {"Content-Type": "application/json"}, '{"error":"bad json"}'
    if not {"kind", "ok", "step", "trace"} <= set(report):
        return 422, {"Content-Type": "application/json"}, '{"error":"missing fields"}'
    REPORTS.append(report)
    return 201, {"Content-Type": "application/json"}, json.dumps({"id": len(REPORTS)})
