package index

import app.sync.ComponentScope

/** The ComponentScope's content index member; no caller in the tree reads a member of it yet. */
class ContentIndex(private val instance: ComponentScope)
