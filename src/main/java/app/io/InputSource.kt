package app.io

import korlibs.io.stream.SyncInputStream
import korlibs.io.stream.readBytesExact
import korlibs.io.stream.readS32BE
import korlibs.io.stream.readU16BE

/** A dictionary file as the resolver hands it out; every number in it is big-endian. */
typealias InputSource = SyncInputStream

/** A count or size: a 32-bit int. */
fun readSize(input: InputSource): Int = input.readS32BE()

/** A string's byte length: an unsigned 16-bit int. */
fun readLength(input: InputSource): Int = input.readU16BE()

fun readByteArray(input: InputSource, length: Int): ByteArray = input.readBytesExact(length)

fun readIntArray(input: InputSource, length: Int): IntArray = IntArray(length) { input.readS32BE() }

/** [length] bytes of UTF-8. */
fun readString(input: InputSource, length: Int): String = input.readBytesExact(length).decodeToString()
