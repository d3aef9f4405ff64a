#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the formats its loaders read.

The art, text and sounds are placeholders: sprite sheets are plain filled frames (drawn by
Sequence), text strings are their own ids, sounds are one tiny MIDI. Run it from anywhere:
    python3 tools/make_resources.py
The output is the same on every run.
"""
import math, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
W, H = 128, 160  # the screen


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


# ---------------------------------------------------------------------------------------------
# Sprite sheets: the format documented at the top of Sequence.java.

def sheet(colours, frames, anims=None, size=0, style=0):
    """colours: ARGB ints (one palette); frames: (colour, w, h, anchorX, anchorY);
    anims: lists of (frame, duration, dx, dy); default one single-step animation per frame."""
    if anims is None:
        anims = [[(i, 3, 0, 0)] for i in range(len(frames))]
    out = u8(1) + u8(len(colours)) + b"".join(struct.pack("<I", c) for c in colours)
    out += u8(size) + u8(style) + u16(len(frames))
    for c, w, h, ax, ay in frames:
        out += u8(c) + s16(w) + s16(h) + s16(ax) + s16(ay)
    out += u16(len(anims))
    for steps in anims:
        out += u8(len(steps)) + b"".join(u16(f) + u8(d) + s8(dx) + s8(dy) for f, d, dx, dy in steps)
    return out


MIXED = [0xFFC04040, 0xFF40A040, 0xFF4060C0, 0xFFC0A040, 0xFFA040A0, 0xFF40A0A0, 0xFFC07030,
         0xFF8080A0]


def generic(count=16, size=12):
    """Any sheet the code only draws: count centred squares in eight colours."""
    return sheet(MIXED, [(i % 8, size, size, size // 2, size // 2) for i in range(count)])


def full_screen(colour, ax=0, ay=0, extra=()):
    """Frame 0 covers the screen when drawn at (ax, ay); extra frames follow."""
    return sheet([colour] + [c for c, _ in extra],
                 [(0, W, H, ax, ay)] + [(i + 1,) + f for i, (_, f) in enumerate(extra)])


def launcher():
    """The launcher (sprite 18, /8 entry 0 or 1): a generic sheet whose animation 1 (the shot) has
    three steps, the ball leaving at step 1 (GameScreen queues command 25 there; the last step
    already hands over to animation 0)."""
    anims = [[(i, 3, 0, 0)] for i in range(16)]
    anims[1] = [(1, 3, 0, 0)] * 3
    return sheet(MIXED, [(i % 8, 12, 12, 6, 6) for i in range(16)], anims)


def font(style):
    """Fonts (/2 entries 1 and 3): the system font; frames serve as small icons. Its colours are
    replaced by /2 entry 0 (one colour per palette), colour 0 being the text colour."""
    return sheet([0xFFFFFFFF], [(0, 10, 10, 5, 5)] * 16, size=0, style=style)


# Bubble colours per bubble type 0..6 (Sprite2.render draws frame = type, +60 for bit 3).
BUBBLE = [0xFFE03030, 0xFF30C040, 0xFF3060F0, 0xFFF0E020, 0xFFD040D0, 0xFF30D0E0, 0xFFF08020]
GREY, WHITE, PURPLE = 0xFF808080, 0xFFF0F0F0, 0xFF9050C0


def bubbles():
    """Sprite 28 (/3 entry 5): 8x8 bubbles (the play grid steps 8 px) centred on their point;
    animation a shows frame a (125 pops types 40 and 53, 136 marks a bubble whose colour changes).
    The launcher shows its current and next ball as animations 0-6 at the screen's bottom edge
    (anchorY2) and 7 px below it; those animations draw their frame 16 px higher, above the
    launcher (layout 3 #0)."""
    colours = BUBBLE + [GREY, WHITE, PURPLE]
    frames = []
    for f in range(220):
        if f < 7 or 60 <= f < 67:
            c = f % 60
        elif f in (12, 54):
            c = 7
        elif f in (55, 67):
            c = 8
        else:
            c = 9
        if 151 <= f < 165:
            frames.append((8, 3, 3, 1, 1))        # aim pointers
        else:
            frames.append((c, 8, 8, 4, 4))
    return sheet(colours, frames, [[(a, 3, 0, -16 if a < 7 else 0)] for a in range(len(frames))])


def hud():
    """Sprite 60 (/3 entry 11): animation 0 step i shows frame i, whose rectangle the play code
    reads: 0 score box, 1 left wall, 2 right wall, 6 header bar, 7 cache bottom. Frames are
    transparent (the layer pack /10 draws the visible walls and header)."""
    rects = [(0, 0, 64, 14), (0, 0, 6, H), (W - 6, 0, 6, H), (0, 0, W, 14), (0, 0, W, 14),
             (0, 0, W, 14), (0, 0, W, 14), (0, 0, W, 14)]
    frames = [(0, w, h, -x, -y) for x, y, w, h in rects]
    anims = [[(i, 3, 0, 0) for i in range(8)]] + [[(0, 3, 0, 0)] for _ in range(7)]
    return sheet([0x00000000], frames, anims)


def softkeys():
    """Sprite 13 (/17 entry 4): 0 select, 1 back, 2 pause softkey boxes (drawn from their top
    left); 11..16 the icons drawIcon uses. Animation k shows softkey k % 3."""
    colours = [0xFF30C030, 0xFFC03030, 0xFFC0C030, GREY] + BUBBLE[:6]
    frames = [(0, 10, 9, 0, 0), (1, 10, 9, 0, 0), (2, 10, 9, 0, 0)]
    frames += [(3, 10, 10, 5, 5)] * 8 + [(4 + i, 12, 12, 6, 6) for i in range(6)]
    return sheet(colours, frames, [[(k % 3, 3, 0, 0)] for k in range(32)])


def menu_buttons():
    """Sprite 71 (/17 entry 7): frames 0-3 main menu buttons, 4-7 the same highlighted (drawn
    for the selected entry), 8/11 a small cell, 9/10 a wide list entry (normal / highlighted)."""
    frames = [(0, 52, 20, 0, 0)] * 4 + [(1, 52, 20, 0, 0)] * 4 + [(0, 36, 12, 0, 0)]
    frames += [(0, 100, 18, 0, 0), (1, 100, 18, 0, 0), (1, 36, 12, 0, 0)]
    return sheet([0xFF305080, 0xFF70A0E0], frames)


def helper_panel():
    """Sprite 27 (/9 entry 2): three frames; the helper level's panel (GameScreen.aiMode 3) rides
    in animation 11 and falls in animation 12, every other animation shows frame a % 3."""
    anims = [[(a % 3, 3, 0, 0)] for a in range(13)]
    anims[11] = [(1, 3, 0, 0)]
    anims[12] = [(2, 3, 0, 0)]
    return sheet(MIXED, [(0, 12, 12, 6, 6), (3, 24, 10, 12, 5), (6, 24, 10, 12, 5)], anims)


def sprite_packs():
    g = generic
    return {
        # /2: 0 = font palettes (ARGB4444), 1 = sprite 3 (bold), 3 = sprite 4 (plain)
        "2": [val(1, [-1, -16, -1, -4096, -820, -2876, -188, -2817], 1), font(1), g(), font(0)],
        # /3: 2..11 = sprites 42, 43, 38, 28, 40, 35, 76, 36, 45, 60
        "3": [g(), g(), g(8, 8), g(8, 4), g(), bubbles(), g(),
              sheet([0xFFF0F0F0], [(0, 10, 9, 0, 0)] * 16), g(), g(), g(), hud()],
        "4": [g(), g(), g(), sheet([0xFF505070], [(0, 14, 14, 7, 7)] * 4), g()],  # 3 = sprite 48
        "5": [g(), g(), g(), g()],                       # opened by boss levels only
        # /6: 0 = sprite 29 (frames 0 and 4 give the floor height), 1 = sprite 24
        "6": [sheet([0xFF606060], [(0, 12, 40, 6, 0)] * 8), g(), g(), g()],
        "7": [full_screen(0xFF102850, extra=[(0xFF4070C0, (100, 36, 0, 0))]), g()],  # title art
        "8": [launcher(), launcher()] + [g() for _ in range(12)],  # 0/1 sprites 18/17, 10/11 sprite 104
        "9": [g(), g(), helper_panel()] + [g() for _ in range(5)],  # 2 = sprite 27
        # /11: layer sheets 0..20 (sprites 79..99): 0 background, 1 walls and header bar
        "11": [full_screen(0xFF101830),
               sheet([0xFF505878, 0xFF283058], [(0, 6, H, 0, 0), (1, W, 14, 0, 0)])]
              + [g() for _ in range(19)],
        "15": [g(), g(50)],                              # 1 = sprite 14
        # /17: 0 splash (drawn at W/2, H/2), 1 s11, 2 s21, 3 s105, 4 s13, 5 s19, 6 s16, 7 s71, 8 s72
        "17": [full_screen(0xFF1A2A5A, W // 2, H // 2), g(), g(), g(), softkeys(), g(), g(),
               menu_buttons(), g()],
    }


# ---------------------------------------------------------------------------------------------
# Layer records (/10, read by GameScreen.loadLevels(boolean, int)): u8 type, s16 x, s16 y, then
# for type 1 s16 sheet (sprite 79 + sheet from /11), s16 animation, s16 palette (mask bit).

def layer(*items):
    return b"".join(u8(1) + s16(x) + s16(y) + s16(sh) + s16(an) + s16(0) for x, y, sh, an in items)


MENU_LAYER = layer((0, 0, 0, 0))
PLAY_LAYER = layer((0, 0, 0, 0), (0, 0, 1, 0), (W - 6, 0, 1, 0), (0, 0, 1, 1))


# ---------------------------------------------------------------------------------------------
# UI layouts (/13, GameScreen.loadTiles): records [type, id, x, y, n, slot 5 .. slot 4+n].

SLOTS = 40  # shorts per record (n = 35); the code reads up to slot 31


def rec(kind=0, rid=0, x=0, y=0, **slots):
    r = [0] * SLOTS
    r[0], r[1], r[2], r[3], r[4] = kind, rid, x, y, SLOTS - 5
    for k, v in slots.items():
        r[int(k[1:])] = v
    return r


def image(x, y, sheet_slot, frame, rid=0, cached=2, visible=1):
    """301: a static frame ([7] -1 with [18] -1); [21] 1 draws in the cached pass only, 2 both."""
    return rec(301, rid, x, y, s5=sheet_slot, s6=frame, s7=-1, s10=visible, s18=-1, s21=cached)


def text(x, y, w, h, text_id, rid=0, shown=1, face=0, align=1, valign=1, mode=1, palette=0):
    """302: text id [16] in box [5]x[6]; [17] shows it, [18] 1 = string id; [9]/[10] alignment,
    [12] 1 one line, 3 wrapped (both scroll when the text overflows the box; 0 and 2 are their
    plain forms); [7] font 0..3 (effectTextures), [8] palette."""
    return rec(302, rid, x, y, s5=w, s6=h, s7=face, s8=palette, s9=align, s10=valign, s12=mode,
               s16=text_id, s17=shown, s18=1)


def button(x, y, sheet_slot, anim, label, command, rid=0, visible=1, lit=-1):
    """312: sprite [5] animation [6] ([7] the animation while [20] is 1 or 2, -1 none), label
    record id [14], visible [15], command [17] (what findActiveTileValue returns once [20] is 2)."""
    return rec(312, rid, x, y, s5=sheet_slot, s6=anim, s7=lit, s14=label, s15=visible,
               s17=command)


def rect(x, y, w, h, argb):
    """305: filled rectangle [5]x[6] in colour [9..12] = A, R, G, B."""
    return rec(305, 0, x, y, s5=w, s6=h, s7=1, s9=argb >> 24 & 255, s10=argb >> 16 & 255,
               s11=argb >> 8 & 255, s12=argb & 255)


def box(x, y, w, h, **slots):
    """An inert record that only carries geometry (read by getSpriteCoord/getTileBounds)."""
    return rec(0, 0, x, y, s5=w, s6=h, **slots)


# Highest record index the code reads with a constant (or bounded) index, per layout.
MAX_RECORD = {0: 4, 1: 3, 2: 11, 3: 36, 5: 15, 6: 0, 7: 1, 8: 2, 9: 12, 10: 17, 11: 44, 12: 3,
              13: 33, 14: 14, 15: 24, 16: 33, 17: 5, 18: 42, 19: 95, 20: 82, 22: 10, 23: 11,
              24: 20, 25: 40, 54: 0, 55: 0, 61: 5, 63: 36, 65: 8, 66: 13, 67: 23}


PLATE = 0xFF203060  # the box behind texts that change while a screen is shown
BACKDROP = rect(0, 0, W, H, 0xFF101830)


def layouts():
    L = {}
    # 0 title: art (cached pass), blinking prompt [1] (its [17] is toggled), [2] hidden
    L[0] = {0: image(0, 0, 23, 0, cached=1), 1: text(0, 128, W, 14, 34, shown=0),
            2: text(0, 142, W, 14, 35, shown=0), 3: image(14, 30, 23, 1, cached=1),
            4: text(14, 30, 100, 36, 0)}
    # 1 dialog softkeys: [2] back (placed at layout 8 #1), [3] select (at layout 7 #0, its
    # animation set to 27/17 by the sound question)
    L[1] = {2: button(0, 0, 13, 1, 0, 0), 3: button(0, 0, 13, 17, 0, 0)}
    # 3 play field: launcher (#0, under the balls sprite 28 lifts) and partners (#1, #2), level
    # top/height (#6), board clip (#7), grid height (#8), play top (#9), popup centres (#15,
    # #35, #36); #12/#13 draw nothing
    L[3] = {0: box(W // 2, 154, 0, 0), 1: box(20, 150, 0, 0), 2: box(W - 20, 150, 0, 0),
            6: box(8, 16, W - 16, 104), 7: box(8, 0, W - 16, H), 8: box(8, 16, W - 16, 120),
            9: box(8, 16, W - 16, 128), 12: rec(301, 0, 0, 0, s7=-1, s10=1),
            13: rec(301, 0, 0, 0, s7=-1, s10=1), 15: box(24, 60, 80, 20),
            35: box(44, 50, 40, 20), 36: box(24, 40, 80, 20)}
    # 5 pause menu: #9 title (its [16] set to 50 / 56), #13 / #14 the mode and level lines,
    # #12 the panel (filled rect read by blendCoord), entries 0-5 = #0-5 (resume, restart,
    # options, quit to the level page, main menu, quit; labels 120-125 in #16-21), #15 the
    # support link (label 126 in #22, hidden without URL-SUPPORT); the entries draw with sprite
    # 72 (the level loader frees 71)
    L[5] = {9: text(0, 2, W, 12, 56), 13: text(4, 15, W - 8, 9, 0, shown=0),
            14: text(4, 24, W - 8, 9, 0, shown=0),
            12: rec(0, 0, 0, 0, s5=W, s6=H, s7=255, s8=16, s9=40, s10=80, s13=1),
            15: button(46, 144, 72, 8, 56, 0, rid=46, lit=11), 22: text(46, 144, 36, 12, 126, rid=56, shown=0)}
    for i in range(6):
        L[5][i] = button(14, 34 + 18 * i, 72, 9, 40 + i, 0, rid=30 + i, lit=10)
        L[5][16 + i] = text(14, 34 + 18 * i, 100, 18, 120 + i, rid=40 + i, shown=0)
    # 6 loading screen: the tip text box
    L[6] = {0: text(4, 30, W - 8, 70, 0, shown=0, valign=0, mode=3)}
    # 25 loading overlay, drawn on every load but the boot and world ones: #40 the pre-level
    # booster mark (sprite 35, loaded with the level), shown only while the menu is built (fire
    # plays with the owned boosters, RSK opens the shop), labelled by #41 (the boosters' tab
    # caption 440; the overlay draws one-line texts only)
    L[25] = {40: button(58, 40, 35, 0, 41, 0, visible=0),
             41: text(4, 52, W - 8, 12, 440, rid=41, shown=0, mode=1)}
    # its options (the code shows and lights them): kinds 3, 1, 2 = #12, #17, #22 (sprite 72,
    # one colour each, lit yellow) labelled by their owned count (#24, #27, #30, a number); #39
    # buy coins (option 3, with IAP) labelled by #38
    for i in range(3):
        L[25][12 + 5 * i] = button(34 + 30 * i, 114, 72, i, 24 + 3 * i, 0, visible=0, lit=3)
        L[25][24 + 3 * i] = rec(302, 24 + 3 * i, 24 + 30 * i, 122, s5=20, s6=10, s9=1, s10=1,
                                s12=1, s18=0)
    L[25][39] = button(34, 142, 72, 7, 38, 0, visible=0, lit=3)
    L[25][38] = text(44, 136, 80, 12, 452, rid=38, shown=0, align=0)
    # 7 / 8 softkeys (setMarkers): 7#0 select at the bottom left, 8#1 back and 8#2 pause at the
    # bottom right; shown only when marked ([15] set by setCellFrame)
    L[7] = {0: button(1, H - 10, 13, 0, 0, 0, visible=0)}
    L[8] = {1: button(W - 11, H - 10, 13, 1, 0, 0, visible=0),
            2: button(W - 11, H - 10, 13, 2, 0, 0, visible=0)}
    # 9 main menu: buttons 0 top left, 2 top right, 1 bottom left, 3 bottom right, with commands
    # 16 play, 18 options, 19 new game, 42 exit; labels 5-8; #9 the extra cell (command 23, more
    # games) with labels 10/11; #12 the highlight cell
    cells = [(10, 56), (10, 84), (66, 56), (66, 84)]
    commands = [16, 18, 19, 42]
    labels = [40, 122, 42, 43]  # 41 is the play cell's label once the profile is not fresh
    L[9] = {}
    for i, (x, y) in enumerate(cells):
        L[9][i] = button(x, y, 71, i, 20 + i, commands[i], rid=10 + i)
        L[9][5 + i] = text(x, y, 52, 20, labels[i], rid=20 + i, shown=0)
    L[9][9] = button(88, 132, 71, 8, 24, 23, rid=14, visible=0)
    L[9][10] = text(88, 132, 36, 12, 23, rid=24, shown=0)
    L[9][11] = text(4, 132, 80, 12, 400, rid=25, shown=0)
    L[9][12] = button(0, 0, 71, 8, 0, 0, visible=0)
    L[9][4] = text(0, 20, W, 20, 1)
    # 16 level result: panel, score lines (#3, #12-17, #5), icons, badge places (#20-22), stars
    # (#23-25), message art (#26, sprite 4), the label box (#8), focus frame (#32) and text (#33)
    L[16] = {0: rect(8, 20, W - 16, 124, 0xFF203060), 1: text(16, 24, 96, 12, 100),
             3: text(16, 40, 96, 10, 0, shown=0, align=2), 4: text(16, 40, 60, 10, 101, align=0),
             12: text(40, 52, 72, 10, 0, shown=0, align=2),
             13: text(40, 62, 72, 10, 0, shown=0, align=2),
             14: text(40, 72, 72, 10, 0, shown=0, align=2),
             15: text(40, 82, 72, 10, 0, shown=0, align=2),
             16: text(16, 92, 60, 10, 0, shown=0, align=0),
             17: text(40, 92, 72, 10, 0, shown=0, align=2),
             5: text(16, 104, 96, 10, 0, shown=0, align=2),
             6: image(20, 57, 4, 1), 7: image(20, 67, 4, 2), 9: image(20, 77, 4, 3),
             8: box(16, 116, 96, 12), 10: image(104, 45, 4, 4, visible=0),
             20: box(40, 32, 0, 0), 21: box(64, 32, 0, 0), 22: box(88, 32, 0, 0),
             23: image(40, 32, 4, 5, visible=0), 24: image(64, 32, 4, 5, visible=0),
             25: image(88, 32, 4, 5, visible=0), 26: image(0, 0, 4, 6, visible=0),
             32: rec(304, 0, 12, 128, s5=W - 24, s6=14, s7=255, s8=255, s9=255, s10=255),
             33: text(16, 130, 96, 12, 102, shown=0)}
    # 16 also: the options once the count has ended, #18 retry (cursor 0) and #19 next (cursor 1),
    # the focused one lit by [20]; labels in #28 / #29
    for i in range(2):
        L[16][18 + i] = button(20 + 52 * i, 134, 72, 9, 60 + i, 0, visible=0, lit=10)
        L[16][28 + i] = text(28 + 52 * i, 128, 40, 12, 103 + i, rid=60 + i, shown=0)
    # 10 world map: entries 0-3 = #4-7 (commands 2-5 start worlds 0, 2, 3, 4; labels 78, 80-82),
    # entries 4, 5, 6 = #14, #13, #15 (only highlighted, command 0); #8 the caption line; the
    # entries draw with sprite 72 (71 is not loaded on this screen). They lie as the keys move
    # between them: 0 / 2 side by side, 1 / 3 below them, 5 / 6 above 0 / 2; no key reaches 4
    L[10] = {8: text(4, 118, W - 8, 12, 78, shown=0)}
    for i, t in enumerate((78, 80, 81, 82)):
        x, y = 6 + 60 * (i // 2), 44 + 32 * (i % 2)
        L[10][4 + i] = button(x, y + 9, 72, 9, 30 + i, 2 + i, rid=20 + i, lit=10)
        L[10][18 + i] = text(x + 8, y, 52, 18, t, rid=30 + i, shown=0)
    for i, (r, x, y) in enumerate(((14, 4, 134), (13, 6, 22), (15, 66, 22))):
        L[10][r] = button(x, y, 72, 8, 34 + i, 0, rid=24 + i, lit=11)
        L[10][22 + i] = text(x, y, 36, 12, 83 + i, rid=34 + i, shown=0)
    # 10 also: #0 the background, #3 the coin count; the "new world" panel (#9 art, #10 caption,
    # #11 world name, #12 cursor art); #16 the first-visit overlay (drawn only by the code)
    L[10][0] = rect(0, 0, W, H, 0xFF101830)
    L[10][3] = text(4, 4, W - 8, 12, 0, shown=0)
    L[10][9] = image(64, 58, 14, 46, visible=0)
    L[10][10] = text(14, 52, 100, 12, 86, shown=0)
    L[10][11] = text(14, 68, 100, 12, 0, shown=0)
    L[10][12] = rec(0, 0, 64, 96, s5=35, s6=1)
    L[10][16] = rec(0, 0, W // 2, H // 2, s5=14, s6=44)
    # 11 level page: #0 the background, #5 world name, #8 star total; slot places #12-21 (slots
    # 0-5 on the first page, 6-9 on the second, 160 px lower: the page scrolls by y); #22-31 /
    # #32-41 the slot art (not yet played / played, positioned by the code); #42 back and #43
    # forward arrow places; #44 the first-visit overlay (drawn only by the code)
    L[11] = {0: rect(0, 0, W, H, 0xFF101830), 5: text(4, 4, 84, 12, 0, shown=0, align=0),
             8: text(88, 4, 36, 12, 0, shown=0, align=2)}
    for i in range(10):
        x, y = 40 + 48 * (i % 2), (36 + 40 * (i // 2)) if i < 6 else (216 + 40 * ((i - 6) // 2))
        L[11][12 + i] = box(x, y, 24, 24)
        L[11][22 + i] = image(0, 0, 14, 20)
        L[11][32 + i] = image(0, 0, 14, 21)
    L[11][42] = box(64, 30, 0, 0)
    L[11][43] = box(64, 140, 0, 0)
    L[11][44] = rec(0, 0, W // 2, H // 2, s5=14, s6=45)
    # 23 options: #0 the backdrop (the screen is redrawn over it every frame, so a changed label
    # or a closed question leaves nothing behind); items 0-4 = #3, 5, 7, 9, 11 (commands 24 about,
    # 23 help, 25 / 26 toggles, 28 reset), labels in the following records; sprite 72, as the
    # pause menu opens it in a level
    L[23] = {0: BACKDROP}
    for i, command in enumerate((24, 23, 25, 26, 28)):
        L[23][3 + 2 * i] = button(14, 20 + 22 * i, 72, 9, 40 + i, command, rid=30 + i, lit=10)
        L[23][4 + 2 * i] = text(14, 20 + 22 * i, 100, 18, 60 + i, rid=40 + i, shown=0)
    # 24 arcade menu (state 30): entries 0 endless / 1 blitz = #4 / #6, the chosen one (levelIndex)
    # lit by [20], labels in #5 / #7; sprite 72, as on the world map that opens it
    L[24] = {}
    for i in range(2):
        L[24][4 + 2 * i] = button(14, 60 + 30 * i, 72, 9, 40 + i, 0, rid=30 + i, lit=10)
        L[24][5 + 2 * i] = text(14, 60 + 30 * i, 100, 18, 131 + i, rid=40 + i, shown=0)
    # 12 profile hub (state 23): items 0, 1, 2 = #3, #5, #7 (team, character, achievements; 0
    # and 2 side by side, 1 below), highlighted by [20], labels in #4, #6, #8; #1 the title.
    # Each of 12-15 starts with the screen's backdrop (#0): its first drawing pass paints on what
    # the previous screen left. World screens have sprites 11, 13, 16, 19, 21 and 105 loaded
    # (profile 8), not 71.
    L[12] = {0: BACKDROP, 1: text(0, 6, W, 14, 280, mode=1)}
    for r, (x, y, lx, lw) in zip((3, 5, 7), ((36, 50, 4, 64), (64, 96, 4, W - 8), (92, 50, 64, 60))):
        L[12][r] = button(x, y, 11, 8, 50 + r, 0, lit=9)
        L[12][r + 1] = text(lx, y + 10, lw, 12, 281 + (r - 3) // 2, rid=50 + r, shown=0, mode=1)
    # 13 team (state 24): two selectors, cursorCol3 on top (partner images #4-7, lock #8, arrows
    # #9 left / #10 right, names #11-14 whose [16] the code sets to 170 + index, lock text #15)
    # and cursorRow3 below (#18-21, #22, #23 / #24, #25-28, #29); #32 [16] is the first of the
    # caption texts the code draws at y 120. Texts are also drawn into the cached background, so
    # a plate (#1, #16) drawn before the names covers the name shown on entry.
    L[13] = {0: BACKDROP, 2: text(0, 6, W, 14, 284, mode=1), 32: text(4, 110, W - 8, 14, 400, shown=0)}
    for base, plate, y in ((4, 1, 36), (18, 16, 76)):
        L[13][plate] = rect(4, y + 8, W - 8, 16, PLATE)
        for i in range(4):
            L[13][base + i] = image(64, y, 11, i, cached=0, visible=0)
            L[13][base + 7 + i] = text(4, y + 10, W - 8, 12, -1, mode=1)
        L[13][base + 4] = image(64, y, 13, 3, cached=0, visible=0)
        L[13][base + 5] = button(36, y, 11, 6, 0, 0, lit=7)
        L[13][base + 6] = button(92, y, 11, 6, 0, 0, lit=7)
        L[13][base + 11] = text(4, y + 10, W - 8, 12, 285, shown=0, mode=1)
    # 14 character (state 25): images #4-7, lock #8, arrows #9 left / #10 right (type 312, which
    # the first-visit code looks up), name #11 ([16] 175 + index), power text #12 on plates #1 / #2,
    # and #14 the first-visit hint (drawCellOffset shows the text id in [28] while [27] is 1)
    L[14] = {0: BACKDROP, 3: text(0, 6, W, 14, 286, mode=1), 1: rect(4, 62, W - 8, 16, PLATE),
             2: rect(4, 80, W - 8, 30, PLATE), 8: image(64, 50, 13, 3, cached=0, visible=0),
             9: button(30, 50, 11, 6, 0, 0, lit=7), 10: button(98, 50, 11, 6, 0, 0, lit=7),
             11: text(4, 64, W - 8, 12, 175, shown=0, mode=1),
             12: text(4, 80, W - 8, 30, 486, shown=0, mode=3),
             14: rec(0, 0, 0, 0, s5=13, s27=1, s28=288)}
    for i in range(4):
        L[14][4 + i] = image(64, 50, 11, 4 + i, cached=0, visible=0)
    # 15 achievements (state 26): arrows #3 up / #4 down (type 312), three rows drawn by the code:
    # icon #5-7 (achieved) or #14-16 (not), name / description #8-10 / #11-13 (achievements 0-3
    # achieved) or #17-19 / #20-22; #24 the first-visit hint
    L[15] = {0: BACKDROP, 1: text(0, 2, W, 12, 287, mode=1), 3: button(64, 20, 11, 6, 0, 0, lit=7),
             4: button(64, 136, 11, 6, 0, 0, lit=7), 24: rec(0, 0, 0, 0, s5=13, s27=1, s28=289)}
    for i in range(3):
        y = 28 + 34 * i
        L[15][5 + i] = image(10, y + 8, 11, 1, visible=0)
        L[15][14 + i] = image(10, y + 8, 13, 3, visible=0)
        for name, desc in ((8, 11), (17, 20)):
            L[15][name + i] = text(20, y, W - 24, 12, 0, shown=0, align=0, mode=1)
            L[15][desc + i] = text(20, y + 13, W - 24, 18, 0, shown=0, align=0, mode=3)
    # 17 intro: caption ids in #1-4
    L[17] = {i: text(4, 40, W - 8, 60, 300 + i, shown=0, mode=3) for i in range(1, 5)}
    # 61 about: the scrolling banner rectangle (#2), the up / down arrows #5 / #4 (lit while held)
    # 55 ending page: #0 the page text (its [16] set to the world's page id by the ending)
    L[55] = {0: text(4, 40, W - 8, 80, 686, mode=3)}
    L[61] = {2: box(4, 16, W - 8, 124), 5: button(46, 2, 71, 8, 0, 0, lit=11),
             4: button(46, 144, 71, 8, 0, 0, lit=11)}
    # 22 help page: #0 the background under the texts (the screen is filled once), #3 title,
    # #7 / #8 the page text (ids from table 67), #4 the page counter, #6 / #5 the left / right
    # arrows (lit on a turn); #9 / #10 carry table values only
    L[22] = {0: rect(0, 0, W, 144, 0xFF2D85FC), 3: text(4, 2, W - 8, 12, 0),
             4: text(46, 130, 36, 12, 0, shown=0),
             7: text(4, 16, W - 8, 60, 0, mode=3, valign=0), 8: text(4, 78, W - 8, 50, 0, mode=3, valign=0),
             6: button(4, 130, 71, 8, 0, 0, lit=11), 5: button(88, 130, 71, 8, 0, 0, lit=11)}
    # 63 tuning constants, slot 5: 0 helper sink speed (px/s), 1 helpers at once, 2 shots between
    # extra helpers (* 160 / 800 - 10), 3-5 points, 6 shot
    # speed (px/s), 10 bonus points, 14-16 event periods (divisors), 17-19 event chances, 20-22 hover ms, 23-25 stay
    # chances, 26 the level page's bonus-level star threshold (row 4; 5 less elsewhere, of 30),
    # 27-29 speed tiers, 36 boost speed; every other row 100 (never 0)
    tuning = {0: 2, 1: 2, 2: 100, 3: 10, 4: 10, 5: 20, 6: 200, 10: 100, 14: 50, 15: 40, 16: 30,
              17: 20, 18: 30, 19: 40, 20: 1000, 21: 800, 22: 600, 23: 50, 24: 40, 25: 30,
              26: 25, 27: 10, 28: 30, 29: 60, 36: 200}
    L[63] = {i: rec(0, 0, 0, 0, s5=tuning.get(i, 100), s6=100) for i in range(MAX_RECORD[63] + 4)}
    # 19 coin shop: #0 backdrop, #1 the 2002 marker (records after it draw every frame), #7 the
    # buy-coins tab (#8 its stand-in while purchases are off), #10 the coin count box; tabs
    # j = 0..3 (categories 5, 2, 1, 3 = selectedTab 3 - j, laid out by selectedTab): #11+j button
    # with label #88+j, #16+j the chosen look, #20+j its caption, #15 the tab highlight; item slot
    # s = 0..4 (#24+8s..#31+8s, two per 128-px page): #24 frame, #25 icon, #26 the focus button
    # carrying #28 (price) as its label, #29 name, #30/#31 owned count; #72/#73 page arrows;
    # #74 the dimmer, #75 #80-#83 the item detail (#83 placed at the select softkey); #84 "empty"
    L[19] = {0: rect(0, 0, W, H, 0xFF183060), 1: rec(2002), 5: box(0, 0, 0, 0),
             7: button(92, 2, 4, 3, 92, 0), 8: image(92, 2, 4, 3, visible=0),
             10: text(2, 2, 60, 10, 0, shown=0, align=0),
             15: image(0, 0, 4, 1, visible=0), 92: text(92, 2, 36, 12, 452, rid=92, shown=0)}
    for j in range(4):
        x = 2 + 31 * (3 - j)
        L[19][11 + j] = button(x, 16, 4, 3, 88 + j, 0)
        L[19][16 + j] = image(x, 16, 4, 1, visible=0)
        L[19][20 + j] = text(x, 16, 30, 12, 440 + j, shown=0)
        L[19][88 + j] = text(x, 16, 30, 12, 440 + j, rid=88 + j, shown=0)
    for slot in range(5):
        b, x, y = 24 + 8 * slot, 128 * (slot // 2) + 4 + 62 * (slot % 2), 34
        L[19][b] = image(x, y, 4, 3, visible=0)
        L[19][b + 1] = image(x + 29, y + 40, 4, 0, visible=0)
        L[19][b + 2] = button(x, y + 66, 4, 3, 60 + slot, 0, visible=0, lit=1)
        L[19][b + 3] = box(x, y + 66, 0, 0)
        L[19][b + 4] = rec(302, 60 + slot, x, y + 66, s5=36, s6=12, s9=1, s10=1)
        L[19][b + 5] = text(x, y + 16, 58, 12, 0, shown=0)
        L[19][b + 6] = image(x + 48, y + 30, 4, 2, visible=0)
        L[19][b + 7] = text(x + 42, y + 30, 14, 10, -1, shown=0)
    L[19][72] = button(2, 124, 4, 3, 0, 0, visible=0, lit=4)
    L[19][73] = button(116, 124, 4, 3, 0, 0, visible=0, lit=4)
    L[19][74] = rec(304, 0, 0, 0, s5=W, s6=H, s7=160, s8=0, s9=0, s10=0)
    L[19][75] = image(14, 30, 4, 3, visible=0)
    L[19][80] = text(14, 30, 100, 18, 0, shown=0)
    L[19][81] = image(64, 60, 4, 0, visible=0)
    L[19][82] = text(8, 74, W - 16, 50, 0, shown=0, valign=0, mode=3)
    L[19][83] = button(0, 0, 13, 0, 0, 0, visible=0)
    L[19][84] = text(4, 70, W - 8, 12, 444, shown=0)
    # #85 / #86 mark the focused slot of the page (left / right), #87 the buy-coins tab
    L[19][85] = text(4, 112, 58, 10, 1000, shown=0)
    L[19][86] = text(66, 112, 58, 10, 1000, shown=0)
    L[19][87] = text(92, 14, 36, 10, 1000, shown=0)
    # 2 purchase panels (shop): #0 dimmer, #1 frame, #2 title (534), #3 message, #4 item name,
    # #5 item icon, #6 its softkey (placed at layout 8 #1); #7-#11 the buy-coins offer
    L[2] = {0: rec(304, 0, 0, 0, s5=W, s6=H, s7=160, s8=0, s9=0, s10=0),
            1: image(14, 40, 4, 3, visible=0), 2: text(14, 40, 100, 18, 534, shown=0),
            3: text(8, 62, W - 16, 40, 0, shown=0, valign=0, mode=3),
            4: text(8, 62, W - 16, 12, 0, shown=0), 5: image(64, 86, 4, 0, visible=0),
            6: button(0, 0, 13, 1, 0, 0, visible=0),
            7: rec(304, 0, 0, 0, s5=W, s6=H, s7=160, s8=0, s9=0, s10=0),
            8: image(14, 40, 4, 3, visible=0),
            9: text(8, 62, W - 16, 40, 535, shown=0, valign=0, mode=3),
            10: button(0, 0, 13, 1, 0, 0, visible=0), 11: button(0, 0, 13, 0, 0, 0, visible=0)}
    # 18 prize wheel: #0 the blinking "stop" prompt, #1 the bar the marker #2 sweeps over (its
    # sheet frame gives the range), #4 #9-#11 the prize (frame, icon, name, text), #13 its
    # softkey; the menu: #14 frame, tiers 200 / 100 / 30 as captions #15 #21 #28 (price in #18
    # #25 #36, #37 "free" once the countdown has run out), #33 countdown, #42 coin count
    L[18] = {0: text(0, 96, W, 12, 628, shown=0), 1: image(14, 70, 4, 3, visible=0),
             2: image(14, 74, 4, 1, visible=0), 4: image(14, 30, 4, 3, visible=0),
             9: image(64, 54, 4, 0, visible=0), 10: text(14, 30, 100, 18, 0, shown=0),
             11: text(8, 68, W - 16, 40, 0, shown=0, valign=0, mode=3),
             13: button(W - 11, H - 10, 13, 1, 0, 0, visible=0),
             14: image(14, 22, 4, 3, visible=0), 33: text(4, 120, W - 8, 12, 0, shown=0),
             42: text(2, 2, 60, 10, 0, shown=0, align=0)}
    for caption, price, y, value, name in ((15, 18, 40, 200, 536), (21, 25, 62, 100, 537),
                                           (28, 36, 84, 30, 538)):
        L[18][caption] = text(4, y, 80, 18, name, shown=0, align=0)
        L[18][price] = rec(302, 0, 84, y, s5=40, s6=18, s9=2, s10=1, s16=value)
    L[18][37] = text(84, 84, 40, 18, 624, shown=0, align=2)
    # the fourth option, buy coins (with IAP): #39 lit while selected, labelled by #41 (the shop's
    # buy-coins caption); #40 its stand-in while purchases are off
    L[18][39] = button(4, 108, 13, 3, 41, 0, lit=2)
    L[18][40] = image(4, 108, 13, 3, visible=0)
    L[18][41] = text(16, 106, 100, 12, 452, rid=41, shown=0, align=0)
    # 20 buy coins (state 33): #0 backdrop, #1 the 2002 marker, #8 the coin count (coinLabels);
    # pack slot s = 0..3 (#11+6s..#16+6s, two per 128-px page, the code shifts the page by x):
    # #11 its mark (frame 9, drawn as 10 on the focused slot), #12 icon, #13 the focus button
    # carrying #15 (the price, coinLabels; #14 the same, hidden) as its label, #16 the pack's
    # name; #35 / #36 the next / previous page arrows. Dialogs (a panel, a frame, a text, a
    # button the code places at layout 8 #1): #45-47 waiting, #48-55 the code request (two
    # choices #53 / #55), #56-60 the code entry (#59 the typed code), #61-64 the message or
    # error (its text drawn in #63's box), #65-71 the purchase result (#67 title, #68 pack name,
    # #69 its icon); #72 #77-81 the pack's label (#79, scrolled by #80 / #81)
    L[20] = {0: rect(0, 0, W, H, 0xFF183060), 1: rec(2002),
             8: rec(302, 0, 2, 2, s5=80, s6=10, s9=0, s10=1, s12=1, s18=2),
             35: button(116, 104, 13, 3, 0, 0, visible=0, lit=2),
             36: button(2, 104, 13, 3, 0, 0, visible=0, lit=2),
             59: rec(302, 0, 24, 76, s5=80, s6=12, s9=1, s10=1, s12=1, s16=-1, s18=1),
             60: text(12, 56, 104, 12, -1, shown=0),
             62: image(64, 48, 72, 7, visible=0), 63: text(12, 56, 104, 40, -1, shown=0, mode=3),
             64: button(0, 0, 13, 0, 0, 0, visible=0),
             67: text(12, 52, 104, 12, 534, shown=0), 68: text(12, 66, 104, 12, 0, shown=0),
             69: image(64, 88, 4, 0, visible=0), 71: button(0, 0, 13, 0, 0, 0, visible=0),
             72: rec(304, 0, 8, 44, s5=112, s6=64, s7=255, s8=32, s9=48, s10=96, s13=1),
             77: button(0, H - 10, 13, 1, 0, 0, visible=0), 78: image(64, 48, 72, 7, visible=0),
             79: text(12, 56, 104, 40, 0, mode=3),
             80: button(58, 34, 13, 3, 0, 0, visible=0, lit=2),
             81: button(58, 110, 13, 3, 0, 0, visible=0, lit=2)}
    for panel in (45, 48, 56, 61, 65):
        L[20][panel] = rec(304, 0, 8, 44, s5=112, s6=64, s7=255, s8=32, s9=48, s10=96, s13=1)
    for frame, txt in ((46, 47), (49, 50), (66, 70)):
        L[20][frame] = image(64, 48, 72, 7, visible=0)
        L[20][txt] = text(12, 56, 104, 40, -1, shown=0, mode=3)
    for choice, y in ((53, 80), (55, 94)):
        L[20][choice] = button(20, y, 13, 3, 0, 0, visible=0, lit=2)
    for r in (51, 57, 58):
        L[20][r] = button(0, 0, 13, 0, 0, 0, visible=0)
    for slot in range(4):
        b, x, y = 11 + 6 * slot, 128 * (slot // 2) + 4 + 62 * (slot % 2), 30
        L[20][b] = image(x + 6, y + 6, 72, 9, visible=0)
        L[20][b + 1] = image(x + 29, y + 30, 4, 0, visible=0)
        L[20][b + 2] = button(x + 24, y + 62, 13, 3, b + 4, 0, visible=0, lit=2)
        L[20][b + 3] = rec(302, 0, x, y + 44, s5=58, s6=12, s9=1, s10=1, s12=1, s18=2)
        L[20][b + 4] = rec(302, b + 4, x, y + 44, s5=58, s6=12, s9=1, s10=1, s12=1, s18=2)
        L[20][b + 5] = text(x, y + 14, 58, 12, 0, shown=0)
    # 65 items (18 rows): [5] price in coins (a coin pack: the coins it gives), [6] item id (its
    # name text), [7] detail text, [9] kind, [10]/[11] icon sheet and frame. Rows 0-8 are the
    # boosters in unlockCounts order (kind 1: 447 446 445, kind 2: 450 449, kind 3: 466 469 468
    # 467); rows 9-13 the kind-5 unlocks applyCode knows (characters 459-461, partners 462-463);
    # rows 14-17 the kind-0 coin packs 451-454 of the buy-coins screen
    items = [(447, 1, 30), (446, 1, 40), (445, 1, 50), (450, 2, 60), (449, 2, 80), (466, 3, 40),
             (469, 3, 50), (468, 3, 60), (467, 3, 70), (459, 5, 150), (460, 5, 200),
             (461, 5, 250), (462, 5, 300), (463, 5, 350), (451, 0, 1000), (452, 0, 500),
             (453, 0, 250), (454, 0, 100)]
    L[65] = {i: rec(0, 0, 0, 0, s5=price, s6=item, s7=470 + i, s9=kind, s10=4, s11=i % 16)
             for i, (item, kind, price) in enumerate(items)}
    # 66 prize wheel rewards (14 rows, grouped by tier): [6] reward item, [7] its text, [8] tier
    # (0 the 30-coin / free spin, 1 the 100, 2 the 200), [9] kind (1-3 a booster, 5 applyCode),
    # [10] weight (each tier adds up to 100), [11]/[12] icon sheet and frame
    prizes = [(447, 1, 0, 40), (446, 1, 0, 30), (466, 3, 0, 20), (450, 2, 0, 10),
              (445, 1, 1, 25), (449, 2, 1, 25), (468, 3, 1, 20), (467, 3, 1, 20), (458, 5, 1, 10),
              (459, 5, 2, 25), (460, 5, 2, 25), (461, 5, 2, 20), (462, 5, 2, 15), (463, 5, 2, 15)]
    L[66] = {i: rec(0, 0, 0, 0, s6=item, s7=490 + i, s8=tier, s9=kind, s10=weight, s11=4,
                    s12=i % 16) for i, (item, kind, tier, weight) in enumerate(prizes)}
    # 67 help pages: [5] title text id, [6]/[7]/[10]/[11] copied into layout 22 (text ids)
    L[67] = {i: rec(0, 0, 0, 0, s5=200 + i, s6=230 + i, s7=260 + i, s10=0, s11=0)
             for i in range(MAX_RECORD[67] + 4)}
    entries = []
    for index in range(68):
        records = L.get(index, {})
        count = max([MAX_RECORD.get(index, 0)] + list(records)) + 8
        entries.append(b"".join(s16(v) for i in range(count) for v in records.get(i, rec())))
    return entries


# ---------------------------------------------------------------------------------------------
# Game tables.

def short_array(items): return be32(len(items)) + b"".join(struct.pack(">h", v) for v in items)
def byte_array(items): return be32(len(items)) + b"".join(s8(v) for v in items)


def game_tables():
    """/12 (GameScreen.loadGameData): entry 0 = three short arrays, hex neighbour dx, dy and
    opposite side, a skipped byte array, a short array; entry 1 = 256 big-endian ints of a
    quarter sine (65536 = 1) and 256 bytes of atan(i / 255) in 1024ths of a turn."""
    e0 = (short_array(list(range(7, 29))) + short_array([100] * 22) + short_array([0] * 22)
          + byte_array([1, 1, 0, -1, -1, 0]) + byte_array([0, -1, -1, 0, 1, 1])
          + byte_array([3, 4, 5, 0, 1, 2]) + byte_array([]) + short_array([0] * 22))
    e1 = be32(256) + b"".join(be32(round(65536 * math.sin(i * 2 * math.pi / 1024)))
                              for i in range(256))
    e1 += byte_array([min(127, round(math.atan(i / 255) * 512 / math.pi)) for i in range(256)])
    return [e0, e1]


def small_tables():
    """/30 (GameScreen.loadTables, loadLevels(int)): entry 0 = four tables, each an s32 count of
    records: (mode, level, tutorial) picks a level's tutorial; (tutorial, step, s16, s16) and
    (tutorial, step, s16) none; (tutorial, step, rule type + 1, s16 arg) the step's goal. Entry 1 =
    s32 tutorial count, per tutorial an s32 count of s16 pairs (text id - 193 + 1, y of 800): the
    opening and closing text of each step, then the final text. Level 1 (mode 0, level 0) has
    tutorial 0: one step "press left" (rule 5), text 193, then the final text 194.
    /31, /32 (empty). /33 (GameScreen.loadTables2): s32 count of (mode, level, aiMode) byte rows;
    world 1 level 4 (mode 0, level 3) is a helper level (aiMode 3)."""
    keys = s32(1) + s8(0) + s8(0) + s8(0)
    rules = s32(1) + s8(0) + s8(0) + s8(5 + 1) + s16(0)
    steps = s32(1) + s32(3) + s16(1) + s16(400) + s16(0) + s16(0) + s16(2) + s16(400)
    return {"30": [keys + s32(0) * 2 + rules, steps], "31": [s32(0)], "32": [s32(0)],
            "33": [s32(1) + s8(0) + s8(3) + s8(3)]}


# ---------------------------------------------------------------------------------------------
# Levels (/18../29 = labels[mode], entry = levelIndex): header (GameScreen.loadLevel(byte[])),
# a body per level type, the first-bubble queue (s16 count in initStageState) and a zero trailer.

def header(kind, drop_every=8, stars=(100, 200, 300), time_limit=0, lowering=0):
    """Type byte, flags, limits; 5 goal bytes (difficulty 0, bonus limit 0), 22 weights (0: the
    next bubble takes a colour on the board); 16 params: [0] shots between group moves (a
    divisor, never 0), [3] the blitz time limit in ms, [5] shots between view drops (type 3),
    [13..15] score for 1..3 stars; no movers, triggers or links."""
    params = [0] * 16
    params[0] = drop_every
    params[3] = time_limit
    params[5] = lowering
    params[13:16] = stars
    out = s8(kind) + bytes(31) + bytes(5) + bytes(22) + s32(16) + b"".join(s32(p) for p in params)
    return out + s32(0) + bytes(9) + s32(0) + s32(0)


def board(y_permille, units, x_permille=500, kind=0):
    """One group (kind 0 hangs) at x, y per mille of the screen width / play height; units are
    (column, row, bubble type): columns step 8 px, each row below (negative) 8 px down."""
    out = s16(x_permille) + s16(y_permille) + s8(0) + s8(kind) + bytes(3) + s16(0) + s8(0)
    out += s32(len(units))
    for col, row, kind in units:
        out += s8(col) + s8(row) + s8(kind) + s32(0)
    return out


TRAILER = s16(0) + bytes(32)   # no first bubbles; zeros for the trailer

# Level 1, winnable: eight bubbles of two colours. Level 2, losable: four rows of six colours
# placed low, no two neighbours alike (neighbours differ by 1 or 2 in column + 2 * row), the
# group moving after every shot, so the shots that stick push it to the danger line.
WIN = header(0) + u8(1) + board(0, [(-2, 0, 0), (-1, 0, 0), (0, 0, 1), (1, 0, 1),
                                    (-1, -1, 1), (0, -1, 1), (1, -1, 0), (2, -1, 0)]) + TRAILER
LOSE = header(0, drop_every=1) + u8(1) + board(600, [(c, r, (c + 2 * r) % 6) for r in range(0, -4, -1)
                                                     for c in range(-3, 4)]) + TRAILER

# Level 3 of world 1, type 3 (GameScreen.startGame): the board of level 1 hung from the top of a
# view that comes down one step every 4 shots; it is won when only the top row is left.
TALL = header(3, lowering=4) + u8(1) + board(0, [(-2, 0, 0), (-1, 0, 0), (0, 0, 1), (1, 0, 1),
                                                 (-1, -1, 1), (0, -1, 1), (1, -1, 0), (2, -1, 0)]) + TRAILER

# Level 4 of world 1, a helper level (/33 row (0, 3, 3), GameScreen.aiMode 3): four helper
# groups (kind 13) of three bubbles around their anchor cell (0, 0), in two colours; the setup
# parks them and keeps their bubbles, updateState sends them in one by one and rebuilds cleared
# ones. It is won when a helper is cleared after the tenth has come in.
HELPERS = header(0) + u8(4) + b"".join(board(0, [(-1, 0, i % 2), (0, 0, i % 2), (1, 0, i % 2)], kind=13)
                                       for i in range(4)) + TRAILER

# Level 5 of world 1, special bubbles (Sprite2.assignTarget): a bomb (7) hanging lowest in the
# middle pops its neighbours when a shot sticks to it, a hard bubble (40) turns into 53 at the
# first touch and pops at the next, a wildcard (10) takes the colour of the shot that touches it.
SPECIAL = header(0) + u8(1) + board(0, [(c, 0, c % 3) for c in range(-3, 4)]
                                    + [(-3, -1, 40), (-1, -1, 1), (0, -1, 2), (1, -1, 0), (3, -1, 10),
                                       (1, -2, 7)]) + TRAILER

# Endless (type 2, GameScreen.initStageState): s8 start rows, s16 count, 30 bytes per stage:
# colours, row delay (shots per new row, never 0), powerups per row, lines to the next stage,
# 5 + 5 special kinds, 3 powerup chances, 3 timers, cumulative 4 + 6 row-size odds.
ODDS = [25, 50, 75, 100, 16, 33, 50, 66, 83, 100]
ENDLESS = (header(2) + s8(3) + s16(2) + bytes([4, 4, 1, 30] + [0] * 16 + ODDS)
           + bytes([5, 3, 1, 60] + [0] * 16 + ODDS) + TRAILER)
# Blitz (type 11, GameScreen.loadConfig): one minute (params[3] 60000 ms); s8 lines, s32 1
# config of 17 bytes: colours, 3 powerup chances, 3 timers, cumulative 4 + 6 row-size odds.
BLITZ = header(11, time_limit=60000) + s8(5) + s32(1) + bytes([4, 0, 0, 0, 0, 0, 0] + ODDS) + TRAILER


def level_pack(first=(WIN, LOSE)):
    """Eleven levels (ten per world and the bonus slot), alternating winnable / losable."""
    return list(first) + [(WIN, LOSE)[i % 2] for i in range(len(first), 11)]


# ---------------------------------------------------------------------------------------------
# Text and sound.

def text_pack(count=1024):
    """Text pack /RU: entry 0 = block byte 0, u32 count, u32 end offsets, UTF-8 text. Every string
    is its own id; id 184 keeps the version slot %s0."""
    strings = []
    for i in range(count):
        strings.append(("#%d %%s0" % i if i == 184 else "#%d" % i).encode("utf-8"))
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
    for name, entries in sprite_packs().items():
        write(name, pack(entries))
    # /10: layer entry 8 = menus, every other entry (levels) = background, walls and header.
    write("10", pack([MENU_LAYER if i == 8 else PLAY_LAYER for i in range(16)]))
    write("12", pack(game_tables()))
    write("13", pack(layouts()))
    for name, entries in small_tables().items():
        write(name, pack(entries))
    for mode in range(12):
        write(str(18 + mode), pack(level_pack((ENDLESS, BLITZ) if mode == 11
                                              else (WIN, LOSE, TALL, HELPERS, SPECIAL) if mode == 0
                                              else (WIN, LOSE))))


if __name__ == "__main__":
    main()
