#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources from the readable definitions below.

Run from the project root: python3 tools/build_resources.py
Formats are the ones the loaders read (Game.load*, ScriptLoader.loadRank, MapRenderer.loadTiles,
SpriteRenderer.readData/loadPackedImages, PayPointScreen.loadConfig, SmsBilling). Art and music
are placeholders: flat boxes and one-note MIDI files.
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def s16(v):
    return struct.pack('>h', v)


def u16(v):
    return struct.pack('>H', v)


def utf(text):
    data = text.encode('utf-8')
    return s16(len(data)) + data


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images

def png(w, h, color):
    """A w x h box of one RGBA colour with a darker 1 px border; alpha 0 gives a blank image."""
    r, g, b, a = color
    edge = (r // 2, g // 2, b // 2, a)
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            row += bytes(edge if a and (x in (0, w - 1) or y in (0, h - 1)) else (r, g, b, a))
        rows += row

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def image_names():
    src = open(os.path.join(OUT, '..', 'java', 'SpriteRenderer.java'), encoding='utf-8').read()
    block = src[src.index('imageNames[] = {'):src.index('};', src.index('imageNames[] = {'))]
    return re.findall(r'"([^"]*)"', block)


# Placeholder size and colour by name; anything else is a blank 240 x 320 (covers every region drawn).
BOXES = [
    (r'^s0$', 16, 24, (220, 60, 60, 255)),
    (r'^s1$', 16, 24, (230, 120, 200, 255)),
    (r'^s2$', 16, 24, (160, 90, 220, 255)),
    (r'^s25$', 16, 24, (240, 200, 40, 255)),
    (r'^s\d+$', 16, 24, (150, 150, 150, 255)),
    (r'^r\d$', 32, 40, (60, 110, 230, 255)),
    (r'^f\d+$', 40, 40, (150, 60, 170, 255)),
    (r'^bomb1?$', 60, 41, (240, 140, 30, 255)),
    (r'^bbg\d$', 240, 320, (30, 70, 40, 255)),
    (r'^bt_menuword1$', 133, 23, (70, 90, 160, 255)),    # six 22 px commands
    (r'^bt_menuword2$', 133, 23, (240, 190, 40, 255)),   # the selected one
    (r'^faceSleep$', 64, 16, (0, 0, 0, 0)),
    (r'^eft_crow$', 48, 16, (40, 40, 40, 255)),
    (r'^cg$', 240, 320, (120, 40, 40, 255)),
    (r'^w_rain$', 24, 8, (180, 200, 255, 255)),
    (r'^mg_bg0$', 240, 320, (150, 130, 90, 255)),
    (r'^mg_items$', 144, 18, (250, 220, 60, 255)),
    (r'^mg_time$', 171, 22, (220, 60, 60, 255)),
    (r'^w_cloud$', 120, 60, (230, 230, 230, 160)),
    (r'^ui_word$', 58, 15, (0, 0, 0, 0)),
]


def build_images():
    for name in image_names():
        w, h, color = 240, 320, (0, 0, 0, 0)
        for pattern, bw, bh, bc in BOXES:
            if re.match(pattern, name):
                w, h, color = bw, bh, bc
                break
        write('images/%s.png' % name, png(w, h, color))


# ---------------------------------------------------------------- 'A' packages (map.dat, deck.dat, imgMapPackage.dat)

def package(entries):
    names = b''.join(bytes([len(n.encode())]) + n.encode() for n, _ in entries)
    table, offset = b'', 0
    for _, blob in entries:
        table += struct.pack('>ii', offset, offset + len(blob))
        offset += len(blob)
    return u16(0x41) + s16(len(entries)) + names + table + b''.join(b for _, b in entries)


TILES = [('t0', (90, 170, 80, 255), 0x8000),    # grass: walkable
         ('t1', (90, 90, 100, 255), 0x0000),    # wall: blocked
         ('t2', (170, 120, 60, 255), 0x8000)]   # road and exits: walkable


def map_layer(rows_text):
    """rows_text: one string per row, '.' grass, '#' wall, '=' road. Stored column-major."""
    rows, cols = len(rows_text), len(rows_text[0])
    code = {'.': 0, '#': 1, '=': 2}
    cells = bytes(code[rows_text[r][c]] for c in range(cols) for r in range(rows))
    tiles = b''.join(bytes([len(n)]) + n.encode() + u16(f) for n, _, f in TILES)
    return bytes([1, cols, rows, 16, 16]) + cells + s16(len(TILES)) + tiles


def room(cols, rows, walls=(), exits=()):
    grid = [['#' if r in (0, rows - 1) or c in (0, cols - 1) else '.' for c in range(cols)] for r in range(rows)]
    for c, r in walls:
        grid[r][c] = '#'
    for c, r in exits:
        grid[r][c] = '='
    return [''.join(row) for row in grid]


MAP0 = room(30, 30, walls=[(10, r) for r in range(5, 15)], exits=[(29, 15)])
MAP1 = room(20, 24, exits=[(0, 12)])


def deck_table(rows):
    return s16(len(rows)) + b''.join(bytes([len(r)]) + b''.join(s16(v) for v in r) for r in rows)


# ---------------------------------------------------------------- scripts (SPackage.dat)

class Rank:
    """One rank block: map header, actor rows, scripts and the three pools they index."""

    def __init__(self, rank_id):
        self.id, self.strings, self.ints, self.arrays = rank_id, [], [], []
        self.header, self.actors, self.scripts = [], [], []

    def S(self, text):
        if text not in self.strings:
            self.strings.append(text)
        return self.strings.index(text)

    def A(self, values):
        self.arrays.append(values)
        return len(self.arrays) - 1

    @staticmethod
    def I(v):
        return 0xA000 | v if v >= 0 else 0xC000 | -v

    def script(self, mode, slot, trigger, repeatable, commands):
        self.scripts.append(([self.I(mode), self.I(slot), self.S(trigger), 0xE000 if repeatable else 0], commands))

    def block(self):
        out = s16(len(self.header)) + b''.join(u16(v) for v in self.header)
        out += s16(len(self.actors)) + b''.join(s16(len(a)) + b''.join(u16(v) for v in a) for a in self.actors)
        out += s16(len(self.scripts))
        for head, cmds in self.scripts:
            out += s16(len(head)) + b''.join(u16(v) for v in head)
            out += s16(len(cmds)) + b''.join(s16(len(c)) + b''.join(u16(v) for v in c) for c in cmds)
        out += s16(len(self.strings)) + b''.join(utf(t) for t in self.strings)
        out += s16(len(self.ints)) + b''.join(struct.pack('>i', v) for v in self.ints)
        out += s16(len(self.arrays)) + b''.join(s16(len(a)) + b''.join(s16(v) for v in a) for a in self.arrays)
        return out


TRUE, FALSE, NULL = 0xE000, 0x0000, 0x1FFF


def actor(rank, visible, model, col, row, facing):
    """Actor row: name, visible, behavior 0, special off, shadow on, {model, x, y, 0, 0, dir}."""
    return [NULL, TRUE if visible else FALSE, rank.I(0), FALSE, TRUE,
            rank.A([model, 16 * col, 16 * row, 0, 0, facing])]


def area(col, row):
    return 't area,%d,%d,16,16' % (16 * col, 16 * (row + 1))


def rank0():
    k = Rank(0)
    I, S, A = k.I, k.S, k.A
    k.header = [I(1), S('\u5c0f\u9547'), S('m0'), NULL, I(1), I(0), NULL, NULL]
    k.actors = [actor(k, True, 0, 4, 6, 2),      # 0 蕾娜, the player
                actor(k, False, 1, 4, 6, 2),     # 1 凯莉, joins later
                actor(k, True, 3, 7, 4, 2)]      # 2 a villager
    k.script(0, -1, 't null', False, [[52, FALSE]])
    # The inn: rest the party, then the save prompt.
    k.script(1, -1, area(2, 2), False, [
        [4, I(0), I(0), S('\u65c5\u5e97'), S('\u4f11\u606f\u4e00\u4e0b\u5427\u3002')],
        [44],
        [45],
        [1, I(0)]])
    # Talking to the villager: a dialog, then a choice whose answer decides what follows.
    k.script(1, -1, 't sprite,2', False, [
        [4, I(3), I(0), S('\u6751\u6c11'), S('\u4f60\u597d\uff0c\u65c5\u884c\u8005\uff01\u9700\u8981\u4e00\u4e9b\u76d8\u7f20\u5417\uff1f')],
        [16, FALSE, S('\u6536\u4e0b\u76d8\u7f20\uff1f'), S('\u597d\u7684,\u4e0d\u7528\u4e86')],
        [255, S('choice=0')],
        [31, S('add'), I(100)],
        [4, I(3), I(0), S('\u6751\u6c11'), S('\u8def\u4e0a\u5c0f\u5fc3\u3002')],
        [237],
        [4, I(3), I(0), S('\u6751\u6c11'), S('\u90a3\u4e48\uff0c\u4e00\u8def\u987a\u98ce\u3002')],
        [254],
        [1, I(0)]])
    # A chest that gives once: items, equipment, cards, experience, 蕾娜's second skill (烈火斩)
    # and three talent points (event slot 1).
    k.script(1, 1, area(6, 10), False, [
        [4, I(0), I(0), S('\u857e\u5a1c'), S('\u53d1\u73b0\u4e86\u4e00\u4e2a\u5b9d\u7bb1\uff01')],
        [3, S('add'), I(0), I(3)],
        [26, S('add'), I(0), I(0)],
        [96, I(5)],
        [30, S('add'), I(0), I(50)],
        [25, S('true'), I(0), I(1)],
        [6, S('talentPoint'), S('talentPoint+3')],
        [4, I(0), I(0), S(''), S('\u857e\u5a1c\u5b66\u4f1a\u4e86\u70c8\u706b\u65a9\uff0c\u5f97\u5230\u5929\u8d4b\u70b93\u70b9')],
        [1, I(1)]])
    # 凯莉 joins the party (event slot 2).
    k.script(1, 2, area(4, 12), False, [
        [4, I(1), I(0), S('\u51ef\u8389'), S('\u6211\u4e5f\u4e00\u8d77\u53bb\u5427\uff01')],
        [19, A([0, 1])],
        [4, I(0), I(0), S(''), S('\u51ef\u8389\u52a0\u5165\u4e86\u961f\u4f0d')],
        [1, I(1)]])
    # A one-time cut-scene (event slot 4): letterbox bars, a crow flying past, then a picture.
    k.script(1, 4, area(8, 8), False, [
        [104, TRUE, I(40), I(-1)],
        [97, I(80), FALSE],
        [4, I(0), I(0), S('\u857e\u5a1c'), S('\u5929\u8fb9\u597d\u50cf\u6709\u4ec0\u4e48\u2026\u2026')],
        [104, FALSE, I(0), I(-1)],
        [36, I(1)],
        [9, I(40)],
        [93],
        [1, I(1)]])
    # The exit east leads to rank 1's west gate.
    k.script(1, -1, area(29, 15), False, [[2, I(1), I(16), I(16 * 13), I(1), TRUE], [1, I(0)]])
    return k


def rank1():
    k = Rank(1)
    I, S, A = k.I, k.S, k.A
    k.header = [I(1), S('\u68ee\u6797'), S('m1'), S('o1'), I(2), I(0), A([0, 1]),
                S('\u53f2\u83b1\u59c6,\u5de8\u8760')]
    k.actors = [actor(k, True, 0, 1, 12, 1), actor(k, False, 1, 1, 12, 1),
                actor(k, True, 4, 15, 4, 2),     # 2 the guard who starts the boss battle
                actor(k, True, 5, 5, 4, 2),      # 3 the bomb-field keeper
                actor(k, True, 6, 8, 20, 0),     # 4 the item shop
                actor(k, True, 7, 12, 20, 0)]    # 5 the equipment shop
    k.script(0, -1, 't null', False, [[52, TRUE], [70, I(1)]])    # no saving here; rain
    k.script(1, -1, area(0, 12), False, [[2, I(0), I(16 * 28), I(16 * 16), I(3), TRUE], [1, I(0)]])
    # A scripted battle that cannot be fled (event slot 3). The stage reloads after the battle,
    # so its result is read by the scripts below while event[7] marks the guard's battle.
    k.script(1, 3, 't sprite,2', False, [
        [4, I(4), I(0), S('\u5b88\u536b'), S('\u60f3\u8fc7\u53bb\uff0c\u5148\u6253\u8d25\u6211\uff01')],
        [6, S('event[7]'), S('1')],
        [20, I(2), I(100), I(1), S('\u5b88\u536b')],
        [21, TRUE, FALSE, NULL],
        [1, I(0)]])
    k.script(1, -1, 't expression,isWin&event[7]=1', False, [
        [6, S('event[7]'), S('0')],
        [6, S('event[3]'), S('1')],
        [4, I(4), I(0), S('\u5b88\u536b'), S('\u4f60\u8d62\u4e86\uff0c\u8fc7\u53bb\u5427\u3002')],
        [1, I(0)]])
    k.script(1, -1, 't expression,!isWin&event[7]=1', False, [
        [6, S('event[7]'), S('0')],
        [4, I(4), I(0), S('\u5b88\u536b'), S('\u518d\u6765\u5427\u3002')],
        [1, I(0)]])
    # The bomb field.
    k.script(1, -1, 't sprite,3', False, [
        [4, I(5), I(0), S('\u8001\u4eba'), S('\u6765\u73a9\u70b8\u5f39\u6e38\u620f\u5427\uff01')],
        [105], [1, I(0)]])
    k.script(1, -1, 't sprite,4', False, [[41, A([0, 1, 3])], [1, I(0)]])
    k.script(1, -1, 't sprite,5', False, [[40, A([0, 1, 2])], [1, I(0)]])
    # The stage gate: a paid unlock (pay point 0); while unpaid it offers the purchase.
    k.script(1, -1, area(10, 1), False, [
        [255, S('point[0]=1')],
        [4, I(0), I(0), S(''), S('\u524d\u65b9\u5173\u5361\u5c1a\u672a\u5f00\u542f')],
        [90, I(0)],
        [254],
        [1, I(0)]])
    return k


def spackage():
    ranks = [rank0(), rank1()]
    blocks = [r.block() for r in ranks]
    head = u16(ord('a')) + s16(len(ranks)) + b''.join(s16(r.id) + s16(len(b)) for r, b in zip(ranks, blocks))
    return head + b''.join(blocks)


# ---------------------------------------------------------------- tables

def equip_dat():
    # name, owner (0/1/2 one heroine, 3 anyone), level, attack, defense, speed, stats, price
    rows = [('\u94c1\u5251', 0, 1, 12, 0, 0, 'null', 100),
            ('\u76ae\u7532', 3, 1, 0, 8, 0, 'null', 80),
            ('\u7cbe\u94a2\u67aa', 1, 3, 20, 0, 1, '9,5', 300),
            ('\u6728\u6756', 2, 1, 8, 0, 0, '3,5', 90),
            ('\u75be\u98ce\u9774', 3, 2, 0, 2, 4, '14,5', 150)]
    rows += [(n, 3, 1, 5, 5, 2, '0,50', 0) for n in
             ['\u70c8\u7130\u4e4b\u5251', '\u5bd2\u51b0\u4e4b\u76fe', '\u75be\u98ce\u4e4b\u9774',
              '\u5927\u5730\u4e4b\u94e0', '\u661f\u8fb0\u4e4b\u6212']]
    out = s16(len(rows))
    for n, kind, lv, atk, dfn, spd, stats, price in rows:
        out += utf(n) + bytes([kind, lv]) + s16(atk) + s16(dfn) + s16(spd) + utf(stats) + s16(price)
    return out


def item_dat():
    # name, kind, target (1 one, 3 party), battle use (2/3 yes), attack, defense, status, price
    rows = [('\u836f\u8349', 0, 1, 2, 0, 50, 0, 10), ('\u7ea2\u836f\u6c34', 0, 1, 2, 0, 150, 0, 40),
            ('\u8840\u7ea2\u836f\u5242', 0, 1, 2, 0, 400, 0, 120), ('\u6cc9\u6c34', 1, 1, 2, 0, 40, 0, 20),
            ('\u7518\u9732', 1, 1, 2, 0, 120, 0, 60), ('\u5973\u795e\u4e4b\u6cea', 2, 3, 3, 50, 50, 0, 300),
            ('\u89e3\u6bd2\u8349', 3, 1, 2, 0, 0, 2, 15), ('\u590d\u6d3b\u8349', 4, 1, 2, 30, 0, 1, 200),
            ('\u529b\u91cf\u679c', 5, 1, 0, 2, 2, 0, 500), ('\u6280\u80fd\u4e66', 6, 1, 0, 0, 1, 0, 500)]
    rows += [('\u5377\u8f74', 7, 1, 0, 22, 10, 0, 0)] * (40 - len(rows))
    rows += [('\u5361\u724c', 0, 1, 0, 0, 0, 0, 10)]
    out = s16(len(rows))
    for n, kind, target, use, atk, dfn, grade, price in rows:
        out += utf(n) + bytes([kind, target, use]) + s16(atk) + s16(dfn) + bytes([grade]) + s16(price)
    return out


def fighter_dat():
    # model, skills, ai, hp, level, speed, attack, defense, exp, gold, rank
    rows = [(0, '17', 0, 60, 1, 6, 18, 6, 12, 20, 0), (1, '17', 0, 45, 2, 12, 22, 4, 15, 25, 0),
            (2, '17', 0, 120, 5, 8, 25, 12, 120, 100, 1)]
    out = s16(len(rows))
    for model, skills, ai, hp, lv, spd, atk, dfn, exp, gold, rank in rows:
        out += bytes([model]) + utf(skills) + bytes([ai]) + s16(hp) + bytes([lv, spd]) + s16(atk) + s16(dfn)
        out += s16(exp) + bytes([gold, rank])
    return out


def skill_dat():
    # name, kind, target, has text, motion, status row, chance, strength, turns, hit frames,
    # damage %, bonus, support kind, sp cost, rage cost
    basic = lambda n: (n, 1, 4, 0, 0, 0, 0, 0, 0, '3', 100, 0, 0, 0, 0)
    rows = [basic('\u65a9\u51fb'),
            ('\u70c8\u706b\u65a9', 2, 4, 1, 0, 0, 0, 0, 0, '3', 160, 5, 0, 20, 0),
            ('\u65cb\u98ce', 3, 6, 1, 4, 0, 0, 0, 0, '3', 90, 0, 0, 40, 0),
            ('\u6cbb\u7597\u672f', 4, 1, 1, 4, 0, 0, 0, 0, '3', 30, 20, 0, 15, 0),
            ('\u6bd2\u5203', 2, 4, 1, 0, 2, 60, 5, 3, '3', 110, 0, 0, 25, 0),
            basic('\u523a\u51fb'),
            ('\u7a7f\u523a', 2, 4, 1, 0, 0, 0, 0, 0, '3,6', 150, 0, 0, 20, 0),
            ('\u6012\u65a9', 2, 4, 1, 0, 0, 0, 0, 0, '3', 250, 0, 0, 0, 60),
            ('\u5b88\u62a4', 4, 3, 1, 4, 5, 100, 20, 3, '3', 0, 0, 0, 30, 0),
            ('\u590d\u82cf', 4, 7, 1, 4, 0, 0, 0, 0, '3', 30, 0, 1, 40, 0),
            basic('\u9b54\u5f39'),
            ('\u706b\u7403', 3, 4, 1, 4, 0, 0, 0, 0, '3', 180, 10, 0, 25, 0),
            ('\u51b0\u96e8', 3, 6, 1, 4, 3, 30, 0, 2, '3', 120, 0, 0, 45, 0),
            ('\u51c0\u5316', 4, 1, 1, 4, 0, 0, 0, 0, '3', 0, 0, 7, 10, 0),
            ('\u6708\u8f6e\u65ad\u7a7a', 3, 6, 1, 2, 0, 0, 0, 0, '3,6,9', 300, 0, 0, 80, 0),
            ('\u5347\u7ea7', 4, 3, 1, 4, 0, 0, 0, 0, '3', 0, 0, 0, 0, 0),
            ('\u9003\u8dd1', 0, 0, 0, 7, 0, 0, 0, 0, '50', 0, 0, 0, 0, 0),
            ('\u6495\u54ac', 1, 4, 1, 0, 0, 0, 0, 0, '3', 100, 0, 0, 0, 0)]
    out = s16(len(rows))
    for (n, kind, target, text, motion, flag, star, power, mood, frames, dmg, bonus, stage, sp,
         rage) in rows:
        out += utf(n) + bytes([kind, target, text, motion, flag, star]) + s16(power) + bytes([mood])
        out += utf(frames) + s16(dmg) + struct.pack('>i', bonus) + bytes([stage]) + s16(sp) + bytes([rage])
    return out


def talent_dat():
    # name, base level, level step, set, grade, levels, skill id, stat talent (1) or skill (0),
    # {type,value} pairs of each level, description
    rows = []
    for hero in range(3):
        rows += [('\u575a\u97e7', 1, 2, hero, 0, 3, 0, 1, '0,5,0,10,0,15', '\u751f\u547d\u4e0a\u9650'),
                 ('\u72c2\u66b4', 1, 3, hero, 0, 3, 0, 1, '9,3,9,6,9,9', '\u66b4\u51fb'),
                 ('\u4e13\u6ce8', 2, 3, hero, 0, 2, 0, 1, '2,10,2,20', '\u6280\u529b\u4e0a\u9650'),
                 ('\u8fc5\u6377', 2, 2, hero, 0, 2, 0, 1, '14,5,14,10', '\u95ea\u907f')]
    out = s16(len(rows))
    for n, base, step, slot, grade, tier, skill, star, values, text in rows:
        out += utf(n) + bytes([base, step, slot, grade, tier, skill, star]) + utf(values) + utf(text)
    return out


# ---------------------------------------------------------------- text files, billing, music

TASKS = ['1 \u521d\u5165\u5c0f\u9547 \u548c\u6751\u6c11\u8bf4\u8bdd\uff0c\u5e76\u5bfb\u627e\u5b9d\u7bb1\u3002',
         '2 \u7a7f\u8d8a\u68ee\u6797 \u51fb\u8d25\u68ee\u6797\u5165\u53e3\u7684\u5b88\u536b\u3002']

# unit price # description # extra # kind # price # repeatable # item # pay-point title
PAY_POINTS = ['skip=false', 'first=true',
              '2#\u5f00\u542f\u5173\u5361#0#10#4#0#\u5f00\u542f\u5173\u5361#\u5f00\u542f\u540e\u7eed\u5173\u5361',
              '2#\u590d\u6d3b#0#2#2#1#\u539f\u5730\u590d\u6d3b#\u6218\u6597\u590d\u6d3b',
              '2#\u5347\u7ea7#0#8#2#1#\u6218\u6597\u5347\u7ea7#\u6218\u6597\u4e2d\u5347\u7ea7',
              '2#\u63d0\u53475\u7ea7#0#0#4#1#\u5168\u961f\u63d0\u53475\u7ea7#\u5168\u961f\u63d0\u53475\u7ea7',
              '2#\u91d1\u94b1#0#6#2#1#40000\u91d1#\u8d2d\u4e7040000\u91d1',
              '2#\u5361\u724c#0#40#2#1#500\u5f20\u5361\u724c#\u8d2d\u4e70500\u5f20\u5361\u724c',
              '2#\u6240\u5411\u62ab\u9761#0#4#4#0#\u6240\u5411\u62ab\u9761#\u6240\u5411\u62ab\u9761']


def shifted(value):
    """The form /dcn.bin stores a value in: digits and capitals rotated forward by 3, plus one padding character."""
    out = ''
    for ch in value:
        if ch.isdigit():
            out += str((int(ch) + 3) % 10)
        elif 'A' <= ch <= 'Z':
            out += chr((ord(ch) - 65 + 3) % 26 + 65)
        else:
            out += ch
    return out + '0'


def dcn():
    codes = ';'.join('TS%d|%d' % (p, p) for p in range(2, 31, 2))
    return ('DJSMSCode3:%s\nDJSMSDest3:%s\nDJSMSDesc3:\u672c\u6b21\u6d88\u8d39#MONEY#\u5143\n'
            'DJSMSShortCode3:0\nDJSMSChan3:%s\nDJSMSFree3:%s\n'
            % (shifted(codes), shifted('10000'), shifted('000'), shifted('10000'))).encode('utf-8')


def midi(note):
    """One bar of one note: a minimal valid type-0 MIDI file."""
    track = bytes([0, 0x90, note, 64, 0x83, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    build_images()
    write('imgMapPackage.dat', package([(n, png(16, 16, c)) for n, c, _ in TILES]))
    write('map.dat', package([('m0', map_layer(MAP0)), ('m1', map_layer(MAP1))]))
    write('deck.dat', package([('bo1', deck_table([[0, 16 * 8, 16 * 8, 1], [1, 16 * 14, 16 * 16, 0]]))]))
    write('SPackage.dat', spackage())
    write('equip.dat', equip_dat())
    write('item.dat', item_dat())
    write('fighter.dat', fighter_dat())
    write('skill.dat', skill_dat())
    write('talent.dat', talent_dat())
    write('task.txt', '\n'.join(TASKS).encode('utf-8'))
    write('payPoint.txt', '\n'.join(PAY_POINTS).encode('utf-8'))
    write('dcn.bin', dcn())
    for track, note in ((0, 60), (1, 62), (4, 64), (9, 67)):
        write('mid/%d.mid' % track, midi(note))


if __name__ == '__main__':
    main()
