#!/usr/bin/env python3
"""Writes the game's binary resources into this folder: run `python3 generate.py` here.

i         sound types, dataTable (key table, frame groups, frame map, sounds, menus) and the
          sound directory
p         the palette
g0 .. g7  the frames: plain single-colour rectangles (placeholder art) in the sizes the game
          draws them, with the transformed variants it asks for
s         the sounds: short WAV clips
b0        text-entry characters, the day table, the cell table, the customer table, the
          waypoints
cmgRes/   splash and last-screen pictures (placeholders) and the splash music
The formats are those the game's loaders read; every value is big-endian.
"""
import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    path = os.path.join(HERE, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- palette: entry 0 is transparent and never stored ----
COLORS = [None,
          0xFFFFFF, 0x000000, 0xE5B73A, 0x8A5A1C, 0xFDFDD2, 0xC02020, 0x2E8B57, 0x3060C0,
          0xF0A0C0, 0xA0522D, 0xD2B48C, 0x87CEEB, 0x708090, 0xFFD700, 0x6B4A2A, 0x9370DB,
          0x40E0D0, 0xFF8C00, 0x556B2F, 0xB0B0B0]
WHITE, BLACK, GOLD, BROWN, CREAM, RED, GREEN, BLUE, PINK, SIENNA, TAN, SKY, SLATE, YELLOW, \
    DARK, PURPLE, TURQ, ORANGE, OLIVE, GREY = range(1, len(COLORS))


def rgb565(c):
    r, g, b = c >> 16, (c >> 8) & 0xFF, c & 0xFF
    return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3


write('p', bytes([1, len(COLORS)]) + b''.join(struct.pack('>H', rgb565(c)) for c in COLORS[1:]))

# ---- frames: (width, height, colour) ----
def frame(f):
    if 8 <= f <= 19: return 6, 6, YELLOW
    if f == 20: return 26, 26, TAN
    if 22 <= f <= 26: return 18, 8, PINK
    if 27 <= f <= 38: return 34, 24, [SIENNA, PINK, PURPLE, ORANGE][(f - 27) // 3]
    if 62 <= f <= 72: return 7, 10, BROWN if f < 72 else GOLD
    if 76 <= f <= 79: return 10, 10, BLUE
    if 85 <= f <= 87: return 8, 8, GREEN
    if f == 92: return 10, 20, SLATE
    if f == 93: return 28, 30, TURQ
    if 94 <= f <= 97: return 16, 16, YELLOW
    if 98 <= f <= 116: return 20, 16, ORANGE
    if f == 118: return 6, 6, RED
    if f == 119: return 20, 6, GREY
    if f == 120: return 8, 8, GREEN
    if f == 124: return 26, 24, TURQ
    if f == 125: return 27, 5, GREEN
    if f == 128: return 12, 12, RED
    if f == 130: return 20, 20, RED
    if f == 131: return 34, 30, PINK
    if f == 132: return 60, 20, GOLD
    if 133 <= f <= 137: return 100, 60, [SKY, OLIVE, PURPLE, GREEN, SKY][f - 133]
    if 138 <= f <= 145: return 6, 6, RED if f < 142 else BLUE
    if 146 <= f <= 175: return 20, 30, [PINK, BLUE, GREEN, PURPLE, ORANGE, TURQ, SIENNA, SLATE, OLIVE, RED][(f - 146) // 3]
    if f in (176, 177): return 28, 36, WHITE if f == 176 else GREEN
    if f in (178, 179): return 36, 50, WHITE if f == 178 else GREEN
    if f in (180, 181): return 12, 12, GREY
    if 182 <= f <= 223: return 22, 34, BLUE if f < 208 else PURPLE
    if 224 <= f <= 283: return 18, 6, [TAN, PINK, BROWN, YELLOW][(f - 224) % 4]
    if 284 <= f <= 291: return 12, 12, GOLD
    if 292 <= f <= 300: return 18, 18, [TAN, PINK, BROWN, YELLOW, WHITE, PINK, GREEN, ORANGE, RED][f - 292]
    if 301 <= f <= 308: return 16, 8, PURPLE
    if f == 315: return 40, 40, WHITE
    if 316 <= f <= 322: return 10, 10, RED
    if 323 <= f <= 325: return 30, 30, [GOLD, SLATE, RED][f - 323]
    if 326 <= f <= 329: return 24, 24, GOLD
    if f == 330: return 40, 60, GREEN
    if f == 331: return 49, 50, OLIVE
    if 332 <= f <= 405: return scene(f)
    if 406 <= f <= 408: return 180, 145, [SKY, PINK, GOLD][f - 406]
    return 16, 16, GREY


# The four places share one set of roles; their first frames are 332, 353, 370 and 388.
ROLES = {0: (40, 30), 1: (40, 30), 2: (40, 40), 3: (30, 146), 4: (40, 40), 5: (39, 23), 6: (120, 30)}


def scene(f):
    for base, color in ((388, SKY), (370, DARK), (353, SLATE), (332, TAN)):
        if f >= base:
            k = f - base
            if k in ROLES:
                w, h = ROLES[k]
                return w, h, [color, BROWN, CREAM, SIENNA, WHITE, color, TAN][k]
            if f == 348: return 240, 8, BROWN
            if f == 399: return 60, 10, BLUE
            return 24, 24, [GREEN, PINK, ORANGE, PURPLE][k % 4]


VARIANTS = {381: [2, 4, 5], 316: [2], 317: [1, 2, 3], 318: [1, 2, 3], 319: [1, 2, 3],
            320: [1, 2, 3], 321: [1, 2, 3], 322: [2]}
GROUPS = [0, 142, 292, 332, 353, 370, 388, 406, 409]   # first frame of each group

slot_of = []
slot = 0
for f in range(409):
    slot_of.append(slot)
    slot += 1 + len(VARIANTS.get(f, []))
assert slot == 429
for g in range(8):
    data = b''
    for f in range(GROUPS[g], GROUPS[g + 1]):
        w, h, c = frame(f)
        modes = VARIANTS.get(f, [])
        data += struct.pack('>HHB', w, h, 0) + bytes([c]) * (w * h) + bytes([len(modes)] + modes)
    write('g%d' % g, data)

# ---- sounds: six player slots of WAV clips; an id that shares a slot has no bytes ----
def wav(notes, seconds):
    rate = 8000
    samples = bytearray()
    per = int(rate * seconds / len(notes))
    for hz in notes:
        for n in range(per):
            fade = 1 - n / per
            samples.append(128 + int(90 * fade * math.sin(2 * math.pi * hz * n / rate)))
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' +
            struct.pack('<I', len(samples)) + bytes(samples))


CLIPS = [wav([880], 0.08), wav([660, 880, 1320], 0.3), wav([1320, 990], 0.25),
         wav([440, 330], 0.3), wav([523, 659, 784, 659, 523, 392], 1.2), wav([523, 784, 1047], 0.5)]
# sound id -> slot (None: no sound)
SLOT = {2: 1, 3: 4, 4: 4, 5: 4, 6: 4, 7: 2, 8: 3, 9: 0, 10: 0, 11: 0, 12: 1, 14: 0, 15: 0, 16: 0,
        18: 5, 19: 5, 20: 5, 21: 5, 22: 5, 23: 5, 24: 5, 25: 5, 26: 3, 27: 3, 28: 3, 29: 1}
types, offsets, sizes, sound = [], [], [], b''
filled = set()
for i in range(30):
    s = SLOT.get(i)
    types.append(0 if s is None else 3)
    offsets.append(len(sound))
    data = b'' if s is None or s in filled else CLIPS[s]
    if s is not None:
        filled.add(s)
    sizes.append(len(data))
    sound += data
write('s', sound)

# ---- i: 30 sound types, 651 shorts, 64 ints ----
table = [0] * 651
KEYS = {0: 50, 1: -1, 2: 56, 3: -2, 4: 52, 5: -3, 6: 54, 7: -4,      # up, down, left, right
        8: -5, 9: 53, 10: -6, 11: -21,                              # ok: fire, 5, left soft
        12: -5, 13: 53,                                             # fire
        18: -6, 19: -21, 20: -5, 21: -6,                            # done / yes: left soft
        33: -7, 34: -22, 35: -8}                                    # back / clear: right soft
for k, code in KEYS.items():
    table[k] = code + 50
for g in range(9):
    table[41 + g] = slot_of[GROUPS[g]] if GROUPS[g] < 409 else 429
for f in range(409):
    table[50 + f] = slot_of[f]
table[459], table[460], table[461], table[462] = 30, 0, 0, 0   # group 0: ids 0..29
for i in range(30):
    table[463 + i] = SLOT.get(i, 0)
# menus: dataTable[493 + menu] is where the menu's list starts: its length, then option ids
MENUS = [[0, 1, 2, 3, 4, 5], [6, 7], [8, 1, 2, 9]]   # main, options, pause
at = 500
for m, items in enumerate(MENUS):
    table[493 + m] = at
    table[at:at + 1 + len(items)] = [len(items)] + items
    at += 1 + len(items)
# options: type (0 action, 1 submenu, 2 text page, 3 custom page, 4 on/off, 5 volume),
# setting, disabled, label
OPTIONS = [(0, 0, 0, 11), (1, 1, 0, 12), (2, 23, 0, 13), (2, 24, 0, 14), (3, 0, 0, 15),
           (0, 3, 0, 16), (4, 0, 0, 17), (5, 0, 0, 19), (0, 1, 0, 20), (0, 2, 0, 21)]
for k, record in enumerate(OPTIONS):
    table[559 + 4 * k:563 + 4 * k] = record
directory = [0] * 64
for i in range(30):
    directory[4 + i] = offsets[i]
    directory[34 + i] = sizes[i]
write('i', bytes(types) + b''.join(struct.pack('>h', v) for v in table) +
      b''.join(struct.pack('>i', v) for v in directory))

# ---- b0 ----
KEYCHARS = [' 0', ".,?!-'@:/_()&+1", 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
chars = ''.join(KEYCHARS).encode('ascii')
marks = [0]
for k in KEYCHARS:
    marks.append(marks[-1] + len(k))
b0 = chars + bytes(marks)
assert len(b0) == 62

# day table: per day round time (s), money goal, customers at once, queue length; then the
# queue entries (customer id, seconds before it comes)
days, queue = [], []
for day in range(1, 49):
    length = 4 + day // 6
    days += [120 + 2 * day, 80 + 15 * (day - 1), min(4, 2 + day // 12), length]
    pool = 10 if day <= 6 else (24 if day <= 24 else 36)
    for q in range(length):
        customer = (day * 7 + q * 3) % pool
        if day > 12 and q == length - 1:
            customer = 28 + day % 8          # one who sways the others' patience
        queue += [customer, max(4, 9 - day // 8) if q else 3]
day_table = days + queue
assert len(day_table) <= 1516
day_table += [0] * (1516 - len(day_table))
b0 += b''.join(struct.pack('>h', v) for v in day_table)

# cells: kind, level, field 0 (s), price, label of its name, unused, frame
CELLS = [(1, 0, 3, 150, 63, 0, 27), (1, 1, 2, 200, 64, 0, 28), (1, 2, 1, 300, 65, 0, 29),
         (2, 0, 3, 150, 66, 0, 30), (2, 1, 2, 200, 67, 0, 31), (2, 2, 1, 300, 68, 0, 32),
         (3, 0, 3, 250, 69, 0, 33), (3, 1, 2, 300, 70, 0, 34), (3, 2, 1, 400, 71, 0, 35),
         (4, 0, 20, 200, 72, 0, 36), (4, 1, 15, 250, 73, 0, 37), (4, 2, 10, 300, 74, 0, 38),
         (6, 0, 10, 200, 75, 0, 93), (7, 0, 5, 150, 76, 0, 124),
         (8, 1, 12, 150, 77, 0, 91), (8, 2, 15, 250, 78, 0, 91),
         (9, 0, 1, 100, 79, 0, 76), (9, 1, 1, 150, 80, 0, 77), (9, 2, 1, 200, 81, 0, 78),
         (99, 0, 1, 0, 0, 0, 0)]
assert len(CELLS) == 20
b0 += b''.join(struct.pack('>7h', *c) for c in CELLS)

# customers: lifetime units, seconds ordering, unit (s), reward, extension, order size,
# flags, frame
items = []
for k in range(40):
    size = 2 if k < 10 else (3 if k < 20 else (4 if k < 24 else 5))
    flags = (1 if k % 3 == 0 else 0) | (2 if 28 <= k <= 31 else 0) | (4 if 32 <= k <= 35 else 0)
    items += [6, 2, 10, 10 + k // 4, 1, size, flags, 146 + 3 * (k % 10)]
b0 += b''.join(struct.pack('>h', v) for v in items)


def cell(c, r):
    return 23 + 6 * r + r * c // 2 + 39 * c + 19, 94 + 26 * r + 13


# waypoints: where the baker stands in front of each station, round the board
STANDS = [(1, 1), (1, 1), (2, 1), (3, 1), (3, 1), (3, 1), (3, 2), (3, 3), (3, 3), (2, 3),
          (1, 3), (1, 3), (1, 3), (1, 2), (1, 1)]
spots = []
for c, r in STANDS:
    x, y = cell(c, r)
    spots += [x - 120 - 11, y - 144 - 30]
b0 += b''.join(struct.pack('>h', v) for v in spots + [0] * 40)
assert len(b0) == 4154
write('b0', b0)


# ---- cmgRes: placeholder pictures and the splash tune ----
def png(w, h, color):
    row = b'\x00' + bytes([color >> 16, (color >> 8) & 0xFF, color & 0xFF]) * w
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


write('cmgRes/gameLogo.png', png(160, 80, 0xE5B73A))
write('cmgRes/soundAsk.png', png(240, 24, 0x8A5A1C))
write('cmgRes/splashImage0.png', png(240, 320, 0xFDFDD2))
for n, color in enumerate((0xF0A0C0, 0xE5B73A, 0xC02020, 0x8A5A1C)):
    write('cmgRes/splashImage%d.png' % (n + 1), png(120, 60 + 10 * n, color))
write('cmgRes/last.png', png(240, 320, 0x3C2A4E))

events = b''
for note in (60, 64, 67, 72):
    events += bytes([0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x40])
events += b'\x00\xff\x2f\x00'
write('cmgRes/sound.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
      b'MTrk' + struct.pack('>I', len(events)) + events)
