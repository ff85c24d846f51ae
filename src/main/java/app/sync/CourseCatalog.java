/*
 * Builds a fixed catalog of card-type descriptions for ten language codes, once during class
 * initialization, and exposes it through four static getters. For each language the static block
 * creates four card types, each with nine FieldInfo entries and an id from that language's own
 * numeric block. It then appends the shared course entries from buildLanguageCourses and stores
 * the combined list under the language code. Next it flattens the per-language lists in map order
 * into allCourses and collects their non-null ids into courseIds. courseTypeIds is a separate
 * literal list of the shared course ids. Nothing is recomputed later: each getter returns the same
 * list or map object that the static block built.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Declared abstract and given only static members, so callers work through the getters and never
 * create an instance. All state lives in the four static final fields, which the static block
 * assigns once when the JVM first initializes the class, before any getter can return.
 */
public abstract class CourseCatalog {
    /**
     * Maps a language code to that language's card types: its four own types followed by the
     * shared course types. The keys are ja, en, de, fr, es, pt, ko, zh, yue and vi, in the
     * insertion order that Kotlin's mapOf keeps. That order also fixes the order of allCourses and
     * courseIds.
     */
    private static final Map coursesByLanguage;
    /**
     * Concatenation of every map value in key order, 93 entries in all. Seven languages contribute
     * nine entries each: four own types plus shared ids 1, 2, 3, 4 and 99. ja, zh and yue
     * contribute ten each, because they also get id 5. As a result, the shared ids occur several
     * times in this list.
     */
    private static final List allCourses;
    /**
     * Ids of allCourses in the same order, with entries whose getId is null skipped. Duplicates
     * are kept: 1L, 2L, 3L, 4L and 99L each appear ten times and 5L three times. Callers that need
     * distinct ids must remove the repeats themselves.
     */
    private static final List courseIds;
    /**
     * Literal list of the shared course ids, assigned at the end of the static block. It is not
     * derived from the catalog.
     */
    private static final List courseTypeIds;

    static {
        // This code serves as the map key, as the language argument of all four Japanese card
        // types, and as the input to buildLanguageCourses. There the exact string "ja" selects the
        // extra id-5 course entry.
        String jaLang = "ja";
        String jaSentenceName = "Sentence";

        // Nine fields in a fixed order. The integer lists passed to CardTypeInfo below refer to
        // fields by their position in this array: 0 Word, 1 Sentence, 2 Translated Sentence, 3
        // Definitions, 4 Example Sentences, 5 Notes, 6 Images, 7 Sentence Audio, 8 Word Audio.
        // Each of the forty card types has its own array with these same contents. Reordering or
        // inserting a field therefore means changing every such array and every index list that
        // points into it.
        FieldInfo[] fieldArray_1 = new FieldInfo[9];
        // Word and Sentence are the only fields typed SYNTAX. The other text-bearing fields, at
        // indices 2 to 5, use TEXT.
        fieldArray_1[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_1[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_1[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        // Definitions here and Notes at index 5 are the only two fields given "left"; the other
        // seven pass "center". Every card type in the file uses the same pattern.
        fieldArray_1[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_1[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_1[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        // Index 6 is the single IMAGE field. It sits between the text fields and the two audio
        // fields, so the display-order lists below move it to seventh place.
        fieldArray_1[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        // The sentence recording is typed AUDIO_LONG, while the word recording at index 8 is
        // AUDIO. The Audio Sentence and Audio Word card types select index 7 and index 8
        // respectively, so their media type differs as well.
        fieldArray_1[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_1[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // First Japanese type, id 4096, the start of the Japanese block 4096 to 4099. The list {0,
        // 1} names Word and Sentence. The nine-element list is a permutation of 0 to 8: Word,
        // Sentence, Sentence Audio, Word Audio, Translated Sentence, Definitions, Images, Example
        // Sentences, Notes. The last list holds all four ids of the block, this card's own
        // included.
        CardTypeInfo ja_sentence_card = new CardTypeInfo(4096L, jaLang, jaSentenceName,
                CollectionsKt.listOf(fieldArray_1), CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{4096, 4097, 4098, 4099}));

        // A new array with the same contents as the one above, so this card type holds its own
        // FieldInfo objects and shares none with the sentence type.
        FieldInfo[] fieldArray_2 = new FieldInfo[9];
        fieldArray_2[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_2[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_2[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_2[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_2[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_2[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_2[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_2[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_2[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Id 4097. Only index 0 (Word) is in the short list. The nine-element order swaps
        // positions three and four compared with the sentence type: Word, Sentence, Word Audio,
        // Sentence Audio, then the same five fields. The block id list is repeated unchanged.
        CardTypeInfo ja_word_card = new CardTypeInfo(4097L, jaLang, "Word",
                CollectionsKt.listOf(fieldArray_2), CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{4096, 4097, 4098, 4099}));

        // Third fresh copy of the nine-field layout. Its indices must match the first array,
        // because the lists passed below refer to the same positions.
        FieldInfo[] fieldArray_3 = new FieldInfo[9];
        fieldArray_3[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_3[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_3[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_3[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_3[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_3[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_3[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_3[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_3[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Id 4098. The short list is {7}, the Sentence Audio field. The field order matches the
        // Sentence type, with sentence audio placed before word audio.
        CardTypeInfo ja_audio_sentence_card = new CardTypeInfo(
                4098L,
                jaLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_3),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{4096, 4097, 4098, 4099}));

        // Fourth fresh copy of the nine fields, for the last Japanese card type.
        FieldInfo[] fieldArray_4 = new FieldInfo[9];
        fieldArray_4[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_4[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_4[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_4[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_4[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_4[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_4[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_4[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_4[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Id 4099, the end of the Japanese block. The short list is {8}, the Word Audio field. The
        // field order matches the Word type: word audio comes before sentence audio.
        CardTypeInfo ja_audio_word_card = new CardTypeInfo(
                4099L,
                jaLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_4),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{4096, 4097, 4098, 4099}));

        // Pairs "ja" with a new list made by plus. The four Japanese types come first, followed by
        // the shared entries from buildLanguageCourses. The resulting id order is 4096, 4097,
        // 4098, 4099, 1, 2, 3, 4, 5, 99, ten entries.
        Pair jaList = TuplesKt.to(jaLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{ja_sentence_card, ja_word_card, ja_audio_sentence_card, ja_audio_word_card}),
                (Iterable) buildLanguageCourses(jaLang)));

        // The English group repeats the Japanese pattern exactly, with its block starting at 8192,
        // which is 2 × 4096. Because "en" is not one of the three codes the switch in
        // buildLanguageCourses matches, this language gets no id-5 entry.
        String enLang = "en";
        String enSentenceName = "Sentence";
        // Same nine fields in the same order as the Japanese arrays. The index lists in the
        // English card types rely on that order being identical.
        FieldInfo[] fieldArray_5 = new FieldInfo[9];
        fieldArray_5[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_5[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_5[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_5[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_5[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_5[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_5[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_5[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_5[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Counterpart of the Japanese Sentence type, with every id shifted by 4096. Both the first
        // argument and the four-id list change together. Editing only one of them would leave the
        // block list naming ids that no card type in this group has.
        CardTypeInfo en_sentence_card = new CardTypeInfo(
                8192L,
                enLang,
                enSentenceName,
                CollectionsKt.listOf(fieldArray_5),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{8192, 8193, 8194, 8195}));

        FieldInfo[] fieldArray_6 = new FieldInfo[9];
        fieldArray_6[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_6[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_6[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_6[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_6[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_6[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_6[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_6[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_6[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // English Word type, id 8193. Its short list {0} and its word-audio-first order match the
        // Japanese Word type.
        CardTypeInfo en_word_card = new CardTypeInfo(
                8193L,
                enLang,
                "Word",
                CollectionsKt.listOf(fieldArray_6),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{8192, 8193, 8194, 8195}));

        FieldInfo[] fieldArray_7 = new FieldInfo[9];
        fieldArray_7[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_7[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_7[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_7[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_7[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_7[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_7[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_7[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_7[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // English Audio Sentence type, id 8194, selecting index 7.
        CardTypeInfo en_audio_sentence_card = new CardTypeInfo(
                8194L,
                enLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_7),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{8192, 8193, 8194, 8195}));

        FieldInfo[] fieldArray_8 = new FieldInfo[9];
        fieldArray_8[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_8[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_8[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_8[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_8[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_8[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_8[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_8[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_8[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // English Audio Word type, id 8195, selecting index 8; it closes the 8192 to 8195 block.
        CardTypeInfo en_audio_word_card = new CardTypeInfo(
                8195L,
                enLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_8),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{8192, 8193, 8194, 8195}));

        // English entries in order: 8192, 8193, 8194, 8195, 1, 2, 3, 4, 99, nine in total, with no
        // id 5.
        Pair enList = TuplesKt.to(enLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{en_sentence_card, en_word_card, en_audio_sentence_card, en_audio_word_card}),
                (Iterable) buildLanguageCourses(enLang)));

        // The German group follows the same layout, with its block at 12288 to 12291 (3 × 4096).
        // Like English, it gets no id-5 entry.
        String deLang = "de";
        String deSentenceName = "Sentence";
        FieldInfo[] fieldArray_9 = new FieldInfo[9];
        fieldArray_9[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_9[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_9[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_9[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_9[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_9[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_9[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_9[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_9[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // German Sentence type, id 12288, with the same field lists as the other Sentence types.
        CardTypeInfo de_sentence_card = new CardTypeInfo(
                12288L,
                deLang,
                deSentenceName,
                CollectionsKt.listOf(fieldArray_9),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{12288, 12289, 12290, 12291}));

        FieldInfo[] fieldArray_10 = new FieldInfo[9];
        fieldArray_10[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_10[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_10[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_10[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_10[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_10[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_10[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_10[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_10[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo de_word_card = new CardTypeInfo(
                12289L,
                deLang,
                "Word",
                CollectionsKt.listOf(fieldArray_10),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{12288, 12289, 12290, 12291}));

        FieldInfo[] fieldArray_11 = new FieldInfo[9];
        fieldArray_11[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_11[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_11[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_11[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_11[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_11[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_11[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_11[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_11[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo de_audio_sentence_card = new CardTypeInfo(
                12290L,
                deLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_11),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{12288, 12289, 12290, 12291}));

        FieldInfo[] fieldArray_12 = new FieldInfo[9];
        fieldArray_12[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_12[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_12[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_12[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_12[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_12[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_12[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_12[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_12[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo de_audio_word_card = new CardTypeInfo(
                12291L,
                deLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_12),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{12288, 12289, 12290, 12291}));

        // German list of nine entries: its four own types, then shared ids 1, 2, 3, 4, 99.
        Pair deList = TuplesKt.to(deLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{de_sentence_card, de_word_card, de_audio_sentence_card, de_audio_word_card}),
                (Iterable) buildLanguageCourses(deLang)));

        // The French group uses block 16384 to 16387 (4 × 4096), with the same four card types and
        // nine fields.
        String frLang = "fr";
        String frSentenceName = "Sentence";
        FieldInfo[] fieldArray_13 = new FieldInfo[9];
        fieldArray_13[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_13[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_13[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_13[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_13[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_13[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_13[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_13[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_13[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // French Sentence type, id 16384. Its block id list runs 16384 to 16387.
        CardTypeInfo fr_sentence_card = new CardTypeInfo(
                16384L,
                frLang,
                frSentenceName,
                CollectionsKt.listOf(fieldArray_13),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{16384, 16385, 16386, 16387}));

        FieldInfo[] fieldArray_14 = new FieldInfo[9];
        fieldArray_14[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_14[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_14[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_14[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_14[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_14[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_14[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_14[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_14[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo fr_word_card = new CardTypeInfo(
                16385L,
                frLang,
                "Word",
                CollectionsKt.listOf(fieldArray_14),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{16384, 16385, 16386, 16387}));

        FieldInfo[] fieldArray_15 = new FieldInfo[9];
        fieldArray_15[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_15[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_15[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_15[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_15[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_15[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_15[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_15[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_15[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo fr_audio_sentence_card = new CardTypeInfo(
                16386L,
                frLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_15),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{16384, 16385, 16386, 16387}));

        FieldInfo[] fieldArray_16 = new FieldInfo[9];
        fieldArray_16[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_16[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_16[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_16[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_16[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_16[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_16[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_16[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_16[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo fr_audio_word_card = new CardTypeInfo(
                16387L,
                frLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_16),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{16384, 16385, 16386, 16387}));

        // French list of nine entries, built the same way as the English one.
        Pair frList = TuplesKt.to(frLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{fr_sentence_card, fr_word_card, fr_audio_sentence_card, fr_audio_word_card}),
                (Iterable) buildLanguageCourses(frLang)));

        // The Spanish group uses block 20480 to 20483 (5 × 4096).
        String esLang = "es";
        String esSentenceName = "Sentence";
        FieldInfo[] fieldArray_17 = new FieldInfo[9];
        fieldArray_17[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_17[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_17[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_17[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_17[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_17[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_17[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_17[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_17[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Spanish Sentence type, id 20480, with the shared short list {0, 1}.
        CardTypeInfo es_sentence_card = new CardTypeInfo(
                20480L,
                esLang,
                esSentenceName,
                CollectionsKt.listOf(fieldArray_17),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{20480, 20481, 20482, 20483}));

        FieldInfo[] fieldArray_18 = new FieldInfo[9];
        fieldArray_18[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_18[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_18[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_18[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_18[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_18[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_18[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_18[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_18[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo es_word_card = new CardTypeInfo(
                20481L,
                esLang,
                "Word",
                CollectionsKt.listOf(fieldArray_18),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{20480, 20481, 20482, 20483}));

        FieldInfo[] fieldArray_19 = new FieldInfo[9];
        fieldArray_19[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_19[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_19[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_19[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_19[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_19[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_19[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_19[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_19[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo es_audio_sentence_card = new CardTypeInfo(
                20482L,
                esLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_19),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{20480, 20481, 20482, 20483}));

        FieldInfo[] fieldArray_20 = new FieldInfo[9];
        fieldArray_20[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_20[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_20[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_20[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_20[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_20[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_20[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_20[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_20[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo es_audio_word_card = new CardTypeInfo(
                20483L,
                esLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_20),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{20480, 20481, 20482, 20483}));

        // Spanish list of nine entries, ending with shared id 99.
        Pair esList = TuplesKt.to(esLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{es_sentence_card, es_word_card, es_audio_sentence_card, es_audio_word_card}),
                (Iterable) buildLanguageCourses(esLang)));

        // The Portuguese group uses block 24576 to 24579 (6 × 4096).
        String ptLang = "pt";
        String ptSentenceName = "Sentence";
        FieldInfo[] fieldArray_21 = new FieldInfo[9];
        fieldArray_21[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_21[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_21[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_21[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_21[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_21[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_21[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_21[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_21[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Portuguese Sentence type, id 24576.
        CardTypeInfo pt_sentence_card = new CardTypeInfo(
                24576L,
                ptLang,
                ptSentenceName,
                CollectionsKt.listOf(fieldArray_21),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{24576, 24577, 24578, 24579}));

        FieldInfo[] fieldArray_22 = new FieldInfo[9];
        fieldArray_22[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_22[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_22[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_22[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_22[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_22[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_22[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_22[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_22[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo pt_word_card = new CardTypeInfo(
                24577L,
                ptLang,
                "Word",
                CollectionsKt.listOf(fieldArray_22),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{24576, 24577, 24578, 24579}));

        FieldInfo[] fieldArray_23 = new FieldInfo[9];
        fieldArray_23[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_23[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_23[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_23[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_23[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_23[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_23[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_23[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_23[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo pt_audio_sentence_card = new CardTypeInfo(
                24578L,
                ptLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_23),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{24576, 24577, 24578, 24579}));

        FieldInfo[] fieldArray_24 = new FieldInfo[9];
        fieldArray_24[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_24[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_24[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_24[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_24[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_24[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_24[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_24[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_24[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo pt_audio_word_card = new CardTypeInfo(
                24579L,
                ptLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_24),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{24576, 24577, 24578, 24579}));

        // Portuguese list of nine entries.
        Pair ptList = TuplesKt.to(ptLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{pt_sentence_card, pt_word_card, pt_audio_sentence_card, pt_audio_word_card}),
                (Iterable) buildLanguageCourses(ptLang)));

        // The Korean group uses block 28672 to 28675 (7 × 4096). "ko" is not matched by the switch
        // in buildLanguageCourses, so no id-5 entry is added.
        String koLang = "ko";
        String koSentenceName = "Sentence";
        FieldInfo[] fieldArray_25 = new FieldInfo[9];
        fieldArray_25[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_25[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_25[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_25[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_25[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_25[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_25[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_25[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_25[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Korean Sentence type, id 28672.
        CardTypeInfo ko_sentence_card = new CardTypeInfo(
                28672L,
                koLang,
                koSentenceName,
                CollectionsKt.listOf(fieldArray_25),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{28672, 28673, 28674, 28675}));

        FieldInfo[] fieldArray_26 = new FieldInfo[9];
        fieldArray_26[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_26[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_26[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_26[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_26[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_26[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_26[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_26[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_26[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo ko_word_card = new CardTypeInfo(
                28673L,
                koLang,
                "Word",
                CollectionsKt.listOf(fieldArray_26),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{28672, 28673, 28674, 28675}));

        FieldInfo[] fieldArray_27 = new FieldInfo[9];
        fieldArray_27[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_27[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_27[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_27[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_27[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_27[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_27[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_27[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_27[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo ko_audio_sentence_card = new CardTypeInfo(
                28674L,
                koLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_27),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{28672, 28673, 28674, 28675}));

        FieldInfo[] fieldArray_28 = new FieldInfo[9];
        fieldArray_28[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_28[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_28[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_28[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_28[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_28[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_28[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_28[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_28[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo ko_audio_word_card = new CardTypeInfo(
                28675L,
                koLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_28),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{28672, 28673, 28674, 28675}));

        // Korean list of nine entries.
        Pair koList = TuplesKt.to(koLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{ko_sentence_card, ko_word_card, ko_audio_sentence_card, ko_audio_word_card}),
                (Iterable) buildLanguageCourses(koLang)));

        // The Mandarin group uses block 32768 to 32771 (8 × 4096). "zh" is one of the three codes
        // that receive the id-5 course entry.
        String zhLang = "zh";
        String zhSentenceName = "Sentence";
        FieldInfo[] fieldArray_29 = new FieldInfo[9];
        fieldArray_29[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_29[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_29[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_29[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_29[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_29[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_29[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_29[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_29[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Mandarin Sentence type, id 32768.
        CardTypeInfo zh_sentence_card = new CardTypeInfo(
                32768L,
                zhLang,
                zhSentenceName,
                CollectionsKt.listOf(fieldArray_29),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{32768, 32769, 32770, 32771}));

        FieldInfo[] fieldArray_30 = new FieldInfo[9];
        fieldArray_30[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_30[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_30[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_30[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_30[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_30[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_30[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_30[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_30[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo zh_word_card = new CardTypeInfo(
                32769L,
                zhLang,
                "Word",
                CollectionsKt.listOf(fieldArray_30),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{32768, 32769, 32770, 32771}));

        FieldInfo[] fieldArray_31 = new FieldInfo[9];
        fieldArray_31[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_31[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_31[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_31[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_31[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_31[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_31[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_31[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_31[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo zh_audio_sentence_card = new CardTypeInfo(
                32770L,
                zhLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_31),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{32768, 32769, 32770, 32771}));

        FieldInfo[] fieldArray_32 = new FieldInfo[9];
        fieldArray_32[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_32[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_32[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_32[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_32[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_32[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_32[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_32[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_32[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo zh_audio_word_card = new CardTypeInfo(
                32771L,
                zhLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_32),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{32768, 32769, 32770, 32771}));

        // Mandarin list of ten entries: 32768 to 32771, then 1, 2, 3, 4, 5, 99.
        Pair zhList = TuplesKt.to(zhLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{zh_sentence_card, zh_word_card, zh_audio_sentence_card, zh_audio_word_card}),
                (Iterable) buildLanguageCourses(zhLang)));

        // The Cantonese group uses block 40960 to 40963 (10 × 4096), so no language here starts at
        // 36864. A new language needs a block that differs from all ten used here and from the
        // shared ids 1 to 5 and 99. "yue" also receives the id-5 entry.
        String yueLang = "yue";
        String yueSentenceName = "Sentence";
        FieldInfo[] fieldArray_33 = new FieldInfo[9];
        fieldArray_33[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_33[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_33[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_33[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_33[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_33[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_33[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_33[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_33[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Cantonese Sentence type, id 40960.
        CardTypeInfo yue_sentence_card = new CardTypeInfo(
                40960L,
                yueLang,
                yueSentenceName,
                CollectionsKt.listOf(fieldArray_33),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{40960, 40961, 40962, 40963}));

        FieldInfo[] fieldArray_34 = new FieldInfo[9];
        fieldArray_34[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_34[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_34[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_34[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_34[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_34[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_34[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_34[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_34[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo yue_word_card = new CardTypeInfo(
                40961L,
                yueLang,
                "Word",
                CollectionsKt.listOf(fieldArray_34),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{40960, 40961, 40962, 40963}));

        FieldInfo[] fieldArray_35 = new FieldInfo[9];
        fieldArray_35[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_35[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_35[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_35[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_35[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_35[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_35[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_35[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_35[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo yue_audio_sentence_card = new CardTypeInfo(
                40962L,
                yueLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_35),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{40960, 40961, 40962, 40963}));

        FieldInfo[] fieldArray_36 = new FieldInfo[9];
        fieldArray_36[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_36[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_36[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_36[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_36[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_36[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_36[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_36[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_36[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo yue_audio_word_card = new CardTypeInfo(
                40963L,
                yueLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_36),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{40960, 40961, 40962, 40963}));

        // Cantonese list of ten entries, including shared id 5.
        Pair yueList = TuplesKt.to(yueLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{yue_sentence_card, yue_word_card, yue_audio_sentence_card, yue_audio_word_card}),
                (Iterable) buildLanguageCourses(yueLang)));

        // The Vietnamese group uses block 45056 to 45059 (11 × 4096). It is the last group and
        // gets no id-5 entry.
        String viLang = "vi";
        String viSentenceName = "Sentence";
        FieldInfo[] fieldArray_37 = new FieldInfo[9];
        fieldArray_37[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_37[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_37[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_37[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_37[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_37[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_37[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_37[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_37[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        // Vietnamese Sentence type, id 45056.
        CardTypeInfo vi_sentence_card = new CardTypeInfo(
                45056L,
                viLang,
                viSentenceName,
                CollectionsKt.listOf(fieldArray_37),
                CollectionsKt.listOf(new Integer[]{0, 1}),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{45056, 45057, 45058, 45059}));

        FieldInfo[] fieldArray_38 = new FieldInfo[9];
        fieldArray_38[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_38[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_38[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_38[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_38[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_38[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_38[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_38[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_38[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo vi_word_card = new CardTypeInfo(
                45057L,
                viLang,
                "Word",
                CollectionsKt.listOf(fieldArray_38),
                CollectionsKt.listOf(0),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{45056, 45057, 45058, 45059}));

        FieldInfo[] fieldArray_39 = new FieldInfo[9];
        fieldArray_39[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_39[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_39[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_39[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_39[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_39[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_39[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_39[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_39[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo vi_audio_sentence_card = new CardTypeInfo(
                45058L,
                viLang,
                "Audio Sentence",
                CollectionsKt.listOf(fieldArray_39),
                CollectionsKt.listOf(7),
                CollectionsKt.listOf(new Integer[]{0, 1, 7, 8, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{45056, 45057, 45058, 45059}));

        FieldInfo[] fieldArray_40 = new FieldInfo[9];
        fieldArray_40[0] = new FieldInfo("Word", FieldType.SYNTAX, "center");
        fieldArray_40[1] = new FieldInfo("Sentence", FieldType.SYNTAX, "center");
        fieldArray_40[2] = new FieldInfo("Translated Sentence", FieldType.TEXT, "center");
        fieldArray_40[3] = new FieldInfo("Definitions", FieldType.TEXT, "left");
        fieldArray_40[4] = new FieldInfo("Example Sentences", FieldType.TEXT, "center");
        fieldArray_40[5] = new FieldInfo("Notes", FieldType.TEXT, "left");
        fieldArray_40[6] = new FieldInfo("Images", FieldType.IMAGE, "center");
        fieldArray_40[7] = new FieldInfo("Sentence Audio", FieldType.AUDIO_LONG, "center");
        fieldArray_40[8] = new FieldInfo("Word Audio", FieldType.AUDIO, "center");

        CardTypeInfo vi_audio_word_card = new CardTypeInfo(
                45059L,
                viLang,
                "Audio Word",
                CollectionsKt.listOf(fieldArray_40),
                CollectionsKt.listOf(8),
                CollectionsKt.listOf(new Integer[]{0, 1, 8, 7, 2, 3, 6, 4, 5}),
                CollectionsKt.listOf(new Integer[]{45056, 45057, 45058, 45059}));

        // Vietnamese list of nine entries.
        Pair viList = TuplesKt.to(viLang, CollectionsKt.plus((Collection) CollectionsKt.listOf(
                new CardTypeInfo[]{vi_sentence_card, vi_word_card, vi_audio_sentence_card, vi_audio_word_card}),
                (Iterable) buildLanguageCourses(viLang)));

        // Ten distinct keys, so no pair overwrites another. If the same code were passed twice,
        // the later pair's list would replace the earlier one, and that language's entries would
        // appear only once in allCourses.
        coursesByLanguage = MapsKt.mapOf(jaList, enList, deList, frList, esList, ptList, koList, zhList, yueList, viList);

        // Flatten the per-language lists into one list of all card types
        Iterable entries = (Iterable) coursesByLanguage.entrySet();
        // collectionSizeOrDefault returns the size of a Collection and falls back to 10 only for
        // other iterables. An entry set is a Collection, so the capacity here is the map size,
        // ten.
        Collection valueLists = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));

        // Walks the entries in the map's insertion order. This keeps each language's lists
        // together and in key order once they are flattened.
        for (Object element : entries) {
            Map.Entry entry = (Map.Entry) element;
            // Each value is the list built by plus for one language, so the cast to List holds for
            // every entry.
            valueLists.add((List) entry.getValue());
        }

        // flatten concatenates the lists in iteration order. Indices 0 to 9 hold the Japanese
        // entries, 10 to 18 the English ones, and so on, up to the nine Vietnamese entries at 84
        // to 92.
        allCourses = CollectionsKt.flatten((Iterable) valueLists);
        Iterable courses = (Iterable) allCourses;
        // Starts empty rather than pre-sized, because entries with a null id are skipped and the
        // final count can be smaller than allCourses.
        Collection ids = new ArrayList();

        // Reads allCourses after it has been assigned. These two steps must stay in this order, or
        // the loop would run over a null field.
        for (Object course : courses) {
            Long id = ((CardTypeInfo) course).getId();
            // getId returns a boxed Long, so a null id is possible. When no id is null,
            // courseIds[i] is the id of allCourses[i]; any skipped entry would shift later
            // positions.
            if (id != null) {
                ids.add(id);
            }
        }

        // The collection is the ArrayList created above, so the cast to List holds.
        courseIds = (List) ids;

        // Ids of the shared course card types built in buildLanguageCourses
        courseTypeIds = CollectionsKt.listOf(new Long[]{1L, 2L, 3L, 4L, 5L, 99L});
    }

    /**
     * Returns the list built in the static block itself rather than a copy, so every caller sees
     * the same 93-entry object.
     */
    public static final List<CardTypeInfo> getAllCourses() {
        return allCourses;
    }

    /**
     * Returns the same id list object on every call. It keeps the repeated shared ids and the
     * allCourses order.
     */
    public static final List<Long> getCourseIds() {
        return courseIds;
    }

    /**
     * Builds the shared course entries for one language code. The static block calls it once per
     * language, before coursesByLanguage, allCourses and courseIds are assigned, so this method
     * must not read those fields. A switch on a String throws NullPointerException for a null
     * argument. Every call returns a new list, so the languages never share one list object.
     */
    private static final List buildLanguageCourses(String lang) {
        // Ids 1 to 4 come first, in this order, each with four empty lists, meaning no fields and
        // no index lists. Only the language code differs between calls.
        List courses = CollectionsKt.mutableListOf(new CardTypeInfo[]{new CardTypeInfo(1L, lang, "Course Sentence",
                CollectionsKt.emptyList(),
                CollectionsKt.emptyList(),
                CollectionsKt.emptyList(),
                CollectionsKt.emptyList())
                ,
                new CardTypeInfo(2L, lang, "Course Pronunciation", CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList()),
                new CardTypeInfo(3L, lang, "Course Audio", CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList()),
                new CardTypeInfo(4L, lang, "Course Word", CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList())});

        // Only Japanese, Mandarin and Cantonese get the kanji/hanzi course
        switch (lang) {
            // String switch cases compare by equals, so only the exact lowercase codes "ja", "zh"
            // and "yue" match; "JA" or "zh-TW" would fall to default.
            case "ja":
            case "zh":
            case "yue":
                // Appended after id 4 and before id 99, because the adds run in sequence. Matching
                // languages therefore get ids 1, 2, 3, 4, 5, 99.
                courses.add(new CardTypeInfo(5L, lang, "Course Kanji/Hanzi", CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList()));
                break;
            default:
                break;
        }

        // Id 99 is always appended last, so the list has five entries for most codes and six for
        // the three that get id 5.
        courses.add(new CardTypeInfo(99L, lang, "Course Lesson",
                CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList()));
        // The caller passes this list to plus, which builds a new list from the card types and
        // these entries. The catalog therefore holds that combined list, not this one.
        return courses;
    }

    /**
     * Returns the map built in the static block, without copying. Its iteration order is the ten
     * language codes in the order they were added.
     */
    public static final Map<String, List<CardTypeInfo>> getCoursesByLanguage() {
        return coursesByLanguage;
    }

    /**
     * Returns the fixed list 1, 2, 3, 4, 5, 99. Because it is written out literally rather than
     * read from buildLanguageCourses, adding or renumbering a shared course there requires the
     * same change in the static block.
     */
    public static final List<Long> getCourseTypeIds() {
        return courseTypeIds;
    }
}
