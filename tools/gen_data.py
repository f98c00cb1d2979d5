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


def game_data():
    pass


if __name__ == '__main__':
    wrapper_data()
    game_data()
