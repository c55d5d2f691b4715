#!/usr/bin/env bash
# Starts the app here (see README); the optional argument is an error code for the boiler stand-in.
cd "$(dirname "$0")"
broker='' stub=''
trap '[ -n "$stub" ] && kill $stub && wait $stub; [ -n "$broker" ] && kill $broker; wait' EXIT
if ! pgrep -x mosquitto >/dev/null; then
  mosquitto >/dev/null 2>&1 & broker=$!
fi
for _ in $(seq 50); do mosquitto_pub -h 127.0.0.1 -t start -n 2>/dev/null && break; sleep 0.2; done
if ! pgrep -f stubs/boiler.sh >/dev/null; then
  bash stubs/boiler.sh boiler01 127.0.0.1 1883 "${1:-0}" & stub=$!
fi
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
