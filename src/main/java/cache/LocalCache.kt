package cache

import app.sync.ComponentScope

/** The ComponentScope's local cache member; no caller in the tree reads a member of it yet. */
class LocalCache(private val instance: ComponentScope)
