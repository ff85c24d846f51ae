package factory

import app.sync.ComponentScope

/** The ComponentScope's component factory member; no caller in the tree reads a member of it yet. */
class ComponentFactory(private val instance: ComponentScope)
