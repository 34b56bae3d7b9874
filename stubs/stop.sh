#!/bin/bash
# Stops the servers stubs/start.sh started, by their pid files in stubs/run/.
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$STUBS/run"
for name in webserver prosody; do
  f="$RUN/$name.pid"
  if [ -s "$f" ] && kill -0 "$(cat "$f")" 2>/dev/null; then
    pid=$(cat "$f")
    kill "$pid"
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stopped $name (pid $pid)"
  fi
  rm -f "$f"
done
exit 0
