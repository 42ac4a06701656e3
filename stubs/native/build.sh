#!/bin/sh
# Builds the ImageListStandalone stand-in (stubs/native/ImageListStandalone.c) into
# target/native/libImageListStandalone.so, for -Djava.library.path=target/native.
set -e
cd "$(dirname "$0")/../.."
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o target/native/libImageListStandalone.so stubs/native/ImageListStandalone.c
