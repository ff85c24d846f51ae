#!/usr/bin/env python3
"""Writes the Korean analyser's model files beside this script (run: python3 make_models.py).

pos.table          TAG<TAB>id
observation.model  morph in jamo units<TAB>TAG<TAB>id<TAB>score
transition.model   PREV<TAB>NEXT<TAB>score (a pair not listed cannot follow)
irregular.model    form in jamo units<TAB>morph/id+morph/id
Scores are log-probabilities: higher is likelier."""
import os

TAGS = ("NNG NNP NNB NP NR VV VA VX VCP VCN MM MAG MAJ IC JKS JKC JKG JKO JKB JKV JKQ JX JC "
        "EP EF EC ETN ETM XPN XSN XSV XSA XR SF SP SS SE SO SL SH SW SN NA BOE EOE").split()
ID = {t: i for i, t in enumerate(TAGS)}

MORPHS = [  # (morph, tag, score)
    ("나", "NP", -2.0), ("나", "VV", -4.0), ("는", "JX", -1.0), ("는", "ETM", -2.5),
    ("밥", "NNG", -3.0), ("을", "JKO", -1.0), ("를", "JKO", -1.0),
    ("먹", "VV", -3.0), ("하", "VV", -2.5), ("었", "EP", -1.0), ("았", "EP", -1.0),
    ("다", "EF", -1.0),
]
IRREGULAR = [("했", [("하", "VV"), ("았", "EP")])]
TRANSITIONS = """BOE NP -1.5|BOE NNG -1.0|BOE VV -1.5|BOE SL -2.0|BOE SN -2.0|BOE SH -2.0|BOE SW -3.0|BOE NA -5.0
NP JX -0.5|NNG JKO -0.7|NNG JX -1.0|VV EP -0.5|VV ETM -1.5|EP EF -0.3
JX EOE -0.2|JKO EOE -0.2|EF EOE -0.1|ETM EOE -2.0|NNG EOE -1.0|NP EOE -1.0
SL SN -1.0|SN SL -1.0|SL EOE -0.5|SN EOE -0.5|SH EOE -0.5|SW EOE -1.0|NA EOE -1.0"""

CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
JONG = "\0ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"


def jamo(text):
    out = ""
    for ch in text:
        code = ord(ch) - 0xAC00
        if 0 <= code <= 11171:
            out += CHO[code // 588] + JUNG[code % 588 // 28] + (JONG[code % 28] if code % 28 else "")
        else:
            out += ch
    return out


def write(name, lines):
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), name), "w", encoding="utf-8") as f:
        f.write("".join(line + "\n" for line in lines))


write("pos.table", [f"{t}\t{i}" for t, i in ID.items()])
write("observation.model", [f"{jamo(m)}\t{t}\t{ID[t]}\t{s}" for m, t, s in MORPHS])
write("transition.model", ["\t".join(p.split()) for line in TRANSITIONS.splitlines() for p in line.split("|")])
write("irregular.model", [f"{jamo(f)}\t" + "+".join(f"{jamo(m)}/{ID[t]}" for m, t in ms) for f, ms in IRREGULAR])
