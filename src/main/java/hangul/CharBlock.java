/*
 * Names inclusive code-point ranges, each with a start and an end, and lets callers test whether a
 * code point lies inside one of them.
 */
package hangul;

public enum CharBlock {
    HANGUL_SYLLABLES(44032, 55203),
    HANGUL_COMPATIBILITY_JAMO(12592, 12687),
    BASIC_LATIN(0, 127),
    CJK_COMPATIBILITY(13056, 13311),
    CJK_UNIFIED_IDEOGRAPHS(19968, 40959),
    CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A(13312, 19903),
    CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B(131072, 173791),
    CJK_COMPATIBILITY_IDEOGRAPHS(63744, 64255),
    KATAKANA(12448, 12543),
    KATAKANA_PHONETIC_EXTENSIONS(12784, 12799),
    HIRAGANA(12352, 12447),
    HANGUL_JAMO(4352, 4607);

    private static final kotlin.enums.EnumEntries<CharBlock> LOOKUP = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final int start;
    private final int end;

    private CharBlock(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Both bounds count as inside: for HANGUL_SYLLABLES, 44032 and 55203 are contained, while
     * 55204 is not.
     */
    public final boolean contains(int codePoint) {
        int lower = start;
        return codePoint <= end && lower <= codePoint;
    }
}
