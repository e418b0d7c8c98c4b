#!/usr/bin/env bash
# Runs one role of the media-fling example as its own process (its own device) on this machine:
#   example/run.sh receiver     hosts a small player and prints each call it gets
#   example/run.sh controller   finds the player, controls it and prints what comes back
# The first run builds the classes and the test class path (mvn test-compile) into target/
# (or $BUILD_DIR); later runs reuse them.
set -euo pipefail
cd "$(dirname "$0")/.."
build="${BUILD_DIR:-$PWD/target}"
case "${1:-}" in
    receiver) role=Receiver ;;
    controller) role=Controller ;;
    *) echo "usage: $0 receiver|controller" >&2; exit 2 ;;
esac
if [ ! -f "$build/example.classpath" ] || [ ! -d "$build/test-classes" ]; then
    mvn -B -q -Dbuild.dir="$build" test-compile dependency:build-classpath \
        -Dmdep.includeScope=test -Dmdep.outputFile="$build/example.classpath"
fi
cp="$build/test-classes:$build/classes:$build/monitor/classes.jar:$(cat "$build/example.classpath")"
exec java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false \
    org.junit.runner.JUnitCore "com.amazon.whisperplay.fling.example.$role"
