#!/usr/bin/env python3
"""Stand-in for RPlayer's servers (the API host of TJServer and the config host of MainApplication).

It serves the config file and the card list held beside it, stores feedback logs, and is the sign-in,
membership and billing side: it never signs anyone in, answers every member as expired and every
order as unpaid. Every API answer is {"errCode": 200, "data": ...}, or another errCode with "msg".

  python3 stubs/server/server.py [--port 0] [--data DIR]
prints "listening on http://127.0.0.1:<port>" once it serves; feedback goes to DIR/feedback.jsonl.
"""
import argparse, hashlib, itertools, json, os, sys, tempfile, time, uuid
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs, urlencode

HERE = os.path.dirname(os.path.abspath(__file__))
orders = {}
order_ids = itertools.count(1)
# The stand-in's own WeChat Pay merchant number, and its signing key (new each run).
MERCHANT_ID = '1900000109'
SIGN_KEY = uuid.uuid4().hex


def wx_sign(params):
    """WeChat Pay's MD5 signature: the key=value pairs sorted by key, then the merchant's key."""
    text = '&'.join(f'{k}={v}' for k, v in sorted(params.items())) + '&key=' + SIGN_KEY
    return hashlib.md5(text.encode()).hexdigest().upper()


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def send(self, payload, status=200):
        body = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def ok(self, data):
        self.send({'errCode': 200, 'data': data})

    def refuse(self, code, msg):
        self.send({'errCode': code, 'msg': msg})

    def route(self, body):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path == '/config/android_cn.json':
            return self.send(load('config.json'))
        if path == '/Member/Get':
            return self.ok({'is_expired': True, 'start_time': '', 'expire_time': ''})
        if path in ('/Auth/Login', '/User/Get', '/User/Update'):
            return self.refuse(401, 'sign-in is not available')
        if path == '/Card/GetList':
            return self.ok(load('cards.json'))
        if path == '/Order/Create' and body is not None:
            order_id = str(next(order_ids))
            orders[order_id] = body
            return self.ok({'order_id': order_id})
        if path == '/Order/PrePay' and body is not None and body.get('order_id') in orders:
            # What the pay SDKs are started with; payment itself never completes (see /Order/Get).
            order_id, order = body['order_id'], orders[body['order_id']]
            if order.get('pay_platform') == 'AliPay':
                return self.ok({'orderStr': urlencode({'out_trade_no': order_id, 'card_id': order.get('card_id')})})
            pay = {'partnerId': MERCHANT_ID, 'prepayId': order_id, 'packageValue': 'Sign=WXPay',
                   'nonceStr': uuid.uuid4().hex, 'timeStamp': str(int(time.time()))}
            return self.ok(dict(pay, sign=wx_sign(pay)))
        if path == '/Order/Get' and query.get('order_id') in orders:
            return self.ok({'status': 0})
        if path == '/Logs/Create' and body is not None:
            if not body.get('token') or not body.get('logs'):
                return self.refuse(400, 'token and logs are required')
            with open(os.path.join(self.server.data, 'feedback.jsonl'), 'a', encoding='utf-8') as f:
                f.write(json.dumps(body, ensure_ascii=False) + '\n')
            return self.ok(True)
        self.send({'errCode': 404, 'msg': 'not found'}, 404)

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            body = json.loads(raw or b'{}')
        except ValueError:
            return self.refuse(400, 'the body is not JSON')
        self.route(body if isinstance(body, dict) else None)

    def log_message(self, fmt, *args):
        sys.stderr.write('stand-in server: ' + fmt % args + '\n')


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=0)
    parser.add_argument('--data', default=None)
    args = parser.parse_args()
    server = HTTPServer(('127.0.0.1', args.port), Handler)
    server.data = args.data or tempfile.mkdtemp(prefix='rplayer-server-')
    os.makedirs(server.data, exist_ok=True)
    print(f'listening on http://127.0.0.1:{server.server_port}', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
