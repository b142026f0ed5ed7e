#!/usr/bin/env bash
# Stops the stand-in server that stubs/server/start.sh started (its PID is in target/server/pid).
OUT=$(cd "$(dirname "$0")/../.." && pwd)/target/server
[ -f "$OUT/pid" ] || exit 0
PID=$(cat "$OUT/pid")
if grep -qs StandInServer "/proc/$PID/cmdline"; then
    kill "$PID"
    for _ in $(seq 50); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.2
    done
fi
rm -f "$OUT/pid"
