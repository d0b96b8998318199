package com.instabug.library.internal.storage.cache.dbv2

/** A query with the selection and its arguments given together. */
fun IBGDbManager.kQuery(
    table: String,
    columns: Array<String>? = null,
    query: Pair<String, List<IBGWhereArg>>? = null,
    orderBy: String? = null,
    limit: String? = null
): IBGCursor? = query(table, columns, query?.first, query?.second, null, null, orderBy, limit)

/**
 * With no where clause, every row of the table is deleted.
 */
fun IBGDbManager.kDelete(table: String, whereClause: String? = null, whereArgs: List<IBGWhereArg>? = null): Int =
    delete(table, whereClause, whereArgs)

/** "(?,?,?)" with one placeholder per element. */
fun List<*>.joinToArgs(): String = joinToString(separator = ",", prefix = "(", postfix = ")") { "?" }

/**
 * Every argument is flagged as encrypted.
 */
fun List<String>.asArgs(): List<IBGWhereArg> = map { IBGWhereArg(it, true) }
