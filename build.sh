#!/usr/bin/env bash
# Installs what the build needs when it is missing (aapt, Android's framework resources, unzip),
# then runs Maven with the given arguments, e.g. ./build.sh test
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
exec mvn -B "$@"
