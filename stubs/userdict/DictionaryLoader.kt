// Stands in for KOMORAN's CorpusParser (the KOMORAN core is not served): one line of the
// pre-analysed dictionary, "word<TAB>morph/TAG morph/TAG", as the word and its (morph, tag) pairs.
package userdict

class DictionaryLoader {
    class Entry(val problem: String, val answerList: List<Pair<String, String>>)

    fun parse(line: String): Entry {
        val fields = line.split("\t")
        require(fields.size == 2) { "Corpus Format Error. $line" }
        val answers = ArrayList<Pair<String, String>>()
        var pending = ""
        for (token in fields[1].trim().split(" ")) {
            val slash = token.lastIndexOf('/')
            // A piece with no tag belongs to the next tagged one, as in "바람과 함께/NNP".
            if (slash <= 0 || slash == token.length - 1) {
                pending += "$token "
                continue
            }
            answers.add(Pair(pending + token.substring(0, slash), token.substring(slash + 1).uppercase()))
            pending = ""
        }
        return Entry(fields[0], answers)
    }
}
