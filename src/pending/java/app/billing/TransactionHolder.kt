package app.billing

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransactionWithReturn
import app.cash.sqldelight.TransactionWithoutReturn

/**
 * Keeps a Transacter.Transaction privately and adds no members, so every member of both interfaces comes
 * from their defaults.
 */
internal class TransactionHolder<R>(private val transaction: Transacter.Transaction) : TransactionWithoutReturn, TransactionWithReturn<R> {

}
