package app.sync

/** The ComponentScope's core service member; no caller in the tree reads a member of it yet. */
class CoreService(private val instance: ComponentScope)
