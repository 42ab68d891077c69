"""Stand-in for the app's download host (downloads.example): the Tizen widget (wgt, a zip with config.xml and
the web app) and the webOS package (ipk, an ar archive of debian-binary, control.tar.gz and data.tar.gz),
built from a few small files at each request."""
import io, tarfile, time, zipfile

HOSTS = ["downloads.example"]
CONFIG = ('<?xml version="1.0" encoding="UTF-8"?>\n<widget xmlns="http://www.w3.org/ns/widgets" '
          'xmlns:tizen="http://tizen.org/ns/widgets" id="http://example.com/SampleIPTV" version="8.0.3">\n'
          '<tizen:application id="SampleTV.SampleIPTV" package="SampleTV" required_version="2.3"/>\n'
          '<content src="index.html"/><name>Sohbatna</name>\n</widget>\n')
PAGE = '<!doctype html><html><head><script src="js/main.js"></script></head><body>Sohbatna</body></html>\n'
SCRIPT = 'document.title = "Sohbatna";\n'


def wgt():
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("config.xml", CONFIG)
        z.writestr("index.html", PAGE)
        z.writestr("js/main.js", SCRIPT)
    return out.getvalue()


def targz(files):
    out = io.BytesIO()
    with tarfile.open(fileobj=out, mode="w:gz") as t:
        for name, data in files.items():
            info = tarfile.TarInfo(name)
            info.size, info.mtime = len(data), int(time.time())
            t.addfile(info, io.BytesIO(data))
    return out.getvalue()


def ipk():
    members = [("debian-binary", b"2.0\n"),
               ("control.tar.gz", targz({"./control": b"Package: com.example.hooksha\nVersion: 8.0.3\n"
                                                     b"Architecture: all\nDescription: Sohbatna\n"})),
               ("data.tar.gz", targz({"./usr/palm/applications/com.example.hooksha/index.html": PAGE.encode()}))]
    out = b"!<arch>\n"
    for name, data in members:
        out += ("%-16s%-12d%-6d%-6d%-8s%-10d`\n" % (name, int(time.time()), 0, 0, "100644", len(data))).encode() + data
        if len(data) % 2:
            out += b"\n"
    return out


def handle(req):
    if req.path == "/files/tizen/Sample-Tizen.wgt":
        return 200, {"Content-Type": "application/widget"}, wgt()
    if req.path == "/files/webos/Sample-webOS.ipk":
        return 200, {"Content-Type": "application/vnd.debian.binary-package"}, ipk()
    return 404, {}, "not found"
