// Stands in for the byte source the KOMORAN port reads its model files from (the KOMORAN core is
// not served): the bytes of one bundled file, read as UTF-8 lines.
package input

class InputSource(private val bytes: ByteArray) {
    fun lines(): List<String> = bytes.toString(Charsets.UTF_8).lines()
}
