#!/usr/bin/env python3
"""Prints the sources that pom.xml still excludes from the build, grouped by package (for the README)."""
import re, collections, os
os.chdir(os.path.join(os.path.dirname(__file__), "..", ".."))
groups = collections.OrderedDict()
for path in re.findall(r"<exclude>(.+?)\.java</exclude>", open("pom.xml").read()):
    package, _, name = path.rpartition("/")
    groups.setdefault(package.replace("/", "."), []).append(name)
for package, names in groups.items():
    print(f"- `{package}`: " + ", ".join(names))
