#!/bin/bash
# Starts the app's servers on this machine (as root): prosody with stubs/prosody.cfg.lua and the web
# stand-in stubs/WebServer.java (http :80 :3000, https :443), then waits until 5222, 80, 443 and
# 3000 answer. Running it again while they run does nothing. Data, pid files and logs: stubs/run/.
set -u
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$STUBS/run"
CFG="$STUBS/prosody.cfg.lua"
mkdir -p "$RUN/prosody-data" "$RUN/certs" "$RUN/uploads"

alive() { [ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# XMPP server
if alive "$RUN/prosody.pid"; then
  echo "prosody already running (pid $(cat "$RUN/prosody.pid"))"
else
  rm -f "$RUN/prosody.pid"
  if port_open 5222; then
    # a system prosody (the Debian package starts one on install) holds the port: stop it
    service prosody stop >/dev/null 2>&1 || true
    prosodyctl stop >/dev/null 2>&1 || true
    for _ in $(seq 1 20); do port_open 5222 || break; sleep 0.5; done
    if port_open 5222; then echo "port 5222 is held by another program, cannot start prosody" >&2; exit 1; fi
  fi
  prosody -D --config "$CFG" || { echo "prosody failed to start, see $RUN/prosody.err" >&2; exit 1; }
fi

# web stand-in
if alive "$RUN/webserver.pid"; then
  echo "web stand-in already running (pid $(cat "$RUN/webserver.pid"))"
else
  for p in 80 443 3000; do
    if port_open $p; then echo "port $p is held by another program, cannot start the web stand-in" >&2; exit 1; fi
  done
  setsid nohup java "$STUBS/WebServer.java" "$STUBS" >"$RUN/webserver.log" 2>&1 </dev/null &
  echo $! >"$RUN/webserver.pid"
fi

# wait until everything answers (java compiles the single file first: a few seconds)
for _ in $(seq 1 120); do
  ok=1
  for p in 5222 80 443 3000; do port_open $p || ok=0; done
  [ $ok = 1 ] && break
  if ! alive "$RUN/webserver.pid"; then echo "web stand-in exited:" >&2; tail -n 30 "$RUN/webserver.log" >&2; exit 1; fi
  if ! alive "$RUN/prosody.pid"; then echo "prosody exited:" >&2; tail -n 30 "$RUN/prosody.err" >&2; exit 1; fi
  sleep 0.5
done
if [ $ok != 1 ]; then echo "servers did not come up in 60 s, see $RUN/*.log" >&2; exit 1; fi
echo "servers up: prosody (pid $(cat "$RUN/prosody.pid")) on 5222, web stand-in (pid $(cat "$RUN/webserver.pid")) on 80/443/3000"
