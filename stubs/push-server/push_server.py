#!/usr/bin/env python3
"""Stand-in for the push-event server that APushFcmCore uploads to (the real one is not reachable here).

POST /api/v1/push/events with the x-push-api-key header and a body {"events": [{"push_id",
"device_id", "occurred_at_ms", "event_type"}, ...]}: a wrong key or a body that isn't such events
JSON is refused; the accepted events are printed, one line each, and answered {"code": 0}.

Usage: python3 stubs/push-server/push_server.py [--port 8765] [--api-key stand-in-key]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = {"push_id": str, "device_id": str, "occurred_at_ms": int, "event_type": str}
EVENT_TYPES = {"delivered", "displayed", "clicked"}


def events_of(body):
    """The events of a request body, or None where it isn't the events JSON."""
    try:
        payload = json.loads(body)
    except ValueError:
        return None
    events = payload.get("events") if isinstance(payload, dict) else None
    if not isinstance(events, list) or not events:
        return None
    for event in events:
        if not isinstance(event, dict) or event.get("event_type") not in EVENT_TYPES:
            return None
        if any(not isinstance(event.get(key), kind) for key, kind in FIELDS.items()):
            return None
    return events


class PushEventsHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/v1/push/events":
            return self.answer(404, {"code": 404, "message": "not found"})
        if self.headers.get("x-push-api-key") != self.server.api_key:
            return self.answer(401, {"code": 401, "message": "wrong api key"})
        events = events_of(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
        if events is None:
            return self.answer(400, {"code": 400, "message": "body is not the events JSON"})
        for event in events:
            print("event {event_type} push_id={push_id} device_id={device_id} occurred_at_ms={occurred_at_ms}"
                  .format(**event), flush=True)
        self.answer(200, {"code": 0})

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--api-key", default="stand-in-key")
    arguments = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", arguments.port), PushEventsHandler)
    server.api_key = arguments.api_key
    print("push-event server on http://127.0.0.1:%d" % arguments.port, flush=True)
    server.serve_forever()
