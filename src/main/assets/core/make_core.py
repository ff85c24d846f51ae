#!/usr/bin/env python3
"""Writes the parser databases in this folder: <lang>.sqlite (table terms: word, then the seven
Term fields DatabaseParser reads by position) and, for en/es/fr/pt, <lang>.db (table lexemes:
pos, lemma, ind with the forms joined by "|"). A few real words per language, one sentence each.
Run: python3 make_core.py"""
import os, sqlite3

HERE = os.path.dirname(os.path.abspath(__file__))

# word, term, pos, reading, gender, variant, conjugation, surface_reading
TERMS = {
    # 我喜欢学习中文。 / 我喜歡學習中文。 (term: "simplified traditional", surface_reading: pinyin)
    "zh": [("我", "我 我", "pronoun", "wǒ", "", "", "", "wǒ"),
           ("喜欢", "喜欢 喜歡", "verb", "xǐhuan", "", "", "", "xǐhuan"),
           ("喜歡", "喜欢 喜歡", "verb", "xǐhuan", "", "", "", "xǐhuan"),
           ("学习", "学习 學習", "verb", "xuéxí", "", "", "", "xuéxí"),
           ("學習", "学习 學習", "verb", "xuéxí", "", "", "", "xuéxí"),
           ("中文", "中文 中文", "noun", "zhōngwén", "", "", "", "zhōngwén"),
           ("中", "中 中", "noun", "zhōng", "", "", "", "zhōng"),
           ("文", "文 文", "noun", "wén", "", "", "", "wén")],
    # 我哋去食飯。 (surface_reading: jyutping)
    "yue": [("我哋", "我哋 我哋", "pronoun", "ngo5 dei6", "", "", "", "ngo5 dei6"),
            ("我", "我 我", "pronoun", "ngo5", "", "", "", "ngo5"),
            ("去", "去 去", "verb", "heoi3", "", "", "", "heoi3"),
            ("食飯", "食饭 食飯", "verb", "sik6 faan6", "", "", "", "sik6 faan6"),
            ("食", "食 食", "verb", "sik6", "", "", "", "sik6")],
    # Tôi thích học tiếng Việt.
    "vi": [("tôi", "tôi", "pronoun", "", "", "", "", ""),
           ("thích", "thích", "verb", "", "", "", "", ""),
           ("học", "học", "verb", "", "", "", "", ""),
           ("tiếng", "tiếng", "noun", "", "", "", "", ""),
           ("tiếng việt", "tiếng Việt", "noun", "", "", "", "", "")],
    # The cat eats fish.
    "en": [("the", "the", "article", "ðə", "", "", "", ""),
           ("cat", "cat", "noun", "kæt", "", "", "", ""),
           ("eats", "eat", "verb", "iːts", "", "", "third person singular", ""),
           ("fish", "fish", "noun", "fɪʃ", "", "", "", "")],
    # Der Hund spielt im Garten.
    "de": [("der", "der", "article", "", "m", "", "", ""),
           ("hund", "Hund", "noun", "", "m", "", "", ""),
           ("spielt", "spielen", "verb", "", "", "", "3rd person singular", ""),
           ("im", "in dem", "preposition", "", "", "", "", ""),
           ("garten", "Garten", "noun", "", "m", "", "", "")],
    # El gato come pescado.
    "es": [("el", "el", "article", "", "m", "", "", ""),
           ("gato", "gato", "noun", "", "m", "", "", ""),
           ("come", "comer", "verb", "", "", "", "3rd person singular", ""),
           ("pescado", "pescado", "noun", "", "m", "", "", "")],
    # Le chat mange du poisson.
    "fr": [("le", "le", "article", "", "m", "", "", ""),
           ("chat", "chat", "noun", "", "m", "", "", ""),
           ("mange", "manger", "verb", "", "", "", "3rd person singular", ""),
           ("du", "de le", "article", "", "m", "", "", ""),
           ("poisson", "poisson", "noun", "", "m", "", "", "")],
    # Il gatto mangia il pesce.
    "it": [("il", "il", "article", "", "m", "", "", ""),
           ("gatto", "gatto", "noun", "", "m", "", "", ""),
           ("mangia", "mangiare", "verb", "", "", "", "3rd person singular", ""),
           ("pesce", "pesce", "noun", "", "m", "", "", "")],
    # O gato come peixe.
    "pt": [("o", "o", "article", "", "m", "", "", ""),
           ("gato", "gato", "noun", "", "m", "", "", ""),
           ("come", "comer", "verb", "", "", "", "3rd person singular", ""),
           ("peixe", "peixe", "noun", "", "m", "", "", "")],
}

# pos (a part-of-speech id), lemma, ind (forms joined by "|")
LEXEMES = {
    "en": [(1, "cat", "cat|cats"), (2, "eat", "eat|eats|ate|eaten|eating"), (1, "fish", "fish|fishes")],
    "es": [(1, "gato", "gato|gatos"), (2, "comer", "comer|como|comes|come|comemos|coméis|comen")],
    "fr": [(1, "chat", "chat|chats"), (2, "manger", "manger|mange|manges|mangeons|mangez|mangent")],
    "pt": [(1, "gato", "gato|gatos"), (2, "comer", "comer|como|comes|come|comemos|comeis|comem")],
}


def write(path, ddl, insert, rows):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute(ddl)
    db.executemany(insert, rows)
    db.commit()
    db.close()


for lang, rows in TERMS.items():
    write(os.path.join(HERE, lang + ".sqlite"),
          "CREATE TABLE terms (word TEXT, term TEXT, pos TEXT, reading TEXT, gender TEXT, variant TEXT, conjugation TEXT, surface_reading TEXT)",
          "INSERT INTO terms VALUES (?,?,?,?,?,?,?,?)", rows)
for lang, rows in LEXEMES.items():
    write(os.path.join(HERE, lang + ".db"), "CREATE TABLE lexemes (pos INTEGER, lemma TEXT, ind TEXT)",
          "INSERT INTO lexemes VALUES (?,?,?)", rows)
