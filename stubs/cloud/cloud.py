#!/usr/bin/python3
"""Cloud stand-in: replaces the vendor's cloud (Firebase sign-in and token refresh, the cloud functions,
the push functions, the cloud backup) on https :443 and the public-address lookup (checkip) on http :80.
The program reaches it through its hosts file and trusts its certificate through its truststore.
Accounts come from accounts.json beside this file (read on every call); tokens are HMAC-signed;
what the program publishes is kept in <state>/officines.json, notifications in <state>/notifications.log.
There is no router stand-in: the pharmacy's public address is PUBLIC_IP, an address of this machine on
which the program (started with server.address=127.0.0.1) does not listen, as a router that forwards
nothing; so the UPnP probe fails and the program goes on to FRP.
Usage: cloud.py <state dir> <cert.pem> <key.pem> [server port probed for UPnP, default 8080]"""
import base64, hashlib, hmac, json, os, secrets, ssl, sys, threading, time, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STATE, CERT, KEY = sys.argv[1:4]
SERVER_PORT = int(sys.argv[4]) if len(sys.argv) > 4 else 8080
PUBLIC_IP = "127.0.0.2"
CSV = os.path.join(HERE, "medicament.csv")
LIFETIME = 3600
os.makedirs(STATE, exist_ok=True)
if not os.path.exists(os.path.join(STATE, "secret")):
    with open(os.path.join(STATE, "secret"), "w") as f:
        f.write(secrets.token_hex(32))
SECRET = open(os.path.join(STATE, "secret")).read().encode()
LOCK = threading.Lock()
FAILURES = {}  # email -> (consecutive wrong passwords, time of the last one)


def accounts():
    with open(os.path.join(HERE, "accounts.json")) as f:
        return {a["email"].lower(): a for a in json.load(f)}


def make_token(kind, email, exp):
    payload = base64.urlsafe_b64encode(json.dumps([kind, email, exp]).encode()).decode()
    return payload + "." + hmac.new(SECRET, payload.encode(), hashlib.sha256).hexdigest()


def read_token(token, kind):
    payload, _, sig = (token or "").partition(".")
    if not hmac.compare_digest(sig, hmac.new(SECRET, payload.encode(), hashlib.sha256).hexdigest()):
        return None
    k, email, exp = json.loads(base64.urlsafe_b64decode(payload))
    return (email, exp) if k == kind else None


def firebase_error(message):
    return 400, {"error": {"code": 400, "message": message}}


def sign_in(body):
    email = str(body.get("email", "")).lower()
    account = accounts().get(email)
    if account is None:
        return firebase_error("EMAIL_NOT_FOUND")
    if account.get("disabled"):
        return firebase_error("USER_DISABLED")
    count, last = FAILURES.get(email, (0, 0))
    if count >= 5 and time.time() - last < 300:
        return firebase_error("TOO_MANY_ATTEMPTS_TRY_LATER")
    if body.get("password") != account["password"]:
        FAILURES[email] = (count + 1, time.time())
        return firebase_error("INVALID_PASSWORD")
    FAILURES.pop(email, None)
    return 200, {"kind": "identitytoolkit#VerifyPasswordResponse", "localId": email, "email": email,
                 "displayName": account.get("displayName", ""), "registered": True, "expiresIn": str(LIFETIME),
                 "idToken": make_token("id", email, int(time.time()) + LIFETIME),
                 "refreshToken": make_token("refresh", email, 0)}


def refresh(body):
    if body.get("grant_type") != "refresh_token":
        return firebase_error("INVALID_GRANT_TYPE")
    token = read_token(body.get("refresh_token"), "refresh")
    if token is None:
        return firebase_error("INVALID_REFRESH_TOKEN")
    account = accounts().get(token[0])
    if account is None:
        return firebase_error("USER_NOT_FOUND")
    if account.get("disabled"):
        return firebase_error("USER_DISABLED")
    return 200, {"expires_in": str(LIFETIME), "token_type": "Bearer", "user_id": token[0],
                 "id_token": make_token("id", token[0], int(time.time()) + LIFETIME),
                 "refresh_token": body["refresh_token"]}


def caller(body):
    """The signed-in account of a cloud-function call, or the error the Firebase admin SDK gives."""
    if not body.get("idToken"):
        return None, (401, {"code": "auth/argument-error"})
    token = read_token(body["idToken"], "id")
    if token is None:
        return None, (401, {"code": "auth/invalid-id-token"})
    if token[1] < time.time():
        return None, (401, {"code": "auth/id-token-expired"})
    account = accounts().get(token[0])
    if account is None:
        return None, (401, {"code": "auth/user-not-found"})
    if account.get("disabled"):
        return None, (401, {"code": "auth/user-disabled"})
    return account, None


def record(email, key, value):
    with LOCK:
        path = os.path.join(STATE, "officines.json")
        data = json.load(open(path)) if os.path.exists(path) else {}
        data.setdefault(email, {})[key] = value
        with open(path, "w") as f:
            json.dump(data, f, indent=1)


def healthy(url):
    try:
        with urllib.request.urlopen(url + "/actuator/health", timeout=5) as r:
            return json.loads(r.read()).get("status", "").upper() == "UP"
    except Exception:
        return False


def cloud_function(name, body, ip):
    account, error = caller(body)
    if error:
        return error
    email, data = account["email"].lower(), {k: v for k, v in body.items() if k != "idToken"}
    if name == "requestBackupUpload":
        return 403, {"code": "backup/subscription-inactive", "message": "Backup subscription is not active"}
    if name == "updateIpV9":
        url = body.get("sshTunnel") if body.get("sshTunnel") not in (None, "", "off") else "http://%s:%d" % (ip, SERVER_PORT)
        now = int(time.time() * 1000)
        answer = {"status": "success", "isUrlReachable": healthy(url), "ip": ip, "updateIpTime": str(now),
                  "dataAccessLimit": account.get("dataAccessLimit", now - 86400000)}
        record(email, name, dict(data, url=url, **answer))
        return 200, answer
    if name == "exchangeInformationFromServer":
        record(email, name, data)
        return 200, {"DesktopRemoteConfig": {"medicament": {
            "link": "https://cloud-functions.example/medicament.csv", "version": int(os.path.getmtime(CSV))}}}
    if name == "updateOfficineInfoV2":
        record(email, name, data)
        return 200, {"DesktopRemoteConfig": {"ssh_server": account.get("ssh_server", "127.0.0.1")}}
    if name == "markIntervention":
        record(email, name, dict(data, time=time.strftime("%Y-%m-%d %H:%M:%S")))
        return 200, {"status": "success"}
    if name.startswith("send") and name.endswith("PushNotification"):
        with LOCK, open(os.path.join(STATE, "notifications.log"), "a") as f:
            f.write("%s %s %s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), email, name, json.dumps(data)))
        return 200, {"status": "sent"}
    return 404, {"code": "not-found"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.server.server_port == 80:  # checkip.amazonaws.com
            return self.answer(200, (PUBLIC_IP + "\n").encode(), "text/plain")
        if self.path.split("?")[0] == "/medicament.csv":
            return self.answer(200, open(CSV, "rb").read(), "text/csv")
        self.answer(404, {"code": "not-found"})

    def do_PUT(self):
        self.answer(403, {"code": "backup/subscription-inactive"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        try:
            body = json.loads(raw) if raw.startswith("{") else dict(urllib.parse.parse_qsl(raw))
        except ValueError:
            return self.answer(400, {"code": "invalid-argument"})
        path = urllib.parse.urlparse(self.path).path
        if path.endswith("/verifyPassword"):
            code, result = sign_in(body)
        elif path == "/v1/token":
            code, result = refresh(body)
        else:
            code, result = cloud_function(path.strip("/"), body, PUBLIC_IP)
        self.answer(code, result)


def serve(port, tls):
    server = ThreadingHTTPServer(("0.0.0.0", port), Handler)
    if tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(CERT, KEY)
        server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


threading.Thread(target=serve, args=(80, False), daemon=True).start()
serve(443, True)
