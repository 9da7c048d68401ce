#!/usr/bin/env bash
# Starts the assembled program (./assemble.sh) under Equinox; under Xvfb when no display is set.
# Extra arguments go to Java before -jar, e.g. -Drealfire.urls=... (README "Start").
set -euo pipefail
cd "$(dirname "$0")"
app=target/app
[ -f "$app/configuration/config.ini" ] || ./assemble.sh
run=(java "$@" -Dosgi.configuration.area="$app/configuration" -Dosgi.instance.area="$app/workspace"
	-jar "$app/org.eclipse.osgi.jar" -consoleLog)
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a "${run[@]}"
fi
exec "${run[@]}"
