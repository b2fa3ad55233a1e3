/*
 * Builds one shared instance lazily from the first argument, using double-checked locking on the
 * volatile field.
 */
package com.fenmelio.appconsent.ui.holder

open class SingletonHolder<T, in A : Any>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T =
            instance ?: synchronized(this) {
                // Clearing the creator after the first build makes later arguments ignored.
                instance ?: creator!!(arg).also { instance = it; creator = null }
            }
}
