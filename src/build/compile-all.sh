#!/usr/bin/env bash
# Compiles every source file, the ones the build excludes too (profile "all"), and lists the errors by file.
cd "$(dirname "$0")/../.."
log=$(mktemp)
mvn -q -Pall compile > "$log" 2>&1
sed 's/\x1b\[[0-9;]*m//g' "$log" | grep -E '^\[ERROR\] [^ ]+\.java:\[[0-9]+,[0-9]+\] ' | sort -u > "$log.errors"
sed -E "s/^\[ERROR\] ([^ ]+\.java):.*/\1/; s#^$(pwd)/##" "$log.errors" | sort | uniq -c | sort -rn
echo "total: $(wc -l < "$log.errors") errors"
rm -f "$log" "$log.errors"
