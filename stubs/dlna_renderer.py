"""Stand-in for a DLNA/UPnP media renderer (a TV) on 127.0.0.41: it answers SSDP M-SEARCH on udp :1900 (the
app's search goes there when the system property dlna.ssdp.target=127.0.0.41:1900), serves its device
description on http :49152, and takes the AVTransport and RenderingControl SOAP actions with a small state
machine. It plays MPEG-TS and MP4 only (HLS gets UPnP error 714). On Play it fetches the first bytes of the
stream URI (the app's relay) as a TV would, with a Range header for VOD and without one for live streams; a
failed fetch fails the Play with error 716. GET /state shows what it did, for tests."""
import json, re, socket, threading, time, urllib.error, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from html import unescape

ADDR, HTTP_PORT = "127.0.0.41", 49152
UDN = "uuid:5f9ec1b3-ed59-49f3-8000-stubrenderer1"
AVT = "urn:schemas-upnp-org:service:AVTransport:1"
RC = "urn:schemas-upnp-org:service:RenderingControl:1"
PLAYABLE = ("video/mp2t", "video/mp4")
STATE = {"transport": "NO_MEDIA_PRESENT", "uri": None, "mime": None, "volume": 30, "position": 0.0,
         "started": None, "duration": 0, "fetches": [], "actions": []}
LOCK = threading.Lock()

DESCRIPTION = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>Living Room TV</friendlyName><manufacturer>Stand-in</manufacturer><UDN>%s</UDN>
<serviceList>
<service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL></service>
<service><serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
<SCPDURL>/RenderingControl/scpd.xml</SCPDURL><controlURL>/RenderingControl/control</controlURL><eventSubURL>/RenderingControl/event</eventSubURL></service>
</serviceList></device></root>""" % (UDN, AVT, RC)


def hms(seconds):
    s = int(seconds)
    return "%d:%02d:%02d" % (s // 3600, s // 60 % 60, s % 60)


def position():
    if STATE["started"] is not None:
        return STATE["position"] + time.time() - STATE["started"]
    return STATE["position"]


def fetch(uri, live):
    req = urllib.request.Request(uri, headers={} if live else {"Range": "bytes=0-"})
    record = {"uri": uri, "range": not live}
    try:
        with urllib.request.urlopen(req, timeout=8) as r:
            record.update(status=r.status, type=r.headers.get("Content-Type"), length=r.headers.get("Content-Length"),
                          features=r.headers.get("contentFeatures.dlna.org"), bytes=len(r.read(65536)))
    except urllib.error.HTTPError as e:
        record.update(status=e.code)
    except Exception as e:
        record.update(status=0, error=str(e))
    STATE["fetches"].append(record)
    return record


def action(service, name, args):
    """Returns (reply fields, UPnP error or None)."""
    STATE["actions"].append(name)
    if name == "GetTransportInfo":
        return {"CurrentTransportState": STATE["transport"], "CurrentTransportStatus": "OK", "CurrentSpeed": "1"}, None
    if name == "SetAVTransportURI":
        meta = unescape(args.get("CurrentURIMetaData", ""))
        m = re.search(r'protocolInfo="[^:]*:[^:]*:([^:"]*)', meta)
        mime = m.group(1) if m else None
        if mime not in PLAYABLE:
            return None, (714, "Illegal MIME-type")
        STATE.update(uri=args.get("CurrentURI"), mime=mime, transport="STOPPED", position=0.0, started=None)
        return {}, None
    if name == "Play":
        if not STATE["uri"]:
            return None, (701, "Transition not available")
        if STATE["transport"] == "PAUSED_PLAYBACK":
            STATE.update(transport="PLAYING", started=time.time())
            return {}, None
        first = fetch(STATE["uri"], False)
        live = "DLNA.ORG_OP=00" in (first.get("features") or "")  # the relay says it cannot seek
        if live:
            first = fetch(STATE["uri"], True)
        if first.get("status") not in (200, 206) or not first.get("bytes"):
            STATE["transport"] = "STOPPED"
            return None, (716, "Resource not found")
        length = int(first.get("length") or 0)
        STATE["duration"] = 0 if live else length * 8 // 2_000_000  # a nominal 2 Mbit/s
        STATE.update(transport="PLAYING", started=time.time())
        return {}, None
    if name == "Pause":
        STATE.update(position=position(), started=None, transport="PAUSED_PLAYBACK")
        return {}, None
    if name == "Stop":
        STATE.update(position=0.0, started=None, transport="STOPPED" if STATE["uri"] else "NO_MEDIA_PRESENT")
        return {}, None
    if name == "Seek":
        h, m, s = (float(x) for x in args.get("Target", "0:0:0").split(":"))
        STATE["position"] = h * 3600 + m * 60 + s
        if STATE["started"] is not None:
            STATE["started"] = time.time()
        return {}, None
    if name == "GetPositionInfo":
        return {"Track": "1", "TrackDuration": hms(STATE["duration"]), "RelTime": hms(position()),
                "AbsTime": hms(position()), "TrackURI": STATE["uri"] or ""}, None
    if name == "GetVolume":
        return {"CurrentVolume": str(STATE["volume"])}, None
    if name == "SetVolume":
        STATE["volume"] = max(0, min(100, int(args.get("DesiredVolume", "0"))))
        return {}, None
    return None, (401, "Invalid Action")


def envelope(inner):
    return ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>%s</s:Body></s:Envelope>' % inner)


class Http(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, code, body, ctype='text/xml; charset="utf-8"'):
        body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/description.xml":
            self.reply(200, DESCRIPTION)
        elif self.path == "/state":
            with LOCK:
                self.reply(200, json.dumps(dict(STATE, position=position())), "application/json")
        else:
            self.reply(404, "not found", "text/plain")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        service = {"/AVTransport/control": AVT, "/RenderingControl/control": RC}.get(self.path)
        m = re.match(r'"?([^#"]+)#([^"]+)"?', self.headers.get("SOAPACTION", ""))
        if service is None or not m or m.group(1) != service:
            return self.reply(404, "not found", "text/plain")
        name = m.group(2)
        call = re.search(r"<u:%s[^>]*>(.*)</u:%s>" % (name, name), body, re.S)
        args = dict(re.findall(r"<(\w+)>([^<]*)</\1>", call.group(1))) if call else {}
        with LOCK:
            fields, error = action(service, name, args)
        if error:
            return self.reply(500, envelope(
                '<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>'
                '<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
                '<errorDescription>%s</errorDescription></UPnPError></detail></s:Fault>' % error))
        out = "".join("<%s>%s</%s>" % (k, v.replace("&", "&amp;").replace("<", "&lt;"), k) for k, v in fields.items())
        self.reply(200, envelope('<u:%sResponse xmlns:u="%s">%s</u:%sResponse>' % (name, service, out, name)))


def ssdp(sock):
    while True:
        data, peer = sock.recvfrom(2048)
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH") or "ssdp:discover" not in text:
            continue
        st = re.search(r"(?im)^ST:\s*(\S+)", text)
        st = st.group(1) if st else ""
        if st not in ("ssdp:all", "upnp:rootdevice", "urn:schemas-upnp-org:device:MediaRenderer:1", AVT):
            continue
        sock.sendto(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                     "LOCATION: http://%s:%d/description.xml\r\nSERVER: Linux/5 UPnP/1.0 StandIn/1.0\r\n"
                     "ST: %s\r\nUSN: %s::%s\r\n\r\n" % (ADDR, HTTP_PORT, st, UDN, st)).encode(), peer)


def start():
    ThreadingHTTPServer.daemon_threads = True
    srv = ThreadingHTTPServer((ADDR, HTTP_PORT), Http)
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind((ADDR, 1900))
    threading.Thread(target=ssdp, args=(sock,), daemon=True).start()
