#!/usr/bin/env python3
"""Copies class files out of a jar with some methods left out: strip-methods.py JAR OUTDIR CLASS:NAME:DESCRIPTOR...

The app declares String getUserId() and String getDeviceId() on its Application class. The Android API it was
written against has neither (Context.getUserId() is hidden and Context.getDeviceId() came later), but android-all
holds both as int methods, which javac takes for incompatible overrides. The build compiles against copies of
Context and ContextWrapper without them, and deletes the copies before the tests run on the real classes.
"""
import struct, sys, zipfile, os

def strip(data, drop):
    pos = 10
    count = struct.unpack(">H", data[8:10])[0]
    utf8 = {}
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            utf8[i] = data[pos + 3:pos + 3 + length].decode("utf-8", "replace")
            pos += 3 + length
        elif tag in (5, 6):
            pos += 9
            i += 1
        elif tag in (3, 4, 9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag == 15:
            pos += 4
        elif tag in (7, 8, 16, 19, 20):
            pos += 3
        else:
            raise ValueError("constant pool tag %d" % tag)
        i += 1
    pos += 6
    interfaces = struct.unpack(">H", data[pos:pos + 2])[0]
    pos += 2 + 2 * interfaces

    def member(p):
        start = p
        name, desc = struct.unpack(">HH", data[p + 2:p + 6])
        attributes = struct.unpack(">H", data[p + 6:p + 8])[0]
        p += 8
        for _ in range(attributes):
            p += 6 + struct.unpack(">I", data[p + 2:p + 6])[0]
        return start, p, utf8[name], utf8[desc]

    fields = struct.unpack(">H", data[pos:pos + 2])[0]
    pos += 2
    for _ in range(fields):
        pos = member(pos)[1]
    methods_at = pos
    methods = struct.unpack(">H", data[pos:pos + 2])[0]
    pos += 2
    kept = []
    for _ in range(methods):
        start, pos, name, desc = member(pos)
        if (name, desc) not in drop:
            kept.append(data[start:pos])
    return data[:methods_at] + struct.pack(">H", len(kept)) + b"".join(kept) + data[pos:]

jar, out = sys.argv[1], sys.argv[2]
wanted = {}
for spec in sys.argv[3:]:
    cls, name, desc = spec.split(":")
    wanted.setdefault(cls, set()).add((name, desc))
with zipfile.ZipFile(jar) as archive:
    for cls, drop in wanted.items():
        path = os.path.join(out, cls + ".class")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(strip(archive.read(cls + ".class"), drop))
