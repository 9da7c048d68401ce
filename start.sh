#!/usr/bin/env bash
# Starts the assembled program (./assemble.sh) under Equinox, under Xvfb when no display is set,
# with the stand-in licence server (stubs/, standin.LicenseServer) and the stand-in org
# (standin.OrgServer, the login host) on localhost. Extra arguments go to Java before -jar.
set -euo pipefail
cd "$(dirname "$0")"
app=target/app
port=${LICENSE_STANDIN_PORT:-8765}
orgport=${ORG_STANDIN_PORT:-8766}
[ -f "$app/configuration/config.ini" ] || ./assemble.sh
java -cp target/classes standin.LicenseServer "$port" &
standin=$!
java -cp "target/classes:$(find "$app/repo" -name '*.jar' | paste -sd:)" standin.OrgServer "$orgport" &
org=$!
trap 'kill $standin $org 2>/dev/null' EXIT
run=(java -Drealfire.server.url="http://localhost:$port" -Drealfire.loginUrl="http://localhost:$orgport"
	-Drealfire.dataloaderJarFile="$PWD/target/dataloader/raldefen-dataloader-1.0.0.jar" "$@" -Dosgi.configuration.area="$app/configuration"
	-Dosgi.instance.area="$app/workspace" -Dosgi.framework="file:$PWD/$app/org.eclipse.osgi.jar"
	-jar "$app/org.eclipse.equinox.launcher.jar" -install "$PWD/$app" -consoleLog)
if [ -z "${DISPLAY:-}" ]; then
	xvfb-run -a "${run[@]}"
else
	"${run[@]}"
fi
