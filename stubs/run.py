#!/usr/bin/env python3
"""Starts every stand-in in stubs/ on loopback: one HTTPS server on :443 that answers the maker's hosts
(by Host header), plain HTTP servers on the ports that modules ask for, and each module's own servers.

A module is stubs/<name>.py with any of:
  HOSTS = ["sync.example", ...]    names it answers on https://<name>/ (listed in stubs/hosts.txt too)
  PORT = 8090                       a plain http://127.0.0.1:<PORT>/ server of its own
  def handle(req) -> (status, headers_dict, body_bytes_or_str)   req: method, path, query, headers, body, host
  def start(): ...                  starts servers that are not HTTP (sockets, SSH, SSDP)
Prints "ready" when all listen. Run from the project root after a build (the certificate lies in target/stubs)."""
import importlib, os, signal, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
TARGET = os.path.join(ROOT, "target", "stubs")


class Req:
    def __init__(self, h):
        u = urlsplit(h.path)
        self.method, self.path = h.command, u.path
        self.query = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        self.headers = h.headers
        self.host = (h.headers.get("Host") or "").split(":")[0]
        n = int(h.headers.get("Content-Length") or 0)
        self.body = h.rfile.read(n) if n else b""
        self.client = h.client_address[0]


def handler_for(pick):
    class H(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, *a):
            pass

        def serve(self):
            req = Req(self)
            mod = pick(req)
            if mod is None:
                status, headers, body = 404, {}, b"no stand-in for " + req.host.encode()
            else:
                status, headers, body = mod.handle(req)
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            for k, v in (headers or {}).items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body)

        do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = serve
    return H


def serve(server):
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    os.makedirs(TARGET, exist_ok=True)
    pidfile = os.path.join(TARGET, "run.pid")
    try:  # an earlier run that was not stopped holds the ports
        os.kill(int(open(pidfile).read()), signal.SIGTERM)
        import time; time.sleep(0.5)
    except Exception:
        pass
    open(pidfile, "w").write(str(os.getpid()))
    sys.path.insert(0, HERE)
    mods = [importlib.import_module(f[:-3]) for f in sorted(os.listdir(HERE))
            if f.endswith(".py") and f != "run.py" and not f.startswith("_")]
    by_host = {h: m for m in mods for h in getattr(m, "HOSTS", [])}
    ThreadingHTTPServer.allow_reuse_address = True
    ThreadingHTTPServer.daemon_threads = True
    if by_host:
        https = ThreadingHTTPServer(("127.0.0.1", 443), handler_for(lambda r: by_host.get(r.host)))
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(os.path.join(TARGET, "cert.pem"), os.path.join(TARGET, "key.pem"))
        https.socket = ctx.wrap_socket(https.socket, server_side=True)
        serve(https)
    for m in mods:
        if hasattr(m, "PORT"):
            serve(ThreadingHTTPServer(("127.0.0.1", m.PORT), handler_for(lambda r, m=m: m)))
        if hasattr(m, "start"):
            m.start()
    print("ready", flush=True)
    signal.signal(signal.SIGTERM, lambda *a: os._exit(0))
    threading.Event().wait()


if __name__ == "__main__":
    main()
