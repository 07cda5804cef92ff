#!/usr/bin/env python3
"""Writes the game's generated data under src/main/resources (python3, standard library only).

What it writes (the scripts *.s are plain text files kept in the repository, not written here):
  * the tables of /ma.pak: g.arm (items, 16 cells a row), g.spr (heroes and monsters, 24 cells),
    g.ski (skills, 6 cells): s16 big-endian row count, then rows of s16 cells (readGridA/B/C);
    and their text pairs g.ars, g.sps, g.sks: "name|desc|" per row, UTF-8 (loadTextPair);
  * the map file /m1.pak/m1.map (enterLevel / loadMapData);
  * every image as a placeholder PNG of one plain colour, of the size the code splits or draws.

Run from anywhere: python3 tools/make-data.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(path):
	full = os.path.join(ROOT, path.lstrip('/'))
	os.makedirs(os.path.dirname(full), exist_ok=True)
	return full


# ---------------------------------------------------------------------------------------------
# PNG: one plain colour (RGBA), w x h

def png(path, w, h, rgba):
	def chunk(kind, data):
		c = struct.pack('>I', len(data)) + kind + data
		return c + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	row = b'\x00' + bytes(rgba) * w
	data = b'\x89PNG\r\n\x1a\n'
	data += chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
	data += chunk(b'IDAT', zlib.compress(row * h, 9))
	data += chunk(b'IEND', b'')
	with open(out(path), 'wb') as f:
		f.write(data)


# ---------------------------------------------------------------------------------------------
# Tables: s16 count, then count x cols x s16 (big-endian)

def table(path, cols, rows):
	data = struct.pack('>h', len(rows))
	for r in rows:
		assert len(r) == cols, (path, r)
		data += struct.pack('>' + 'h' * cols, *r)
	with open(out(path), 'wb') as f:
		f.write(data)


def pairs(path, names):
	# exactly 2 x count fields, every field ends with '|'
	text = ''
	for name, desc in names:
		assert '|' not in name + desc
		text += name + '|' + desc + '|'
	with open(out(path), 'wb') as f:
		f.write(text.encode('utf-8'))


# ---------------------------------------------------------------------------------------------
# g.arm: items. Cells: 0 -, 1 type (0..6 equipment slot, 7..17 usable kind), 2 grade, 3 price,
# 4 -, 5 maxHP/HP restored, 6 maxMP/MP restored, 7 phys. attack, 8 phys. defence, 9 magic attack,
# 10 magic defence, 11 phys. crit, 12 magic crit, 13 speed, 14 set id, 15 set chance.

ITEM_COUNT = 250
items = [None] * ITEM_COUNT
SLOT_NAMES = ['武器', '头盔', '胸甲', '护手', '靴子', '项链', '戒指']


def item(i, name, desc, kind, grade, price, hp=0, mp=0, patk=0, pdef=0, matk=0, mdef=0,
		pcrit=0, mcrit=0, speed=0, set_id=0, chance=0):
	assert items[i] is None, i
	items[i] = ([0, kind, grade, price, 0, hp, mp, patk, pdef, matk, mdef, pcrit, mcrit, speed,
			set_id, chance], name, desc)


def price(grade):
	return 40 + 60 * grade * grade


# 0..29 weapons (slot 0): three series of ten, grades 1..5 two by two. Start: 2, 12, 22.
for s, (series, stat) in enumerate([(['木剑', '铁剑', '青铜剑', '钢剑', '精钢剑', '银剑', '寒铁剑', '秘银剑', '龙牙剑', '圣剑'], 'patk'),
		(['木杖', '橡木杖', '铁杖', '水晶杖', '法师杖', '银杖', '寒冰杖', '秘银杖', '龙骨杖', '贤者杖'], 'matk'),
		(['木锤', '铁锤', '青铜锤', '钢锤', '精钢锤', '银锤', '圣锤', '秘银锤', '龙骨锤', '神圣之锤'], 'both')]):
	for k, name in enumerate(series):
		g = k // 2 + 1
		b = {'patk': dict(patk=6 + 5 * k), 'matk': dict(patk=2 + k, matk=6 + 5 * k),
				'both': dict(patk=4 + 3 * k, matk=4 + 3 * k)}[stat]
		item(s * 10 + k, name, '武器', 0, g, price(g) + 10 * (k % 2), **b)

# 30..89 armour: helmets 30..49 (slot 1), chest 50..69 (slot 2), gloves 70..79 (slot 3),
# boots 80..89 (slot 4). Start: 31, 41 / 51, 61 / 71 / 81.
for base, slot, series in [
		(30, 1, ['布帽', '皮帽', '毛帽', '丝帽', '法帽', '银冠', '水晶冠', '秘银冠', '龙鳞冠', '圣冠']),
		(40, 1, ['皮盔', '铁盔', '青铜盔', '钢盔', '精钢盔', '银盔', '寒铁盔', '秘银盔', '龙鳞盔', '圣盔']),
		(50, 2, ['布袍', '棉袍', '丝袍', '法袍', '灵袍', '银袍', '水晶袍', '秘银袍', '龙鳞袍', '圣袍']),
		(60, 2, ['皮甲', '铁甲', '青铜甲', '钢甲', '精钢甲', '银甲', '寒铁甲', '秘银甲', '龙鳞甲', '圣甲']),
		(70, 3, ['布手套', '皮手套', '铁护手', '钢护手', '精钢护手', '银护手', '寒铁护手', '秘银护手', '龙鳞护手', '圣护手']),
		(80, 4, ['草鞋', '皮靴', '铁靴', '钢靴', '精钢靴', '银靴', '寒铁靴', '秘银靴', '龙鳞靴', '圣靴'])]:
	for k, name in enumerate(series):
		g = k // 2 + 1
		b = {1: dict(hp=5 * (k + 1), pdef=2 + 2 * k, mdef=1 + k),
				2: dict(hp=10 * (k + 1), pdef=4 + 3 * k, mdef=2 + k),
				3: dict(patk=1 + k, pdef=1 + k, pcrit=1 if k >= 5 else 0),
				4: dict(pdef=1 + k, speed=1 if k >= 4 else 0)}[slot]
		item(base + k, name, SLOT_NAMES[slot], slot, g, price(g) + 10 * (k % 2), **b)

# 90..99 rings (slot 6) and necklaces (slot 5). Start: rings 90, 91; necklaces 93, 94.
for i, name, slot, g, b in [
		(90, '铜戒指', 6, 1, dict(patk=2)), (91, '银戒指', 6, 1, dict(matk=2)),
		(92, '金戒指', 6, 2, dict(patk=3, matk=3)), (93, '护身符', 5, 1, dict(mdef=3)),
		(94, '圣徽', 5, 1, dict(mp=10, mdef=2)), (95, '水晶项链', 5, 2, dict(mp=20, mdef=4)),
		(96, '力量戒指', 6, 3, dict(patk=6, pcrit=1)), (97, '智慧戒指', 6, 4, dict(matk=8, mcrit=1)),
		(98, '守护项链', 5, 3, dict(hp=40, mdef=6)), (99, '龙之项链', 5, 4, dict(hp=60, mp=30, mdef=8))]:
	item(i, name, SLOT_NAMES[slot], slot, g, price(g), **b)

# 100..148 seven sets of seven pieces: set s = ids 100+7s .. 100+7s+6, piece p in slot p
# (the prize lists 'k' pick ids 100+7s and 101+7s; grantItem 666 picks 100+7s).
SET_NAMES = ['嗜血', '安眠', '迟钝', '噬魂', '破甲', '溃功', '破魔']
PIECES = ['之剑', '之盔', '之甲', '护手', '之靴', '项链', '之戒']
for s, sname in enumerate(SET_NAMES):
	for p in range(7):
		b = [dict(patk=30, matk=20), dict(hp=40, pdef=12), dict(hp=80, pdef=20), dict(patk=8, pdef=8),
				dict(pdef=8, speed=1), dict(mp=30, mdef=12), dict(patk=10, matk=10)][p]
		item(100 + 7 * s + p, sname + PIECES[p], sname + '套装（' + SLOT_NAMES[p] + '）', p, 6, price(6),
				set_id=s + 1, chance=5, **b)

# 149, 168, 169, 241..249: quest items and materials, type 16 (not usable)
item(149, '村长的信', '要交给城里的人。', 16, 0, 0)

# 150..178 usable items (type >= 7). 7 HP/MP restore (cells 5, 6), 8 cure burn, 9 cure poison,
# 10..14 status toggles, 15 cure all, 17 carry limit +1. Drops use 160, 161, 164, 165, 171, 172;
# the prize lists use 167, 170, 173..178.
for i, name, desc, kind, g, pr, hp, mp in [
		(150, '金创药', '恢复50点生命。', 7, 0, 20, 50, 0),
		(151, '魔法水', '恢复30点法力。', 7, 0, 30, 0, 30),
		(152, '烧伤药', '治疗烧伤。', 8, 0, 15, 0, 0),
		(153, '解毒草', '解除中毒。', 9, 0, 15, 0, 0),
		(154, '清心丹', '解除或防御异常状态一。', 10, 1, 40, 0, 0),
		(155, '醒神香', '解除或防御异常状态二。', 11, 1, 40, 0, 0),
		(156, '明目水', '解除或防御异常状态三。', 12, 1, 40, 0, 0),
		(157, '解冻散', '解除或防御异常状态四。', 13, 1, 40, 0, 0),
		(158, '驱邪符', '解除或防御异常状态五。', 14, 1, 40, 0, 0),
		(159, '万灵丹', '解除所有异常状态。', 15, 2, 120, 0, 0),
		(160, '大还丹', '恢复150点生命。', 7, 1, 60, 150, 0),
		(161, '大魔法水', '恢复80点法力。', 7, 1, 80, 0, 80),
		(162, '回春丹', '恢复100点生命和50点法力。', 7, 2, 120, 100, 50),
		(163, '仙草', '解除所有异常状态。', 15, 2, 150, 0, 0),
		(164, '特效药', '恢复300点生命。', 7, 2, 150, 300, 0),
		(165, '仙露', '恢复200点法力。', 7, 2, 200, 0, 200),
		(166, '还魂丹', '恢复500点生命。', 7, 3, 300, 500, 0),
		(167, '行囊', '每种物品可多带一个。', 17, 3, 500, 0, 0),
		(170, '神仙水', '完全恢复生命和法力。', 7, 3, 800, 999, 999),
		(171, '小还丹', '恢复80点生命。', 7, 0, 35, 80, 0),
		(172, '小魔法水', '恢复50点法力。', 7, 0, 45, 0, 50),
		(173, '灵药一', '治疗烧伤。', 8, 2, 60, 0, 0),
		(174, '灵药二', '解除中毒。', 9, 2, 60, 0, 0),
		(175, '灵药三', '解除或防御异常状态一。', 10, 2, 80, 0, 0),
		(176, '灵药四', '解除或防御异常状态二。', 11, 2, 80, 0, 0),
		(177, '灵药五', '解除或防御异常状态三。', 12, 2, 80, 0, 0),
		(178, '圣水', '解除所有异常状态。', 15, 3, 200, 0, 0)]:
	item(i, name, desc, kind, g, pr, hp=hp, mp=mp)
item(168, '兽骨', '可以卖钱的材料。', 16, 0, 10)
item(169, '兽皮', '可以卖钱的材料。', 16, 0, 16)

# 179..225 more equipment, grades 3..5 (slot = (id-179) % 7)
for i in range(179, 226):
	k = i - 179
	slot = k % 7
	g = 3 + k // 16
	pre = ['精钢', '秘银', '龙鳞'][g - 3]
	b = [dict(patk=20 * g, matk=10 * g), dict(hp=10 * g, pdef=5 * g), dict(hp=20 * g, pdef=8 * g),
			dict(patk=3 * g, pdef=3 * g), dict(pdef=3 * g, speed=1), dict(mp=10 * g, mdef=5 * g),
			dict(patk=4 * g, matk=4 * g)][slot]
	item(i, pre + SLOT_NAMES[slot] + str(k // 7 + 1), SLOT_NAMES[slot], slot, g, price(g) + k, **b)

# 226..240 prize equipment, grade 17 (the SMS equipment shop '{2' lists types 0..6 of grade 17)
for i in range(226, 241):
	k = i - 226
	slot = k % 7
	b = [dict(patk=60, matk=40), dict(hp=80, pdef=25), dict(hp=150, pdef=40), dict(patk=15, pdef=15),
			dict(pdef=15, speed=2), dict(mp=60, mdef=25), dict(patk=20, matk=20)][slot]
	item(i, '传说' + SLOT_NAMES[slot] + str(k // 7 + 1), '传说中的' + SLOT_NAMES[slot] + '。', slot, 17,
			price(8), **b)

for i, name in zip(range(241, 250), ['铁矿石', '银矿石', '水晶', '龙鳞', '魔石', '羽毛', '古书', '钥匙', '宝石']):
	item(i, name, '可以卖钱的材料。', 16, 0, 20 + 5 * (i - 241))

assert all(x is not None for x in items)
table('/ma.pak/g.arm', 16, [x[0] for x in items])
pairs('/ma.pak/g.ars', [(x[1], x[2]) for x in items])

# ---------------------------------------------------------------------------------------------
# g.spr: rows 0..2 the heroes (startGame2 reads cells 2..14 for the party's stats), then NPCs and
# monsters; every row is also read by the Unit constructor (all types, heroes included).
# Cells: 1 reward base (victory: gold = sum/2, experience = sum*3/2), 2 HP, 3 MP, 4 gauge speed,
# 5 gauge max, 6 special skill on (Unit.specialSkill, 0 = never uses its skill), 7 phys. attack,
# 8 phys. defence, 9 magic attack, 10 magic defence, 11 phys. crit and 12 magic crit (1..100, used
# as 100/x), 13 special type (heroes) / skill type (Unit), 14 special chance, 15 the g.ski row of a
# monster's skill (Unit.actionType), 16/17 sprite frame width/height (Unit; sheet = 4x4 frames).

def spr(reward, hp, mp, spd, gmax, patk, pdef, matk, mdef, pcrit, mcrit, skill_on=0, skill=0):
	return [0, reward, hp, mp, spd, gmax, skill_on, patk, pdef, matk, mdef, pcrit, mcrit, 0, 0, skill,
			24, 32] + [0] * 6


SPR = [
	# heroes: stats before the 13 level-ups of a new game. Each level-up multiplies HP, MP, the attacks
	# and defences by 1.12..1.20 with integer division (levelUpUnit), so a value below 9 would not grow.
	(spr(0, 40, 10, 6, 100, 12, 9, 9, 8, 10, 5), '剑士', '擅长近身攻击的剑士。'),
	(spr(0, 30, 20, 5, 100, 9, 8, 12, 10, 5, 12), '法师', '精通攻击魔法的法师。'),
	(spr(0, 35, 18, 5, 100, 10, 9, 10, 10, 5, 10), '牧师', '精通恢复魔法的牧师。'),
	# 3 the bandit of m1.pak (talk.s fights it with 'D'), 4 the merchant (shop.s)
	(spr(60, 250, 20, 2, 100, 90, 15, 10, 10, 10, 10), '强盗', '拦路抢劫的强盗。'),
	(spr(0, 100, 0, 4, 100, 10, 10, 10, 10, 10, 10), '商人', '村里的商人。'),
	# 5, 6 random encounters of m1.pak ('e2,5,6'); the bat casts skill 8 (小旋风)
	(spr(20, 80, 0, 1, 100, 70, 10, 5, 5, 10, 10), '史莱姆', '软绵绵的魔物。'),
	(spr(30, 100, 20, 2, 100, 75, 12, 30, 10, 15, 10, 1, 8), '蝙蝠', '栖息在洞穴里的魔物。'),
]
table('/ma.pak/g.spr', 24, [x[0] for x in SPR])
pairs('/ma.pak/g.sps', [(x[1], x[2]) for x in SPR])

# ---------------------------------------------------------------------------------------------
# g.ski: 57 skills, ids 0..56. Cells: 1 type (0 heal; <42 pays MP, 42..71 MP and HP, >71 HP;
# 2/3/43/46 magic damage, >71 physical, other types status effects), 2 MP cost, 3 power,
# 4 all targets (1), 5 HP cost. Names are GameCanvas.skillNames.

SKILLS = [
	# name, type, mp, power, all, hp, description
	('恢复术', 0, 5, 30, 0, 0, '恢复一名同伴的生命。'),
	('群体恢复', 0, 12, 25, 1, 0, '恢复全体同伴的生命。'),
	('血劫', 43, 6, 20, 0, 10, '以生命为代价的魔法攻击。'),
	('火雨术', 2, 10, 25, 1, 0, '火焰攻击全体敌人。'),
	('紫焰阵', 2, 12, 30, 1, 0, '紫色火焰攻击全体敌人。'),
	('投斧', 72, 0, 20, 0, 8, '投出斧头攻击一名敌人。'),
	('圣光神箭', 2, 8, 35, 0, 0, '圣光之箭攻击一名敌人。'),
	('火焰旋风', 3, 14, 30, 1, 0, '火焰旋风攻击全体敌人。'),
	('小旋风', 2, 6, 20, 0, 0, '旋风攻击一名敌人。'),
	('大火球', 2, 10, 40, 0, 0, '火球攻击一名敌人。'),
	('血雨术', 43, 12, 25, 1, 15, '以生命为代价攻击全体敌人。'),
	('召魂术', 2, 15, 45, 0, 0, '召唤亡魂攻击一名敌人。'),
	('暗黑分身', 3, 18, 50, 0, 0, '暗黑分身攻击一名敌人。'),
	('解毒术', 10, 4, 0, 0, 0, '解除一名同伴的中毒。'),
	('群体解毒', 10, 8, 0, 1, 0, '解除全体同伴的中毒。'),
	('清醒术', 6, 4, 0, 0, 0, '唤醒一名同伴。'),
	('群体清醒术', 6, 8, 0, 1, 0, '唤醒全体同伴。'),
	('加速', 7, 6, 0, 0, 0, '提高一名同伴的速度。'),
	('群体加速', 7, 12, 0, 1, 0, '提高全体同伴的速度。'),
	('物防', 8, 6, 0, 0, 0, '提高一名同伴的物理防御。'),
	('群体物防', 8, 12, 0, 1, 0, '提高全体同伴的物理防御。'),
	('物攻', 9, 6, 0, 0, 0, '提高一名同伴的物理攻击。'),
	('群体物攻', 9, 12, 0, 1, 0, '提高全体同伴的物理攻击。'),
	('魔防', 16, 6, 0, 0, 0, '提高一名同伴的魔法防御。'),
	('群体魔防', 16, 12, 0, 1, 0, '提高全体同伴的魔法防御。'),
	('魔攻', 17, 6, 0, 0, 0, '提高一名同伴的魔法攻击。'),
	('群体魔攻', 17, 12, 0, 1, 0, '提高全体同伴的魔法攻击。'),
	('守护祝福', 9, 10, 0, 0, 0, '守护一名同伴。'),
	('安神祝福', 6, 10, 0, 1, 0, '守护全体同伴。'),
	('守护之光', 8, 12, 0, 1, 0, '光芒守护全体同伴。'),
	('光明之力', 6, 14, 0, 0, 0, '光明之力守护一名同伴。'),
	('圣光之理', 10, 12, 0, 1, 0, '圣光守护全体同伴。'),
	('神圣之刃', 2, 16, 60, 0, 0, '神圣之刃攻击一名敌人。'),
	('生命偷取', 46, 10, 30, 0, 5, '攻击一名敌人并吸取生命。'),
	('黑暗盟约', 71, 0, 0, 0, 20, '以生命为代价强化自己。'),
	('黑血之刃', 45, 8, 40, 0, 15, '以生命为代价攻击一名敌人。'),
	('破釜沉舟', 72, 0, 60, 0, 30, '舍身攻击一名敌人。'),
	('死神之镰', 76, 0, 50, 0, 25, '有机会一击必杀。'),
	('威慑', 31, 6, 0, 0, 0, '使一名敌人畏惧。'),
	('怒吼', 31, 10, 0, 1, 0, '使全体敌人畏惧。'),
	('破甲', 73, 0, 25, 0, 10, '攻击一名敌人。'),
	('碎甲', 73, 0, 35, 1, 20, '攻击全体敌人。'),
	('狂野之心', 81, 0, 0, 0, 15, '以生命为代价强化自己。'),
	('破血狂攻', 74, 0, 45, 0, 20, '猛烈攻击一名敌人。'),
	('狂啸魔斧', 74, 0, 40, 1, 25, '猛烈攻击全体敌人。'),
	('群魔乱舞', 75, 0, 35, 1, 30, '乱舞攻击全体敌人。'),
	('无双一击', 72, 0, 80, 0, 40, '全力攻击一名敌人。'),
	('心灵震击', 3, 12, 35, 0, 0, '魔法攻击并可能使敌人昏迷。'),
	('誓死反噬', 76, 0, 70, 0, 35, '舍身攻击一名敌人。'),
	('残月暴杀', 75, 0, 90, 1, 45, '全力攻击全体敌人。'),
	('睡眠术', 26, 8, 0, 0, 0, '使一名敌人睡眠。'),
	('巫毒术', 28, 8, 0, 0, 0, '使一名敌人中毒。'),
	('降攻术', 30, 8, 0, 0, 0, '削弱一名敌人。'),
	('魔法抑制', 29, 10, 0, 0, 0, '封印一名敌人的魔法。'),
	('迟缓', 32, 8, 0, 0, 0, '降低一名敌人的速度。'),
	('腐蚀术', 27, 10, 0, 0, 0, '使一名敌人混乱。'),
	('魔法穿透', 2, 20, 70, 0, 0, '强力魔法攻击一名敌人。'),
]
assert len(SKILLS) == 57
table('/ma.pak/g.ski', 6, [[0, t, mp, pw, al, hp] for (_, t, mp, pw, al, hp, _) in SKILLS])
pairs('/ma.pak/g.sks', [(n, d) for (n, _, _, _, _, _, d) in SKILLS])

# ---------------------------------------------------------------------------------------------
# Map /m1.pak/m1.map: s8 cols, s8 rows, s8 tileW, s8 tileH; rows x cols x (s8 tile, s8 attr);
# s8 event count; per event s16 cell index (row*cols+col), s8 length, name bytes (run as "/"+name).
# Tiles (from the tileset /m1.pak/m1.i, 16x16 each, numbered from 1): 1 floor, 2 wall (blocked by
# the line '€2,0,0,0,0' of enter.s), 3 event floor. Tile 0 (not drawn) is not used.

COLS, ROWS = 20, 16
FLOOR, WALL, EVENT = 1, 2, 3
grid = [[FLOOR] * COLS for _ in range(ROWS)]
for c in range(COLS):
	grid[0][c] = grid[ROWS - 1][c] = WALL
for r in range(ROWS):
	grid[r][0] = grid[r][COLS - 1] = WALL
for r in range(6, 9):            # inner obstacle: a 3x3 block at columns 8..10, rows 6..8
	for c in range(8, 11):
		grid[r][c] = WALL
for c in range(13, 19):          # and a wall segment on row 9, columns 13..18
	grid[9][c] = WALL
EVENTS = [(12, 14, 'box.s')]     # (row, col, script): the chest tile at column 14, row 12 (the feet row of a player put at row 11)
for r, c, _ in EVENTS:
	grid[r][c] = EVENT
data = struct.pack('>bbbb', COLS, ROWS, 16, 16)
for r in range(ROWS):
	for c in range(COLS):
		data += struct.pack('>bb', grid[r][c], 0)
data += struct.pack('>b', len(EVENTS))
for r, c, name in EVENTS:
	b = name.encode('ascii')
	data += struct.pack('>hb', r * COLS + c, len(b)) + b
with open(out('/m1.pak/m1.map'), 'wb') as f:
	f.write(data)

# ---------------------------------------------------------------------------------------------
# Images: one plain colour each. (path, width, height, colour); the comment names the reader.

GREY = (150, 150, 150, 255)
DARK = (70, 70, 80, 255)
EVENT_C = (170, 120, 60, 255)

IMAGES = [
	# JAR root (Image.createImage)
	('/8me8.i', 120, 40, (230, 140, 30, 255)),      # splash, centred on white (state 100)
	('/me.i', 176, 208, (30, 40, 110, 255)),        # title background at 0,0 (states 101, 77)
	('/ff.i', 176, 208, (20, 90, 90, 255)),         # help/credits/about background at 0,0 (state 102)
	('/r.i', 24, 24, (230, 190, 60, 160)),          # window border, 3x3 tiles of 8x8 (drawWindow); half transparent
	('/ad.i', 8, 8, (255, 230, 0, 255)),            # "more" marker, bottom right of dialogs and messages
	('/bubble.i', 4, 10, (255, 255, 255, 255)),     # settings slider marker (state 75)
	('/bb.i', 176, 136, (40, 90, 40, 255)),         # battle background of m1.pak ('3' argument 3), above the panel at y 136
	('/useplay/role.i', 48, 15, (240, 200, 160, 255)),  # party portraits, 16x15 frame per roleId 0..2
	('/useplay/wu.i', 140, 32, (120, 60, 140, 255)),    # transform sprite, 35x32 frames
	('/useplay/1.i', 24, 12, (110, 40, 40, 255)),   # dead ally (tileData+1), background false
	('/useplay/2.i', 24, 12, (110, 40, 40, 255)),
	('/useplay/3.i', 24, 12, (110, 40, 40, 255)),
	('/useplay/1z.i', 24, 12, (110, 40, 40, 255)),  # dead ally, background true
	('/useplay/2z.i', 24, 12, (110, 40, 40, 255)),
	('/useplay/3z.i', 24, 12, (110, 40, 40, 255)),
	# co.pak
	('/co.pak/st.i', 27, 182, (250, 250, 210, 255)),  # 14 stat labels, 13-px rows seen through 27x13 clips
	('/co.pak/num.i', 84, 8, (255, 255, 255, 255)),   # digit strip "0123456789/+-=", glyph 6 wide (BaseScreen.drawNumberText)
	('/co.pak/bnum.i', 126, 12, (255, 255, 255, 255)),  # same order, glyph 9 wide (countdown clock '7')
	('/co.pak/hp.i', 84, 8, (255, 80, 80, 255)),      # battle digits (hpImage; same strip as num.i)
	('/co.pak/fight.i', 100, 20, (200, 60, 60, 255)),  # command ring, five 20x20 frames
	('/co.pak/zdtb.i', 32, 32, (90, 60, 30, 255)),    # command bar, drawn at (26, h-49)
	('/co.pak/mk.i', 16, 16, (0, 0, 0, 255)),         # darkness corner, drawn 4x inside the 64x64 hole ('P')
	('/co.pak/mg81.i', 4, 4, (255, 160, 200, 255)),   # weather particles ('q' 1)
	('/co.pak/mg82.i', 4, 4, (255, 200, 220, 255)),
	('/co.pak/snow1.i', 4, 4, (255, 255, 255, 255)),  # weather particles ('q' other)
	('/co.pak/snow2.i', 3, 3, (230, 230, 255, 255)),
	('/co.pak/h1.i', 8, 8, (255, 120, 0, 255)),       # enemy death particles, single frames
	('/co.pak/h2.i', 8, 8, (255, 200, 0, 255)),
	('/co.pak/b1.i', 16, 4, (255, 255, 150, 255)),    # sparkles ('s'), strips of four 4x4 frames
	('/co.pak/b2.i', 16, 4, (200, 255, 255, 255)),
	('/co.pak/b3.i', 16, 4, (255, 220, 255, 255)),
	('/co.pak/1.i', 24, 12, (110, 40, 40, 255)),      # dead ally from co.pak (tileData+1)
	('/co.pak/2.i', 24, 12, (110, 40, 40, 255)),
	('/co.pak/3.i', 24, 12, (110, 40, 40, 255)),
	# bg.pak
	('/bg.pak/buff.i', 104, 14, (60, 200, 200, 255)),  # status icons, eight 13x14 frames (loadStage)
	# oe.pak: effect images of skill ids >= 57 (loadMagicImages)
	('/oe.pak/mg00a.i', 12, 12, (255, 255, 255, 255)),
	('/oe.pak/mg01a.i', 12, 12, (255, 255, 255, 255)),
	('/oe.pak/mg02a.i', 12, 12, (255, 255, 255, 255)),
	('/oe.pak/mg5.i', 24, 24, (255, 255, 255, 255)),
	# loadMagicImages keeps its oe.pak loader in cacheLoader, and the next loadStage reuses a
	# non-null cacheLoader for /buff.i: so oe.pak holds the status icons too
	('/oe.pak/buff.i', 104, 14, (60, 200, 200, 255)),
	# m1.pak
	('/m1.pak/m1.i', 48, 16, None),                   # tileset, drawn below (three 16x16 tiles)
]
for i in range(1, 6):
	# dialog faces '1' face 0..4, 16x16 frames (setFaceImage), two frames
	IMAGES.append(('/co.pak/face%d.i' % i, 32, 16, (250, 210, 170, 255)))

# /magie effect images (loadMagicImages, skills 0..56): (name, frame w, frame h, frames)
MAGIE = [
	('mg00', 10, 10, 1), ('mg01', 10, 10, 1), ('mg02', 10, 10, 1),  # heals; width must differ from the unit's
	('mgg0', 24, 24, 1), ('mg42', 24, 24, 1), ('mg42a', 24, 24, 1), ('mg4', 44, 28, 5),
	('mg6', 24, 24, 1), ('mg7', 24, 24, 1), ('mg15', 16, 16, 3), ('mg13', 32, 32, 3), ('mg9', 24, 24, 1),
	('mg81', 6, 6, 1), ('mg82', 6, 6, 1), ('mg81a', 6, 6, 1), ('mg82a', 6, 6, 1),
	('mgg1', 16, 16, 1), ('mgg2', 16, 16, 1), ('mgg3', 16, 16, 1), ('mg12', 24, 24, 1),
	('mg00a', 12, 12, 1), ('mg01a', 12, 12, 1), ('mg02a', 12, 12, 1),
	('shengguang', 23, 26, 3), ('guangmjian', 60, 40, 2), ('mfxs', 20, 20, 4), ('hamy', 25, 24, 5),
	('heianjian', 60, 40, 2), ('daoguang2', 30, 40, 5), ('ssld2', 40, 40, 4), ('podan', 19, 25, 4),
	('pojia', 25, 32, 4), ('kuangye', 22, 13, 3), ('diufu', 36, 24, 3), ('huohua2', 40, 40, 4),
	('huohua', 40, 40, 4), ('jianguang', 29, 45, 3), ('huangwu', 35, 32, 2), ('lvwu', 35, 32, 2),
	('hongwu', 35, 32, 2),
]
for name, w, h, n in MAGIE:
	IMAGES.append(('/magie/%s.i' % name, w * n, h, (255, 240, 120, 200)))

# Sprite sheets that Unit loads through GameCanvas.loadImages: 4 rows (facing down, left, up,
# right) x 4 columns (walk frames; in battle pose 0..2 and 3 = hit). Heroes /useplay/r<t>.i and
# their forms, every other g.spr row /useplay/u<t>.i, frames of g.spr cells 16 x 17 (24 x 32).
HERO_COLOURS = [(60, 110, 230, 255), (160, 70, 200, 255), (235, 235, 235, 255)]
for t, colour in enumerate(HERO_COLOURS):
	for form, w, h in [('', 24, 32), ('zz', 24, 32), ('Waterzzz', 24, 32), ('Small', 16, 16), ('Smallzz', 16, 16)]:
		IMAGES.append(('/useplay/r%d%s.i' % (t, form), 4 * w, 4 * h, colour))
IMAGES.append(('/useplay/fly.i', 160, 160, (120, 200, 255, 255)))  # any flying hero, 40 x 40 frames
for t, colour in [(3, (200, 40, 40, 255)), (4, (40, 170, 70, 255)), (5, (60, 200, 200, 255)), (6, (90, 50, 110, 255))]:
	IMAGES.append(('/useplay/u%d.i' % t, 96, 128, colour))

for path, w, h, colour in IMAGES:
	if colour is not None:
		png(path, w, h, colour)


# the tileset: three 16x16 tiles side by side, each one plain colour
def tileset(path, colours):
	w, h = 16 * len(colours), 16
	rows = b''
	for _ in range(h):
		rows += b'\x00' + b''.join(bytes(c) * 16 for c in colours)

	def chunk(kind, d):
		c = struct.pack('>I', len(d)) + kind + d
		return c + struct.pack('>I', zlib.crc32(kind + d) & 0xffffffff)
	with open(out(path), 'wb') as f:
		f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
				+ chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


tileset('/m1.pak/m1.i', [GREY, DARK, EVENT_C])
print('wrote', len(IMAGES), 'images, 3 tables, 3 text pairs, 1 map under', os.path.normpath(ROOT))
