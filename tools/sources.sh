#!/bin/bash
# Called by exec-maven-plugin in generate-sources: copies src/main/java and stubs/sdk into one source
# root ($2), leaving out the files given after it (paths under src/main/java), so that the build compiles
# what compiles while the parts the rest needs come in.
set -euo pipefail
BASE=$1; OUT=$2; shift 2
[ -n "${ALL_SOURCES:-}" ] && set --  # a developer's build of every file
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
if [ -d "$BASE/stubs/sdk" ]; then cp -r "$BASE/stubs/sdk/." "$OUT/"; fi
for f in "$@"; do rm -f "$OUT/$f"; done
