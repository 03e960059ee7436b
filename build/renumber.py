#!/usr/bin/env python3
"""Moves the app's resource types down by one in the package aapt made.

R.java numbers the app's types from 0x01 (colour first), but Debian's aapt
insists that type 0x01 is attr, so public.xml gives each type one number more
and this puts it back: the empty attr type goes, every other type id and every
reference to one of the app's resources, in resources.arsc and in the compiled
XML files, is moved down by one.
"""
import struct
import sys
import zipfile

APP = 0x7f
REFERENCES = (0x01, 0x02, 0x07)  # reference, attribute, dynamic reference


def moved(ref):
    if ref >> 24 == APP and (ref >> 16) & 0xff >= 2:
        return ref - 0x10000
    return ref


def value(data, at):
    """Moves the Res_value at this offset if it points at one of the app's resources."""
    kind, ref = struct.unpack_from('<BI', data, at + 3)
    if kind in REFERENCES:
        struct.pack_into('<I', data, at + 4, moved(ref))


def pool_without_first(chunk):
    """The string pool chunk without its first string's offset."""
    kind, head, size, count, styles, flags, start, styles_at = struct.unpack_from('<HHIIIIII', chunk)
    body = chunk[head + 4:]
    return struct.pack('<HHIIIIII', kind, head, size - 4, count - 1, styles, flags, start - 4,
                       styles_at - 4 if styles_at else 0) + body


def table(arsc):
    kind, head, size, packages = struct.unpack_from('<HHII', arsc)
    out = bytearray(arsc[:head])
    at = head
    while at < size:
        ckind, chead, csize = struct.unpack_from('<HHI', arsc, at)
        chunk = bytearray(arsc[at:at + csize])
        if ckind == 0x0200:
            chunk = package(chunk)
        out += chunk
        at += csize
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def package(chunk):
    kind, head, size, pid = struct.unpack_from('<HHII', chunk)
    types_at, last_type, keys_at = struct.unpack_from('<III', chunk, 268)
    if pid != APP:
        return chunk
    out = bytearray(chunk[:head])
    at = head
    while at < size:
        ckind, chead, csize = struct.unpack_from('<HHI', chunk, at)
        part = bytearray(chunk[at:at + csize])
        if at == types_at:
            part = bytearray(pool_without_first(part))
        elif ckind in (0x0201, 0x0202):
            if part[8] == 1:  # the attr type, empty: left out
                at += csize
                continue
            part[8] -= 1
            if ckind == 0x0201:
                entries(part)
        out += part
        at += csize
    struct.pack_into('<I', out, 4, len(out))
    struct.pack_into('<III', out, 268, types_at, max(0, last_type - 1), keys_at - 4)
    return out


def entries(part):
    head = struct.unpack_from('<H', part, 2)[0]
    count, start = struct.unpack_from('<II', part, 12)
    for i in range(count):
        offset = struct.unpack_from('<I', part, head + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        at = start + offset
        esize, eflags = struct.unpack_from('<HH', part, at)
        if eflags & 0x0001:  # a bag: its parent and every item
            parent, items = struct.unpack_from('<II', part, at + 8)
            struct.pack_into('<I', part, at + 8, moved(parent))
            for j in range(items):
                item = at + esize + 12 * j
                struct.pack_into('<I', part, item, moved(struct.unpack_from('<I', part, item)[0]))
                value(part, item + 4)
        else:
            value(part, at + esize)


def xml(data):
    data = bytearray(data)
    at = struct.unpack_from('<H', data, 2)[0]
    while at < len(data):
        kind, head, size = struct.unpack_from('<HHI', data, at)
        if kind == 0x0102:  # an element's attributes
            start, each, count = struct.unpack_from('<HHH', data, at + head + 8)
            for i in range(count):
                value(data, at + head + start + each * i + 12)
        elif kind == 0x0104:  # text
            value(data, at + head + 4)
        at += size
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as made:
        files = [(info, made.read(info)) for info in made.infolist()]
    with zipfile.ZipFile(path, 'w') as out:
        for info, data in files:
            if info.filename == 'resources.arsc':
                data = table(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = xml(data)
            out.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
