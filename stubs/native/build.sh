#!/usr/bin/env bash
# Builds the stand-in for the native library "hello-jni" (hello-jni.c: every function refuses) into
# TARGETDIR/native/libhello-jni.so, with gcc against the JDK's JNI headers.
# usage: stubs/native/build.sh TARGETDIR
set -e
target=${1:?usage: build.sh TARGETDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libhello-jni.so" "$here/hello-jni.c"
