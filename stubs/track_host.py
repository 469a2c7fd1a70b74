#!/usr/bin/env python3
"""Stand-in for the app's track host and its stream server, which can't be had here.

Serves on 127.0.0.1, port from the first argument (default 8363, as in
src/main/res/values/arrays.xml), and hands the HTTP work on to python3's http.server:
  /tracks/NAME  the placeholder tracks in stubs/tracks/
  /stream       the stream: each request gets the next track in turn
  /7.html       the stream's status page, seven comma-separated values in its body as
                UrlTrackInfoTask reads them: the listener counts are the stream requests
                so far, and the last value is the title of the track streamed last.
"""
import http.server
import os
import sys
import threading

HERE = os.path.dirname(os.path.abspath(__file__))
TRACKS = os.path.join(HERE, 'tracks')
lock = threading.Lock()
streamed = 0
last_title = ''


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=HERE, **kwargs)

    def do_GET(self):
        global streamed, last_title
        if self.path == '/stream':
            names = sorted(os.listdir(TRACKS))
            with lock:
                name = names[streamed % len(names)]
                streamed += 1
                last_title = os.path.splitext(name)[0].capitalize()
            self.path = '/tracks/' + name
        elif self.path == '/7.html':
            with lock:
                page = '<html><body>%d,1,%d,100,%d,128,%s</body></html>' % (
                    streamed, streamed, streamed, last_title)
            body = page.encode('utf-8')
            self.send_response(200)
            self.send_header('Content-Type', 'text/html; charset=utf-8')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        super().do_GET()


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8363
    print('Track host on http://127.0.0.1:%d/' % port, flush=True)
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
