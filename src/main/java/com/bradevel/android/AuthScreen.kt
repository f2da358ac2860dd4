/*
 * Shows the sign-in and account recovery forms, switching among them by a saveable mode string
 * that AnimatedContent animates between. Each form gets its title from the mode, then the
 * messages, then AuthFormContent, which receives the shared field states and the model. navigate
 * and submit are the two ways the mode changes. Both blank the password and token before the
 * switch, and the email survives every switch.
 */
package com.bradevel.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign-in and account recovery. The form shown is the animated target, so the outgoing form keeps
 * rendering, disabled, until it has left.
 */
@Composable
internal fun AuthScreen(modifier: Modifier, state: ScreenState, model: VornModel) {
    // Form name. rememberSaveable keeps it and the fields below across configuration changes. A
    // value outside the title table still shows the welcome title.
    val mode = rememberSaveable { mutableStateOf("login") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val token = rememberSaveable { mutableStateOf("") }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pagePadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each rendered copy receives its own form value, so during a switch the old and new forms
        // compose side by side with different modes.
        AnimatedContent(mode.value, contentWidth(Modifier), label = "Auth form") { form ->
            Column(verticalArrangement = gaps) {
                // Modes not listed, "login" among them, fall through to the welcome title.
                val title = stringResource(
                    when (form) {
                        "register" -> R.string.ui_create_account
                        "check" -> R.string.ui_check_email
                        "verify-email" -> R.string.ui_verify_email
                        "forgot-password" -> R.string.ui_recover
                        "reset-password" -> R.string.ui_reset_password
                        else -> R.string.ui_welcome
                    }
                )
                Text(title, style = MaterialTheme.typography.headlineMedium)
                // The sign-in hint shows only on the login form, not on the register or recovery
                // forms.
                if (form == "login") Text(stringResource(R.string.ui_sign_in_hint))
                Messages(state)
                // Shown on every form whenever the state reports the device limit, below any
                // message.
                if (state.limitReached) Text(stringResource(R.string.ui_switch_hint))
                AuthFormContent(state, form, email, mode, model, title, token, password)
            }
        }
    }
}

/** A single-line field; a password keyboard also masks the text. */
@Composable
internal fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    // Masking is tied to the keyboard type, so callers pass KeyboardType.Password rather than a
    // separate flag. singleLine keeps the value to one line.
    TextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        colors = glassFieldColors(),
    )
}

@Composable
internal fun Primary(text: String, enabled: Boolean, action: () -> Unit) {
    // Full width with at least 48 dp of height, matching Secondary so stacked buttons line up.
    Button(action, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(text) }
}

@Composable
internal fun Secondary(text: String, enabled: Boolean = true, action: () -> Unit) {
    OutlinedButton(action, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(text) }
}

/** Moves to another form, dropping messages and the secret fields; the email is kept. */
internal fun navigate(
    model: VornModel,
    mode: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    form: String,
) {
    // Without this, old messages would stay under the new form's title.
    model.clearMessage()
    password.value = ""
    token.value = ""
    // The mode changes last, after the secret fields are blank, so the incoming form never shows
    // the previous password or token.
    mode.value = form
}

/** Sends the form as code; on success a target form, when given, replaces the current one. */
internal fun submit(
    model: VornModel,
    mode: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>,
    code: String = mode.value,
    target: String? = null,
) {
    // Fields are read at call time. The callback switches forms only when a target is given, so
    // with no target the typed values stay for another try.
    model.auth(code, email.value, password.value, token.value) {
        if (target != null) {
            password.value = ""
            token.value = ""
            mode.value = target
        }
    }
}
