"""Stub of the app's servers (feed, images, notifications), which can't be had here.

Serves on 127.0.0.1:80 (stubs/hosts points the app's hosts here) from the files beside it:
  /feedRecords.php?a=APP&min=N[&cat=C]  records of data/records.json, grouped by category
  /featuredbanner/APP/                  data/apps.json
  /app/FILE, /img/FILE                  the files of app/ and img/
  /notification/KEY/DEVICE/LAST/        the first of data/notifications.json created after LAST
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, 'data', name)) as f:
        return json.load(f)


def feed(query):
    cat = query.get('cat', [None])[0]
    groups = {}
    for item in load('records.json'):
        if cat is None or item['category'] == cat:
            groups.setdefault(item['category'], []).append(item)
    return [{'item': items} for _, items in sorted(groups.items())]


def notification(last):
    for message in load('notifications.json'):
        if last == 'null' or message['create_on'] > last:
            return message
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split('/') if p]
        body = None
        if parts == ['feedRecords.php']:
            body = feed(parse_qs(url.query))
        elif len(parts) == 2 and parts[0] == 'featuredbanner':
            body = load('apps.json')
        elif len(parts) == 4 and parts[0] == 'notification':
            body = notification(unquote(parts[3]))
        elif len(parts) == 2 and parts[0] in ('app', 'img'):
            path = os.path.join(HERE, parts[0], os.path.basename(unquote(parts[1])))
            if os.path.isfile(path):
                with open(path, 'rb') as f:
                    return self.send(200, 'image/png', f.read())
        if body is None:
            return self.send(404, 'text/plain', b'not found')
        self.send(200, 'application/json', json.dumps(body).encode())

    def send(self, code, kind, data):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
