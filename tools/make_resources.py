#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the formats its loaders read.

The art, text and sounds are placeholders: sprite sheets are plain filled frames (drawn by
Sequence), text strings are their own ids, sounds are one tiny MIDI. Run it from anywhere:
    python3 tools/make_resources.py
The output is the same on every run.
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v): return struct.pack("<B", v & 0xFF)
def s8(v): return struct.pack("<b", v)
def s16(v): return struct.pack("<h", v)
def u16(v): return struct.pack("<H", v)
def s32(v): return struct.pack("<i", v)
def be32(v): return struct.pack(">i", v)


def pack(entries, header=0):
    """A single-part pack (BaseCanvas.selectResource): entry count, part count 1, first index 0,
    then absolute end offsets; each non-empty entry starts with its header byte."""
    bodies = [(u8(header) + e) if e is not None else b"" for e in entries]
    n = len(bodies)
    off = 6 + 4 * (n + 1)
    table = []
    for b in bodies:
        table.append(off)
        off += len(b)
    table.append(off)
    return u16(n) + u16(1) + u16(0) + b"".join(s32(o) for o in table) + b"".join(bodies)


def val(kind, items, width=2):
    """A serialized array (BaseCanvas.readValue): kind 0 byte[], 1 short[], 2 int[]."""
    count = len(items)
    wide = count > 255
    hdr = (width << 4) | (8 if wide else 0) | kind
    out = u8(hdr) + (u16(count) if wide else u8(count))
    for x in items:
        if kind == 0:
            out += s8(x)
        elif width == 0:
            out += s8(x)
        elif width == 1 or kind == 1:
            out += s16(x)
        else:
            out += s32(x)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def text_pack(count=1024):
    """Text pack /RU: entry 0 = block byte 0, u32 count, u32 end offsets, UTF-8 text. Every string
    is its own id; id 184 keeps the version slot %s0."""
    strings = []
    for i in range(count):
        strings.append(("v%s0" if i == 184 else "#%d" % i).encode("utf-8"))
    ends, pos = [], 0
    for s in strings:
        pos += len(s)
        ends.append(pos)
    body = u8(0) + s32(count) + b"".join(s32(e) for e in ends) + b"".join(strings)
    return pack([body])


def midi():
    """A tiny valid standard MIDI file: one short note."""
    track = bytes([0x00, 0x90, 60, 64, 0x30, 0x80, 60, 0, 0x00, 0xFF, 0x2F, 0x00])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    # /0: the MIME list the sound entries' header byte indexes.
    write("0", u8(1) + u8(10) + b"audio/midi")
    # /888: values read by SoundEngine.initialize at offsets 259 and 277 (empty byte arrays).
    write("888", bytes(300))
    # /1: the first quadrant of the wave BaseCanvas.sin reads (65 entries, 256 units a turn; its
    # quadrant signs make it a cosine table) and square roots (16 * sqrt(k)).
    write("1", pack([val(2, [round(256 * math.cos(i * 2 * math.pi / 256)) for i in range(65)], 1),
                     val(2, [round(16 * math.sqrt(k)) for k in range(256)], 1)]))
    write("RU", text_pack())
    # /34: the sounds, each a MIME index (0, audio/midi) and a MIDI file.
    write("34", pack([midi() for _ in range(56)]))


if __name__ == "__main__":
    main()
