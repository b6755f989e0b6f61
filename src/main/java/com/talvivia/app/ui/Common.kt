package com.talvivia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvivia.app.UiState
import java.util.Locale

/** Message, error and a progress bar while loading; shown above every screen's list. */
@Composable
internal fun StatusArea(state: UiState) = Column(Modifier.fillMaxWidth()) {
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("loading"))
    state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** A screen: fixed status (and optional fixed controls) above one scrolling LazyColumn. */
@Composable
internal fun Screen(state: UiState, top: @Composable () -> Unit = {}, content: LazyListScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        StatusArea(state)
        top()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }

@Composable
internal fun Btn(text: String, tag: String? = null, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, if (tag == null) Modifier else Modifier.testTag(tag), enabled) { Text(text) }

@Composable
internal fun Btns(vararg b: Pair<String, () -> Unit>) =
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { b.forEach { Btn(it.first, onClick = it.second) } }

/** A labelled switch; the Switch carries testTag "<label> switch". */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange, Modifier.testTag("$label switch"))
    }

/** An outlined text field labelled [label], with testTag "<label> field". */
@Composable
internal fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag("$label field"), label = { Text(label) }, singleLine = true)

/** An AlertDialog whose confirm button runs [onOk] and then [onClose]. */
@Composable
internal fun Ask(title: String, ok: String, onOk: () -> Unit, onClose: () -> Unit, cancel: String? = null, body: @Composable () -> Unit = {}) =
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton({ onOk(); onClose() }) { Text(ok) } },
        dismissButton = if (cancel == null) null else { { TextButton(onClose) { Text(cancel) } } },
        title = { Text(title) },
        text = body,
    )

internal fun String.cap() = replaceFirstChar { it.uppercase(Locale.ROOT) }

internal fun Double.f(decimals: Int) = String.format(Locale.US, "%.${decimals}f", this)
