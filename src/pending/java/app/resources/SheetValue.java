package app.resources;

public enum SheetValue {
    Hidden,
    Expanded,
    PartiallyExpandedLevel3,
    PartiallyExpandedLevel2,
    PartiallyExpanded;

    /**
     * Built once from values(); reordering the constants changes what is passed in.
     */
    private static final rj.a_2 entries = rj.b_2.a(values());
}
