#!/usr/bin/env bash
# Starts the game in MicroEmulator: ./run.sh (Swing window) or ./run.sh --headless.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
main=org.microemu.app.Main; jvm=-Dheadless=false; opts=()
if [ "${1:-}" = "--headless" ]; then main=org.microemu.app.Headless; jvm=-Djava.awt.headless=true; opts=(--rms file); fi
mkdir -p target/home
exec java -Dfile.encoding=UTF-8 -Duser.home=target/home "$jvm" -cp "target/classes:$(cat target/cp.txt)" \
  "$main" "${opts[@]}" --device device/device.xml --appclassloader system --propertiesjad game.jad AppMidlet
