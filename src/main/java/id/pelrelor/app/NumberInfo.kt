/*
 * Immutable value describing one number's status; as a data class, equality compares every field.
 */
package id.pelrelor.app

data class NumberInfo(
    val number: String,
    val exists: Boolean,
    val active: Boolean,
    val untilMs: Long?,
    val days: Int,
    val admin: String,
    val text: String,
)
