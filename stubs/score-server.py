#!/usr/bin/env python3
"""Local stand-in for the game's online score server (the real one can't be reached here).

The README's play instructions and the tests use it. Start it with
`python3 stubs/score-server.py [port]` (default 8765; 0 picks a free port). The game
reaches it through the standard Java HTTP proxy properties
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive proxy-style, with an
absolute URL in the request line. Plain paths work too.

Protocol (GameMidlet.postScores): POST .../servlet/submit_scores_binary?...&table=quest|waves
The body is DataOutputStream data: int count, then count times (writeUTF name, int score).
The reply is always exactly ten such pairs, best first, padded with ("---", 0).
Tables start empty and are kept in memory only. Names are kept as the raw modified-UTF-8
bytes, so they go back out exactly as they came in. A pair already kept from an earlier
upload is not added again; identical pairs within one upload are all kept.
Any other request gets 404, and a malformed body gets 400. Each upload prints one line to stdout.
"""
import struct, sys, threading
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TABLES = {"quest": [], "waves": []}  # table -> [(name_bytes, score)] in the order kept
LOCK = threading.Lock()
PAD = (b"---", 0)


def parse(body):
    """Decode int count + count (u2 length, bytes, int score) pairs; raise ValueError if malformed."""
    if len(body) < 4:
        raise ValueError("short body")
    (count,), pos, pairs = struct.unpack_from(">i", body), 4, []
    if count < 0:
        raise ValueError("negative count")
    for _ in range(count):
        if pos + 2 > len(body):
            raise ValueError("truncated name length")
        (n,) = struct.unpack_from(">H", body, pos)
        if pos + 2 + n + 4 > len(body):
            raise ValueError("truncated pair")
        name = body[pos + 2:pos + 2 + n]
        (score,) = struct.unpack_from(">i", body, pos + 2 + n)
        pairs.append((name, score))
        pos += 2 + n + 4
    if pos != len(body):
        raise ValueError("trailing bytes")
    return pairs


class Handler(BaseHTTPRequestHandler):
    def __getattr__(self, name):  # any method other than POST (GET, HEAD, PUT, ...) -> 404
        if name.startswith("do_"):
            return lambda: self.send_error(404)
        raise AttributeError(name)

    def do_POST(self):
        url = urlsplit(self.path)
        table = parse_qs(url.query).get("table", [""])[-1]
        if not url.path.endswith("submit_scores_binary") or table not in TABLES:
            return self.send_error(404)
        try:
            pairs = parse(self.rfile.read(int(self.headers["Content-Length"])))
        except (TypeError, ValueError):  # missing/bad Content-Length or malformed body
            return self.send_error(400)
        with LOCK:
            kept, have = TABLES[table], Counter(TABLES[table])
            for p in pairs:  # keep each pair once, unless an earlier upload already kept it
                if have[p] > 0:
                    have[p] -= 1
                else:
                    kept.append(p)
            top = (sorted(kept, key=lambda p: -p[1]) + [PAD] * 10)[:10]  # stable: ties keep order
        reply = b"".join(struct.pack(">H", len(n)) + n + struct.pack(">i", s) for n, s in top)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)
        print(f"upload table={table} received={len(pairs)} best="
              f"{top[0][0].decode('utf-8', 'replace')!r}:{top[0][1]}", flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print(f"listening on 127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
