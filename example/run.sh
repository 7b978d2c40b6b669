#!/usr/bin/env bash
# Builds the SDK, starts the backend stand-in (stubs/backend), runs the Unity game example
# against it, prints what the backend received and stops the backend.
# Usage: example/run.sh [client key]   (the backend knows demo-key; any other key is refused)
set -euo pipefail
cd "$(dirname "$0")/.."
key="${1:-demo-key}"

mvn -B -q test-compile
java -cp target/test-classes com.ixmelor.backend.BackendStandIn target/backend.p12 changeit stubs/backend > target/backend.log 2>&1 &
backend=$!
trap 'kill "$backend" 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q '^port ' target/backend.log && break; sleep 0.1; done
port=$(sed -n 's/^port //p' target/backend.log)

mvn -B surefire:test -Dtest=UnityGameExample -Dixmelor.key="$key" -Dixmelor.api="https://accel-api.example:$port" \
    | grep -E '^game: |Tests run:|ERROR|FAIL' || true

kill "$backend"
echo "== what the backend received =="
cat target/backend.log
