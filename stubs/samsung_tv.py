"""Stand-in for Samsung Tizen TVs in Developer Mode, each on its own loopback address: the REST info on
http://<tv>:8001/api/v2/ (developerMode, developerIP, modelName) and the debug bridge daemon (SDB) on :26101.
SDB: the CNXN/AUTH handshake (the TV signs nothing; it checks the phone's AUTH signature the way adb daemons do,
as an RSA signature over the token taken as a SHA-1 digest, and otherwise asks for the public key, which the
user "allows"), OPEN/OKAY/WRTE/CLSE streams, the services getduid, capability:, sync: (SEND/DATA/DONE) and
vd_appinstall. The install checks the pushed wgt: a zip whose author and distributor signatures hold every
file's SHA-512 digest, with a distributor certificate that names this TV's DUID."""
import base64, hashlib, http.server, io, json, os, re, socket, struct, subprocess, threading, zipfile
from urllib.parse import unquote

# address -> what the TV's Developer Mode screen says. The phone address in runs and tests is 127.0.0.1.
TVS = {
    "127.0.0.21": {"developerMode": "1", "developerIP": "127.0.0.1", "modelName": "UE43TU7000"},
    "127.0.0.22": {"developerMode": "0", "developerIP": "", "modelName": "QE55Q60T"},
}
CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack("<I", c)[0] for c in (b"CNXN", b"AUTH", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
MAXDATA = 4096
SHA1_PREFIX = bytes.fromhex("3021300906052b0e03021a05000414")
STATE = {a: {"files": {}, "installed": [], "keys": set(), "prompts": 0, "mtimes": []} for a in TVS}


def duid(addr):
    return "STUBTV" + hashlib.sha1(addr.encode()).hexdigest()[:14].upper()


class Rest(http.server.BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def do_GET(self):
        addr = self.server.server_address[0]
        if self.path.startswith("/api/v2/"):
            info = dict(TVS[addr], duid=duid(addr))
            body = json.dumps({"device": info, "name": "[TV] " + info["modelName"], "type": "Samsung SmartTV"}).encode()
            self.send_response(200)
        elif self.path == "/state":  # what the TV has had done to it, for tests
            s = STATE[addr]
            body = json.dumps({"installed": s["installed"], "prompts": s["prompts"], "mtimes": s["mtimes"]}).encode()
            self.send_response(200)
        else:
            body = b"not found"
            self.send_response(404)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def read_exact(conn, n):
    buf = b""
    while len(buf) < n:
        chunk = conn.recv(n - len(buf))
        if not chunk:
            raise EOFError
        buf += chunk
    return buf


def read_msg(conn):
    cmd, a0, a1, n, _, magic = struct.unpack("<6I", read_exact(conn, 24))
    if magic != cmd ^ 0xFFFFFFFF:
        raise ValueError("bad magic")
    return cmd, a0, a1, read_exact(conn, n) if n else b""


def send_msg(conn, cmd, a0, a1, data=b""):
    conn.sendall(struct.pack("<6I", cmd, a0, a1, len(data), sum(data) & 0xFFFFFFFF, cmd ^ 0xFFFFFFFF) + data)


def android_key(blob):
    """n and e of an adb public key: base64 of le32 words (len, n0inv, n[len], rr[len], e)."""
    raw = base64.b64decode(blob.split(b" ")[0])
    words = struct.unpack("<I", raw[:4])[0]
    n = int.from_bytes(raw[8:8 + 4 * words], "little")
    e = struct.unpack("<I", raw[8 + 8 * words:12 + 8 * words])[0]
    return n, e


def verifies(key, token, sig):
    n, e = key
    m = pow(int.from_bytes(sig, "big"), e, n).to_bytes(256, "big")
    want = b"\x00\x01" + b"\xff" * (256 - 3 - len(SHA1_PREFIX) - len(token)) + b"\x00" + SHA1_PREFIX + token
    return m == want


def handshake(conn, st):
    cmd, _, _, _ = read_msg(conn)
    if cmd != CNXN:
        raise ValueError("expected CNXN")
    token = os.urandom(20)
    send_msg(conn, AUTH, 1, 0, token)
    while True:
        cmd, a0, _, data = read_msg(conn)
        if cmd != AUTH:
            raise ValueError("expected AUTH")
        if a0 == 2 and any(verifies(k, token, data) for k in st["keys"]):
            break
        if a0 == 2:
            token = os.urandom(20)
            send_msg(conn, AUTH, 1, 0, token)
        elif a0 == 3:  # the TV asks the user, who allows this phone
            st["prompts"] += 1
            st["keys"].add(android_key(data.rstrip(b"\0")))
            break
    send_msg(conn, CNXN, 0x01000000, MAXDATA, b"device::ro.product.name=stubtv;")


def shell_reply(addr, st, command):
    args = command.split()
    if args[1:2] == ["getduid"]:
        return duid(addr) + "\n"
    if args[1:2] == ["vd_appinstall"] and len(args) == 4:
        problem = check_wgt(addr, st["files"].get(args[3]))
        if problem:
            return "app_id[%s] install failed[%s]\n" % (args[2], problem)
        st["installed"].append(args[2])
        return "app_id[%s] installing[50]\napp_id[%s] install completed\nspend time for pkgcmd is [812]ms\n" % (args[2], args[2])
    return "sh: %s: not found\n" % (args[1] if len(args) > 1 else "")


def check_wgt(addr, data):
    if data is None:
        return "no such file"
    try:
        z = zipfile.ZipFile(io.BytesIO(data))
        files = {n: z.read(n) for n in z.namelist()}
    except zipfile.BadZipFile:
        return "not a widget package"
    for sig in ("author-signature.xml", "signature1.xml"):
        xml = files.get(sig, b"").decode("utf-8", "replace")
        if not xml:
            return "signature missing: " + sig
        for uri, digest in re.findall(r'<Reference URI="([^"#][^"]*)">.*?<DigestValue>([^<]*)</DigestValue>', xml, re.S):
            name = unquote(uri)
            if name not in files or base64.b64encode(hashlib.sha512(files[name]).digest()).decode() != digest:
                return "digest mismatch in %s for %s" % (sig, name)
    certs = re.findall(r"<X509Certificate>\s*([^<]*?)\s*</X509Certificate>", files["signature1.xml"].decode())
    san = subprocess.run(["openssl", "x509", "-inform", "DER", "-noout", "-ext", "subjectAltName"],
                         input=base64.b64decode(certs[0]) if certs else b"", capture_output=True).stdout.decode()
    if "URN:tizen:deviceid=" + duid(addr) not in san:
        return "distributor certificate does not cover this TV"
    return None


def sync_packets(buf, st):
    """Parses SEND/DATA.../DONE; returns (path, data, mtime) once DONE arrived, else None."""
    path, out, i = None, b"", 0
    while i + 8 <= len(buf):
        tag, n = buf[i:i + 4], struct.unpack("<I", buf[i + 4:i + 8])[0]
        if tag == b"DONE":
            return path, out, n, buf[i + 8:]
        if i + 8 + n > len(buf):
            return None
        if tag == b"SEND":
            path = buf[i + 8:i + 8 + n].decode().split(",")[0]
        elif tag == b"DATA":
            out += buf[i + 8:i + 8 + n]
        i += 8 + n
    return None


def serve_sdb(conn, addr):
    st = STATE[addr]
    streams, next_id = {}, 100
    try:
        handshake(conn, st)
        while True:
            cmd, a0, a1, data = read_msg(conn)
            if cmd == OPEN:
                service = data.rstrip(b"\0").decode()
                mine, next_id = next_id, next_id + 1
                if service.startswith("shell:") or service == "capability:":
                    send_msg(conn, OKAY, mine, a0)
                    text = shell_reply(addr, st, service[6:]) if service.startswith("shell:") \
                        else "cpu_arch:x86\nsdk_toolpath:/home/owner/share/tmp/sdk_tools\ncan_launch:tv-samsung\n"
                    send_msg(conn, WRTE, mine, a0, text.encode())
                    read_msg(conn)  # the phone's OKAY
                    send_msg(conn, CLSE, mine, a0)
                elif service == "sync:":
                    send_msg(conn, OKAY, mine, a0)
                    streams[mine] = (a0, b"")
                else:
                    send_msg(conn, CLSE, 0, a0)
            elif cmd == WRTE and a1 in streams:
                theirs, buf = streams[a1]
                buf += data
                send_msg(conn, OKAY, a1, theirs)
                done = sync_packets(buf, st)
                streams[a1] = (theirs, buf)
                if done:
                    path, body, mtime, rest = done
                    if rest:
                        msg = b"stray bytes after DONE"
                        reply = b"FAIL" + struct.pack("<I", len(msg)) + msg
                    else:
                        st["files"][path] = body
                        st["mtimes"].append(mtime)
                        reply = b"OKAY" + struct.pack("<I", 0)
                    send_msg(conn, WRTE, a1, theirs, reply)
                    streams[a1] = (theirs, b"")
            elif cmd == CLSE:
                streams.pop(a1, None)
    except (EOFError, OSError, ValueError):
        pass
    finally:
        conn.close()


def listen_sdb(srv, addr):
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve_sdb, args=(conn, addr), daemon=True).start()


def start():
    for addr in TVS:
        http.server.ThreadingHTTPServer.allow_reuse_address = True
        rest = http.server.ThreadingHTTPServer((addr, 8001), Rest)
        threading.Thread(target=rest.serve_forever, daemon=True).start()
        srv = socket.create_server((addr, 26101))
        threading.Thread(target=listen_sdb, args=(srv, addr), daemon=True).start()
