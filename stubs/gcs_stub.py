#!/usr/bin/env python3
"""Stand-in for Google Cloud Storage: a small in-memory server of the JSON API calls that
StorageOperations makes (buckets: list, insert, delete; objects: list with prefix, delimiter and
page tokens, get, get ?alt=media, delete, media upload). It stores what it is sent and keeps
nothing after it stops. Usage: gcs_stub.py [PORT] (0 picks a free port); it prints the port."""
import json, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

buckets = {}  # name -> {object name: bytes}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *a):
        pass

    def reply(self, code, body=b'', ctype='application/json'):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, code, msg):
        self.reply(code, {'error': {'code': code, 'message': msg}})

    def route(self, method):
        u = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(u.query, keep_blank_values=True).items()}
        parts = [urllib.parse.unquote(p) for p in u.path.split('/')[1:]]
        n = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(n) if n else b''
        size = int(q.get('maxResults', 1000))
        start = int(q.get('pageToken') or 0)
        if parts[:3] == ['upload', 'storage', 'v1'] and method == 'POST' and len(parts) == 6:
            b = parts[4]
            if b not in buckets:
                return self.error(404, 'The specified bucket does not exist.')
            buckets[b][q['name']] = body
            return self.reply(200, meta(b, q['name']))
        if parts[:3] != ['storage', 'v1', 'b']:
            return self.error(404, 'Not Found')
        if len(parts) == 3:
            if method == 'POST':
                name = json.loads(body)['name']
                if name in buckets:
                    return self.error(409, 'The requested bucket name is not available.')
                buckets[name] = {}
                return self.reply(200, {'kind': 'storage#bucket', 'name': name, 'id': name})
            names = sorted(buckets)
            return self.reply(200, page('items', [{'name': x, 'id': x} for x in names], start, size))
        b = parts[3]
        if b not in buckets:
            return self.error(404, 'The specified bucket does not exist.')
        objs = buckets[b]
        if len(parts) == 4 and method == 'DELETE':
            if objs:
                return self.error(409, 'The bucket you tried to delete is not empty.')
            del buckets[b]
            return self.reply(204)
        if len(parts) == 5:
            prefix, delim = q.get('prefix', ''), q.get('delimiter', '')
            entries = []
            for name in sorted(objs):
                if not name.startswith(prefix):
                    continue
                rest = name[len(prefix):]
                if delim and delim in rest:
                    p = prefix + rest[:rest.index(delim) + len(delim)]
                    if ('p', p) not in entries:
                        entries.append(('p', p))
                else:
                    entries.append(('o', name))
            r = page('entries', entries, start, size)
            r['items'] = [meta(b, x) for k, x in r['entries'] if k == 'o']
            r['prefixes'] = [x for k, x in r.pop('entries') if k == 'p']
            return self.reply(200, r)
        name = '/'.join(parts[5:])
        if name not in objs:
            return self.error(404, 'No such object: %s/%s' % (b, name))
        if method == 'DELETE':
            del objs[name]
            return self.reply(204)
        if q.get('alt') == 'media':
            return self.reply(200, objs[name], 'application/octet-stream')
        return self.reply(200, meta(b, name))

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def do_DELETE(self):
        self.route('DELETE')


def meta(b, name):
    data = buckets[b][name]
    return {'kind': 'storage#object', 'id': b + '/' + name, 'name': name, 'bucket': b,
            'size': str(len(data)), 'etag': str(hash(data) & 0xffffffff)}


def page(key, items, start, size):
    r = {key: items[start:start + size]}
    if start + size < len(items):
        r['nextPageToken'] = str(start + size)
    return r


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
