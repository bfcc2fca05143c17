#!/bin/sh
# Packs the stand-in local updater (LocalUpdater.java beside this script) into
# INSTALL/update/update.zip as updater.jar, together with the files of an update found in
# UPDATE_FILES, and puts a stand-in database export into INSTALL/updateDB.
# Usage: make-update.sh INSTALL UPDATE_FILES
set -e
install=$(cd "$1" && pwd)
files=$(cd "$2" && pwd)
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
"${bin}javac" --release 17 -d "$work/classes" "$(dirname "$0")/LocalUpdater.java"
mkdir -p "$work/package"
"${bin}jar" --create --file "$work/package/updater.jar" --main-class LocalUpdater -C "$work/classes" .
cp -R "$files/." "$work/package/"
mkdir -p "$install/update" "$install/updateDB"
rm -f "$install/update/update.zip"
"${bin}jar" --create --no-manifest --file "$install/update/update.zip" -C "$work/package" .
echo '<export/>' > "$install/updateDB/export.xml"
