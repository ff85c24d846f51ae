package app.sync

import kotlin.reflect.typeOf

class Syncer(
    private val accountId: String,
    private val clientId: String,
    private val timeoutMs: Long,
    private val accountStore: xm.p0_2<Boolean>
) : BaseRepository() {

    companion object {
        /**
         * Computed once, when the companion is first initialized, and shared by every Syncer
         * instance.
         */
        val sessionStamp: Long = gn.a_2.a_3.a.a().o()
    }

    class SyncException(message: String) : Exception(message)

    class SyncRequestException(message: String) : Exception(message)

    class SyncFailureException(message: String) : Exception(message)

    private val logger = r7.j_2(CoreScope.loggerConfig(), "Core - Syncer")

    private val json = xn.x_2.b { configureJsonOptions(it) }

    suspend fun fetchMaterialMeta(): Result<Unit> {
        // Syncing is skipped when running on the server
        val mode = xi.h_2.a.a("EXECUTION_ENV")?.lowercase()
        if (mode == "server") return Result.success(Unit)

        val url = "$accountId/learning-material-meta-information"
        val client = HttpClients.client()
        val builder = sg.d_2()
        sg.f_2.c(builder, url)
        // Both `!!` calls throw before any request is sent if there is no user or no token.
        val user = pf.g_2.a(of.d_2.a).d()!!
        val token: String = user.c(false)!!
        sg.l_2.b(builder, token)
        lg.w0_2.o(builder) { applyCheckTimeout(it) }
        builder.p(xg.b0_2.b.c())
        val result = ug.g_2(builder, client).c()

        // Here failure comes back as Result.failure, while pullLearningMaterial throws the same
        // exception type.
        if (isFailure(result.f())) {
            // If the type lookup throws, the body is still read using only the String class.
            val causeType = try { typeOf<String>() } catch (e: Throwable) { null }
            val cause = result.Q().b(kh.a_2(String::class, causeType)) as String
            return Result.failure(SyncFailureException("Failed to pull learning material meta info, response: ${result.f().j0()}, cause: $cause"))
        }

        val raw: String = ug.e_2.c(result)
        val payload: SyncObject = json.c(SyncObject.Companion.serializer(), raw)
        val verboseTag = logger.c()
        // The message is built only when this level check passes, so the payload is not
        // re-serialized otherwise.
        if (logger.a().a() <= r7.q_2.Verbose) {
            logger.b(r7.q_2.Verbose, verboseTag, null, "Received learning material sync object: ${json.b(SyncObject.Companion.serializer(), payload)}")
        }
        val infoTag = logger.c()
        if (logger.a().a() <= r7.q_2.Info) {
            logger.b(r7.q_2.Info, infoTag, null, "received learning material sync object")
        }

        // Runs only after a successful response has been decoded.
        pushCards(payload)
        return Result.success(Unit)
    }

    suspend fun pullLearningMaterial(materialId: Long, timestamp: Long): SyncObject {
        // Syncing is skipped when running on the server
        val mode = xi.h_2.a.a("EXECUTION_ENV")?.lowercase()
        // In server mode callers get a default SyncObject rather than an exception.
        if (mode == "server") return SyncObject()

        val url = "$accountId/learning-material/$materialId?timestamp=$timestamp"
        val client = HttpClients.client()
        val builder = sg.d_2()
        sg.f_2.c(builder, url)
        val user = pf.g_2.a(of.d_2.a).d()!!
        val token: String = user.c(false)!!
        sg.l_2.b(builder, token)
        lg.w0_2.o(builder) { applyResetTimeout(it) }
        builder.p(xg.b0_2.b.c())
        val result = ug.g_2(builder, client).c()

        if (isFailure(result.f())) {
            val causeType = try { typeOf<String>() } catch (e: Throwable) { null }
            val cause = result.Q().b(kh.a_2(String::class, causeType)) as String
            throw SyncFailureException("Failed to pull learning material, response: ${result.f().j0()}, cause: $cause")
        }

        val raw: String = ug.e_2.c(result)
        val payload: SyncObject = json.c(SyncObject.Companion.serializer(), raw)
        val verboseTag = logger.c()
        if (logger.a().a() <= r7.q_2.Verbose) {
            logger.b(r7.q_2.Verbose, verboseTag, null, "Received course sync object: ${json.b(SyncObject.Companion.serializer(), payload)}")
        }
        val infoTag = logger.c()
        if (logger.a().a() <= r7.q_2.Info) {
            logger.b(r7.q_2.Info, infoTag, null, "received course sync object")
        }

        return payload
    }

    suspend fun isSyncNeeded(): Boolean {
        val snapshot = fetchSnapshot()
        // A sync is needed whenever the snapshot is anything but an empty review.
        return !isEmptyReview(snapshot)
    }

    suspend fun awaitPullSync() {
        val waitTag = logger.c()
        if (logger.a().a() <= r7.q_2.Info) {
            logger.b(r7.q_2.Info, waitTag, null, "Waiting for pull sync to complete")
        }
        // The predicate matches only when the stored flag is false.
        xm.i_2.s(accountStore) { !it }
        val doneTag = logger.c()
        if (logger.a().a() <= r7.q_2.Info) {
            logger.b(r7.q_2.Info, doneTag, null, "Finished waiting for pull sync")
        }
    }
}
