package com.dalvotix.shaer.ui

/**
 * Hides help. It is the same as HelpCloseButton's click, held as a () -> Unit.
 */
internal class CloseHelpAction(val showHelp: androidx.compose.runtime.MutableState<Boolean>) : () -> kotlin.Unit {
    override operator fun invoke() { setShowHelp(showHelp, false) }
}
