#!/usr/bin/env python3
"""Stand-in for an ID-addressed cloud drive (the service behind DavResourceCache): a small
in-memory JSON server. The root folder is "d:0"; folders get ids "d:N", files "f:N".
  GET    /folders/{id}/items?limit=N&pageToken=T  -> {"entries": [{id, name, type, size}], "next": T2}
  GET    /items/{id}                              -> {id, name, type, size, parent}
  POST   /folders/{id}/items  {"name", "type"}     -> the new item (409 if the name is taken)
  PUT    /folders/{id}/files/{name}  (body)        -> a new file with that content
  PATCH  /items/{id}  {"name"}                     -> renames
  DELETE /items/{id}, DELETE /folders/{id}         -> deletes (a folder with all below it)
It stores what it is sent and keeps nothing after it stops.
Usage: drive_stub.py [PORT] (0 picks a free port); it prints the port."""
import json, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

items = {'d:0': {'id': 'd:0', 'name': '', 'type': 'folder', 'parent': None, 'data': b''}}
counter = [0]


def new_item(parent, name, type_, data=b''):
    counter[0] += 1
    i = ('d:' if type_ == 'folder' else 'f:') + str(counter[0])
    items[i] = {'id': i, 'name': name, 'type': type_, 'parent': parent, 'data': data}
    return items[i]


def public(it):
    return {'id': it['id'], 'name': it['name'], 'type': it['type'], 'size': len(it['data']),
            'parent': it['parent']}


def children(i):
    return sorted((x for x in items.values() if x['parent'] == i), key=lambda x: x['name'])


def remove(i):
    for c in children(i):
        remove(c['id'])
    del items[i]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *a):
        pass

    def reply(self, code, body):
        body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        u = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(u.query).items()}
        parts = [urllib.parse.unquote(p) for p in u.path.split('/')[1:]]
        n = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(n) if n else b''
        if len(parts) < 2 or parts[1] not in items:
            return self.reply(404, {'message': 'Item not found: ' + (parts[1] if len(parts) > 1 else '')})
        it = items[parts[1]]
        if parts[0] == 'folders' and it['type'] != 'folder':
            return self.reply(404, {'message': 'Not a folder: ' + it['id']})
        if parts[0] == 'folders' and len(parts) > 2 and method in ('POST', 'PUT'):
            name, type_ = (json.loads(body)['name'], json.loads(body).get('type', 'folder')) \
                if method == 'POST' else (parts[3], 'file')
            if any(c['name'] == name for c in children(it['id'])):
                return self.reply(409, {'message': 'Item with the same name already exists.'})
            return self.reply(201, public(new_item(it['id'], name, type_, b'' if method == 'POST' else body)))
        if parts[0] == 'folders' and len(parts) > 2:
            start, size = int(q.get('pageToken') or 0), int(q.get('limit', 1000))
            cs = children(it['id'])
            r = {'entries': [public(c) for c in cs[start:start + size]]}
            if start + size < len(cs):
                r['next'] = str(start + size)
            return self.reply(200, r)
        if method == 'DELETE':
            remove(it['id'])
            return self.reply(200, {})
        if method == 'PATCH':
            it['name'] = json.loads(body)['name']
            return self.reply(200, public(it))
        return self.reply(200, public(it))

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def do_PUT(self):
        self.route('PUT')

    def do_PATCH(self):
        self.route('PATCH')

    def do_DELETE(self):
        self.route('DELETE')


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
