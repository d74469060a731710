#!/usr/bin/env python3
# Run from the project root after editing tools/res.txt or tools/levels.txt; the outputs are committed.
# Usage: python3 tools/mkres.py   (writes everything into src/main/resources/)
#
# mkres.py - builds all binary resources of the game as blank placeholders:
#   res.dat                       text table (writeUTF records "key: value") from tools/res.txt
#                                 plus tools/levels.txt when present
#   hdr.png sf.png shd.png tile1.png   solid-colour PNG images
#   <name>.wav                    silent sounds (mono, 8 kHz, 8-bit, 0.1 s)
#   anims.dat anims.pal anims.spr sprite bank in the format SpriteAnimator.load reads
# All art is plain single-colour rectangles. Standard library only.
import os, re, struct, zlib

OUT = os.path.join('src', 'main', 'resources')
PAL_COUNT = 10


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    # PNG chunk: u4 length, type, data, u4 CRC32 over type+data
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def ihdr_data(w, h, ctype):
    return struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0)


def png_rgb(w, h, pixel):
    # pixel(x, y) -> (r, g, b); 8-bit truecolour, filter 0 on every row
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr_data(w, h, 2))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- res.dat
def read_entries(path):
    out = []
    for line in open(path, encoding='utf-8').read().splitlines():
        if not line.strip() or line.startswith('#'):
            continue
        key, sep, val = line.partition(': ')
        if not sep:                      # "key:" with nothing after it
            key, val = line.rstrip().rstrip(':'), ''
        out.append(key.strip() + ': ' + val.replace('\\n', '\n'))
    return out


def utf_record(text):
    # Java DataOutputStream.writeUTF: u2 length + modified UTF-8
    b = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            for u in ([c] if c < 0x10000 else [0xD7C0 + (c >> 10), 0xDC00 | c & 0x3FF]):
                b += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    return struct.pack('>H', len(b)) + bytes(b)


def make_res_dat():
    entries = read_entries(os.path.join('tools', 'res.txt'))
    if os.path.exists(os.path.join('tools', 'levels.txt')):
        entries += read_entries(os.path.join('tools', 'levels.txt'))
    # one entry with an empty value, its key taken from a byte array in GameMidlet.java
    src = open(os.path.join('src', 'main', 'java', 'GameMidlet.java'), encoding='utf-8').read()
    nums = re.search(r'rndBaseKey =\s*\{([^}]*)\}', src).group(1)
    entries.append(bytes(int(n) for n in re.findall(r'-?\d+', nums)).decode() + ': ')
    put('res.dat', b''.join(utf_record(e) for e in entries))
    return len(entries)


# ---------------------------------------------------------------- images and sounds
def make_images():
    put('hdr.png', png_rgb(240, 32, lambda x, y: (0x10, 0x18, 0x60)))
    put('sf.png', png_rgb(80, 12, lambda x, y: (60 + 20 * (x // 8),) * 3))   # 10 grey cells
    put('shd.png', png_rgb(8, 8, lambda x, y: (0x30, 0x30, 0x30)))
    put('tile1.png', png_rgb(64, 64, lambda x, y: (0x32, 0x68, 0x24)))


SOUNDS = ['intro', 'gamover', 'levend', 'reload', 'perk', 'npc1', 'bonus', 'npc2', 'boom',
          'bullet', 'ehit', 'ghit', 'ion', 'npcdead', 'plasma', 'rocket']


def make_sounds():
    data = b'\x80' * 800                 # 0.1 s at 8000 Hz, unsigned 8-bit silence
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    wav = (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
           + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)
    for s in SOUNDS:
        put(s + '.wav', wav)


# ---------------------------------------------------------------- sprite bank
sprites = []                             # (w, h, (r, g, b)); colour index in the PLTE = sprite index


def spr(w, h, rgb):
    sprites.append((w, h, rgb))
    return len(sprites) - 1


def hue(i, n):
    # i-th of n fairly distinct colours around a simple colour wheel
    t = 6.0 * i / n
    k, f = int(t) % 6, t - int(t)
    r, g, b = [(1, f, 0), (1 - f, 1, 0), (0, 1, f), (0, 1 - f, 1), (f, 0, 1), (1, 0, 1 - f)][k]
    return tuple(int(40 + 200 * v) for v in (r, g, b))


def build_anims():
    A = {}                                   # anim index -> list of (delay, sprite)

    def anim(i, sps, delay=1):
        A[i] = [(delay, s) for s in sps]

    generic = spr(8, 8, (128, 128, 128))
    small10, small6 = spr(10, 10, (120, 20, 20)), spr(6, 6, (80, 10, 10))
    for t in range(10):                      # enemies: 12t+0..3 death, 12t+4..11 walk
        body = spr(14, 14, hue(t, 10))
        for d in range(4):
            anim(12 * t + d, [body, small10, small6], 3)
        for d in range(8):
            anim(12 * t + 4 + d, [body, body], 3)
    anim(120, [spr(16, 8, (255, 255, 0)), spr(16, 8, (255, 200, 0))], 2)
    splat = spr(14, 14, (150, 0, 0))
    anim(121, [splat, splat], 2)
    appear = spr(16, 16, (200, 200, 255))
    anim(122, [appear] * 3, 2)
    anim(123, [spr(14, 22, (40, 40, 70))])
    anim(124, [spr(12, 12, hue(i, 5)) for i in range(5)])
    bullet = spr(4, 4, (255, 255, 160))
    for i in list(range(125, 134)) + [148, 160] + list(range(162, 170)):
        anim(i, [bullet])
    anim(170, [spr(2, 2, (255, 160, 60))])
    boom = spr(12, 12, (255, 120, 0))
    anim(161, [boom, boom], 2)
    burst = spr(24, 24, (255, 80, 0))
    anim(134, [burst, burst], 2)
    marker = spr(8, 8, (0, 255, 255))
    for i in range(135, 139):
        anim(i, [marker])
    items = [spr(16, 16, hue(i, 22)) for i in range(22)]
    anim(145, items + [spr(32, 32, (220, 220, 220))] * 2)
    anim(146, [spr(130, 36, (30, 30, 50))])
    anim(147, [spr(110, 36, (50, 30, 30))])
    anim(150, [spr(20, 20, tuple(v // 2 for v in hue(i, 10))) for i in range(10)])
    spawn = spr(16, 16, (255, 255, 255))
    anim(151, [spawn] * 3, 3)
    for base, rgb in ((152, (160, 0, 160)), (155, (0, 160, 160))):   # generators
        gen = spr(20, 20, rgb)
        anim(base, [gen] * 3, 3)             # appear
        anim(base + 1, [gen, small10, small6], 3)   # death
        anim(base + 2, [gen, gen], 4)        # idle
    ui = [(16, 12), (6, 6), (6, 6), (12, 12), (12, 12), (4, 14), (4, 14), (8, 8), (12, 12),
          (5, 5), (5, 5)]
    anim(158, [spr(w, h, (60 + 16 * i, 90, 200 - 10 * i)) for i, (w, h) in enumerate(ui)])
    anim(159, [spr(4, 4, (255, 255, 255)), spr(10, 10, (255, 0, 255))])
    aura = spr(20, 20, (80, 160, 255))
    anim(171, [aura, aura], 2)
    for i, rgb in ((172, (255, 255, 120)), (173, (120, 255, 120))):
        fx = spr(16, 16, rgb)
        anim(i, [fx, fx], 2)
    player = spr(14, 14, (40, 90, 255))
    for d in range(8):
        anim(174 + d, [player, player], 3)
    tiny = spr(4, 4, (60, 0, 0))
    for d in range(4):
        anim(182 + d, [player, small10, small6, tiny], 3)
    for i in range(186):                     # everything else (139..144, 149): one 8x8 frame
        A.setdefault(i, [(1, generic)])
    return [A[i] for i in range(186)]


def make_sprite_bank():
    anims = build_anims()
    n = len(sprites)
    assert n < 128 and len(anims) == 186
    dat = struct.pack('>hhh', n * PAL_COUNT, n, PAL_COUNT)
    for s in range(n):                       # slot = sprite * paletteCount + palette
        dat += struct.pack('>b', PAL_COUNT) + struct.pack('>%dh' % PAL_COUNT,
                                                          *[s * PAL_COUNT + p for p in range(PAL_COUNT)])
    dat += struct.pack('>B', len(anims))
    for frames in anims:
        dat += struct.pack('>B', len(frames))
        for delay, s in frames:              # one part: angle, dx, dy, sprite, flip
            dat += struct.pack('>bB', delay, 1) + struct.pack('>bbbhb', 0, 0, 0, s, 0)
    put('anims.dat', dat)

    pal = b''                                # palette p: same colours, brightened by p*8
    for p in range(PAL_COUNT):
        rgb = b''.join(bytes(min(255, v + 8 * p) for v in c) for _, _, c in sprites)
        plte = chunk(b'PLTE', rgb)
        pal += struct.pack('>h', len(plte)) + plte
    put('anims.pal', pal)

    sprb = b''
    for s, (w, h, _) in enumerate(sprites):  # every pixel uses colour index s
        idat = chunk(b'IDAT', zlib.compress((b'\0' + bytes([s]) * w) * h, 9))
        crc = zlib.crc32(b'IHDR' + ihdr_data(w, h, 3))
        sprb += struct.pack('>hhhI', len(idat), w, h, crc) + idat
    put('anims.spr', sprb)
    return n, anims


# ---------------------------------------------------------------- self check
def check_png(png):
    # walk the chunks, verify every CRC and that IDAT inflates to the right size
    assert png[:8] == b'\x89PNG\r\n\x1a\n'
    pos, idat, w, h, ctype = 8, b'', 0, 0, 0
    while pos < len(png):
        ln, kind = struct.unpack('>I4s', png[pos:pos + 8])
        data = png[pos + 8:pos + 8 + ln]
        assert struct.unpack('>I', png[pos + 8 + ln:pos + 12 + ln])[0] == zlib.crc32(kind + data), kind
        if kind == b'IHDR':
            w, h, _, ctype = struct.unpack('>IIBB', data[:10])
        idat += data if kind == b'IDAT' else b''
        pos += 12 + ln
    assert kind == b'IEND' and len(zlib.decompress(idat)) == h * (1 + w * (3 if ctype == 2 else 1))


def verify():
    for name in ('hdr', 'sf', 'shd', 'tile1'):
        check_png(open(os.path.join(OUT, name + '.png'), 'rb').read())
    pal = open(os.path.join(OUT, 'anims.pal'), 'rb').read()
    pals, pos = [], 0
    for p in range(PAL_COUNT):
        ln = struct.unpack('>h', pal[pos:pos + 2])[0]
        pals.append(pal[pos + 2:pos + 2 + ln])
        pos += 2 + ln
    spr_ = open(os.path.join(OUT, 'anims.spr'), 'rb').read()
    pos = 0
    while pos < len(spr_):                   # rebuild each PNG as SpriteAnimator does
        ln, w, h, crc = struct.unpack('>hhhI', spr_[pos:pos + 10])
        head = b'IHDR' + ihdr_data(w, h, 3)
        for plte in pals:
            check_png(b'\x89PNG\r\n\x1a\n' + struct.pack('>I', 13) + head + struct.pack('>I', crc)
                      + plte + spr_[pos + 10:pos + 10 + ln] + chunk(b'IEND', b''))
        pos += 10 + ln


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    count = make_res_dat()
    make_images()
    make_sounds()
    n, anims = make_sprite_bank()
    verify()
    print('res.dat: %d entries; sprites: %d; anims: %d; all PNG checks passed' % (count, n, len(anims)))
