#!/usr/bin/env python3
# Stand-in for the app's server, which can't be had here: serves the operators, the menu and the
# tariffs of stubs/data.json, and prints each device token that the app posts.
# Usage: python3 stubs/server.py [port]   (the app's server_url setting names port 8011)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/tariffs":
            price = int(parse_qs(url.query).get("price", ["-1"])[0])
            self.reply([t for t in DATA["tariffs"] if t["price"] == price])
        elif url.path in ("/operators", "/menu"):
            self.reply(DATA[url.path[1:]])
        else:
            self.send_error(404)

    def do_POST(self):
        if self.path != "/token":
            return self.send_error(404)
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        print("token:", body["token"], flush=True)
        self.reply({})

    def reply(self, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8011
print("stub server on port", port, flush=True)
ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
