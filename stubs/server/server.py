#!/usr/bin/env python3
"""Replacement for the TATP exam server, so that the supervisor app runs and is tested on this machine.

    python3 stubs/server/server.py [--port 8517] [--data stubs/server/data.json] [--uploads DIR]

It loads the data file's supervisors (each with its examinees), app info and process steps, and
answers the app's requests from them and from what the app sends. Uploads are stored under
DIR/<id>/<type>/. The /operator/ calls stand for the exam staff, who approve or reject supervisors
and whose examinees' pads report in; tries and tests use them.
"""
import argparse
import json
import os
import re
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, code, message):
        self.reply(code, {"message": message})

    def supervisor(self, id):
        return next((s for s in self.server.data["supervisors"] if s["id"].lower() == str(id).lower()), None)

    def signed_in(self, body):
        s = self.supervisor(body.get("id"))
        return s if s is not None and s["pw"] == body.get("pw") else None

    def examinee(self, number):
        return next((e for s in self.server.data["supervisors"] for e in s["examinees"] if e["number"] == number), None)

    def do_GET(self):
        if self.path.startswith("/images/"):
            path = os.path.join(HERE, "images", os.path.basename(self.path))
            if not os.path.isfile(path):
                return self.fail(404, "no image")
            with open(path, "rb") as f:
                return self.reply(200, f.read(), "image/png")
        if self.path == "/operator/state":
            return self.reply(200, {"supervisors": self.server.data["supervisors"], "logouts": self.server.logouts})
        self.fail(404, "unknown request")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with self.server.lock:
            if self.path == "/upload":
                return self.upload(body)
            handler = ROUTES.get(self.path)
            if handler is None:
                return self.fail(404, "unknown request")
            handler(self, json.loads(body or b"{}"))

    def login(self, body):
        s = self.signed_in(body)
        if s is None:
            return self.fail(401, "아이디 또는 비밀번호가 올바르지 않습니다.")
        self.reply(200, {k: v for k, v in s.items() if k not in ("pw", "examinees")})

    def auth(self, body):
        s = next((s for s in self.server.data["supervisors"] if s["teacherSerial"] == body.get("teacherNumber")), None)
        if s is None:
            return self.fail(404, "unknown supervisor")
        self.reply(200, {"verify": str(s["approve_status"])})

    def examinees(self, body):
        s = self.signed_in(body)
        if s is None:
            return self.fail(401, "아이디 또는 비밀번호가 올바르지 않습니다.")
        self.reply(200, {"examinees": s["examinees"]})

    def set_examinee(self, body):
        e = self.examinee(body.get("number"))
        if e is None:
            return self.fail(404, "unknown examinee")
        millis = int(body.get("loginDate", -1))
        e["loginDate"] = time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(millis / 1000)) if millis > 0 else "-1"
        self.reply(200, {"result": "ok"})

    def logout(self, body):
        if self.signed_in(body) is None:
            return self.fail(401, "아이디 또는 비밀번호가 올바르지 않습니다.")
        self.server.logouts.append(body["id"])
        self.reply(200, {"result": "ok"})

    def upload(self, body):
        boundary = re.search(r"boundary=(\S+)", self.headers.get("Content-Type", ""))
        if boundary is None:
            return self.fail(400, "not multipart")
        fields, files = {}, []
        for part in body.split(b"--" + boundary.group(1).encode())[1:-1]:
            head, _, data = part[2:-2].partition(b"\r\n\r\n")
            name = re.search(rb'name="([^"]*)"', head).group(1).decode()
            filename = re.search(rb'filename="([^"]*)"', head)
            if filename:
                files.append((os.path.basename(filename.group(1).decode()), data))
            else:
                fields[name] = data.decode()
        s = self.supervisor(fields.get("id"))
        if s is None or not fields.get("type"):
            return self.fail(400, "아이디나 종류가 없습니다.")
        folder = os.path.join(self.server.uploads, s["id"], os.path.basename(fields["type"]))
        os.makedirs(folder, exist_ok=True)
        for filename, data in files:
            with open(os.path.join(folder, filename), "wb") as f:
                f.write(data)
        if fields["type"] == "profile" and files:
            s["profile_img"] = "%s/profile/%s" % (s["id"], files[0][0])
            s["approve_status"] = 1
        self.reply(200, {"result": "ok", "count": len(files)})

    def operator_supervisor(self, body):
        s = self.supervisor(body.get("id"))
        if s is None:
            return self.fail(404, "unknown supervisor")
        s.update({k: v for k, v in body.items() if k != "id"})
        self.reply(200, {"result": "ok"})

    def operator_examinee(self, body):
        e = self.examinee(body.get("number"))
        if e is None:
            return self.fail(404, "unknown examinee")
        e.update(body)
        self.reply(200, {"result": "ok"})

    def log_message(self, format, *args):
        pass


ROUTES = {
    "/login": Handler.login,
    "/auth": Handler.auth,
    "/appinfo": lambda h, body: h.reply(200, h.server.data["appInfo"]),
    "/process": lambda h, body: h.reply(200, {"state": "success", "process": h.server.data["process"]}),
    "/examinees": Handler.examinees,
    "/examinee": Handler.set_examinee,
    "/logout": Handler.logout,
    "/operator/supervisor": Handler.operator_supervisor,
    "/operator/examinee": Handler.operator_examinee,
}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8517)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--uploads", default=None)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.data, encoding="utf-8") as f:
        server.data = json.load(f)
    server.uploads = args.uploads or tempfile.mkdtemp(prefix="tatp-uploads-")
    server.logouts = []
    server.lock = threading.Lock()
    print("serving on 127.0.0.1:%d, uploads in %s" % (args.port, server.uploads), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
