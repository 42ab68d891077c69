"""Stand-in for an LG webOS TV in Developer Mode on 127.0.0.31: the key server on :9991 (GET /webos_rsa hands out
the TV's SSH private key, encrypted with the 6-character passphrase that the Developer Mode app shows; this
stand-in "shows" it in target/stubs/webos-passphrase.txt) and the SSH server on :9922 (paramiko, Debian's
python3-paramiko): user prisoner with that key, SFTP uploads, and the app installer command, which unpacks the
uploaded ipk and records the install. GET http://127.0.0.31:9991/state lists what was installed, for tests."""
import http.server, io, json, os, secrets, socket, string, subprocess, sys, tarfile, tempfile, threading, warnings

ADDR = "127.0.0.31"
TARGET = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "target", "stubs")
STATE = {"installed": [], "commands": []}
FILES = {}  # remote path -> bytes


def paramiko_module():
    warnings.filterwarnings("ignore")
    try:
        import paramiko
    except ImportError:  # a python3 other than Debian's: use Debian's package
        sys.path.append("/usr/lib/python3/dist-packages")
        import paramiko
    return paramiko


def ipk_package(data):
    """The Package: field of an ipk (ar archive holding control.tar.gz), or None."""
    if not data.startswith(b"!<arch>\n"):
        return None
    i = 8
    while i + 60 <= len(data):
        name, size = data[i:i + 16].decode().strip(), int(data[i + 48:i + 58].decode().strip())
        body = data[i + 60:i + 60 + size]
        if name.startswith("control.tar"):
            with tarfile.open(fileobj=io.BytesIO(body)) as t:
                for m in t.getmembers():
                    if m.name.endswith("control"):
                        for line in t.extractfile(m).read().decode().splitlines():
                            if line.startswith("Package:"):
                                return line.split(":", 1)[1].strip()
        i += 60 + size + (size % 2)
    return None


def install(command):
    STATE["commands"].append(command)
    if not command.startswith("luna-send-pub ") or "appInstallService/dev/install" not in command:
        return 127, "sh: command not allowed\n"
    payload = json.loads(command[command.index("'{") + 1:command.rindex("}'") + 1])
    pkg = ipk_package(FILES.get(payload.get("ipkUrl"), b""))
    if pkg is None:
        return 0, json.dumps({"returnValue": False, "errorText": "FAILED_IPK_PARSE"}) + "\n"
    STATE["installed"].append(pkg)
    return 0, "".join(json.dumps({"returnValue": True, "details": {"state": s, "id": pkg}}) + "\n"
                      for s in ("installing", "installed"))


def start():
    paramiko = paramiko_module()
    os.makedirs(TARGET, exist_ok=True)
    passphrase = "".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(6))
    work = tempfile.mkdtemp(prefix="lg-tv-")
    key_file = os.path.join(work, "webos_rsa")
    subprocess.run(["openssl", "genrsa", "-traditional", "-aes128", "-passout", "pass:" + passphrase,
                    "-out", key_file, "2048"], check=True, capture_output=True)
    pem = open(key_file, "rb").read()
    modulus = subprocess.run(["openssl", "rsa", "-in", key_file, "-passin", "pass:" + passphrase, "-noout", "-modulus"],
                             check=True, capture_output=True).stdout.decode().strip().split("=")[1]
    blob = paramiko.Message()
    blob.add_string("ssh-rsa")
    blob.add_mpint(65537)
    blob.add_mpint(int(modulus, 16))
    user_key = blob.asbytes()
    open(os.path.join(TARGET, "webos-passphrase.txt"), "w").write(passphrase)
    host_key = paramiko.RSAKey.generate(2048)

    class KeyServer(http.server.BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def do_GET(self):
            body, code = (pem, 200) if self.path == "/webos_rsa" else \
                (json.dumps(STATE).encode(), 200) if self.path == "/state" else (b"not found", 404)
            self.send_response(code)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    keys = http.server.ThreadingHTTPServer((ADDR, 9991), KeyServer)
    threading.Thread(target=keys.serve_forever, daemon=True).start()

    class Handle(paramiko.SFTPHandle):
        def __init__(self, path):
            super().__init__(0)
            self.path, self.buf = path, io.BytesIO()

        def write(self, offset, data):
            self.buf.seek(offset)
            self.buf.write(data)
            return paramiko.SFTP_OK

        def close(self):
            FILES[self.path] = self.buf.getvalue()
            super().close()

    class Sftp(paramiko.SFTPServerInterface):
        def canonicalize(self, path):
            return path if path.startswith("/") else "/media/developer/" + path

        def stat(self, path):
            if path in ("/media/developer", "/media/developer/temp"):
                attr = paramiko.SFTPAttributes()
                attr.st_mode = 0o40755
                return attr
            if path in FILES:
                attr = paramiko.SFTPAttributes()
                attr.st_mode, attr.st_size = 0o100644, len(FILES[path])
                return attr
            return paramiko.SFTP_NO_SUCH_FILE

        lstat = stat

        def open(self, path, flags, attr):
            if not path.startswith("/media/developer/temp/"):
                return paramiko.SFTP_PERMISSION_DENIED
            return Handle(path)

    class Server(paramiko.ServerInterface):
        def get_allowed_auths(self, username):
            return "publickey"

        def check_auth_publickey(self, username, key):
            ok = username == "prisoner" and key.asbytes() == user_key
            return paramiko.AUTH_SUCCESSFUL if ok else paramiko.AUTH_FAILED

        def check_channel_request(self, kind, chanid):
            return paramiko.OPEN_SUCCEEDED if kind == "session" else paramiko.OPEN_FAILED_ADMINISTRATIVELY_PROHIBITED

        def check_channel_exec_request(self, channel, command):
            def run():
                status, out = install(command.decode())
                channel.sendall(out.encode())
                channel.send_exit_status(status)
                channel.close()
            threading.Thread(target=run, daemon=True).start()
            return True

    def serve(conn):
        t = paramiko.Transport(conn)
        t.add_server_key(host_key)
        t.set_subsystem_handler("sftp", paramiko.SFTPServer, Sftp)
        try:
            t.start_server(server=Server())
        except Exception:
            return

    srv = socket.create_server((ADDR, 9922))

    def accept():
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=serve, args=(conn,), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()
