#!/usr/bin/env bash
# Starts the assembled program (./assemble.sh) under Equinox, under Xvfb when no display is set,
# with the stand-in licence server (stubs/, standin.LicenseServer) on localhost. Extra arguments go
# to Java before -jar.
set -euo pipefail
cd "$(dirname "$0")"
app=target/app
port=${LICENSE_STANDIN_PORT:-8765}
[ -f "$app/configuration/config.ini" ] || ./assemble.sh
java -cp target/classes standin.LicenseServer "$port" &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT
run=(java -Drealfire.server.url="http://localhost:$port" "$@" -Dosgi.configuration.area="$app/configuration"
	-Dosgi.instance.area="$app/workspace" -jar "$app/org.eclipse.osgi.jar" -consoleLog)
if [ -z "${DISPLAY:-}" ]; then
	xvfb-run -a "${run[@]}"
else
	"${run[@]}"
fi
