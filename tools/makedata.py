#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (see README, Data). Run from the project's
root: python3 tools/makedata.py. Art and sound are blank placeholders."""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def table(lines):
    """A Table: UTF-8 text, one entry per line."""
    return ''.join(line + '\n' for line in lines).encode('utf-8')


def b(*values):
    return struct.pack('>%db' % len(values), *values)


def s(*values):
    return struct.pack('>%dh' % len(values), *values)


def png(width, height, rgba):
    """A blank placeholder: one solid colour (alpha 0 is transparent)."""
    row = b'\0' + bytes(rgba) * width
    raw = zlib.compress(row * height)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


# ---- r/0: SceneManager.load: the purchase screen's texts -------------------------------------
def purchase_texts():
    # lines 0..9: the features 3..12; 10: the purchase did not go through; 11: delivered
    return table(['三千两白银：立即得到三千两白银。',
                  '开启存档：从此可以随时存储进度。',
                  '轻功：从此在野外按9键即可施展轻功。',
                  '全员升级：队伍中每位成员提升一级。',
                  '经验加倍：击败敌人所得经验加倍。',
                  '金钱四倍：敌人掉落的金钱增加到四倍。',
                  '宝物四倍：宝物掉落几率增加到四倍。',
                  '突破境界：等级可以超过十五级。',
                  '再破境界：等级可以超过三十级。',
                  '神兵淬炼：武器等级提升三级。',
                  '购买没有成功。',
                  '购买成功！'])


# ---- r/1: Player.itemNames: item names -------------------------------------------------------
ITEMS = [('金创药', 3), ('回气散', 5), ('小还丹', 4), ('解毒丸', 6), ('大还丹', 10), ('九转丹', 14)]
# id -> (name, type, value); type 0..9 gear (0 weapon, 1 hat, 2 clothes, 3 gloves, 4 shoes), 10 treasure
EQUIPMENT = [('木剑', 0, 4), ('铁剑', 0, 6), ('布帽', 1, 3), ('布衣', 2, 5), ('皮手套', 3, 3),
             ('草鞋', 4, 2), ('玉佩', 10, 8), ('钢刀', 0, 10)]
SLOT_TYPES = [1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 10]
# per shop type 0..4, its stocks (ids); type 2 buys the party's equipment and has none
SHOP_STOCKS = [[[0, 1, 2, 3]], [[0, 1, 2, 3]], [], [[4, 5, 6]], [[7, 1]]]


def item_names():
    return table([name for name, _ in ITEMS])


# ---- r/2: Player.readEquipment ---------------------------------------------------------------
def player_data():
    # equipment count, then type byte and value short a piece, then six slot masks
    return (b(len(EQUIPMENT)) + b''.join(b(t) + s(v) for _, t, v in EQUIPMENT)
            + s(*SLOT_TYPES))


# ---- r/3: Player.equipNames: equipment names -------------------------------------------------
def equip_names():
    return table([name for name, _, _ in EQUIPMENT])


# ---- r/4: GameScreen.unitNames ---------------------------------------------------------------
def unit_names():
    return table(['主角', '同伴甲', '同伴乙', '同伴丙', '同伴丁', '同伴戊', '同伴己', '同伴庚'])


# ---- r/5: GameScreen.readStats: skill records -----------------------------------------------
def skill_stats():
    # level, exp, attack, defence and crit effect (effect_names ids, 0 none), bonus scale, extra
    return b(8) + b''.join(b(*r) for r in [
        (1, 0, 1, 0, 0, 2, 0), (1, 0, 1, 0, 3, 2, 0), (1, 0, 1, 0, 0, 1, 0), (1, 0, 0, 2, 0, 1, 0),
        (1, 0, 0, 2, 3, 1, 0), (1, 0, 1, 2, 0, 3, 0), (1, 0, 0, 0, 3, 2, 0), (1, 0, 0, 2, 0, 1, 0)])


# ---- r/6: GameScreen.titles; entry 0 is the intro text ---------------------------------------
def titles():
    return table(['很久以前，江湖上流传着一个故事。一个少年倒在村口，醒来时什么也不记得了。',
                  '第一回少年出村', '第二回山洞除妖路遥归'])


# ---- r/7: Clock.readSchedule -----------------------------------------------------------------
# The events of a scene, applied when its dialogue ends (kind 2): scene -> [(type, a, b)]. Types:
# 0 money a, 1 item a times b, 2 equipment a with plus b, 3 quest a to state b, 4 unit a joins,
# 5 unit a learns skill b.
SCENE_EVENTS = {
    0: [(3, 0, 1), (0, 50, 0)],
    4: [(4, 1, 0), (1, 1, 2), (5, 0, 0), (5, 1, 1)],
    10: [(3, 0, 3), (3, 1, 1), (2, 3, 2)],
}


def schedule():
    data, first = b'', 0
    for scene, events in sorted(SCENE_EVENTS.items()):
        data += b(2) + s(scene, first) + b(len(events))
        first += len(events)
    return s(len(SCENE_EVENTS)) + data


# ---- r/8: GameScreen.statNames: skill names --------------------------------------------------
def skill_names():
    return table(['剑法', '刀法', '拳法', '掌法', '身法', '内功', '暗器', '医术'])


# ---- r/9: GameScreen.effectNames: skill effect names ----------------------------------------
def effect_names():
    return table(['无', '攻击', '防御', '爆击'])


# ---- r/10: Clock.readEvents ------------------------------------------------------------------
def scene_events():
    events = [e for _, scene in sorted(SCENE_EVENTS.items()) for e in scene]
    return s(len(events)) + b''.join(b(t) + s(a, v) for t, a, v in events)


# ---- r/11: Player.readItems ------------------------------------------------------------------
def items():
    # item count, a value short an item, then per shop type its stock count and stocks
    data = b(len(ITEMS)) + b''.join(s(v) for _, v in ITEMS)
    for stocks in SHOP_STOCKS:
        data += b(len(stocks)) + b''.join(b(len(ids), *ids) for ids in stocks)
    return data


# ---- r/12: the encounter records block (GameCanvas.loadResources) ---------------------------
def encounters():
    def enemy(kind=-1, health=0, attack=0):
        return b(kind) + s(health) + b(attack)
    none = enemy()
    return (s(2)
            # 0: two bandits; 30 money, no treasure
            + enemy(0, 20, 6) + enemy(0, 20, 6) + none + none + b(-1) + s(30)
            # 1: the bandit chief, a bandit and a wolf; 100 money, treasure item 1
            + enemy(1, 60, 12) + enemy(0, 20, 6) + enemy(2, 15, 8) + none + b(1) + s(100))


# ---- r/13: GameScreen.enemyTable: enemy names ------------------------------------------------
def enemy_names():
    return table(['山贼', '山贼头目', '野狼'])


# ---- r/14: GameScreen.questNames: quest names ------------------------------------------------
def quest_names():
    return table(['寻剑', '送信', '除害'])


# ---- r/15: Config.readConfig: count, then each map's outdoor flag ----------------------------
def map_config():
    return b(8) + b(1, 0, 0, 0, 0, 0, 0, 0)


# ---- r/16: Config.readKeys: the map key: count, then per tile kind (blocks, overview symbol) --
# tile kinds: 0 grass, 1 wall or hedge (blocks), 2 door, 3 floor
def map_keys():
    return b(4) + b(0, 0) + b(1, 1) + b(0, 2) + b(0, 3)


# ---- r/17: SpriteSet.load: the script --------------------------------------------------------
# Step kinds (SpriteSet) and their arguments.
END, SCENE, MESSAGE, OPTION, CHOICES, TITLE, GAIN, TRANSITION, DELAY, MOVE, MAP, SWITCH, SHOP, \
    BATTLE, OVERVIEW, ENDING, SET, IF, JUMP = range(19)
OPENING = [
    (MAP, 0, 7, 10),                 # 0: the village, lead unit at tile (7, 10)
    (SET, 0, 12),                    # key 1 replays scene 12
    (TRANSITION, 0),
    (TITLE, 1, 0),
    (SCENE, 0),
    (TRANSITION, 1),                 # 5
    (MESSAGE, 1, 1),
    (MOVE, 2, 8, 0, -1, -1, -1, 0),  # one unit walks down: direction, frames, unit, 2nd, range, multi
    (SCENE, 4),
    (MOVE, 1, 6, 0, 1, -1, -1, 1),   # two units walk right
    (SWITCH, 1),                     # 10
    (OPTION, 2, 3),
    (GAIN, 0, 2, 1, 0),              # equipment 2, plus 1, grade 0
    (GAIN, 1, 1, 0, 0),              # item 1
    (DELAY, 10),
    (MOVE, 3, 4, -1, -1, 8, 9, 1),   # 15: units 8..9 walk left
    (CHOICES, 5, 6, 7),
    (JUMP, 20), (JUMP, 21), (JUMP, 22),
    (SHOP, 0, 0, 0),                 # 20: weapons, grade 0
    (SHOP, 1, 0, 0),                 # items
    (TRANSITION, 2),
    (MAP, 1, 7, 10),                 # the cave
    (SWITCH, 0),
    (TRANSITION, 3),                 # 25
    (CHOICES, 8, 9, -1),
    (JUMP, 29), (JUMP, 31),
    (SET, 1, 1),
    (JUMP, 32),                      # 30
    (SET, 1, 2),
    (TRANSITION, 4),
    (SCENE, 16),
    (BATTLE, 0),
    (SCENE, 10),                     # 35
    (TITLE, 2, 1),
    (IF, 1, 2, 40),                  # the path leads astray
    (SCENE, 11),
    (ENDING,),
    (MESSAGE, 13, 0),                # 40
    (CHOICES, 14, 15, -1),
    (JUMP, 44), (JUMP, 45),
    (OVERVIEW,),
    (END,),                          # 45
    (MESSAGE, 17, 1),                # 46: the cave's writing (map 1's script tile)
    (END,),
    (CHOICES, 5, 6, 18),             # 48: the shop keeper (map 0's script tile)
    (JUMP, 20), (JUMP, 21), (JUMP, 52),
    (SHOP, 2, 0, 0),                 # sells the party's equipment
]


def script():
    return s(0, len(OPENING)) + b''.join(b(step[0], len(step) - 1) + s(*step[1:]) for step in OPENING)


# ---- r/18: GameScreen.speakerNames -----------------------------------------------------------
# Speakers: name and flag. A flag 0..7 shows that party unit's portrait, 8 and up the portrait
# table's entry; a negative flag shows the name instead.
SPEAKERS = [('主角', 0), ('同伴甲', 1), ('村长', -1), ('店主', -1), ('山贼', 8)]


def speaker_names():
    return table([name for name, _ in SPEAKERS])


# ---- r/19: GameScreen.dialogTexts: every scene's lines, in scene order -----------------------
# The scenes, each a list of (speaker, line). A message, question or choice shows its first line.
SCENES = [
    [(2, '孩子，你终于醒了。三天前你倒在村口，浑身是伤，是阿秀把你背回来的。如今山里妖怪横行，'
         '村里人心惶惶。你若是身子好些了，就替村里去东边的山洞看看吧，千万小心。'),
     (0, '多谢村长相救，我这就去。'),
     (2, '这些银子你拿着，路上用得着。')],
    [(0, '村口的风很大，远处传来几声鸟叫。')],
    [(0, '准备好出发了吗？')],
    [(2, '不必着急，准备妥当再走。')],
    [(1, '等等我！我也要和你一起去。'), (0, '好，那我们一起走。')],
    [(0, '买兵器')],                                 # 5
    [(0, '买药品')],
    [(0, '出发')],
    [(0, '走大路')],
    [(0, '走小路')],
    [(0, '妖怪已经被打跑了。'), (1, '快回村里报信吧！')],  # 10
    [(2, '多亏了你们，村子终于太平了。')],
    [(2, '东边的山洞里有妖怪，千万小心。')],
    [(0, '小路的尽头是一片荒野，你迷了路。')],
    [(0, '看看地图')],
    [(0, '四处走走')],                               # 15
    [(4, '此山是我开，此树是我栽，要想过此路，留下买路财！')],
    [(0, '洞壁上刻着几行模糊的字。')],
    [(0, '卖装备')],
]


def dialog_texts():
    return table([line for scene in SCENES for _, line in scene])


# ---- r/20: GameScreen.readScene ----------------------------------------------------------------
def scenes():
    # type count, type flags, scene count, map offset, step count, offsets, lengths, steps
    offsets, lines = [], 0
    for scene in SCENES:
        offsets.append(lines)
        lines += len(scene)
    steps = b''.join(b(speaker, 0) for scene in SCENES for speaker, _ in scene)
    return (b(len(SPEAKERS)) + b(*[flag for _, flag in SPEAKERS]) + s(len(SCENES)) + s(0) + s(lines)
            + s(*offsets) + b(*[len(scene) for scene in SCENES]) + steps)


# ---- r/21: GameCanvas help text, 16 lines a page ---------------------------------------------
def help_text():
    return table([
        '【操作说明】',
        '方向键或2/4/6/8：移动、选择',
        '确定键或5：确认、对话翻页',
        '左软键：宝物菜单',
        '右软键：属性菜单',
        '1：重温本地剧情',
        '3：任务列表',
        '7：技能修炼',
        '9：轻功（飞行）',
        '',
        '【菜单】',
        '属性菜单可查看装备、物品、',
        '技能、任务、打造和系统设置。',
        '系统设置里可以存储进度、',
        '调整音量或返回标题。',
        '',
        '【战斗】',
        '上下选择行动，确定键执行。',
        '击败所有敌人即可获胜，',
        '得到经验和银两。',
        '',
        '【存档】',
        '共有三个存档位置。',
    ])


# ---- r/22: GameCanvas.extraTable: menu texts (7..9 system menu, 10..16 treasure menu) --------
def menu_texts():
    return table(['新游戏', '读取进度', '声音', '帮助', '更多', '退出', '',
                  '存储进度', '声音设置', '返回标题',
                  '三千两白银', '开启存档', '轻功', '全员升级', '经验加倍', '金钱四倍', '宝物四倍'])


# ---- r/23: GameScreen.questText: quest texts -------------------------------------------------
def quest_texts():
    return table(['铁匠说他的宝剑被人偷走了，去镇外找找看吧。',
                  '把掌柜的信送到村口的茶馆。',
                  '山上有野狼伤人，猎户请你去除掉它们。'])


GAME_DATA = [purchase_texts, item_names, player_data, equip_names, unit_names, skill_stats, titles,
             schedule, skill_names, effect_names, scene_events, items, encounters, enemy_names,
             quest_names, map_config, map_keys, script, speaker_names, dialog_texts, scenes,
             help_text, menu_texts, quest_texts]


# ---- d/<mapId>: the maps ---------------------------------------------------------------------
# width, height, weather, tiles row by row, event count, events (x, y, kind, short value, entry x, y)
SCENE, SCRIPT, EXIT = 0, 1, 2


def game_map(width, height, weather, tile, events):
    tiles = bytes(tile(x, y) for y in range(height) for x in range(width))
    data = b(width, height, weather) + tiles + b(len(events))
    for x, y, kind, value, ex, ey in events:
        data += b(x, y, kind) + s(value) + b(ex, ey)
    return data


def outdoor(x, y):
    """Map 0: grass, a hedge at column 20 (rows 8 to 12), the door of the house at (7, 3), the shop
    keeper's place (floor) at (4, 20)."""
    return 1 if x == 20 and 8 <= y <= 12 else 2 if (x, y) == (7, 3) else 3 if (x, y) == (4, 20) else 0


def indoor(x, y):
    """Map 1: a room of 15x20 tiles walled round, its door at (7, 19)."""
    return 2 if (x, y) == (7, 19) else 1 if x in (0, 14) or y in (0, 19) else 3


MAPS = {
    0: game_map(30, 30, 3, outdoor, [(7, 3, EXIT, 1, 7, 18), (12, 6, SCENE, 1, 0, 0),
                                     (12, 12, SCRIPT, 22, 0, 0),  # the road east: the story from step 22
                                     (4, 20, SCRIPT, 48, 0, 0)]),  # the shop keeper
    1: game_map(15, 20, 0, indoor, [(7, 19, EXIT, 0, 7, 4), (3, 10, SCRIPT, 46, 0, 0)]),
}


# ---- images: kind -> (count, default size, colour, {index: size}) -----------------------------
PALE = (232, 220, 176, 255)
IMAGES = {
    'p': (94, (16, 16), (120, 140, 170, 255), dict(
        [(0, (8, 8)), (3, (200, 100)), (11, (120, 40)), (21, (70, 14)), (34, (40, 40)), (35, (240, 56)),
         (50, (60, 24)), (51, (48, 96)), (80, (29, 90))]
        + [(n, (60, 70)) for n in range(12, 21)]
        + [(n, (96, 24)) for n in range(52, 65)] + [(n, (40, 40)) for n in range(68, 71)])),
    'h': (14, (240, 320), PALE, {}),
    'm': (40, (8, 8), (150, 150, 150, 255), {}),
    'b': (158, (16, 16), (110, 170, 90, 255), {}),
    'u': (92, (32, 32), (200, 200, 240, 255), {}),
}
# colours that tell placeholders apart: the chosen main-menu entries, the weather overlay, the
# tile kinds (grass, wall, door, floor) and their overview marks
COLOURS = dict([(('p', n), (230, 200, 90, 255)) for n in range(59, 65)] + [(('p', 34), (255, 255, 255, 60))]
               + [((k, n), c) for k in 'bm' for n, c in enumerate(
                   [(110, 170, 90, 255), (90, 60, 40, 255), (220, 140, 40, 255), (210, 190, 150, 255)])])
SPRITES = range(45, 63)


def main():
    for n, stream in enumerate(GAME_DATA):
        write('r/%d' % n, stream())
    for map_id, data in MAPS.items():
        write('d/%d' % map_id, data)
    for kind, (count, size, colour, sizes) in IMAGES.items():
        for n in range(count):
            w, h = sizes.get(n, size)
            write('%s/%d.png' % (kind, n), png(w, h, COLOURS.get((kind, n), colour)))
    for n in SPRITES:
        write('s/%d.png' % n, png(64, 96, (60, 60, 90, 255)))  # 4 frames of 16x24 a facing
    # sounds: a MIDI file with one empty track
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    for n in (0, 1, 2, 3, 4, 7):
        write('snd/%d.mid' % n, midi)


if __name__ == '__main__':
    main()
