"""Stand-in for the Samsung account sign-in page (account.samsung.com) and Samsung's certificate server
(svdca.samsungqbe.com). The sign-in page issues an access token and sends the browser on to the app's
redirect_uri with a form that posts the code (JSON with access_token, userId, inputEmailID). The certificate
server signs the app's author and distributor CSRs (multipart, part "csr", PEM) for a known token with a CA
that it makes at start (openssl), copying the distributor's requested subjectAltName."""
import json, os, secrets, subprocess, tempfile, threading
from html import escape

HOSTS = ["account.samsung.com", "svdca.samsungqbe.com"]
DIR = tempfile.mkdtemp(prefix="samsung-ca-")
TOKENS = {}  # access_token -> (userId, email)
LOCK = threading.Lock()


def start():
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=Stand-in Tizen Developer CA/O=Stand-in", "-keyout", os.path.join(DIR, "ca.key"),
                    "-out", os.path.join(DIR, "ca.pem")], check=True, capture_output=True)


def multipart(req):
    ctype = req.headers.get("content-type", "")
    boundary = ctype.split("boundary=")[-1].strip('"').encode()
    fields = {}
    for part in req.body.split(b"--" + boundary):
        head, _, value = part.partition(b"\r\n\r\n")
        for item in head.decode("utf-8", "replace").split(";"):
            item = item.strip()
            if item.startswith("name="):
                fields[item[5:].strip('"')] = value[:-2] if value.endswith(b"\r\n") else value
    return fields


def sign(csr, copy_san):
    with LOCK:
        path = os.path.join(DIR, "req.pem")
        open(path, "wb").write(csr)
        cmd = ["openssl", "x509", "-req", "-in", path, "-CA", os.path.join(DIR, "ca.pem"),
               "-CAkey", os.path.join(DIR, "ca.key"), "-set_serial", str(secrets.randbits(63)), "-days", "365", "-sha512"]
        if copy_san:
            cmd += ["-copy_extensions", "copy"]
        return subprocess.run(cmd, capture_output=True)


def handle(req):
    if req.host == "account.samsung.com" and req.path == "/mobile/account/check.do":
        redirect = req.query.get("redirect_uri", "")
        token, user = secrets.token_hex(16), "u" + secrets.token_hex(5)
        TOKENS[token] = (user, "tv.owner@example.com")
        code = json.dumps({"access_token": token, "userId": user, "inputEmailID": "tv.owner@example.com"})
        page = ('<!doctype html><html><body onload="document.forms[0].submit()">'
                '<form method="post" action="%s"><input type="hidden" name="code" value="%s"></form>'
                '</body></html>') % (escape(redirect), escape(code))
        return 200, {"Content-Type": "text/html; charset=utf-8"}, page
    if req.host == "svdca.samsungqbe.com" and req.method == "POST" and req.path in (
            "/apis/v3/authors", "/apis/v1/distributors", "/apis/v3/distributors"):
        f = multipart(req)
        token = f.get("access_token", b"").decode()
        if token not in TOKENS or f.get("user_id", b"").decode() != TOKENS[token][0]:
            return 401, {"Content-Type": "application/json"}, '{"status":401,"code":101,"message":"invalid token"}'
        out = sign(f.get("csr", b""), "distributors" in req.path)
        if out.returncode != 0:
            return 400, {"Content-Type": "application/json"}, json.dumps({"status": 400, "message": out.stderr.decode()[-300:]})
        return 200, {"Content-Type": "application/x-pem-file"}, out.stdout
    return 404, {}, "not found"
