package com.dalvotix.shaer.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The editor a [RichTextState] drives: it styles freshly typed text with the pending typing
 * styles, mirrors its text into [RichTextState.plain] and remembers the last non-empty selection.
 */
class RichEditText(context: Context) : EditText(context) {
    // Null until attach; the constructor already reports a selection before it is set.
    private var state: RichTextState? = null
    private var typedAt = 0
    private var typedCount = 0

    /** Binds this editor to [s] and takes over any text that waited for it. */
    fun attach(s: RichTextState) {
        state = s
        s.edit = this
        s.wachtende?.let { s.wachtende = null; setText(it); setSelection(it.length) }
    }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) {
                typedAt = start; typedCount = count
            }
            override fun afterTextChanged(t: Editable) {
                val s = state ?: return
                s.applyTypingStyles(t, typedAt, typedCount)
                s.plain = t.toString()
            }
        })
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val s = state ?: return
        if (selStart != selEnd) {
            s.lastSel = Pair(minOf(selStart, selEnd), maxOf(selStart, selEnd))
            s.lastSelAt = System.currentTimeMillis()
        }
    }
}

/** The compose sheet's text field: a [RichEditText] bound to [state], showing [placeholder] while empty. */
@Composable
fun RichTextField(state: RichTextState, placeholder: String, modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurface.toArgb()
    val hintInk = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
    AndroidView(
        factory = { ctx ->
            RichEditText(ctx).apply {
                hint = placeholder
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                minLines = 4
                gravity = Gravity.TOP or Gravity.START
                attach(state)
            }
        },
        modifier = modifier,
        update = { it.setTextColor(ink); it.setHintTextColor(hintInk) },
    )
}
