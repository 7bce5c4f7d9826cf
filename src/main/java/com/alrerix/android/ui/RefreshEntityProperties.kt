/*
 * Runs a property refresh for one entity against the notes session. It first checks that the
 * session belongs to the caller's account, then does all network work while holding the session
 * lock.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.local.AccountScope
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.properties.PropertiesSynchronizer
import com.alrerix.android.properties.PropertyEntity
import kotlin.concurrent.withLock

// Refreshes the entity's remote properties (unless only the catalog is wanted),
// then loads a catalog page, all under the session's network lock. A catalog-only
// call continues from the current cursor; a full refresh starts from the first page.
suspend fun refreshEntityProperties(
    context: Context,
    account: AccountScope,
    catalogOnly: Boolean,
    entity: PropertyEntity,
    state: PropertyState,
) {
    val session = NotesRepository.session(context)
    // Throws IllegalStateException if the session's store belongs to another account, before any
    // lock is taken or any network call is made.
    check(session.store.scope == account)
    session.networkLock.withLock {
        val synchronizer = PropertiesSynchronizer.forAccount(context, session)
        if (!catalogOnly) {
            synchronizer.refresh(entity)
        }
        // Writes the returned cursor back into state, so the next catalog-only call resumes from
        // it.
        state.cursor = synchronizer.catalogPage(if (catalogOnly) state.cursor else null)
    }
}
