#!/usr/bin/env bash
# Stand-in for the boiler's controller, a device. Publishes "online" (retained) on boiler/<id>/status,
# its telemetry on boiler/<id>/telemetry at start, every 3 s and after each command, and applies the
# JSON commands from boiler/<id>/command. While powered and below the target, burner and pump run and
# the water warms 1 °C a tick; else it cools 0.5 °C, down to 20 °C.
set -u
id=${1:-boiler01} host=${2:-127.0.0.1} port=${3:-1883}
state=$(jq -nc --argjson e "${4:-0}" \
  '{current_temp: 20, target_temp: 45, pressure: 1.5, power: true, error_code: $e, uptime_sec: 0}')
started=$(date +%s)
pub() { mosquitto_pub -h "$host" -p "$port" -q 1 -t "boiler/$id/$1" "${@:2}"; }
step() {
  state=$(jq -c --argjson up $(($(date +%s) - started)) --argjson tick "$1" '
    (.power and .current_temp < .target_temp) as $heat
    | .uptime_sec = $up | .flame = $heat | .pump = $heat
    | if $tick == 0 then . elif $heat then .current_temp = ([.current_temp + 1, .target_temp] | min)
      else .current_temp = ([.current_temp - 0.5, 20] | max) end' <<<"$state")
  pub telemetry -m "$state"
}
coproc SUB { exec mosquitto_sub -h "$host" -p "$port" -q 1 -t "boiler/$id/command"; }
trap 'pub status -r -m offline; kill ${SUB_PID:-} 2>/dev/null' EXIT
trap 'exit 0' INT TERM
pub status -r -m online
step 0
while true; do
  read -r -t 3 cmd <&"${SUB[0]}"
  rc=$?
  if [ $rc -gt 128 ]; then step 1; continue; fi
  [ $rc -eq 0 ] || exit 1
  new=$(jq -c --argjson c "$cmd" '
    . + ($c | {power, target_temp} | with_entries(select(.value != null)))
    | if $c.reset_error == true then .error_code = 0 else . end' <<<"$state" 2>/dev/null) && state=$new
  step 0
done
