#!/usr/bin/env bash
# Compiles every source file, the ones the build excludes too (profile "all"), and lists the errors by file.
cd "$(dirname "$0")/../.."
log=$(mktemp)
mvn -q -Pall compile > "$log" 2>&1
sed 's/\x1b\[[0-9;]*m//g' "$log" | grep -oE '^\[ERROR\] [^ ]+\.java:\[[0-9]+' | sed -E 's/^\[ERROR\] //; s/:\[[0-9]+$//' \
    | sed "s#^$(pwd)/##" | sort | uniq -c | sort -rn
echo "total: $(sed 's/\x1b\[[0-9;]*m//g' "$log" | grep -cE '^\[ERROR\] [^ ]+\.java:\[') errors"
rm -f "$log"
