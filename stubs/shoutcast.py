#!/usr/bin/env python3
"""Stand-in for the SHOUTCAST server of Audio260171's live track (http://localhost:8000/stream).

Serves one WAV file as a live stream, with the status page that ShoutcastReceiver reads:
  /stream   the WAV header once, then the file's audio data looped, paced at its own byte rate
  /7.html   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
  anything else: 404

Run from the project's root:  python3 stubs/shoutcast.py [file.wav]
"""
import os
import struct
import sys
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST = "localhost"
PORT = 8000
MAX_LISTENERS = 32
DEFAULT_FILE = "src/main/assets/Audio260171/morning.wav"
CHUNKS_PER_SECOND = 10


class Source:
    """The WAV file being streamed: its format, audio data and song title."""

    def __init__(self, path):
        with wave.open(path, "rb") as w:
            self.channels = w.getnchannels()
            self.sample_width = w.getsampwidth()
            self.rate = w.getframerate()
            self.data = w.readframes(w.getnframes())
        self.byte_rate = self.channels * self.sample_width * self.rate
        self.bitrate = self.byte_rate * 8 // 1000
        self.title = os.path.splitext(os.path.basename(path))[0]

    def header(self):
        """A PCM WAV header whose sizes are left open, as the stream has no end."""
        block = self.channels * self.sample_width
        return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt "
                + struct.pack("<IHHIIHH", 16, 1, self.channels, self.rate, self.byte_rate, block,
                              self.sample_width * 8)
                + b"data" + struct.pack("<I", 0xFFFFFFFF))


class Listeners:
    """The open /stream connections, and the highest count seen since the server started."""

    def __init__(self):
        self.lock = threading.Lock()
        self.open = []
        self.peak = 0

    def join(self, address):
        with self.lock:
            if len(self.open) >= MAX_LISTENERS:
                return False
            self.open.append(address)
            self.peak = max(self.peak, len(self.open))
            return True

    def leave(self, address):
        with self.lock:
            self.open.remove(address)

    def status(self, source):
        with self.lock:
            current, unique, peak = len(self.open), len(set(self.open)), self.peak
        # The file is the source, so the stream is up for as long as the server runs.
        fields = [current, 1, peak, MAX_LISTENERS, unique, source.bitrate, source.title]
        return "<html><body>%s</body></html>" % ",".join(str(f) for f in fields)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            self.send_body(200, "text/html", self.server.listeners.status(self.server.source).encode())
        elif path == "/stream":
            self.stream()
        else:
            self.send_body(404, "text/plain", b"Not found")

    def send_body(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        source, listeners = self.server.source, self.server.listeners
        address = self.client_address[0]
        if not listeners.join(address):
            self.send_body(503, "text/plain", b"Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.end_headers()
            self.wfile.write(source.header())
            chunk = max(1, source.byte_rate // CHUNKS_PER_SECOND)
            start, sent, offset = time.monotonic(), 0, 0
            while True:
                piece = source.data[offset:offset + chunk]
                if len(piece) < chunk:
                    piece += source.data[:chunk - len(piece)]
                self.wfile.write(piece)
                offset = (offset + chunk) % len(source.data)
                sent += chunk
                delay = start + sent / source.byte_rate - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            listeners.leave(address)


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else DEFAULT_FILE
    server = ThreadingHTTPServer((HOST, PORT), Handler)
    server.daemon_threads = True
    server.source = Source(path)
    server.listeners = Listeners()
    print("Streaming %s on http://%s:%d/stream" % (path, HOST, PORT))
    server.serve_forever()


if __name__ == "__main__":
    main()
