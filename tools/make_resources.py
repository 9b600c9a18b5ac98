#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the data files in the formats that
StoneGameCanvas and the sprite classes read, and blank placeholder art (each PNG one flat
colour, in the size its frames need) and music (MIDI files with one empty track)."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def utf(s):
    b = s.encode('utf-8')  # Java's modified UTF-8 equals UTF-8 for these characters
    return struct.pack('>H', len(b)) + b


WORDS = [
    '石猴',
    '石猴', '策划：石猴工作室', '程序：石猴工作室', '美术：石猴工作室', '音乐：石猴工作室',
    '测试：石猴工作室', '版本：1.0', '客服：请查看帮助', '感谢您的支持！',
    '声音设置', '开', '关', '确定', '返回', '游戏帮助',
    '仙桃：回血护身', '神行：速度加快', '神力：攻击加倍', '金丹：满血护身',
    '消灭一关里所有的妖怪即可过关，打败的妖怪可能掉下宝物，走过去就能拾取。\\n',
    '左右键或4、6键行走，上键或2键跳跃，5键或中键攻击，下键或8键施展法术，消耗魔法值。\\n',
    '花果山下妖风四起，蜂妖作乱。石猴驾云出山，誓要扫平群妖。',
    '石猴追进水帘洞，洞中幽灵出没，小心滚落的石头，水里的气泡能托你上升。',
    '最后一关！假佛祖占据雷音洞，放出佛光伤人。打败他，还天下太平！',
    '假佛祖被打败，群妖散尽。石猴回到花果山，从此天下太平。全剧终。',
    '保存成功', '保存失败',
    '继续游戏', '选择关卡', '游戏设置', '保存进度', '返回菜单',
    '花果山', '云中路', '水帘洞', '雷音洞',
    '游戏中按0键购买生命值，按7键购买魔法值；右软键打开游戏菜单。',
]

# dialog.bin: for each level, 0 the intro and 1 the outro; speaker types index headFrameMap
# (1 the hero, 2 the bee demon, 3 the spook, 4 the master, 5 the Buddha, 6 the blue fairy)
DIALOGS = [
    ([(1, '妖怪们，吃俺老孙一棒！'), (2, '嗡嗡，哪来的猴子？蜂儿们，上！')],
     [(1, '蜂妖已灭，继续前进！')]),
    ([(4, '悟空，云路险峻，多加小心。'), (1, '师父放心，俺去去就回！')],
     [(1, '云中的妖怪已经扫清了！'), (4, '好徒儿，前面就是水帘洞。')]),
    ([(3, '嘿嘿，进了水帘洞就别想出去！'), (1, '装神弄鬼，看棒！')],
     [(6, '大圣饶命！假佛祖就在雷音洞。'), (1, '带路，俺这就去会会他！')]),
    ([(5, '大胆猴头，还不跪下！'), (1, '假佛祖，今日就是你的末日！')],
     [(5, '啊……我的佛光……'), (1, '妖孽已除，天下太平！')]),
]

# com.bin frame groups: each frame is (sheet index in spriteImages, x, y, width, height)
HERO, PROT, ITEM, CLOUD, BEE, SPOOK, FAY, STONE, TORCH, BOX, BUBBLE, BUDDHA, SHOT = range(13)
GROUPS = [
    [(0, 0, 0, 24, 40), (0, 24, 0, 24, 40), (0, 48, 0, 24, 40), (5, 0, 0, 24, 40), (5, 24, 0, 24, 40),
     (1, 0, 0, 40, 40), (1, 40, 0, 40, 40)],
    [(4, 0, 0, 10, 10), (4, 10, 0, 10, 10)],
    [(9, 15 * k, 0, 15, 15) for k in range(4)],
    [(8, 32 * k, 0, 32, 16) for k in range(3)],
    [(2, 20 * k, 0, 20, 18) for k in range(3)],
    [(2, 11 * k, 18, 11, 26) for k in range(3)],
    [(2, 12 * k, 44, 12, 38) for k in range(3)],
    [(11, 24 * k, 0, 24, 25) for k in range(2)],
    [(6, 10 * k, 0, 10, 24) for k in range(3)],
    [(7, 20 * k, 0, 20, 18) for k in range(3)],
    [(10, 12 * k, 0, 12, 12) for k in range(2)],
    [(3, 54 * (k % 3), 86 * (k // 3), 54, 86) for k in range(6)],
    [(3, 8 * k, 172, 8, 5) for k in range(2)],
]

# each sprite's .bin: its group, then its actions as lists of frame indices in the group
SPRITES = {
    'hero': (HERO, [[0], [1, 2], [3, 4], [5], [6]]),
    'heroprot': (PROT, [[0, 1]]),
    'daoju': (ITEM, [[0], [1], [2], [3]]),
    'cloud': (CLOUD, [[0], [1], [2]]),
    'bee': (BEE, [[0, 1], [0], [2]]),
    'spook': (SPOOK, [[0, 1], [0], [2]]),
    'bluefay': (FAY, [[0, 1], [0], [2]]),
    'stone': (STONE, [[0, 1]]),
    'huoba': (TORCH, [[0, 1, 2]]),
    'box': (BOX, [[0], [1, 2]]),
    'qipao': (BUBBLE, [[0, 1]]),
    'buddha': (BUDDHA, [[0], [0, 1], [2], [3], [4, 5]]),
    'buddhaeffect': (SHOT, [[0, 1]]),
}

SHEETS = {  # name: (width, height, colour)
    'renwu': (72, 40, (200, 120, 40)), 'renwu2': (80, 40, (230, 80, 40)), 'renwu3': (48, 40, (180, 140, 60)),
    'yan': (20, 10, (255, 255, 120)), 'guai': (60, 82, (120, 40, 160)), 'boss2': (162, 177, (240, 200, 0)),
    'shitou': (48, 25, (120, 120, 120)), 'huoba': (30, 24, (255, 100, 0)), 'box': (60, 18, (150, 90, 30)),
    'qipao': (24, 12, (160, 220, 255)), 'cloud1': (96, 16, (250, 250, 250)), 'daoju': (60, 15, (255, 0, 128)),
    'head': (144, 24, (250, 180, 150)),
    'map1': (144, 32, (60, 140, 60)), 'map2': (144, 32, (190, 190, 230)), 'map3': (192, 32, (40, 80, 160)),
    'map4': (112, 32, (110, 70, 50)),
    'groundimg6': (16, 32, (30, 100, 30)), 'groundimg7': (16, 16, (90, 90, 90)),
    'groundimg5': (16, 24, (20, 160, 120)), 'groundimg8': (16, 16, (200, 200, 120)),
    'groundimg3': (32, 32, (30, 60, 120)), 'groundimg9': (16, 48, (60, 40, 100)),
    'b': (96, 64, (200, 40, 40)), 'c': (128, 128, (250, 220, 160)),
    'title': (128, 128, (250, 200, 120)), 'titlebox': (72, 40, (120, 60, 20)),
    'leftside': (12, 12, (255, 0, 0)), 'rightside': (12, 12, (255, 0, 0)),
    'Start': (66, 12, (0, 160, 0)), 'Load': (66, 12, (0, 120, 200)), 'hundredBox': (66, 12, (220, 160, 0)),
    'Set': (66, 12, (140, 0, 200)), 'Explain': (66, 12, (0, 180, 180)), 'About': (66, 12, (200, 0, 120)),
    'Exit': (66, 12, (80, 80, 80)),
    'ok': (24, 12, (0, 140, 0)), 'back': (24, 12, (180, 0, 0)), 'jumpover': (30, 12, (180, 0, 0)),
    'dialog1': (24, 36, (0, 60, 55)), 'dialog2': (8, 36, (0, 70, 65)), 'dialog3': (8, 3, (240, 220, 120)),
    'dialog4': (8, 36, (0, 60, 55)),
    'hero_head': (24, 24, (200, 120, 40)), 'blood_blue': (60, 8, (60, 120, 255)),
    'timebar1': (40, 6, (255, 255, 255)), 'timebar2': (36, 4, (255, 200, 0)),
    'boxside1': (6, 6, (140, 80, 20)), 'boxside2': (6, 6, (200, 140, 60)),
    'cloud2': (32, 10, (245, 245, 255)), 'vict': (100, 60, (255, 215, 0)), 'end': (100, 60, (255, 215, 0)),
}

COLS, ROWS = 40, 8


def layer(cells):
    return b'\1' + bytes(v & 0xff for row in cells for v in row)


def grid(cols, rows, blocks):
    """blocks: (row, first col, last col, tile) runs of tiles"""
    cells = [[0] * cols for _ in range(rows)]
    for row, c1, c2, tile in blocks:
        for c in range(c1, c2 + 1):
            cells[row][c] = tile
    return cells


# per level: platforms (row, first col, last col), spawns [_, type, row, col, row2, col2], decor [type, row, col]
LEVELS = [
    ([(4, 8, 10)],
     [(0, 50, 5, 12, 5, 16), (0, 51, 5, 26, 5, 32), (0, 4, 5, 5, 0, 0)],
     [(1, 5, 3), (2, 5, 22), (1, 5, 34)]),
    ([(4, 8, 10), (3, 12, 14)],
     [(0, 55, 4, 10, 4, 14), (0, 90, 4, 24, 4, 30), (0, 6, 5, 6, 0, 0)],
     [(1, 5, 2), (2, 5, 30)]),
    ([(4, 24, 26)],
     [(0, 60, 5, 12, 5, 16), (0, 91, 5, 28, 5, 33), (0, 110, 1, 22, 5, 22), (0, 7, 5, 10, 0, 0),
      (0, 6, 5, 5, 0, 0)],
     [(30, 5, 4), (33, 5, 15), (30, 5, 30)]),
    ([(4, 8, 10)],
     [(0, 52, 5, 12, 5, 16), (0, 111, 5, 39, 5, 21), (0, 4, 5, 4, 0, 0), (0, 4, 5, 36, 0, 0),
      (0, 5, 5, 30, 0, 0)],
     [(1, 5, 25), (2, 5, 7)]),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    write('words.bin', b''.join(b'\1' + utf(w) for w in WORDS) + b'\x17')
    body = bytes([len(DIALOGS)])
    for level in DIALOGS:
        for dialog in level:
            body += bytes([len(dialog)]) + b''.join(bytes([t]) + utf(s) for t, s in dialog)
    write('dialog.bin', body)
    write('com.bin', bytes([len(GROUPS)]) + b''.join(bytes([len(g)]) + bytes(v for f in g for v in f) for g in GROUPS))
    for name, (group, actions) in SPRITES.items():
        write(name + '.bin', bytes([group, len(actions)]) + b''.join(bytes([len(a)] + a) for a in actions))
    write('head.bin', bytes([6]) + b''.join(bytes([0, 24 * k, 0, 24, 24]) for k in range(6)))
    write('daoju1.bin', bytes([4]) + b''.join(bytes(f) for f in GROUPS[ITEM]))
    for name, (w, h, rgb) in SHEETS.items():
        png(name, w, h, rgb)
    for n, (platforms, spawns, decor) in enumerate(LEVELS, 1):
        ground = [(6, 0, COLS - 1, 1), (7, 0, COLS - 1, 10), (6, 18, 18, 0), (7, 18, 18, 0)]
        main_layer = grid(COLS, ROWS, ground + [(r, a, b, 2) for r, a, b in platforms])
        solid = [[1 if v else 0 for v in row] for row in main_layer]
        data = bytes([COLS, ROWS]) + b'\0' + layer(main_layer) + b'\0' + layer(solid)
        data += bytes([1, 1, 0, 0, COLS, 0, 5, 0, len(spawns)]) + b''.join(bytes(s) for s in spawns)
        data += bytes([len(decor)]) + b''.join(bytes(d) for d in decor)
        write('Map%d.bin' % n, data)
        mid = bytes([16, ROWS, 0]) + layer(grid(16, ROWS, [(1, 2, 5, 3), (0, 9, 13, 3)])) + b'\0\0'
        objects = [(28, 3, 4), (34, 2, 11)]
        mid += bytes([1, 0, len(objects)]) + b''.join(bytes(o) for o in objects) if n == 3 else b'\0'
        write('midmap%d.bin' % n, mid)
    write('backmap1.bin', bytes([16, ROWS, 0]) + layer(grid(16, ROWS, [(0, 0, 3, 4), (1, 1, 2, 4), (0, 10, 12, 4)])))
    track = b'\x83\x00\xff\x2f\x00'  # one empty bar, then the end of the track
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in ('Title', 'Vict', 'Fail', 'BackG1', 'BackGshui', 'BackGdong'):
        write(name + '.mid', midi)


main()
