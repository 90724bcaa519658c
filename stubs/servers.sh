#!/usr/bin/env bash
# Starts or stops the stand-in servers of network play on this machine: Debian's nats-server
# with TLS on localhost:4222 (stubs/nats-server.conf), the auth stand-in on localhost:8080
# (stubs/AuthServerStub.kt) and the tetris game server stand-in (stubs/TetrisGameServerStub.kt).
# Usage, from anywhere: stubs/servers.sh start|stop. Logs and pids go to target/stubs.
set -euo pipefail
cd "$(dirname "$0")/.."
run=target/stubs
case "${1:-start}" in
start)
    stubs/make-certs.sh "$run"
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$run/classpath.txt"
    cp="target/classes:$(cat "$run/classpath.txt")"
    trust="-Djavax.net.ssl.trustStore=$run/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
    PATH="$PATH:/usr/sbin" nats-server -c stubs/nats-server.conf > "$run/nats.log" 2>&1 &
    echo $! > "$run/nats.pid"
    java -cp "$cp" stubs.AuthServerStubKt > "$run/auth.log" 2>&1 &
    echo $! > "$run/auth.pid"
    for _ in $(seq 60); do grep -q "auth stand-in listens" "$run/auth.log" && break; sleep 0.5; done
    java $trust -cp "$cp" stubs.TetrisGameServerStubKt > "$run/game.log" 2>&1 &
    echo $! > "$run/game.pid"
    for _ in $(seq 60); do grep -q "stand-in started" "$run/game.log" && break; sleep 0.5; done
    echo "servers started; logs in $run"
    ;;
stop)
    for p in game auth nats; do
        [ -f "$run/$p.pid" ] && kill "$(cat "$run/$p.pid")" 2>/dev/null || true
        rm -f "$run/$p.pid"
    done
    echo "servers stopped"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
