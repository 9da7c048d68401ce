#!/usr/bin/env bash
# Assembles the program under target/app: the project's bundle (classes, plugin.xml, icons, and the
# libraries without OSGi headers on its Bundle-ClassPath), the platform bundles from Maven Central,
# one wrapper bundle for batik's CSS parser, and configuration/config.ini for Equinox.
set -euo pipefail
cd "$(dirname "$0")"
app=target/app
mvn -q -B -DskipTests compile
rm -rf "$app"
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -Dmdep.useRepositoryLayout=true -DoutputDirectory="$app/repo"
mkdir -p "$app/plugins" "$app/configuration" "$app/workspace"
bundle="$app/plugins/com.raldefen.realfire.core"
cp -r target/classes "$bundle"
mkdir -p "$bundle/lib" "$app/batik"

# Platform bundles and their OSGi dependencies run as bundles; batik goes into one wrapper bundle;
# every other library is embedded in the project's bundle.
bundles=()
while read -r jar; do
	rel=${jar#"$app/repo/"}
	case "$rel" in
	org/eclipse/platform/org.eclipse.osgi/*) osgi=$jar ;;
	org/eclipse/platform/*|org/eclipse/emf/*|org/osgi/*|org/apache/felix/*|org/eclipse/birt/*|jakarta/*|javax/*|\
	org/apache/servicemix/*|commons-jxpath/*|commons-beanutils/*|commons-collections/*|commons-logging/*|com/ibm/icu/*|\
	net/java/dev/jna/*|org/bouncycastle/*|org/tukaani/*)
		bundles+=("$jar") ;;
	org/apache/xmlgraphics/*|xml-apis/*) (cd "$app/batik" && unzip -qo "../../../$jar" -x 'META-INF/*' || true) ;;
	*) cp "$jar" "$bundle/lib/" ;;
	esac
done < <(find "$app/repo" -name '*.jar' | sort)

# The wrapper exports every package of batik's jars.
exports=$(cd "$app/batik" && find . -name '*.class' -printf '%h\n' | sed 's#^\./##; s#/#.#g' | sort -u | paste -sd,)
python3 - "$app/batik/META-INF/MANIFEST.MF" "$exports" <<'EOF'
import sys, textwrap
path, exports = sys.argv[1], sys.argv[2]
head = {"Manifest-Version": "1.0", "Bundle-ManifestVersion": "2", "Bundle-SymbolicName": "org.apache.batik.css",
	"Bundle-Version": "1.17.0", "Export-Package": exports, "Import-Package": "org.w3c.css.sac"}
import os; os.makedirs(os.path.dirname(path), exist_ok=True)
with open(path, "w") as f:
	for k, v in head.items():
		line = f"{k}: {v}"
		f.write(line[:70] + "".join("\n " + line[i:i + 69] for i in range(70, len(line), 69)) + "\n")
EOF
(cd "$app/batik" && zip -qr ../plugins/org.apache.batik.css.jar .)
bundles+=("$app/plugins/org.apache.batik.css.jar")

# The project's bundle: its Bundle-ClassPath names the embedded libraries.
python3 - "$bundle" <<'EOF'
import os, sys
b = sys.argv[1]
mf = os.path.join(b, "META-INF", "MANIFEST.MF")
libs = ",".join(["."] + ["lib/" + j for j in sorted(os.listdir(os.path.join(b, "lib")))])
lines = [l for l in open(mf).read().replace("\n ", "").splitlines() if l and not l.startswith("Bundle-ClassPath")]
lines.append("Bundle-ClassPath: " + libs)
with open(mf, "w") as f:
	for line in lines:
		f.write(line[:70] + "".join("\n " + line[i:i + 69] for i in range(70, len(line), 69)) + "\n")
EOF
bundles+=("$bundle")

{
	printf 'osgi.bundles='
	sep=''
	for b in "${bundles[@]}"; do
		start=''
		case "$(basename "$b")" in
		org.apache.felix.scr-*|org.eclipse.equinox.event-*|org.eclipse.equinox.common-*) start='@2:start' ;;
		org.eclipse.core.runtime-*) start='@start' ;;
		esac
		printf '%sreference:file:%s%s' "$sep" "$(realpath "$b")" "$start"
		sep=','
	done
	printf '\nosgi.bundles.defaultStartLevel=4\n'
	printf 'eclipse.application=com.raldefen.realfire.core.application\n'
} > "$app/configuration/config.ini"
cp "$osgi" "$app/org.eclipse.osgi.jar"
# Equinox's launcher runs the framework and ends the process when the application returns.
mvn -q -B dependency:copy -Dartifact=org.eclipse.platform:org.eclipse.equinox.launcher:1.6.900 \
	-Dmdep.stripVersion=true -DoutputDirectory="$app"
echo "assembled $app"
