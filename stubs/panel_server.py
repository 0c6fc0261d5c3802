#!/usr/bin/env python3
"""Stand-in for the panel server that the app calls: python3 stubs/panel_server.py [port] (8080).
Accounts come from panel_data.json; tokens and codes live in memory; a mailed code is printed."""
import json, os, random, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "panel_data.json"), encoding="utf-8") as f:
    ACCOUNTS = {a["email"]: a for a in json.load(f)["accounts"]}
TOKENS, CODES = {}, {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        a = ACCOUNTS.get(body.get("email"))
        if a is None:
            return self.reply(404, {"error": "账号不存在"})
        if self.path == "/api/u/login/send-code":
            CODES[a["email"]] = code = "%06d" % random.randrange(1000000)
            print("sign-in code for %s: %s" % (a["email"], code), flush=True)
            return self.reply(200, {})
        if self.path != "/api/u/login":
            return self.reply(404, {"error": "接口不存在"})
        if "code" in body:
            if CODES.get(a["email"]) != body["code"]:
                return self.reply(400, {"error": "验证码错误"})
            del CODES[a["email"]]
        elif body.get("password") != a["password"]:
            return self.reply(400, {"error": "密码错误"})
        token = secrets.token_hex(16)
        TOKENS[token] = a
        self.reply(200, {"token": token, "user": {"email": a["email"]}})

    def do_GET(self):
        a = TOKENS.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if a is None:
            return self.reply(401, {"error": "unauthorized"})
        online = lambda items: sum(i["status"] == "online" for i in items)
        self.reply(*{
            "/api/u/devices": (200, a["devices"]),
            "/api/u/mappings": (200, a["mappings"]),
            "/api/u/overview": (200, {
                "plan_summary": a["plan_summary"], "traffic_used_gb": a["traffic_used_gb"],
                "traffic_quota_gb": a["traffic_quota_gb"],
                "devices": len(a["devices"]), "online_devices": online(a["devices"]),
                "mappings": len(a["mappings"]), "online_mappings": online(a["mappings"])}),
        }.get(self.path, (404, {"error": "接口不存在"})))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("panel stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
