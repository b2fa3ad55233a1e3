/*
 * Generic one-way conversion, with contravariant input and covariant output.
 */
package com.fenmelio.appconsent.core.model.mapper

interface Mapper<in T, out E> {
    fun mapFrom(from: T): E
}
