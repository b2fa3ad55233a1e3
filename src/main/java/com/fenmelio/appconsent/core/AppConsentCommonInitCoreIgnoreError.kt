/*
 * Supplies an error callback that silently drops any throwable.
 */
package com.fenmelio.appconsent.core

private object AppConsentCommonInitCoreIgnoreError {
    operator fun invoke(): (Throwable) -> Unit {
        return {}
    }
}
