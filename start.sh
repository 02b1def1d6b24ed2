#!/usr/bin/env bash
# Starts the program under Robolectric (src/test/java/.../AppLauncher): MyApplication, then the
# launcher activity; prints what the screen shows and saves target/screen.png. The API server
# replacement (stubs/server) is started first on config.json's port unless it already runs there.
set -euo pipefail
cd "$(dirname "$0")"
port=$(grep -o 'localhost:[0-9]*' src/main/assets/config.json | head -1 | cut -d: -f2)
up() { (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; }
if ! up; then
    mkdir -p stubs/server/data/state
    java stubs/server/ApiServer.java "$port" > stubs/server/data/state/server.log 2>&1 &
    server=$!
    trap 'kill $server 2>/dev/null || true' EXIT
    for i in $(seq 60); do up && break; sleep 1; done
fi
mkdir -p target && rm -f target/screen.txt
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "$@" > target/launcher.log 2>&1 \
    || { tail -50 target/launcher.log; exit 1; }
cat target/screen.txt
