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

def game_data():
    pass


if __name__ == '__main__':
    wrapper_data()
    game_data()
