#!/usr/bin/env python3
"""Stand-in for the back-office server that the gateway sits in front of (the real one can't be
had here). It serves the paths that the gateway calls, computing each answer from abs_data.json
(users, their rights, licence modules per plant, workstations, JWT secret) and the request.

    python3 stubs/abs_server.py [--port 8090] [--data stubs/abs_data.json] [--cert C --key K]

With --cert and --key it serves https.
"""
import argparse
import base64
import hashlib
import hmac
import json
import ssl
import time
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

AUTH_TOKEN_SECONDS = 15 * 60
REFRESH_TOKEN_SECONDS = 8 * 60 * 60


def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def unb64url(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


class Server:
    def __init__(self, data):
        self.data = data
        self.secret = data["jwtSecret"].encode()

    def sign(self, signing_input):
        return b64url(hmac.new(self.secret, signing_input.encode(), hashlib.sha512).digest())

    def issue_token(self, user, seconds):
        now = int(time.time())
        header = b64url(json.dumps({"alg": "HS512", "typ": "JWT"}).encode())
        claims = {"sub": user["userName"], "userId": user["id"], "iat": now, "exp": now + seconds}
        signing_input = header + "." + b64url(json.dumps(claims).encode())
        return signing_input + "." + self.sign(signing_input)

    def read_token(self, token):
        """The claims of a token that this server signed and that has not expired, else None."""
        try:
            header, payload, signature = token.split(".")
            if not hmac.compare_digest(signature, self.sign(header + "." + payload)):
                return None
            claims = json.loads(unb64url(payload))
        except ValueError:
            return None
        return claims if claims.get("exp", 0) > time.time() else None

    def user(self, **match):
        return next((u for u in self.data["users"] if all(u[k] == v for k, v in match.items())), None)

    def gateway_users(self):
        return [{"restSystemUser": {"id": u["id"], "userName": u["userName"], "password": u["passwordHash"],
                                    "languageId": u["languageId"]},
                 "restResource": {"resourceName": resource}, **rights}
                for u in self.data["users"] for resource, rights in u["rights"].items()]

    def workstation(self, code):
        for w in self.data["workstations"]:
            if w["code"] == code:
                return {**w, "plant": {"code": w["plant"]}}
        return None


class Handler(BaseHTTPRequestHandler):
    server_version = "AbsServerStandIn/1.0"

    def send(self, status, body=None, cookies=()):
        raw = b"" if body is None else (body if isinstance(body, bytes) else json.dumps(body).encode())
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json" if not isinstance(body, bytes) else "text/plain")
        for name, value in cookies:
            self.send_header("Set-Cookie", f"{name}={value}; Path=/; HttpOnly")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length).decode() if length else ""

    def handle_any(self):
        abs_server = self.server.abs
        url = urlsplit(self.path)
        route = (self.command, url.path)
        if route == ("GET", "/monitoring/webServerStatus"):
            return self.send(200, b"UP")
        if route == ("GET", "/gateway/configuration"):
            return self.send(200, {"jwtSecret": abs_server.data["jwtSecret"]})
        if route == ("GET", "/gateway/systemUsers/gatewayUsers"):
            return self.send(200, abs_server.gateway_users())
        if route == ("GET", "/gateway/modules"):
            return self.send(200, {"licenseModuleValuesPerPlant": abs_server.data["modulesPerPlant"]})
        if route == ("GET", "/gateway/workstation"):
            authorization = self.headers.get("Authorization", "")
            if not authorization.startswith("Bearer ") or not abs_server.read_token(authorization[7:]):
                return self.send(401, {"message": "Invalid or missing token"})
            code = parse_qs(url.query).get("workstationCode", [""])[0]
            workstation = abs_server.workstation(code)
            return self.send(200, workstation) if workstation else self.send(200)
        if route == ("POST", "/authentication/authenticate"):
            request = json.loads(self.body() or "{}")
            user = abs_server.user(userName=request.get("username"))
            password = (request.get("password") or "").encode()
            if not user or hashlib.sha512(password).hexdigest() != user["passwordHash"]:
                return self.send(401, {"message": "Wrong user name or password"})
            refresh = abs_server.issue_token(user, REFRESH_TOKEN_SECONDS)
            return self.send(200, {"authToken": abs_server.issue_token(user, AUTH_TOKEN_SECONDS)},
                             [("refreshTokenValue", refresh)])
        if route == ("GET", "/authentication/refresh"):
            cookies = SimpleCookie(self.headers.get("Cookie", ""))
            claims = "refreshTokenValue" in cookies and abs_server.read_token(cookies["refreshTokenValue"].value)
            user = claims and abs_server.user(id=claims.get("userId"), userName=claims.get("sub"))
            if not user or ("userName" in cookies and cookies["userName"].value != user["userName"]):
                return self.send(204)
            return self.send(200, {}, [("authTokenValue", abs_server.issue_token(user, AUTH_TOKEN_SECONDS)),
                                       ("refreshTokenValue", abs_server.issue_token(user, REFRESH_TOKEN_SECONDS))])
        if url.path.startswith("/gateway/"):
            session = self.headers.get("X-Abs-Session")
            try:
                session = json.loads(base64.b64decode(session)) if session else None
            except ValueError:
                pass
            return self.send(200, {"method": self.command, "path": url.path, "query": url.query,
                                   "body": self.body(), "session": session})
        return self.send(404, {"message": "No such path: " + url.path})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the back-office server")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default=str(Path(__file__).with_name("abs_data.json")))
    parser.add_argument("--cert", help="PEM certificate; with --key, serve https")
    parser.add_argument("--key", help="PEM private key of --cert")
    args = parser.parse_args()
    httpd = ThreadingHTTPServer(("localhost", args.port), Handler)
    httpd.abs = Server(json.loads(Path(args.data).read_text()))
    scheme = "http"
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
        scheme = "https"
    print(f"Stand-in server on {scheme}://localhost:{args.port}", flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
