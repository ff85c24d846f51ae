package app.sync

import app.cash.sqldelight.Query
import kotlin.jvm.functions.Function8
import kotlin.jvm.functions.FunctionN

// Members of the first commit's CardQueries.2.kt that call query classes, mappers and row types
// the tree does not have (queryCardKeysMapperQuery, SelectCardsByPairQuery, CountCardsInScopeQuery,
// FindCardsQuery, SearchCardsQuery, SelectCardsByKeyQuery, LookUpCardsQuery, SelectKeyQuery,
// SearchCardsInScopeQuery, SelectOwnerIdQuery, FindCardsInScopeQuery, SelectCardRowsQuery,
// SelectVersionQuery, CardKey, the *RowFactory objects). Their search queries are built in
// CardQueries under other names (queryCardsMapped, queryCardsByIds, searchCards...). They wait
// here as extensions of CardQueries. findCards, searchCards, lookUpCards, searchCardsInScope,
// findCardsInScope and selectCardsByKey(key) now stand in CardQueries, on the query classes that
// exist there (SearchKnown, SearchLearning, SearchNew, SearchRecentlyAdded(New), Get).

/**
 * The mapper receives the first two columns of each row, both read as non-null.
 */
public fun <T : Any> CardQueries.queryCardKeysMapped(
  first: Long,
  second: Long,
  mapper: (Long, Long) -> T,
): Query<T> {

    return queryCardKeysMapperQuery(first, second) { cursor ->
      mapPair(mapper, cursor)
    }
  }

public fun CardQueries.queryCardKeysOnly(first: Long, second: Long): Query<CardKey> =
    queryCardKeysMapped(first, second, ::newPairRow)

public fun CardQueries.selectCardsByPair(first: Long, second: Long): Query<Any> =
    selectCardsByPair(first, second, PairedCardRowFactory)

public fun <T : Any> CardQueries.selectCardsByPair(
  first: Long,
  second: Long,
  mapper: FunctionN<T>,
): Query<T> = SelectCardsByPairQuery(first, second) { cursor ->
  mapPairedCardRow(mapper, cursor)
}

/**
 * The three strings and both collections are passed through unchanged. Any handling of empty
 * collections happens inside CountCardsInScopeQuery.
 */
public fun CardQueries.countCardsInScope(
  scopeId: Long,
  primaryQuery: String,
  secondaryQuery: String,
  query: String,
  deckIds: Collection<Long>,
  typeIds: Collection<Long>,
): Query<Long> = CountCardsInScopeQuery(scopeId, primaryQuery, secondaryQuery, query, deckIds, typeIds,
    ::readCount)

public fun <T : Any> CardQueries.selectCardsByKey(key: Long, mapper: FunctionN<T>): Query<T> =
    SelectCardsByKeyQuery(key) { cursor ->
  mapKeyedCardRow(mapper, cursor)
}

/**
 * Yields one Long per matching row. An unknown id gives an empty result rather than an error.
 */
public fun CardQueries.selectKey(id: Long): Query<Long> = SelectKeyQuery(id, ::readKey)

public fun CardQueries.selectOwnerId(id: Long): Query<Long> = SelectOwnerIdQuery(id, ::readOwnerId)

public fun CardQueries.selectCardRows(key: Long): Query<Any> = selectCardRows(key, SelectedCardRowFactory)

public fun CardQueries.selectVersion(id: Long): Query<Long> = SelectVersionQuery(id, ::readVersion)

public fun <T : Any> CardQueries.selectCardRows(key: Long, mapper: FunctionN<T>): Query<T> =
    SelectCardRowsQuery(key) { cursor ->
  mapSelectedCardRow(mapper, cursor)
}

