/*
 * Draws the inputs and buttons of one authentication form inside a column, chosen by the form
 * string. The forms are "login", "register", "check", "forgot-password", "verify-email" and
 * "reset-password". Text fields write straight into MutableState holders owned by the caller, so
 * typed values outlive recomposition and form changes. Buttons pass those same holders, with model
 * and mode, to navigate to move to another form, or to submit to act on the current one, sometimes
 * with a target form or a code.
 */
package com.bradevel.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ColumnScope.AuthFormContent(
    state: ScreenState,
    form: String,
    email: MutableState<String>,
    mode: MutableState<String>,
    model: VornModel,
    title: String,
    token: MutableState<String>,
    password: MutableState<String>,
) {
    // Controls are only usable while idle and while this form is the active mode.
    val enabled = !state.busy && form == mode.value
    // Email is shown for forms that start from an address; verify-email and reset-password take a
    // token instead.
    if (form in listOf("login", "register", "check", "forgot-password")) {
        Field(
            stringResource(
                R.string.ui_email,
            ),
            email.value,
            { email.value = it },
            enabled = enabled,
            keyboard = KeyboardType.Email,
        )
    }
    if (form in listOf("verify-email", "reset-password")) {
        Field(stringResource(R.string.ui_token_link), token.value, { token.value = it }, enabled = enabled)
    }
    // Password appears on login, register and reset-password; only reset-password swaps the label
    // to the new-password string.
    if (form in listOf("login", "register", "reset-password")) {
        Field(
            stringResource(
                if (form == "reset-password") {
                    R.string.ui_new_password
                } else {
                    R.string.ui_password
                },
            ),
            password.value,
            { password.value = it },
            enabled = enabled,
            keyboard = KeyboardType.Password,
        )
        // The length hint shows only for register and reset-password, where a password is being
        // chosen rather than typed for sign-in.
        if (form != "login") {
            Text(
                stringResource(
                    R.string.ui_password_length,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Each branch adds the action buttons. The else branch serves "login" and any unlisted form
    // string; such a string would get sign-in buttons but no input fields, since none of the lists
    // above match it.
    when (form) {
        "check" -> {
            Text(stringResource(R.string.ui_verification_hint))
            Primary(
                stringResource(
                    R.string.ui_enter_verification,
                ),
                enabled,
                { navigate(model, mode, password, token, "verify-email") },
            )
            // Of the submit calls here, only this one passes code "resend-verification"; the
            // others pass a target or nothing extra.
            Secondary(
                stringResource(
                    R.string.ui_resend_verification,
                ),
                enabled,
                { submit(model, mode, email, password, token, code = "resend-verification") },
            )
        }
        "forgot-password" -> {
            Primary(
                stringResource(
                    R.string.ui_send_reset,
                ),
                enabled,
                { submit(model, mode, email, password, token) },
            )
            Secondary(
                stringResource(
                    R.string.ui_enter_reset,
                ),
                enabled,
                { navigate(model, mode, password, token, "reset-password") },
            )
        }
        "register" -> {
            Primary(
                title,
                enabled,
                {
                    // Register passes target "check", the form that offers to enter or resend
                    // verification.
                    submit(model, mode, email, password, token, target = "check")
                },
            )
        }
        "verify-email", "reset-password" -> {
            // Both token forms share this one button and pass target "login".
            Primary(
                title,
                enabled,
                {
                    submit(model, mode, email, password, token, target = "login")
                },
            )
        }
        else -> {
            Primary(stringResource(R.string.ui_sign_in), enabled, { submit(model, mode, email, password, token) })
            Secondary(
                stringResource(
                    R.string.ui_create_account,
                ),
                enabled,
                { navigate(model, mode, password, token, "register") },
            )
            // Both text links navigate without submitting, so typed values stay in their holders.
            TextButton({ navigate(model, mode, password, token, "forgot-password") }, enabled = enabled) {
                Text(stringResource(R.string.ui_forgot_password), color = MaterialTheme.colorScheme.onBackground)
            }
            TextButton({ navigate(model, mode, password, token, "check") }, enabled = enabled) {
                Text(stringResource(R.string.ui_enter_verification))
            }
        }
    }
    // Every form other than login gets a way back to it, gated by the same enabled flag as the
    // other controls.
    if (form != "login") {
        Secondary(
            stringResource(
                R.string.ui_back_sign_in,
            ),
            enabled,
            { navigate(model, mode, password, token, "login") },
        )
    }
}
