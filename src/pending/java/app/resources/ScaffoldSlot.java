package app.resources;

enum ScaffoldSlot {
    TopBar,
    Body,
    Sheet,
    Snackbar;

    /**
     * Built once from values(), so it follows the declaration order above.
     */
    private static final rj.a_2 entries = rj.b_2.a(values());
}
