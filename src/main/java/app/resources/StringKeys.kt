/*
 * Assigns 63 string keys a distinct integer id each, 0 through 62, and exposes the ids through
 * accessor functions and an equality check. When the companion object is initialized, the keyId
 * field initializers run top to bottom. Each one calls allocateId, which reads and advances the
 * shared counter nextId, so a field's id equals the number of keyId fields declared before it. The
 * ids are then fixed: keyN() returns keyIdN, and callers compare a value against it with isSameId.
 */
package app.resources

/**
 * Being abstract, the class cannot be constructed; everything in it lives in the companion object
 * and is reached as StringKeys.member.
 */
abstract class StringKeys {
    companion object {
        /**
         * Holds the next id to hand out. It must stay declared above the keyId fields so that its
         * initializer sets 0 before the first allocateId call. After all 63 fields are set it
         * holds 63.
         */
        private var nextId: Int = 0

        /**
         * Returns its argument unchanged, so each keyId field equals exactly what allocateId
         * returned.
         */
        private fun identity(id: Int): Int {
            return id
        }

        /**
         * Plain integer equality; getString uses it to test a caller's key against each keyN() in
         * turn.
         */
        fun isSameId(key: Int, target: Int): Boolean {
            return key == target
        }

        // Hands out ids in declaration order, starting at 0
        private fun allocateId(): Int {
            // Captures the current counter value first; this is the id returned to the caller.
            var nextIdValue = nextIdValue()
            // Reads the counter again and adds one. Nothing writes nextId between the two reads,
            // so this is the captured value plus one.
            val nextIdValue2 = nextIdValue() + 1
            // On the first call the counter is 0, so 0 is returned and the counter becomes 1; the
            // 63rd call returns 62 and leaves 63.
            setNextId(nextIdValue2)
            return nextIdValue
        }

        private fun nextIdValue(): Int {
            return nextId
        }

        /**
         * Only allocateId writes the counter, so ids are never reused.
         */
        private fun setNextId(i: Int) {
            nextId = i
        }

        /**
         * Companion field initializers run once, in textual order, so keyId0 gets 0, keyId1 gets
         * 1, and so on. Reordering these lines changes which id each name receives.
         */
        private val keyId0 = identity(allocateId())
        private val keyId1 = identity(allocateId())
        private val keyId2 = identity(allocateId())
        private val keyId3 = identity(allocateId())
        private val keyId4 = identity(allocateId())
        private val keyId5 = identity(allocateId())
        private val keyId6 = identity(allocateId())
        private val keyId7 = identity(allocateId())
        private val keyId8 = identity(allocateId())
        private val keyId9 = identity(allocateId())
        private val keyId10 = identity(allocateId())
        private val keyId11 = identity(allocateId())
        private val keyId12 = identity(allocateId())
        private val keyId13 = identity(allocateId())
        private val keyId14 = identity(allocateId())
        private val keyId15 = identity(allocateId())
        private val keyId16 = identity(allocateId())
        private val keyId17 = identity(allocateId())
        private val keyId18 = identity(allocateId())
        private val keyId19 = identity(allocateId())
        private val keyId20 = identity(allocateId())
        private val keyId21 = identity(allocateId())
        private val keyId22 = identity(allocateId())
        private val keyId23 = identity(allocateId())
        private val keyId24 = identity(allocateId())
        private val keyId25 = identity(allocateId())
        private val keyId26 = identity(allocateId())
        private val keyId27 = identity(allocateId())
        private val keyId28 = identity(allocateId())
        private val keyId29 = identity(allocateId())
        private val keyId30 = identity(allocateId())
        private val keyId31 = identity(allocateId())
        private val keyId32 = identity(allocateId())
        private val keyId33 = identity(allocateId())
        private val keyId34 = identity(allocateId())
        private val keyId35 = identity(allocateId())
        private val keyId36 = identity(allocateId())
        private val keyId37 = identity(allocateId())
        private val keyId38 = identity(allocateId())
        private val keyId39 = identity(allocateId())
        private val keyId40 = identity(allocateId())
        private val keyId41 = identity(allocateId())
        private val keyId42 = identity(allocateId())
        private val keyId43 = identity(allocateId())
        private val keyId44 = identity(allocateId())
        private val keyId45 = identity(allocateId())
        private val keyId46 = identity(allocateId())
        private val keyId47 = identity(allocateId())
        private val keyId48 = identity(allocateId())
        private val keyId49 = identity(allocateId())
        private val keyId50 = identity(allocateId())
        private val keyId51 = identity(allocateId())
        private val keyId52 = identity(allocateId())
        private val keyId53 = identity(allocateId())
        private val keyId54 = identity(allocateId())
        private val keyId55 = identity(allocateId())
        private val keyId56 = identity(allocateId())
        private val keyId57 = identity(allocateId())
        private val keyId58 = identity(allocateId())
        private val keyId59 = identity(allocateId())
        private val keyId60 = identity(allocateId())
        private val keyId61 = identity(allocateId())
        /**
         * Last allocation: keyId62 receives 62, so the ids run from 0 through 62 with no
         * duplicates, which getString relies on.
         */
        private val keyId62 = identity(allocateId())

        /**
         * Each accessor returns the stored id, so keyN() equals N, and passing keyN() to getString
         * yields the labelN string.
         */
        fun key0(): Int = keyId0
        fun key1(): Int = keyId1
        fun key2(): Int = keyId2
        fun key3(): Int = keyId3
        fun key4(): Int = keyId4
        fun key5(): Int = keyId5
        fun key6(): Int = keyId6
        fun key7(): Int = keyId7
        fun key8(): Int = keyId8
        fun key9(): Int = keyId9
        fun key10(): Int = keyId10
        fun key11(): Int = keyId11
        fun key12(): Int = keyId12
        fun key13(): Int = keyId13
        fun key14(): Int = keyId14
        fun key15(): Int = keyId15
        fun key16(): Int = keyId16

        /**
         * These accessors follow the same pattern; ids come only from the field order above.
         */
        fun key17(): Int = keyId17
        fun key18(): Int = keyId18
        fun key19(): Int = keyId19
        fun key20(): Int = keyId20
        fun key21(): Int = keyId21
        fun key22(): Int = keyId22
        fun key23(): Int = keyId23
        fun key24(): Int = keyId24
        fun key25(): Int = keyId25
        fun key26(): Int = keyId26
        fun key27(): Int = keyId27
        fun key28(): Int = keyId28
        fun key29(): Int = keyId29
        fun key30(): Int = keyId30
        fun key31(): Int = keyId31
        fun key32(): Int = keyId32
        fun key33(): Int = keyId33
        fun key34(): Int = keyId34
        fun key35(): Int = keyId35
        fun key36(): Int = keyId36
        fun key37(): Int = keyId37
        fun key38(): Int = keyId38
        fun key39(): Int = keyId39
        fun key40(): Int = keyId40
        fun key41(): Int = keyId41
        fun key42(): Int = keyId42
        fun key43(): Int = keyId43
        fun key44(): Int = keyId44
        fun key45(): Int = keyId45
        fun key46(): Int = keyId46
        fun key47(): Int = keyId47
        fun key48(): Int = keyId48
        fun key49(): Int = keyId49
        fun key50(): Int = keyId50
        fun key51(): Int = keyId51
        fun key52(): Int = keyId52
        fun key53(): Int = keyId53
        fun key54(): Int = keyId54
        fun key55(): Int = keyId55
        fun key56(): Int = keyId56
        fun key57(): Int = keyId57
        fun key58(): Int = keyId58
        fun key59(): Int = keyId59
        fun key60(): Int = keyId60
        fun key61(): Int = keyId61
        fun key62(): Int = keyId62
    }
}
