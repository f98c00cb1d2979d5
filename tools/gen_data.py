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

def wrapper_data():
    pass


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

def game_data():
    pass


if __name__ == '__main__':
    wrapper_data()
    game_data()
