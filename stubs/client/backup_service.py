#!/usr/bin/python3
"""Chifa client backup service stand-in (CLIENT build): replaces the local service of Chifa 2's client on
localhost:58381 that controllers/Client.java asks for backups. GET /api/backup/download?since=<epoch ms>
answers the oldest backup file of <folder> modified after `since`, as an attachment, or 204 when none.
Usage: backup_service.py <folder> [port]"""
import os, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = sys.argv[1]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path != "/api/backup/download":
            return self.send_error(404)
        since = int(urllib.parse.parse_qs(url.query).get("since", ["0"])[0]) / 1000
        files = sorted((os.path.getmtime(p), p) for p in (os.path.join(FOLDER, n) for n in os.listdir(FOLDER))
                       if os.path.isfile(p) and os.path.getmtime(p) > since)
        if not files:
            self.send_response(204)
            return self.end_headers()
        data = open(files[0][1], "rb").read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Disposition", 'attachment; filename="%s"' % os.path.basename(files[0][1]))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 58381), Handler).serve_forever()
