#!/usr/bin/env python3
"""Stand-in for the panel server that the app calls; not the real service.

python3 stubs/panel_server.py [port]   (default 8080). Accounts come from panel_data.json beside
this file; tokens and sign-in codes live in memory, and a mailed code is printed here instead.
"""
import json, os, random, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "panel_data.json"), encoding="utf-8") as f:
    ACCOUNTS = {a["email"]: a for a in json.load(f)["accounts"]}
TOKENS, CODES = {}, {}


def online(items):
    return sum(1 for i in items if i["status"] == "online")


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        account = ACCOUNTS.get(body.get("email", ""))
        if self.path not in ("/api/u/login", "/api/u/login/send-code"):
            return self.reply(404, {"error": "接口不存在"})
        if account is None:
            return self.reply(404, {"error": "账号不存在"})
        if self.path.endswith("/send-code"):
            CODES[account["email"]] = code = "%06d" % random.randrange(1000000)
            print("sign-in code for %s: %s" % (account["email"], code), flush=True)
            return self.reply(200, {"ok": True})
        if "code" in body:
            if CODES.get(account["email"]) != body["code"]:
                return self.reply(400, {"error": "验证码错误"})
            del CODES[account["email"]]
        elif body.get("password") != account["password"]:
            return self.reply(400, {"error": "密码错误"})
        token = secrets.token_hex(16)
        TOKENS[token] = account
        self.reply(200, {"token": token, "user": {"email": account["email"]}})

    def do_GET(self):
        auth = self.headers.get("Authorization", "")
        account = TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if account is None:
            return self.reply(401, {"error": "unauthorized"})
        devices, mappings = account["devices"], account["mappings"]
        if self.path == "/api/u/devices":
            return self.reply(200, devices)
        if self.path == "/api/u/mappings":
            return self.reply(200, mappings)
        if self.path != "/api/u/overview":
            return self.reply(404, {"error": "接口不存在"})
        self.reply(200, {
            "plan_summary": account["plan_summary"],
            "devices": len(devices), "online_devices": online(devices),
            "mappings": len(mappings), "online_mappings": online(mappings),
            "traffic_used_gb": account["traffic_used_gb"], "traffic_quota_gb": account["traffic_quota_gb"],
        })


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("panel stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
