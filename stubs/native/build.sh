#!/usr/bin/env bash
# Builds the game's native stand-in (stubs/native/game.c) into <out>/libgame.so.
set -e
out=${1:-target/native}
here=$(cd "$(dirname "$0")" && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libgame.so" "$here/game.c"
