#!/usr/bin/env bash
# Stand-in start: runs the program with the stand-ins of stubs/ in place of what can't be had here
# (the Windows commands, adb with its device, and the adb RMI server). From the project root:
#   bash stubs/start.sh
# The device is a fresh copy of stubs/device in a temporary folder, removed again at the end; the
# server's output goes to target/stub-server/server.log.
# NO_ADB=1 bash stubs/start.sh: the program finds no adb on PATH (its Help tab then offers to install
# adb); the server still drives the device with the adb stand-in.
cd "$(dirname "$0")/.." || exit 1
root=$(pwd)
[ -f stubs/winenv.sh ] && source stubs/winenv.sh
case ":$PATH:" in *":$root/stubs/bin:"*) ;; *) export PATH="$root/stubs/bin:$PATH" ;; esac

ADB_STUB_DEVICE=$(mktemp -d "${TMPDIR:-/tmp}/adb-stub-device.XXXXXX") || exit 1
export ADB_STUB_DEVICE
cp -RPp stubs/device/. "$ADB_STUB_DEVICE/" || exit 1

# Build when the classes are missing or older than a source.
stamp=target/classes/com/teltalio/BootLoader.class
if [ ! -f "$stamp" ] || [ -n "$(find src pom.xml -newer "$stamp" -type f | head -n 1)" ]; then
    mvn -q -DskipTests compile || exit 1
fi

out=target/stub-server
mkdir -p "$out"
if [ ! -f "$out/classpath.txt" ] || [ pom.xml -nt "$out/classpath.txt" ]; then
    mvn -q dependency:build-classpath -Dmdep.outputFile="$out/classpath.txt" || exit 1
fi
cp="target/classes:$(cat "$out/classpath.txt")"
if [ ! -f "$out/AdbRMIServer.class" ] || [ stubs/server/AdbRMIServer.java -nt "$out/AdbRMIServer.class" ] \
        || [ "$stamp" -nt "$out/AdbRMIServer.class" ]; then
    javac -cp "$cp" -d "$out" stubs/server/AdbRMIServer.java || exit 1
fi

java -Djava.rmi.server.hostname=127.0.0.1 -cp "$out:$cp" AdbRMIServer > "$out/server.log" 2>&1 &
server=$!
echo "adb RMI server stand-in started (pid $server, log $out/server.log), device in $ADB_STUB_DEVICE"

cleanup() {
    if kill -0 "$server" 2>/dev/null; then
        kill "$server" 2>/dev/null
        echo "adb RMI server stand-in ended"
    fi
    rm -rf "$ADB_STUB_DEVICE"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

if [ -n "$NO_ADB" ]; then
    nobin="$out/bin-without-adb"
    rm -rf "$nobin" && mkdir -p "$nobin"
    for f in stubs/bin/*; do [ "${f##*/}" = adb ] || ln -s "$root/$f" "$nobin/"; done
    PATH="${PATH//$root\/stubs\/bin/$root/$nobin}" mvn -q javafx:run
else
    mvn -q javafx:run
fi
