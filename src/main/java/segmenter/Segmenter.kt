/*
 * Builds a lattice of candidate morpheme nodes over a sentence and returns its n best paths as
 * segmentations. create loads the four resource sources before a Segmenter exists, and every later
 * getTable()/getObservation() call relies on that load. loadConnectionCosts and loadUserDictionary
 * fill the dictionary and userWords fields, which segment reads on each call; until they run, both
 * stay null. segment walks the text one character at a time, and the private helpers put nodes
 * into one shared Lattice: user words, runs of letters, digits or hanja, unknown symbols, keyword,
 * observation and irregular matches, and extensions of tagId -1 nodes. A shared AnalysisState
 * carries the open character run from one position to the next.
 */
package segmenter

import cost.CostConstants
import dict.ConnectionCosts
import dict.DictWord
import dict.ScoredTag
import hangul.CharBlock
import hangul.HangulChars
import input.InputSource
import korean.AnalysisState
import korean.JasoMatcher
import korean.Lattice
import korean.LatticeNode
import korean.ResourceLoader
import korean.TextBuffer
import lattice.Config
import lattice.LatticeBuilder
import model.MorphTag
import model.SegmentedSentence
import resource.ResourceReader
import text.TextProcessor
import userdict.DictionaryLoader

class Segmenter
private constructor(
    private val config: Config,
    private val dataSource: ResourceLoader,
    private val textProcessor: TextProcessor,
) {
    // Stays null until loadConnectionCosts runs; segment passes it to each new Lattice either way.
    private var dictionary: ConnectionCosts? = null
    // Stays null until loadUserDictionary runs, which makes matchUserWord return -1. Keys are user
    // words after textProcessor.parse, and values are the (first, second) pairs from
    // DictionaryLoader.
    private var userWords: HashMap<String, List<Pair<String, String>>>? = null

    companion object {
        suspend fun create(
            dictionaryPath: InputSource,
            resourcePath: InputSource,
            irregularPath: InputSource,
            preanalysisPath: InputSource,
        ): Segmenter {
            val dataSource = ResourceLoader()
            dataSource.load(
                dictionaryPath,
                resourcePath,
                irregularPath,
                preanalysisPath,
            )
            // getTable() is read only after load has read the four sources; a null here throws.
            val textBuffer = TextBuffer(dataSource.getTable()!!)
            val textProcessor = TextProcessor()
            val jasoMatcher = JasoMatcher()
            val latticeBuilder = LatticeBuilder(jasoMatcher, textBuffer)
            return Segmenter(latticeBuilder, dataSource, textProcessor)
        }
    }

    // Called when a space is reached, for the word that began at pos and ends at top.
    // nodesStartPos is the per-position list from parseWithType, so its subList gives the covered
    // text for the NA node's surface.
    private fun addUnknownWordNode(
        ceil: Lattice,
        top: Int,
        eojeol: String,
        pos: Int,
        nodesStartPos: List<String>,
    ) {
        // If ceil.put returns true for the EOE span top..top+1, nothing more is added. Otherwise an
        // NA node for pos..top is added at score -10000, and an EOE node is chained to it through
        // its index.
        if (ceil.put(top, top + 1, "EOE", "EOE", CostConstants.EOE_ID, 0.0)) return
        val surface = textProcessor.combineWithType(nodesStartPos.subList(pos, top))
        val unkNode =
            ceil.makeNode(
                pos,
                top,
                surface,
                "NA",
                dataSource.getTable()!!.getId("NA"),
                -10000.0,
                0,
            )
        val unknownIdx = ceil.appendNode(unkNode)
        ceil.appendNode(
            ceil.makeNode(
                top,
                top + 1,
                "EOE",
                "EOE",
                CostConstants.EOE_ID,
                0.0,
                unknownIdx,
            ),
        )
    }

    // Closes the open run when a space is met at onePass. A run of SN, SL or SH spanning
    // run.count..onePass becomes one node at score -1.0. Any other run, or an empty or blank
    // morph, adds nothing.
    private fun addPendingWordNode(
        ceil: Lattice,
        onePass: Int,
        run: AnalysisState,
    ) {
        if (run.morph.trim().length == 0) {
            return
        }
        when (run.morph) {
            "SN",
            "SL",
            "SH",
            -> ceil.put(
                run.count,
                onePass,
                run.surface,
                run.morph,
                dataSource.getTable()!!.getId(run.morph),
                -1.0,
            )
        }
    }

    // Does the same as addPendingWordNode for a run still open at the end of the text, using
    // eojeol.length as its end.
    private fun addFinalPendingWordNode(
        ceil: Lattice,
        eojeol: String,
        run: AnalysisState,
    ) {
        if (run.morph.trim().length == 0) {
            return
        }
        when (run.morph) {
            "SN",
            "SL",
            "SH",
            -> ceil.put(
                run.count,
                eojeol.length,
                run.surface,
                run.morph,
                dataSource.getTable()!!.getId(run.morph),
                -1.0,
            )
        }
    }

    // Classifies the char, then either grows the open run or closes it and starts a new one.
    // Example: with run SL "ab" from count 0 and '1' at top 2, the class SN differs, so node 0..2
    // "ab"/SL is put and the run becomes count 2, surface "1", SN.
    private fun extendOrFlushRun(
        ceil: Lattice,
        onePass: Char,
        top: Int,
        run: AnalysisState,
    ) {
        val morphId =
            when {
                HangulChars.INSTANCE.isAsciiLetter(onePass) -> "SL"
                HangulChars.INSTANCE.isDigit(onePass) -> "SN"
                HangulChars.INSTANCE.isCjk(onePass) -> "SH"
                // Japanese chars share the SL class with ASCII letters, so a mixed run of both
                // stays one SL node.
                HangulChars.INSTANCE.isJapanese(onePass) -> "SL"
                else -> ""
            }

        // Chars of no listed class give "", so several of them in a row also grow the same run.
        // Such a run is never emitted, because only SN, SL and SH are flushed.
        if (morphId == run.morph) {
            run.surface = run.surface + onePass
            return
        }
        when (run.morph) {
            "SN",
            "SL",
            "SH",
            -> {
                ceil.put(
                    run.count,
                    top,
                    run.surface,
                    run.morph,
                    dataSource.getTable()!!.getId(run.morph),
                    -1.0,
                )
            }
        }
        // The new run always starts at the current position, even when the old run is not emitted.
        run.count = top
        run.surface = onePass.toString()
        run.morph = morphId
    }

    private fun addDictionaryNode(
        ceil: Lattice,
        top: Int,
        parse: Int,
        word: DictWord,
    ) {
        ceil.put(top, parse, word)
    }

    private fun addUserWordNodes(
        ceil: Lattice,
        top: Int,
        parse: Int,
        word: List<Pair<String, String>>,
        userWord: String,
    ) {
        ceil.put(top, parse, word)
    }

    private fun addConjugationNodes(
        ceil: Lattice,
        onePass: Char,
        top: Int,
    ) {
        // Nothing happens when the lattice has no node list for top.
        val listIrr = ceil.getNodeList(top) ?: return

        val hmListaNodes = HashSet<LatticeNode>()
        for (nodeIrr: LatticeNode in listIrr) {
            // Only nodes whose tagId is -1 are extended by the next char. The new IRR node keeps
            // nodeIrr's start, score and predecessor, so it sits beside nodeIrr as an alternative
            // rather than after it.
            if (nodeIrr.morphTag.tagId != -1) continue

            val naiveSurface = nodeIrr.morphTag.morph

            // The surface plus onePass is checked twice. A prefix of a trie entry (hasChild) keeps
            // an extendable IRR node, and an exact entry yields scored nodes with real tags.
            val data1 = dataSource.getObservation()!!

            val data1items = data1.getTrieDictionary()

            if (data1items != null) {
                val nodeSurface = (naiveSurface + onePass).toCharArray()
                if (data1items.hasChild(nodeSurface)) {
                    val lNode =
                        LatticeNode(
                            nodeIrr.beginIdx,
                            top + 1,
                            MorphTag(nodeIrr.morphTag.morph + onePass, "IRR", -1),
                            nodeIrr.score,
                        )
                    lNode.prevNodeIdx = nodeIrr.prevNodeIdx
                    hmListaNodes.add(lNode)
                }
            }

            val data2 = dataSource.getObservation()!!
            val data2items = data2.getTrieDictionary()

            if (data2items != null) {
                val getAllExac =
                    data2items.getValue<ScoredTag>("${naiveSurface}$onePass")
                        ?: continue

                for (item2 in getAllExac) {
                    ceil.put(
                        nodeIrr.beginIdx,
                        top + 1,
                        nodeIrr.morphTag.morph + onePass,
                        item2.tag,
                        item2.tagId,
                        item2.score,
                    )
                }
            }
        }
        // The collected IRR nodes are appended only after the scan over listIrr has finished.
        for (node in hmListaNodes) ceil.appendNode(node)
    }

    // Each key ends at pos, so its start is pos - length + 1 and its end is pos + 1. Example: a
    // three-char key at pos 5 spans 3..6.
    private fun addPrefixNodes(
        ceil: Lattice,
        onePass: Char,
        pos: Int,
    ) {
        val prefix = ceil.retrievalIrregularNodes(onePass) ?: return
        if (prefix.size == 0) return

        for (prefixItem in prefix.keys) {
            val endPrefix = pos - prefixItem.length + 1
            val nextStartPos = pos + 1

            val currPrefix = prefix[prefixItem]!!
            for (prefItem in currPrefix) {
                addDictionaryNode(ceil, endPrefix, nextStartPos, prefItem)
            }
        }
    }

    private fun isInDictionary(
        onePass: Char,
    ): Boolean {
        // A lookup of the single char as a string; if there is no trie, the answer is false.
        val data = dataSource.getObservation()!!.getTrieDictionary() ?: return false
        return data.getValue<Any?>("$onePass") != null
    }

    private fun isAsciiLetter(
        onePass: Char,
    ): Boolean {
        return (onePass in 'A'..'Z') || (onePass in 'a'..'z')
    }

    private fun isSpace(
        onePass: Char,
    ): Boolean {
        return onePass == ' '
    }

    // Tries a user word only at the start of a space-delimited token, meaning pos 0 or just after
    // a space. The token runs to the next space or the end. It returns that end on an exact match
    // and -1 otherwise.
    private fun matchUserWord(
        ceil: Lattice,
        eojeol: String,
        pos: Int,
    ): Int {
        val userWords = this.userWords ?: return -1
        if (pos != 0 && eojeol[pos - 1] != ' ') return -1

        // Example: in "ab cd" at pos 3, there is no later space, so eojeolEnd is 5 and the token
        // is "cd".
        val eojeolEnd = eojeol.indexOf(' ', pos).let { if (it == -1) eojeol.length else it }

        val userWord = eojeol.substring(pos, eojeolEnd)

        val userWordSure = userWords[userWord]
        if (userWordSure == null) return -1

        addUserWordNodes(ceil, pos, eojeolEnd, userWordSure, userWord)

        return eojeolEnd
    }

    // Puts every tag of every observation key ending at pos, using the same span arithmetic as
    // addPrefixNodes.
    private fun addCharClassNodes(
        ceil: Lattice,
        onePass: Char,
        pos: Int,
    ) {
        val chars = ceil.retrievalObservation(onePass) ?: return
        if (chars.size == 0) return

        for (charClass in chars.keys) {
            val endPos = pos - charClass.length + 1
            val nextStartPos = pos + 1

            val currPrefix = chars[charClass]!!

            for (charClassItem in currPrefix) {
                ceil.put(
                    endPos,
                    nextStartPos,
                    charClass,
                    charClassItem.tag,
                    charClassItem.tagId,
                    charClassItem.score,
                )
                // An EC entry also gets a twin EF node with the same span and score.
                if (charClassItem.tag == "EC") {
                    ceil.put(
                        endPos,
                        nextStartPos,
                        charClass,
                        "EF",
                        CostConstants.EF_ID,
                        charClassItem.score,
                    )
                }
            }
        }
    }

    // Adds an SW node at -10000 for a single char that no other class claims. Digits, ASCII
    // letters, spaces and in-dictionary Basic Latin chars return early. Outside Basic Latin,
    // Hangul, kana and CJK also return early. Example: '@' with no trie entry gets the SW node.
    private fun addUnknownCharNode(
        ceil: Lattice,
        onePass: Char,
        pos: Int,
    ) {
        val currBlock = HangulChars.INSTANCE.blockOf(onePass)
        if (HangulChars.INSTANCE.isDigit(onePass)) return

        if (currBlock == CharBlock.BASIC_LATIN) {
            if (isAsciiLetter(onePass) or isSpace(onePass)) return

            if (isInDictionary(onePass)) return

            ceil.put(
                pos,
                pos + 1,
                "$onePass",
                "SW",
                CostConstants.SW_ID,
                -10_000.0,
            )
            return
        }
        if (HangulChars.INSTANCE.isHangul(onePass)) return

        if (HangulChars.INSTANCE.isKana(onePass)) return
        if (HangulChars.INSTANCE.isCjk(onePass)) return
        ceil.put(
            pos,
            pos + 1,
            "$onePass",
            "SW",
            CostConstants.SW_ID,
            -10_000.0,
        )
    }

    // Same span pattern as addCharClassNodes, but it reads the user-dictionary observation and
    // adds no EF twin.
    private fun addKeywordNodes(
        ceil: Lattice,
        onePass: Char,
        pos: Int,
    ) {
        val keywords = ceil.retrievalUserDicObservation(onePass) ?: return
        if (keywords.size == 0) return

        for (keyword in keywords.keys) {
            val endPos = pos - keyword.length + 1
            val nextStartPos = pos + 1

            val currPrefix = keywords[keyword]!!

            for (keywordItem in currPrefix) {
                ceil.put(
                    endPos,
                    nextStartPos,
                    keyword,
                    keywordItem.tag,
                    keywordItem.tagId,
                    keywordItem.score,
                )
            }
        }
    }

    // I. lattice setup ----------------------------------------------------
    // 1. try user-dict match
    // 2. handle word separator
    // 3. manage pending SL/SH/NUM run
    // 4. handle unknown char
    // 5. add dictionary nodes
    // 6. handle prefix / suffix
    fun segment(
        sentence: String?,
        nbest: Int,
    ): List<SegmentedSentence> {
        // A null or empty sentence gives one empty segmentation, not an empty list.
        if (sentence == null || sentence.isEmpty()) {
            val emptySeg = SegmentedSentence(ArrayList(), "")
            return ArrayList(listOf(emptySeg))
        }

        val ceil = Lattice(dataSource, dictionary, nbest, config)
        val run = AnalysisState()

        // sentenceWithoutWS is what positions index. whiteSpace is the matching per-position list,
        // used only to rebuild node surfaces.
        val sentenceWithoutWS = textProcessor.parse(sentence)
        val whiteSpace = textProcessor.parseWithType(sentence)
        var wordStartIndex = 0
        var pos = 0

        val length = sentenceWithoutWS.length
        while (pos < length) {
            // user dict
            val userWordPos = matchUserWord(ceil, sentenceWithoutWS, pos)
            // On a match, pos jumps to the token end, so the per-char helpers and the run state
            // skip the matched chars. The space there, if any, is handled on the next pass.
            if (userWordPos != -1) {
                pos = userWordPos
                continue
            }

            // A space closes the current word. Its pending run and unknown-word/EOE nodes use the
            // old wordStartIndex, and the next word starts after the space.
            if (sentenceWithoutWS[pos] == ' ') {
                addPendingWordNode(ceil, pos, run)
                addUnknownWordNode(ceil, pos, sentenceWithoutWS, wordStartIndex, whiteSpace)
                wordStartIndex = pos + 1
            }

            // The space itself also passes through the helpers below; its class is "", so it
            // starts a new unemitted run.
            extendOrFlushRun(ceil, sentenceWithoutWS[pos], pos, run)
            addUnknownCharNode(ceil, sentenceWithoutWS[pos], pos)
            addKeywordNodes(ceil, sentenceWithoutWS[pos], pos)
            addCharClassNodes(ceil, sentenceWithoutWS[pos], pos)
            addPrefixNodes(ceil, sentenceWithoutWS[pos], pos)
            addConjugationNodes(ceil, sentenceWithoutWS[pos], pos)

            ++pos
        }

        // at eojeol end, add a final pending node
        // if we just finished a latin/hanja/number run
        addFinalPendingWordNode(ceil, sentenceWithoutWS, run)

        // II. lattice end ----------------------------------------------------
        // 1. add EOE
        // 2. if no node reached EOE, force end
        // 3. best path search
        ceil.setLastIdx(sentenceWithoutWS.length)

        // if no options reach to end
        // add a forced end node from the last word start
        if (!ceil.appendEndNode()) {
            // The forced node's score starts from the first node listed at wordStartIndex minus
            // 10000, or from -10000 when the last word starts at 0.
            val emptyResultForForceEnd =
                if (wordStartIndex != 0) {
                    val startNodes = ceil.getNodeList(wordStartIndex)
                    startNodes!![0].score + -10_000.0
                } else {
                    -10_000.0
                }

            // The forced NA node covers wordStartIndex to the end of the text. Its prevNodeIdx is
            // 0, so the end node added next has a path to reach.
            ceil.appendNode(
                LatticeNode(
                    wordStartIndex,
                    sentenceWithoutWS.length,
                    MorphTag(
                        (textProcessor.combineWithType(whiteSpace.subList(wordStartIndex, sentenceWithoutWS.length))),
                        "NA",
                        CostConstants.NA_ID,
                    ),
                    emptyResultForForceEnd,
                ).also { fake ->
                    fake.prevNodeIdx = 0
                },
            )
            // appendEndNode() is run again once the forced node is in place; its result is not checked.
            ceil.appendEndNode()
        }

        // The nodes of each path are reversed from the order findNBestPath lists them.
        val bestPaths = ceil.findNBestPath()
        // init result
        val segmentations: MutableList<SegmentedSentence> = ArrayList()

        if (bestPaths != null) {
            for (howMany in bestPaths) {
                val nodes: MutableList<LatticeNode> =
                    ArrayList<LatticeNode>(howMany.reversed())
                segmentations.add(SegmentedSentence(nodes, sentenceWithoutWS))
            }
        } else {
            // With no paths at all, the result is one NA node over the whole text. Its surface is
            // the original sentence, not the parsed one.
            val newNode: MutableList<LatticeNode> = ArrayList()
            newNode.add(
                LatticeNode(
                    0,
                    sentenceWithoutWS.length,
                    MorphTag(sentence, "NA", -1),
                    -10_000.0,
                ),
            )

            segmentations.add(
                SegmentedSentence(newNode, sentenceWithoutWS),
            )
        }

        // IV. return result ----------------------------------------------------
        return segmentations
    }

    // to use if you just need to search for the best result
    // so no need to use bestPaths.first()
    fun segmentFirst(sentence: String): SegmentedSentence = segment(sentence, 1)[0]

    // to use user dictionary
    // for each line it should be word\tPOS
    // like 딥 러닝 프로젝트\tNNP
    suspend fun loadUserDictionary(filePointer: ResourceReader) {
        // Any exception is printed and not rethrown. userWords then keeps the entries added before
        // the failure.
        try {
            val builder = DictionaryLoader()

            val presenceInFile =
                filePointer.readLines()
                    .filter { it.length > 0 }

            // A fresh map replaces any earlier user dictionary on each load.
            userWords =
                HashMap<String, List<Pair<String, String>>>()

            for (word in presenceInFile) {
                var pieces =
                    Regex("\t").split(word, 0)

                // drop trailing empty fields
                var beforeTheLast: List<String> =
                    emptyList()

                // Walks back from the end to the last non-empty field and keeps the fields up to
                // it. Example: "a\tNNP\t\t" splits to ["a","NNP","",""]; the first non-empty field
                // from the end is index 1, so take(2) gives ["a","NNP"]. An all-empty line stays
                // empty and is skipped.
                val listIterator = pieces.listIterator(pieces.size)
                while (listIterator.hasPrevious()) {
                    if (listIterator.previous().isEmpty()) continue
                    beforeTheLast = pieces.take(listIterator.nextIndex() + 1)
                    break
                }
                pieces = beforeTheLast
                val words = pieces.toTypedArray()

                // Only lines with exactly two fields are used, and a first field starting with '#'
                // marks a comment.
                if (words.size != 2) continue
                if (words[0][0] == ('#')) continue

                val currDic =
                    builder.parse(word)

                val currDicArray: MutableList<Pair<String, String>> =
                    ArrayList<Pair<String, String>>()
                for (item in currDic.answerList) {
                    currDicArray.add(
                        Pair(item.first, item.second),
                    )
                }

                // The key passes through textProcessor.parse so it matches the parsed text that
                // matchUserWord searches. A repeated word replaces its earlier entry.
                userWords!!.put(
                    textProcessor.parse(currDic.problem),
                    currDicArray,
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Builds a new ConnectionCosts each time, and errors are printed, not rethrown. If a line
    // fails, the entries already put stay, but the failure links below are not built.
    suspend fun loadConnectionCosts(filePointer: ResourceReader) {
        try {
            dictionary = ConnectionCosts()

            val presenceInFile =
                filePointer.readLines()
                    .filter { it.length > 0 }

            for (wordPair in presenceInFile) {
                val trimmed = wordPair?.trim() ?: return
                if (trimmed.isEmpty() || trimmed[0] == ('#')) {
                    continue
                }

                val rightPos: String
                val leftPos: String

                val idx =
                    trimmed.indexOf("\t")
                // Only the first tab splits the line, and a line with no tab gets right side NNP.
                // Example: "a\tb\tc" gives left "a" and right "b\tc".
                if (idx == -1) {
                    leftPos = trimmed.trim()
                    rightPos = "NNP"
                } else {
                    leftPos = trimmed.substring(0, idx)
                    rightPos = trimmed.substring(idx + 1)
                }

                // The id comes from the table lookup of the right side, and every entry's score is
                // 0.0.
                dictionary!!.put(
                    leftPos,
                    rightPos,
                    dataSource.getTable()!!.getId(rightPos),
                    0.0,
                )
            }

            val data1 = dictionary!!.getTrieDictionary()
            // Failure links are built once, after all puts, so they cover every inserted entry.
            data1?.buildFailureLinks()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
