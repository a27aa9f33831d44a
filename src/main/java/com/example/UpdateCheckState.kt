/*
 * Models an update check as a sealed set of states, so a when over it can cover every outcome.
 */
package com.example

// ─── Update check state ───────────────────────────────────────────────────────

sealed class UpdateCheckState {
    data object Idle                                     : UpdateCheckState()
    data object Checking                                 : UpdateCheckState()
    data object UpToDate                                 : UpdateCheckState()
    data class UpdateAvailable(val info: AppUpdateInfo)  : UpdateCheckState()
    /**
     * A failure keeps only a text reason, not the exception itself.
     */
    data class Error(val reason: String)                 : UpdateCheckState()
}
