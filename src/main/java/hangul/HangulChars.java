package hangul;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class HangulChars {
    public static final HangulChars INSTANCE = new HangulChars();

    private static List CHOSEONG;
    private static List JUNGSEONG;
    private static List JONGSEONG;

    private HangulChars() {
    }

    public final CharBlock blockOf(char chr) {
        for (CharBlock block : CharBlock.values()) {
            if (block.contains(chr)) {
                return block;
            }
        }

        return null;
    }

    public final CharBlock blockOf(int point) {
        for (CharBlock block : CharBlock.values()) {
            if (block.contains(point)) {
                return block;
            }
        }

        return null;
    }

    public final boolean isCjk(char chr) {
        CharBlock block = blockOf((int) chr);
        if (block != CharBlock.CJK_COMPATIBILITY && block
                != CharBlock.CJK_UNIFIED_IDEOGRAPHS && block != CharBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A && block
                != CharBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B && block
                != CharBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isAsciiLetter(char chr) {
        return blockOf((int) chr) == CharBlock.BASIC_LATIN && (65 <= chr && 91 > chr || 97 <= chr && 123 > chr);
    }

    public final boolean isJapanese(char chr) {
        CharBlock block = blockOf((int) chr);
        if (block != CharBlock.HIRAGANA && block
                != CharBlock.KATAKANA && block != CharBlock.CJK_UNIFIED_IDEOGRAPHS) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isKana(char chr) {
        CharBlock block = blockOf((int) chr);
        if (block != CharBlock.KATAKANA && block != CharBlock.KATAKANA_PHONETIC_EXTENSIONS && block
                != CharBlock.HIRAGANA) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isHangul(char chr) {
        CharBlock block = blockOf((int) chr);
        if (block != CharBlock.HANGUL_SYLLABLES && block
                != CharBlock.HANGUL_COMPATIBILITY_JAMO && block != CharBlock.HANGUL_JAMO) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isDigit(char chr) {
        return Character.isDigit(chr);
    }

    static {
        // Initial consonants as compatibility jamo
        CHOSEONG = CollectionsKt.listOf(new Character[]{(char) 12593, (char) 12594, (char) 12596, (char) 12599, (char) 12600, (char) 12601, (char) 12609, (char) 12610, (char) 12611, (char) 12613, (char) 12614, (char) 12615, (char) 12616, (char) 12617, (char) 12618, (char) 12619, (char) 12620, (char) 12621, (char) 12622});
        // Vowels as compatibility jamo
        JUNGSEONG = CollectionsKt.listOf(new Character[]{(char) 12623, (char) 12624, (char) 12625, (char) 12626, (char) 12627, (char) 12628, (char) 12629, (char) 12630, (char) 12631, (char) 12632, (char) 12633, (char) 12634, (char) 12635, (char) 12636, (char) 12637, (char) 12638, (char) 12639, (char) 12640, (char) 12641, (char) 12642, (char) 12643});
        // Final consonants as compatibility jamo; '\u0000' stands for none
        JONGSEONG = CollectionsKt.listOf(new Character[]{'\u0000', (char) 12593, (char) 12594, (char) 12595, (char) 12596, (char) 12597, (char) 12598, (char) 12599, (char) 12601, (char) 12602, (char) 12603, (char) 12604, (char) 12605, (char) 12606, (char) 12607, (char) 12608, (char) 12609, (char) 12610, (char) 12612, (char) 12613, (char) 12614, (char) 12615, (char) 12616, (char) 12618, (char) 12619, (char) 12620, (char) 12621, (char) 12622});
    }
}
