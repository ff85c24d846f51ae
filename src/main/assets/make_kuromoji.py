#!/usr/bin/env python3
"""Writes the Japanese tokenizer's dictionary files beside this script (the names DictionaryLoader
loads; the layouts are listed at the top of stubs/kuromoji/Tokenizer.kt). Big-endian throughout:
a count is a 32-bit int, a string a 16-bit byte length and UTF-8. A few real words, enough for
私は寿司を食べました。 and 猫が好きです。  Run: python3 make_kuromoji.py"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
POS = ["名詞", "助詞", "動詞", "助動詞"]
# Context ids: 0 sentence start/end, 1 noun, 2 particle, 3 verb stem, 4 verb end form,
# 5 auxiliary stem, 6 auxiliary end form, 7 unknown word.
# surface, context id, word cost, pos, conjugation form, detail (base form◴pos), readings
WORDS = [
    ("私", 1, 1000, "名詞", "私", "私◴名詞", "私[わたし;0]"),
    ("猫", 1, 1000, "名詞", "猫", "猫◴名詞", "猫[ねこ;1]"),
    ("寿司", 1, 1000, "名詞", "寿司", "寿司◴名詞", "寿司[すし;2]"),
    ("好き", 1, 1000, "名詞", "好き", "好き◴名詞", "好[す;2]き"),
    ("は", 2, 500, "助詞", "は", "は◴助詞", "は"),
    ("が", 2, 500, "助詞", "が", "が◴助詞", "が"),
    ("を", 2, 500, "助詞", "を", "を◴助詞", "を"),
    ("食べ", 3, 1500, "動詞", "食べる", "食べる◴動詞", "食[た、たべる;2]べ"),
    ("食べる", 4, 1500, "動詞", "食べる", "食べる◴動詞", "食[た、たべる;2]べる"),
    ("まし", 5, 500, "助動詞", "ます", "ます◴助動詞", "まし"),
    ("ます", 6, 500, "助動詞", "ます", "ます◴助動詞", "ます"),
    ("た", 6, 500, "助動詞", "た", "た◴助動詞", "た"),
    ("です", 6, 500, "助動詞", "です", "です◴助動詞", "です"),
]
GOOD = {(0, 1), (1, 2), (1, 6), (2, 1), (2, 3), (2, 4), (3, 5), (3, 6), (5, 6), (4, 0), (6, 0), (1, 0)}
COSTS = [[0 if (r, l) in GOOD else 800 for l in range(8)] for r in range(8)]
# category: [invoke, group, length]; DEFAULT, HIRAGANA, KATAKANA, KANJI
CATEGORIES = ["DEFAULT", "HIRAGANA", "KATAKANA", "KANJI"]
INVOKES = [[0, 1, 0], [0, 1, 0], [1, 1, 0], [0, 0, 2]]
RANGES = [[0x3041, 0x309F, 1], [0x30A1, 0x30FF, 2], [0x4E00, 0x9FAF, 3]]
UNKNOWN = [[c, 7, 7, 10000, 0] for c in range(len(CATEGORIES))]


def i32(v): return struct.pack(">i", v)
def ints(row): return i32(len(row)) + b"".join(i32(v) for v in row)
def int_matrix(rows): return i32(len(rows)) + b"".join(ints(r) for r in rows)
def string(s): b = s.encode("utf-8"); return struct.pack(">H", len(b)) + b
def strings(row): return i32(len(row)) + b"".join(string(s) for s in row)
def string_matrix(rows): return i32(len(rows)) + b"".join(strings(r) for r in rows)


def fst(words):
    """Trie in FstMap's layout: each node is its entries [char u16][child offset][value] in
    rising char order, then the entry count (u16), then a header byte (bits 0-1 offset width - 1,
    bits 3-4 value width, bit 7 final), written children first, the root last. Ids follow the
    sorted order from 1, and each edge carries the first id under it minus the ids above it, so
    the values along a word's path add up to its id."""
    ids = {w: i + 1 for i, w in enumerate(sorted(words))}
    trie = {}
    for w in words:
        node = trie
        for c in w:
            node = node.setdefault(c, {})
        node[None] = ids[w]
    out = bytearray()

    def first_id(node):
        return node[None] if None in node else first_id(node[min(k for k in node if k is not None)])

    def write(node, above):
        entries = []
        for c in sorted(k for k in node if k is not None):
            child = node[c]
            value = first_id(child) - above
            entries.append((c, write(child, above + value), value))
        for c, offset, value in entries:
            out.extend(struct.pack(">H", ord(c)) + offset.to_bytes(3, "big") + value.to_bytes(2, "big"))
        out.extend(struct.pack(">H", len(entries)))
        out.append(2 | (2 << 3) | (0x80 if None in node else 0))
        return len(out) - 1

    write(trie, 0)
    return ids, i32(len(out)) + bytes(out)


surfaces = sorted({w[0] for w in WORDS})
ids, fst_bin = fst(surfaces)
targets = {}
for n, w in enumerate(WORDS):
    targets.setdefault(ids[w[0]], []).append(n)
target_map = i32(max(ids.values()) + 1) + b"".join(i32(k) + ints(v) for k, v in sorted(targets.items())) + i32(-1)

files = {
    "fst.bin": fst_bin,
    "connectionCosts.bin": int_matrix(COSTS),
    "tokenInfoDictionary.bin": int_matrix([[w[1], w[1], w[2], POS.index(w[3])] for w in WORDS]),
    "tokenInfoFeaturesMap.bin": string_matrix([[w[4], w[5], w[6]] for w in WORDS]),
    "tokenInfoPartOfSpeechMap.bin": strings(POS),
    "tokenInfoTargetMap.bin": target_map,
    "characterDefinitions.bin": int_matrix(RANGES) + int_matrix(INVOKES) + strings(CATEGORIES),
    "unknownDictionary.bin": int_matrix(UNKNOWN),
}
for name, data in files.items():
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)
