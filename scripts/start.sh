#!/usr/bin/env bash
# The app's start: stand-in servers, sign-in, then the app under Robolectric (Application, then the
# activity given as $1, default the launcher). Prints the screen's text; writes target/start/screen.png.
# Extras for the activity: start.sh <activity> key=value,key=value [-Dkey=value...]
set -euo pipefail
cd "$(dirname "$0")/.."
args=(-Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.redirect=false)
[ $# -ge 1 ] && args+=("-Dstart.activity=$1")
[ $# -ge 2 ] && args+=("-Dstart.extras=$2")
[ $# -ge 3 ] && args+=("${@:3}") # further -Dkey=value settings, e.g. -Dstart.dialog=send
exec mvn -B -q -ntp test "${args[@]}"
