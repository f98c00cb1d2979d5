#!/usr/bin/env python3
"""Writes the program's data files into src/main/resources, in the layouts their readers expect.

All of it is placeholder data: art is blank, sound is silent, each text names its table and index.
Run from the project's root:  python3 tools/gen_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v):
    return struct.pack('<B', v & 0xFF)


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def s16(v):
    return struct.pack('<h', v)


def s32(v):
    return struct.pack('<i', v)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(width, height, rgb=(0, 0, 0)):
    """A plain PNG of one colour (placeholder art)."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b'\x00' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def archive(entries):
    """The game's archive (GameCanvas setArchiveName/readOffsetTable): one chunk, every entry stored (flag 0)."""
    header = 6 + 4 * (len(entries) + 1)
    body = b''
    offsets = [header]
    for e in entries:
        body += (b'\x00' + e) if e else b''
        offsets.append(header + len(body))
    return u16(len(entries)) + u16(1) + u16(0) + b''.join(s32(o) for o in offsets) + body


# ---- SMS wrapper data (SmsWrapperCanvas) ----

# The wrapper's texts (loadSmsText): index -> placeholder. Each names its index and keeps the tokens the
# code replaces; 5-30 label the menu items 0-25.
WRAPPER_TEXTS = {
    0: 'T0 OK', 1: 'T1 NEXT', 2: 'T2 OK', 3: 'T3 BACK', 4: 'T4 EXIT',
    5: 'T5 MENU', 6: 'T6 BUY', 7: 'T7 BUY $', 8: 'T8 BUY', 9: 'T9 BUY', 10: 'T10 BUY', 11: 'T11 PLAY',
    12: 'T12 HELP', 13: 'T13 CODE', 14: 'T14 TEXT', 15: 'T15 DETAILS', 16: 'T16 CONFIRM', 17: 'T17 LEGAL',
    18: 'T18 (PRICE)', 19: 'T19 CLUB', 20: 'T20 JOIN', 21: 'T21 JOIN', 22: 'T22 LINK', 23: 'T23 EXIT',
    24: 'T24 PLAY', 25: 'T25 RETRY', 26: 'T26 CODE', 27: 'T27 VERIFY', 28: 'T28 BUY', 29: 'T29 CHANGE',
    30: 'T30 OTHER', 31: 'T31 OTHER', 32: 'T32 CHANGE',
    33: 'T33 (TIME)', 34: 'T34 (TRIALS)', 36: 'T36 (PRICE)[ (TAXES)]', 39: 'T39 (PRICE) (TAXES)',
    41: 'T41 $1 $2 $3 $4', 44: 'T44 (PROMO)', 45: 'T45(SPACE)', 47: 'EMPTY',
    55: '\n'.join('T55 %d' % i for i in range(1, 21)), 56: 'T56 $', 63: 'T63 ([PRICE])', 68: 'T68 (CODE)',
}


def wrapper_text_block(texts):
    """One language of /smsWrapperTexts: u16 size, u16 text size, texts, u16 (unread), u16 count, ends."""
    raw = b''
    ends = []
    for t in texts:
        raw += t.encode('utf-8')
        ends.append(len(raw))
    body = u16(len(raw)) + raw + u16(2 + 2 * (len(ends) - 1)) + u16(len(ends)) + b''.join(u16(e) for e in ends[:-1])
    return u16(len(body)) + body


def profile(fields):
    return ''.join(f + ';' for f in fields) + '\n'


def wrapper_data():
    languages = [('EN', 'EN'), ('FR', 'FR')]
    # /profiles: SMS, WAP and SMS-with-paged-terms carriers in Utopia, a GLClub carrier in Arcadia.
    # Fields: id, name, country, carrier, price, keep tax, SMS/WAP, bill type, $2, $3, currency,
    # SMS prefix, server number, type, texts ("[XX]t0||t1||..." per language).
    lines = '^'.join('P3 T0 %d' % i for i in range(1, 21))
    profiles = [
        ['1', 'Farm', 'Utopia(991:UT)', 'CarrierA(01)', '1.00(R)', '1', 'SMS', 'MT', 'V8', 'V9', 'EUR', 'FARM',
         '1234', '0', '[EN]||||||||||P1 T5[FR]||||||||||P1 T5'],
        ['2', 'Farm', 'Utopia(991:UT)', 'CarrierB(02)', '1.00(R)', '1', 'WAP', 'MT', 'V8', 'V9', 'EUR', 'FARM',
         '1234', '0', '[EN]P2 T0[FR]P2 T0'],
        ['3', 'Farm', 'Utopia(991:UT)', 'CarrierC(03)', '2.00(R)', '0', 'SMS', 'MO', 'V8', 'V9', 'EUR', 'FARM',
         '1234', '0', '[EN]%s||P3 T1[FR]%s||P3 T1' % (lines, lines)],
        ['4', 'Farm GLClub', 'Arcadia(992:AC)', 'ClubTel(04)(terms)', '3.00(L)', '0', 'SMS', 'MT', 'V8', 'V9', 'EUR',
         'FARM', '1234', '3', '[EN]P4 T0||P4 T1||P4 T2||P4 T3||P4 T4||P4 T5[FR]P4 T0||P4 T1||P4 T2||P4 T3||P4 T4||P4 T5'],
    ]
    write('/profiles', ''.join(profile(p) for p in profiles).encode('utf-8'))
    # /smsWrapperInfo: profile lines, languages, profileMode 0, no per-language text files, language names.
    write('/smsWrapperInfo', u16(len(profiles)) + u16(len(languages)) + u16(0) + u8(0)
          + b''.join(u16(len(n.encode('utf-8'))) + n.encode('utf-8') for c, n in languages))
    write('/smsWrapperLanguages', ''.join(c + ';' for c, n in languages).encode('utf-8'))
    texts = [WRAPPER_TEXTS.get(i, 'T%d' % i) for i in range(71)]
    write('/smsWrapperTexts', b''.join(wrapper_text_block(texts) for c in languages))
    # Bitmap font: codes 0-255 in a 16x16 grid of 8x12 cells, and the keypad's arrow (8592) in the cell of
    # 127; the space has no cell, so it draws nothing.
    desc = u16(8592)
    for c in list(range(256)) + [8592]:
        cell = 127 if c == 8592 else c
        desc += u16(c) + u16(cell % 16 * 8) + u16(200 if c == 32 else cell // 16 * 12) + u8(8) + u8(12)
    write('/smsWrapperDesc.bin', desc)
    write('/smsWrapperFonts.png', png(128, 192, (255, 255, 255)))
    write('/smsWrapperFontsRed.png', png(128, 192, (255, 0, 0)))
    images = {
        'smsSplash': (160, 80), 'smsWrapperLogo': (160, 60), 'OperatorLogo': (120, 20), 'promo': (16, 16),
        'smsArrow_up': (16, 8), 'smsArrow_down': (16, 8), 'smsWrapperBackground': (320, 240),
        'GLClubLogo': (100, 30), '4_GLClubLogo': (100, 30), 'bullet': (8, 8),
    }
    for part in ('LEFT', 'RIGHT', 'CENTER'):
        for red in ('', '_red'):
            images['sms' + part + red] = (8, 20)
            images['smsSELECTED_' + part + red] = (8, 20)
    for key in ('BACK', 'TICK', 'CROSS', 'NEXT'):
        images['SK_' + key] = (40, 16)
        images['SK_' + key + '_SELECTED'] = (40, 16)
    for name, (w, h) in images.items():
        write('/' + name + '.png', png(w, h, (96, 96, 96)))
    legal = '^'.join('G4 LEGAL %d' % i for i in range(1, 21))
    write('/4_GLClubText', ('<glclub_buy_screen>G4 BUY (SERVER_NUMBER)</glclub_buy_screen><glclub_legal>%s'
                            '</glclub_legal><glclub_more_legal>G4 MORE LEGAL</glclub_more_legal>' % legal).encode())


# ---- game data (GameCanvas, Unit) ----

def sounds_data():
    """/4: sound slots 0..30 (SoundManager.load(path, id)): the archive layout, entry id = sound id,
    each entry a WAV file (the type SoundManager plays); placeholders are 50 ms of silence."""
    samples = b'\x00\x00' * 400  # 8000 Hz, 16-bit mono
    wav = (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
           + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 16000, 2, 16) + b'data' + struct.pack('<I', len(samples)) + samples)
    write('/4', archive([wav] * 31))


GREY = (0, 0xFF808080)  # a palette: index 0 is transparent, index 1 the placeholder colour


def sprite_data(frames, anims=(), palettes=(GREY,)):
    """A sprite in Sprite.load's layout (see Sprite.java): one plain rectangle of colour 1 per frame.

    frames: (w, h) or (w, h, x, y) per frame, x and y being the rectangle's corner from the anchor;
    anims: per animation a list of frame ids or (frame, delay) pairs, delay in 50 ms ticks (default 2);
    palettes: lists of ARGB colours, all of one length.
    """
    out = u8(len(palettes)) + u8(len(palettes[0]))
    for p in palettes:
        out += b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in p)
    out += u16(len(frames)) + b''.join(u16(f[0]) + u16(f[1]) + u8(1) for f in frames)
    out += u16(len(frames))
    for m, f in enumerate(frames):
        x, y = (f[2], f[3]) if len(f) > 2 else (0, 0)
        out += u8(1) + u8(m) + s16(x) + s16(y) + u8(0)
    out += u16(len(anims))
    for a in anims:
        out += u8(len(a))
        for e in a:
            frame, delay = e if isinstance(e, tuple) else (e, 2)
            out += u8(frame) + u8(delay) + s16(0) + s16(0) + u8(0)
    return out


def font_data(chars, width=7, height=12, palettes=((0, 0xFFFFFFFF),)):
    """A font with one glyph per character of chars, each width x height; its glyphs are drawn as the
    system font's characters in colour 1 of the current palette (Sprite.drawString).

    Returns the sprite bytes (the /3 sprite entry, or the whole /bmf_SML file) and the character
    mapping for setMapping: mapping[code] = glyph, -1 for none (the /3 short[] object).
    """
    mapping = [-1] * (max(ord(c) for c in chars) + 1)
    for i, c in enumerate(chars):
        mapping[ord(c)] = i
    return sprite_data([(width, height)] * len(chars), palettes=palettes), mapping


def obj_ints(values):
    """A typed object (GameCanvas readObject): int[] of s32 values (header type 2, depth 2)."""
    values = list(values)
    return u8(0x22) + u8(len(values)) + b''.join(s32(v) for v in values)


def obj_shorts(values):
    """short[] of s16 values (type 1, depth 1; bit 3 picks a u16 count past 255)."""
    values = list(values)
    count = u8(0x11) + u8(len(values)) if len(values) < 256 else u8(0x19) + u16(len(values))
    return count + b''.join(s16(v) for v in values)


def obj_table(rows):
    """short[][] (type 2, depth 5), as the main menu casts the /18 entries."""
    return u8(0x25) + u8(len(rows)) + b''.join(obj_shorts(r) for r in rows)


def string_table(slot, strings):
    """One string table (loadStringTable): u8 slot, s32 n, n s32 end offsets, UTF-8 bytes."""
    data = b''
    ends = []
    for t in strings:
        data += t.encode('utf-8')
        ends.append(len(data))
    return u8(slot) + s32(len(strings)) + b''.join(s32(e) for e in ends) + data


# Text tables 0..4 (getText(index, table)), sized past the highest index the code asks for
# (0: 100, 1: 91 via 1039+crop / 1060+row / 1068+row / 1073+row, 2: 253, 3: 21, 4: 307).
TEXT_SIZES = (128, 128, 256, 32, 320)
# Texts whose markers the code fills in: formatInt/formatString put a value at "YYY" (about text
# 0:46, level-up 2:27, unit info 2:28 with formatAt's "XXX", version 2:29, range 2:91).
TEXT_TOKENS = {(0, 46): ' YYY', (2, 27): ' YYY', (2, 28): ' YYY XXX', (2, 29): ' YYY', (2, 91): ' YYY'}
# Table 4 texts where "@" becomes the hero's name: the objectives' scripted texts (loadMessages,
# startUnitTurn -> processMessage) and the hint bodies (showHint -> queueMessage type 7).
HERO_TEXTS = (4126, 4127, 4128, 4137, 4138, 4139, 4143, 4147, 4151, 4160, 4162, 4166, 4168, 4169, 4170, 4173,
              4177, 4179, 4180, 4183, 4186, 4188, 4189, 4192, 4195, 4199, 4204, 4208, 4216, 4218, 4219, 4222,
              4226, 4228, 4229, 4230, 4235, 4237, 4238, 4241, 4244, 4251, 4253, 4254, 4255, 4262, 4265, 4273,
              4278, 4280, 4281, 4284, 4288, 4293, 4301, 4307, 4315, 4323, 4325, 4326, 4329, 4332, 4338, 4341,
              4347, 4358, 4360, 4361, 4364, 4367, 4375, 4383)


def text(table, index):
    t = 'T%d.%d' % (table, index) + TEXT_TOKENS.get((table, index), '')
    return t + ' @' if (table << 10 | index) in HERO_TEXTS else t


def layout_block(rows, box=False):
    """One /2 block: rows of v0..v3, n, then n values (s16), each row becoming short[5 + n]. The
    placeholder rows have 23 values: [0] type 0 (no animation), [2]/[3] x/y in two columns down the
    screen (x 80 and 240, as texts are centred there), [5] 8 (sprite 8, which stays loaded, or an 8 px
    text width), [6] frame 0, [7] -1 (plain frame, default font), [12] -1 (font keeps its interval),
    [17] -1 (the caller's text). A message box's frame (row 0 of blocks 7 and 20) is type 1: its open
    and close count in [22] (openMessage, hideDialog, animateWidgets)."""
    out = b''
    for r in range(rows):
        v = [0] * 23
        v[0] = 1 if box and r == 0 else 0
        v[2], v[3] = 80 + 160 * (r // 14 % 2), 8 + 16 * (r % 14)
        v[4], v[5], v[7], v[12], v[17] = 18, 8, -1, -1, -1
        out += b''.join(s16(x) for x in v)
    return out


# Map geometry the level records are placed in: mapScale 12 (mapSize 48 cells, as setupLevel),
# tiles 64x32 px, so a cell's half sizes are 8 and 4 and the map's left corner is (80, 80 + 6*32).
HALF_W, HALF_H, ORIGIN_X, ORIGIN_Y = 8, 4, 80, 272


def level_record(kind, type_id, x, y, size, size_class=1, sprite=0, v16=0, v24=0):
    """A /17 level record (loadLevel, Unit.createFromData): u8 length, then 26 s16 values:
    [2]/[3] the pixel point of the footprint (centre for size class 1, else the origin cell),
    [4] sprite, [6] kind, [7] type, [13]/[14] footprint in cells, [15] size class, [16] and [24]
    by kind (kind 2: [16] 0 holds the unit in place, [24] its mode, -1 one that can be sold); the
    rest 0."""
    v = [0] * 26
    v[16], v[24] = v16, v24
    v[2] = ORIGIN_X + (x + y + (size if size_class == 1 else 0)) * HALF_W
    v[3] = ORIGIN_Y + (y - x) * HALF_H
    v[4], v[6], v[7], v[13], v[14], v[15] = sprite, kind, type_id, size, size, size_class
    return u8(len(v)) + b''.join(s16(n) for n in v)


def field_record(x, y, crop, progress):
    """A field (kind 3, type 5) of 4x4 cells: kind 3 keeps its footprint in [12]/[13] and size class
    in [14]; [8] the crop growing on it, [9] its progress (4: ripe, loadLevel), [15] 1 (its timers
    run)."""
    v = [0] * 26
    v[2] = ORIGIN_X + (x + y + 4) * HALF_W
    v[3] = ORIGIN_Y + (y - x) * HALF_H
    v[6], v[7], v[8], v[9], v[12], v[13], v[14], v[15] = 3, 5, crop, progress, 4, 4, 1, 1
    return u8(len(v)) + b''.join(s16(n) for n in v)


def area_records(area):
    """Area 1: the player (unit 0), the store (3) and the market (7), the signs 33-36 to the other
    areas, two fields of ripe crop 0 and a farmhand (kind 2, type 12), which the tutorial's steps
    harvest, plough, order about and sell. Areas 2-5: unit 0 moved to its start,
    the area's leader (30/37/38 in 2-4), sign 60 home."""
    recs = [level_record(4, 0, 24, 24, 1, 2)]
    if area == 1:
        recs += [level_record(1, 3, 8, 8, 4), level_record(1, 7, 8, 16, 4)]
        recs += [field_record(16, 28, 0, 4), field_record(16, 34, 0, 4)]
        recs.append(level_record(2, 12, 30, 20, 1, 2, v16=1, v24=-1))
        recs += [level_record(9, 33 + i, 40, 8 + 8 * i, 2) for i in range(4)]
    else:
        if area < 5:
            recs.append(level_record(4, (30, 37, 38)[area - 2], 16, 16, 2))
        recs.append(level_record(9, 60, 40, 40, 2))
    return b''.join(recs)


def objective(row):
    """One statTable row (36 objectives, state in buildingType: 1 waiting, 2 started, 4 counting,
    5/6 done, texts, 8 finished). Columns read (-1 = off):
    1 wait minutes, 2 bonus needed, 3 objective that must be finished first, 4/5/6 kind/type/count
    of units needed, 7 hint at start, 9 texts at start (10: via state 3), 12-14, 15-17, 18-20 up to
    three rewards (slot kind, type or crop, count), 21 area (1-5), 22 area entry, 23 panel layout
    (1: one counter line), 24-27 counter 1 (event, unit kind or 5 = crop by stage, type or crop,
    count needed; never 0, the panel divides by it), 28-31, 32-35, 36-39 counters 2-4,
    40 turn delay, 41 minutes shown as earnings, 42 log, 43/44 reward shown, 47/50 progress values,
    51 texts on completion, 52 quit prompt, 54 row shown instead, 55 default unit, 56 leader type,
    57-60 flags, 61 mode (2 final area, 4 sign rows, 7 group), 62 camera after texts, 63 low timer.
    Plain rows: each starts once the previous one it can follow is finished, counts one event the
    code raises for that row, gives one planting of crop 0 when it starts and, where
    startUnitTurn has texts for the row, plays them when it is done."""
    r = [-1] * 64
    r[0] = row
    prev = row - 1
    while prev in NEVER_COUNTED:
        prev -= 1
    r[3] = prev if prev >= 1 else -1
    r[21], r[22], r[23] = 1, 0, 1
    event, kind, type_id = COUNTED.get(row, (-1, -1, -1))
    r[24:28] = [event, kind, type_id, 1]
    r[31] = r[35] = r[39] = 1
    r[12:15] = [5, 0, 1]
    r[47] = r[50] = 0
    r[51] = 0 if row in TEXTS_ON_COMPLETION else -1
    r[61], r[63] = 0, 0
    return r


# Event counted per objective row, as (event, unit kind, type) of the onEvent calls made for that
# row: 1 plough a field, 2 plant, 3 harvest (a field is kind 3, type 5), 4 a kind-2 unit's order 4,
# 6 and 8 an animal's orders (kind 6, type 15 the first animal), 11 merging animals.
COUNTED = dict([(r, (3, 3, 5)) for r in (0, 3, 4, 6, 8, 10, 12, 15, 19, 20, 22, 23, 24, 25, 26, 27, 30,
                                           33, 34)]
               + [(r, (1, 3, 5)) for r in (1, 17)] + [(r, (2, 3, 5)) for r in (2, 18)]
               + [(r, (11, 6, 15)) for r in (5, 13, 28)] + [(r, (8, 6, 15)) for r in (11, 14)]
               + [(29, (6, 6, 15))] + [(r, (4, 2, 12)) for r in (9, 31, 35)])
# Rows onEvent is never called for, or that activateUnit never completes: no later row waits on them.
NEVER_COUNTED = (7, 16, 21, 32)
# Rows startUnitTurn gives texts of their own (the others keep the previous queue, which may be none).
TEXTS_ON_COMPLETION = (2, 5, 6, 7, 8, 9, 11, 13, 15, 16, 17, 18, 21, 27, 28, 32)


def game_tables():
    """/18: the short[][] tables the main menu loads (entries 0-9)."""
    # 0 unitCosts: kind-2 units of shop tab 1, row = findUnitRow(type) (name 1:1060+row).
    #   0 type, 1 level it unlocks at, 2 price, 3 price of order 4, 4 count per level (getCount),
    #   5 first work stage minutes, 6 experience for buying, 7 work stage minutes, 8 unlock value
    #   of the special level (armorTable[0][0]).
    unit_costs = [[12, 1, 50, 5, 1, 1, 5, 1, 0], [4, 2, 80, 5, 1, 1, 5, 1, 0]]
    # 1 buildingTemplates: kind-1 buildings, row = findSkillRow(type) (name 1:1073+row, so 3 and 7
    #   are rows 2 and 3). 0 type, 1 level, 2 price, 3 sale price, 4 experience, 5 value of each
    #   stored item, 6 production minutes, 7 capacity, 9 unlock value of the special level.
    buildings = [[t, 1, 100, 50, 5, 5, 1, 3, 0, 0] for t in (41, 43, 3, 7, 44, 47)]
    # 2 unitStats: crops, row = crop id 0-20 (shop tab 0; name 1:1039+crop). 0 level, 1 seed
    #   price, 2 seconds per growth step (4 steps to ripe; a field's timers run at 4/3 of real
    #   time, Unit.updateProgress, so crop 0 is ripe in about 3 s, the others in 15), 3 harvest
    #   gold, 4 harvest experience, 5 seconds per decay step, 6 crop id.
    crops = [[1 + c // 3, 5, 1 if c == 0 else 5, 20, 5, 30, c] for c in range(21)]
    # 3 tileMap: animals (kind 6, shop tab 2), row = findEffectRow(type) (name 1:1068+row).
    #   0 type, 1 level, 2 price, 3 sale price, 4 experience for buying, 5 gold per collection,
    #   6 collections until done, 7-11 timers in minutes (max, pauses, wait, wait length, pause),
    #   12 unlock value of the special level.
    #   The level-2 animal costs more than a new farm has (a purchase refused for want of gold).
    animals = [[t, 1 + i, 1000 if t == 16 else 100, 50, 5, 10, 3, 1, 1, 1, 1, 1, 0]
               for i, t in enumerate((15, 16, 20, 25, 19))]
    # 4 statTable: the 36 objectives (see objective()).
    objectives = [objective(r) for r in range(36)]
    # 6 armorTable row 0: 0 special level (rows at it unlock by story, not level: none here),
    #   1 hidden level (never listed: none), 2 minutes between idle tips, 3 seconds a tip shows.
    special = [[99, 98, 1, 5]]
    # 5 achievementGoals: the 29 achievements' goals, columns 0-2 ascending, 3 = 1 for a single
    #   goal. Counter 14 (the player level) starts at 1.
    # 7 counterLimits: the same rows (its one reader, turnLimitFor, takes row 0 column 0).
    goals = [[2, 3, 4, 0] if a == 14 else [1, 2, 3, 0] for a in range(29)]
    # 8 levelTable: column 0 = experience from level row+1 to the next (30 levels).
    levels = [[10 * (lv + 1)] for lv in range(30)]
    # 9 costTable: rows 0-8, column 1 = seconds (base time and periods of the timed objectives).
    times = [[r, 5] for r in range(9)]
    return [unit_costs, buildings, crops, animals, objectives, goals, special, goals, levels, times]


def placeholder_sprite(colour=GREY[1], corner=(-8, -8)):
    """A blank sprite for every id the code draws: 48 frames of 16x16 (the highest frame drawn is
    40, sprite 41), 32 animations of one entry (animation a shows frame a), 8 palettes (the code
    sets up to 3 and halves the count for its alternative palettes). The frames are centred on the
    point they are drawn at, where a unit stands, so that a unit's touch box (its frame, Unit
    canAttackTarget) holds its position; a tileset's start there (corner (0, 0))."""
    return sprite_data([(16, 16) + corner] * 48, [[a] for a in range(32)], ((0, colour),) * 8)


def game_data():
    """The game's files (GameCanvas, Unit): every archive entry a job opens, stored (flag 0)."""
    sounds_data()
    sprite = placeholder_sprite()
    # /3: the text font (entry 0, printable ASCII; styles 0-4 are palettes) and its character
    # mapping (object 1, short[] by character code); /bmf_SML: the HUD font, a font sprite file.
    font, mapping = font_data(''.join(chr(c) for c in range(32, 127)), palettes=((0, 0xFFFFFFFF),) * 8)
    write('/3', archive([font, obj_shorts(mapping)]))
    write('/bmf_SML', font)
    # /5: the sprites by id (0-132); /6-/10: the cursor sprite per language; /16: sprite 132's
    # other data (setData/setState).
    write('/5', archive([sprite] * 133))
    for n in range(6, 11):
        write('/%d' % n, archive([sprite]))
    write('/16', archive([sprite]))
    # /17: 0 the ground tiles (one byte a cell, tile i = tileset frame i), 1 columns and rows,
    # 2 the cells' mirror flags, 3-7 the level records of areas 1-5 (loadLevel), 8-10 empty,
    # 11 the tileset sprite (green, so that the grey units show on it). 16 px tiles covering the
    # world of setupLevel: 160 + 12 * 64 by 160 + 12 * 32 px.
    cols, rows = 58, 34
    write('/17', archive([bytes(cols * rows), bytes([cols, rows]), bytes(cols * rows)]
                         + [area_records(a) for a in range(1, 6)] + [b''] * 3
                         + [placeholder_sprite(0xFF306030, (0, 0))]))
    # /19: 0 the logo sprite, the logo's and main menu's full-screen background (drawn at (100, 100)),
    # 1 the picture beside the main menu's label 33, 2-11 the full-screen banners (the language picks
    # 3, 4 or 8-11).
    logo = sprite_data([(320, 240, -100, -100)], palettes=((0, 0xFF204060),))
    write('/19', archive([logo, png(16, 16)] + [png(320, 240)] * 10))
    # /0 (loadResources): u8 count, then u8 length + bytes each; nothing reads the entries.
    write('/0', u8(0))
    # /1: spriteIndexA/B, int[] objects nothing reads after loading: sprite id -> entry, and 0s.
    write('/1', archive([obj_ints(range(133)), obj_ints([0] * 133)]))
    # /2: 22 layout blocks of 48 placeholder rows (the highest row read is 47).
    write('/2', archive([layout_block(48, b in (7, 20)) for b in range(22)]))
    # /18: the game's tables.
    write('/18', archive([obj_table(t) for t in game_tables()]))
    # /20../28: the text tables per language (getLevelSuffix), entry k = table k (slot byte k).
    texts = archive([string_table(t, [text(t, i) for i in range(n)]) for t, n in enumerate(TEXT_SIZES)])
    for n in range(20, 29):
        write('/%d' % n, texts)


if __name__ == '__main__':
    wrapper_data()
    game_data()
