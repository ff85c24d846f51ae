// Stands in for KOMORAN's SEJONGTAGS id constants (the KOMORAN core is not served): the ids of
// the tags the segmenter names, published from pos.table when it loads, as KOMORAN's publishIds.
package cost

object CostConstants {
    @JvmField var BOE_ID = -1
    @JvmField var EOE_ID = -1
    @JvmField var NA_ID = -1
    @JvmField var SW_ID = -1
    @JvmField var EF_ID = -1
    @JvmField var EC_ID = -1

    fun publish(getId: (String) -> Int) {
        BOE_ID = getId("BOE"); EOE_ID = getId("EOE"); NA_ID = getId("NA")
        SW_ID = getId("SW"); EF_ID = getId("EF"); EC_ID = getId("EC")
    }
}
