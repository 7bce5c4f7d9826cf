/*
 * Builds the sign-in screen, where every way in opens a browser page, plus a fallback that takes a
 * pasted code. LoginScreen binds the click handlers to the context, the coroutine scope and vm,
 * reads the current Access values, and hands both to LoginSurface. LoginSurface keeps one piece of
 * state of its own, the typed code, and draws everything else from its parameters, so it can run
 * with any AccessActions. A code goes from submit to actions.exchange to redeemCode in a
 * coroutine. The outcome comes back through Access.exchanging, Access.failure and
 * Access.pendingCode on a later recomposition, and handoffMessage turns a failure into visible
 * text.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.AuthClient
import kotlinx.coroutines.launch

/** The welcome / sign-in screen. Sign-in runs in the browser. */
@Composable fun LoginScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both messages are resolved during composition, so the click lambdas below only pass finished
    // strings to vm.setError.
    val browserFailed = et("No se pudo abrir el navegador.", "The browser could not open.")
    val noMailApp = et(
        "No hay una app de correo en este teléfono.",
        "There is no email app on this phone.",
    )
    // remember has no keys, so one AccessActions instance, with the context, scope and strings
    // captured on first composition, is reused on every recomposition. open and exchange both call
    // vm.dismissLoginError() before acting, so an earlier error is cleared as soon as the user
    // tries again.
    val actions = remember {
        AccessActions(
            open = { page -> vm.dismissLoginError(); if (!Access.open(context, page)) vm.setError(browserFailed) },
            exchange = { code ->
                vm.dismissLoginError()
                scope.launch { exchangeLoginCode(context, code) }
            },
            mail = {
                try {
                    // makeMainSelectorActivity opens whichever app handles CATEGORY_APP_EMAIL.
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                    // Activity. When no app matches, startActivity throws, and the catch below
                    // handles it.
                    context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    // The failure is logged with its exception, and the user sees only the plain
                    // message through vm.setError.
                    TechLog.e("access", "no email app", e)
                    vm.setError(noMailApp)
                }
            },
            closeGuide = { Access.closeGuide(context) },
        )
    }
    // The expired flag is vm.loginError != null, so the session-expired line shows for any login
    // error until one of the actions dismisses it.
    LoginSurface(actions, Access.exchanging, Access.failure, Access.pendingCode, vm.loginError != null, Access.signupGuide)
}

/** The hero: wordmark + headline + two fat actions, code fallback, and the signup guide. Interactive
 *  column at a readable max-width. */
@Composable
fun LoginSurface(
    actions: AccessActions, exchanging: Boolean, failure: AuthClient.HandoffFailure?,
    pendingCode: String?, expired: Boolean = false, guide: Boolean = false,
) {
    val palette = LocalNotesPalette.current
    // rememberSaveable keeps a half-typed code across rotation and activity recreation. Nothing
    // here clears it after a successful exchange.
    var typedCode by rememberSaveable { mutableStateOf("") }
    // Prefer the typed code, else the pending one.
    val submit = {
        val code = typedCode.trim().ifEmpty { pendingCode.orEmpty() }
        if (code.isNotEmpty()) actions.exchange(code)
    }
    // The Box fills the screen with the raised colour and centres the column horizontally through
    // TopCenter.
    Box(
        Modifier.fillMaxSize().background(palette.raised).testTag("access-signin"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width cap of 412.dp keeps the content at a readable width on tablets. verticalScroll
        // keeps the lower fallback card reachable on short screens or when the keyboard is open.
        Column(
            Modifier.widthIn(max = 412.dp).fillMaxSize().verticalScroll(rememberScrollState()).testTag("access-column"),
        ) {
            // Wordmark, headline and subtitle.
            Column(
                Modifier.padding(start = 28.dp, top = 110.dp, end = 28.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // In the light palette, Color.Unspecified leaves the drawable's own colours. In
                // the dark palette it is tinted with the text colour so it stays visible on the
                // dark background.
                Icon(
                    painterResource(R.drawable.brand_signature), "Notelark",
                    modifier = Modifier.height(30.dp),
                    tint = if (palette.dark) palette.text else Color.Unspecified,
                )
                NText(
                    et("Tu IA, dentro de tus notas", "Your AI, inside your notes"),
                    30, weight = FontWeight.SemiBold,
                )
                NText(
                    et("Entra con tu cuenta para tener todo igual que en la PC.",
                       "Sign in with your account to have everything as on your computer."),
                    15, color = palette.sec, line = 22.5f,
                )
                // Shown only when LoginScreen saw a pending login error.
                if (expired) {
                    NText(
                        et("Tu sesión expiró. Vuelve a entrar.", "Your session expired. Sign in again."),
                        14, color = palette.err,
                    )
                }
            }

            // Sign in, create an account, reset the password: all open the browser.
            Column(
                Modifier.padding(start = 24.dp, top = 26.dp, end = 24.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This is the primary action. The same SignIn page is opened again by the link at
                // the bottom of the fallback card.
                Row(
                    Modifier.fillMaxWidth().height(52.dp).clip(Radius.control).background(palette.primary)
                        .clickable { actions.open(Access.Page.SignIn) }.testTag("access-browser"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Symbol("open_in_new", size = 20, color = palette.onPrimary)
                    NText(
                        et("Entrar con el navegador", "Sign in with the browser"),
                        16, color = palette.onPrimary, weight = FontWeight.SemiBold, lines = 1,
                    )
                }
                Box(
                    Modifier.fillMaxWidth().height(50.dp).clip(Radius.control).background(palette.raised)
                        .border(1.dp, palette.edge, Radius.control)
                        .clickable { actions.open(Access.Page.SignUp) }.testTag("access-signup"),
                    contentAlignment = Alignment.Center,
                ) { NText(et("Crear una cuenta", "Create an account"), 15, lines = 1) }

                // The outer full-width Box centres the reset link. The inner Box keeps the
                // clickable area to the text plus its horizontal padding.
                Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.touchArea(20.dp)
                            .clickable { actions.open(Access.Page.Reset) }
                            .padding(horizontal = 12.dp).testTag("access-reset"),
                        contentAlignment = Alignment.Center,
                    ) { NText(et("Olvidé mi contraseña", "I forgot my password"), 14, color = palette.primary, lines = 1) }
                }
            }

            // Shown after signup: the guide to confirm the emailed link.
            if (guide) SignupGuide(actions)

            // Fallback when the browser does not bring the user back: paste the code by hand, or reopen
            // the browser.
            Column(
                Modifier.padding(start = 24.dp, top = 30.dp, end = 24.dp, bottom = 24.dp)
                    .fillMaxWidth().clip(Radius.card)
                    .background(palette.surface).padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                NText(
                    et("¿El navegador no te regresó a la app?", "Did the browser not bring you back?"),
                    13, color = palette.sec,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val pasteLabel = et("Pega el código", "Paste the code")
                    // The Go key on the keyboard calls submit directly, so it applies the same
                    // typed-or-pending rule as the button.
                    BasicTextField(
                        value = typedCode, onValueChange = { typedCode = it }, singleLine = true,
                        textStyle = TextStyle(color = palette.text, fontSize = 16.sp, fontFamily = skinSans),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { submit() }),
                        cursorBrush = SolidColor(palette.primary),
                        modifier = Modifier.weight(1f).semantics { contentDescription = pasteLabel }.testTag("access-code"),
                        decorationBox = { inner ->
                            Box(
                                Modifier.height(44.dp).clip(Radius.control).background(palette.raised)
                                    .border(1.dp, palette.edge, Radius.control).padding(horizontal = 12.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // Placeholder until something is typed.
                                if (typedCode.isEmpty()) NText(pasteLabel, 14, color = palette.ter, lines = 1)
                                // inner() draws the real text field and must always be called. The
                                // placeholder is drawn before it, so the two overlap only while
                                // the field is empty.
                                inner()
                            }
                        },
                    )
                    // The button is enabled only when no exchange is running and there is a
                    // non-blank typed code or a non-null pending code. With typed "" and
                    // pendingCode null, it stays disabled.
                    val canSubmit = !exchanging && (typedCode.isNotBlank() || pendingCode != null)
                    Box(
                        Modifier.height(44.dp).defaultMinSize(minWidth = 48.dp).clip(Radius.control)
                            .background(palette.text) // the submit button uses inverted colors
                            .clickable(enabled = canSubmit, onClick = submit)
                            .padding(horizontal = 14.dp).testTag("access-exchange"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While exchanging, the label is replaced by a spinner in the canvas
                        // colour, which contrasts with the inverted text-coloured background.
                        if (exchanging) WaSpinner(size = 18.dp, color = palette.canvas)
                        else NText(et("Entrar", "Sign in"), 13, color = palette.canvas, lines = 1)
                    }
                }
                // Nothing is shown when failure is null. Otherwise the message for that failure
                // appears under the code row.
                failure?.let {
                    NText(handoffMessage(it), 13, color = palette.err, modifier = Modifier.testTag("access-error"))
                }
                // This reopens the same SignIn page as the primary button, for users whose browser
                // did not return to the app.
                Box(
                    Modifier.touchArea(19.dp).clickable { actions.open(Access.Page.SignIn) },
                    contentAlignment = Alignment.CenterStart,
                ) { NText(et("Volver a abrir el navegador", "Open the browser again"), 13, color = palette.primary) }
            }
        }
    }
}

/** Shown after signup: confirm the emailed link, then sign in with the browser. */
@Composable private fun SignupGuide(actions: AccessActions) {
    val palette = LocalNotesPalette.current
    // The tinted card sits between the browser buttons and the fallback card, and is only composed
    // while the guide flag is set.
    Row(
        Modifier.padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 0.dp).fillMaxWidth()
            .clip(Radius.card).background(palette.tint).padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("access-guide"),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        Symbol("mark_email_unread", size = 20, color = palette.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val support = et(
                "Si creaste tu cuenta, confirma el enlace que llega a tu correo y después entra con el navegador.",
                "If you created your account, confirm the link sent to your email and then sign in with the browser.",
            )
            NText(support, 13, color = palette.sec, line = 19.5f)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // actions.mail opens the phone's email app. If none exists, LoginScreen shows an
                // error through vm.setError instead of crashing.
                Box(
                    Modifier.touchArea(19.dp).clickable(onClick = actions.mail).testTag("access-mail"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    NText(et("Abrir mi correo", "Open my email"), 13, color = palette.primary)
                }
                // Closing calls Access.closeGuide(context). The card only goes away once the
                // signupGuide value passed back in becomes false.
                Box(
                    Modifier.touchArea(19.dp).clickable(onClick = actions.closeGuide).testTag("access-guide-close"),
                    contentAlignment = Alignment.CenterStart,
                ) { NText(t(L.Close), 13, color = palette.primary) }
            }
        }
    }
}

/** The user-facing message for each code-exchange failure. */
@Composable fun handoffMessage(failure: AuthClient.HandoffFailure): String = when (failure) {
    // The when is used as an expression, so it must cover every HandoffFailure. Adding a new
    // failure kind will not compile until a message is added here.
    AuthClient.HandoffFailure.INVALID -> et(
        "El código no es válido o ya se usó. Vuelve a abrir el navegador para tener otro.",
        "The code is not valid or was already used. Open the browser again to get another one.",
    )
    // The wording tells the user to keep the code and retry. INVALID, by contrast, sends them back
    // to the browser for a new one.
    AuthClient.HandoffFailure.OFFLINE -> et(
        "Sin conexión. El código sigue sirviendo: toca Entrar cuando vuelva la red.",
        "No connection. The code still works: tap Sign in when the network is back.",
    )
    // SERVER covers a missing or failed response. The message asks for a later retry without
    // discarding the code.
    AuthClient.HandoffFailure.SERVER -> et(
        "No hubo respuesta. Inténtalo en un momento.",
        "No response. Try again in a moment.",
    )
}
