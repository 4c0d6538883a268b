#!/usr/bin/env bash
# Brings the two third-party scripts the app inlines into its web pages (R.raw.jquery_min, R.raw.mathjax) into
# TARGET/raw-res/raw, from the npm registry, so they are not committed. aapt reads them with -S TARGET/raw-res.
# Usage: raw-libs.sh TARGET   (the download cache is $RAW_LIBS_CACHE, by default TARGET/raw-libs-cache)
set -euo pipefail
target=$1
cache=${RAW_LIBS_CACHE:-$target/raw-libs-cache}
out=$target/raw-res/raw

# package@version  file inside the package  name of the raw resource
libs=(
    "jquery@3.7.1 dist/jquery.min.js jquery_min.js"
    "mathjax@3.2.2 es5/tex-mml-chtml.js mathjax.js"
)

mkdir -p "$cache" "$out"
for lib in "${libs[@]}"; do
    read -r spec file name <<< "$lib"
    [ -s "$out/$name" ] && continue
    tarball=$cache/${spec/@/-}.tgz    # the name npm pack gives it
    [ -s "$tarball" ] || (cd "$cache" && npm pack --silent "$spec" > /dev/null)
    tar -xzf "$tarball" -O "package/$file" > "$out/$name.tmp"
    mv "$out/$name.tmp" "$out/$name"
done
