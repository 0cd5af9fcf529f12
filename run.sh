#!/usr/bin/env bash
# Builds BelviZa and lays out the Eclipse IDE it runs in (../shared/eclipse-host.md), then
#   bash run.sh ide [workspace]   starts the IDE with BelviZa on $DISPLAY (workspace: target/workspace)
#   bash run.sh test              runs the tests inside the IDE under Xvfb
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -1)}
export PATH="$JAVA_HOME/bin:$PATH"
mode=${1:-ide}
T=$PWD/target
mvn -B -q package

# Batik carries no OSGi headers on Maven Central: wrap it into the one bundle the CSS engine needs.
P=$T/eclipse/plugins
mkdir -p "$T/eclipse/batik"
mv "$P"/batik-*.jar "$P"/xmlgraphics-commons-*.jar "$P"/xml-apis*.jar "$T/eclipse/batik/" 2>/dev/null || true
if [ ! -f "$P/org.apache.batik.css.jar" ]; then
  (cd "$T/eclipse/batik" && cat > batik.bnd <<BND
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.19.0
-classpath: $(ls batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar | paste -sd,)
Export-Package: org.apache.batik.*;version=1.19.0, org.apache.xmlgraphics.*;version=2.11, org.w3c.css.sac.*;version=1.3.0, org.w3c.dom.svg.*, org.w3c.dom.smil.*
Import-Package: *;resolution:=optional
-includeresource: @batik-css-1.19.jar!/META-INF/services/*, @batik-util-1.19.jar!/META-INF/services/*
-noextraheaders: true
BND
  java -jar "$T/tools/bnd.jar" buildx -o "$P/org.apache.batik.css.jar" batik.bnd)
fi

bundles=("$T/BelviZa-1.0.0.jar")
[ "$mode" = test ] && bundles+=("$T/BelviZa-1.0.0-tests.jar")
cfg=$T/eclipse/configuration-$mode
rm -rf "$cfg" && mkdir -p "$cfg"
list=""
for jar in "$P"/*.jar "${bundles[@]}"; do
  case "$(basename "$jar")" in
    org.eclipse.osgi-[0-9]*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|org.apache.aries.spifly.dynamic.bundle-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  list+="reference:file:$jar$start,"
done
cat > "$cfg/config.ini" <<INI
osgi.bundles=${list%,}
osgi.bundles.defaultStartLevel=4
INI
echo "BelviZa/dependencies=$T/dependencies" > "$cfg/plugin_customization.ini"

osgi=$(ls "$P"/org.eclipse.osgi-[0-9]*.jar)
launch=(java -jar "$osgi" -configuration "$cfg" -application org.eclipse.ui.ide.workbench
        -consoleLog -nosplash -pluginCustomization "$cfg/plugin_customization.ini")
if [ "$mode" = test ]; then
  rm -rf "$T/test-workspace"
  exec timeout 1800 xvfb-run -a -s "-screen 0 1600x1000x24" "${launch[@]}" -data "$T/test-workspace"
fi
exec "${launch[@]}" -data "${2:-$T/workspace}"
