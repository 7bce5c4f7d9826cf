/*
 * Builds the account settings page from two groups. The first shows the credits block and rows for
 * plan, spending history, action costs and weekly usage. The second holds account rows that mostly
 * hand off to web paths. All navigation goes through SettingsActions: open for in-app pages, url
 * or web for web paths. The composable keeps no state of its own and reads only its parameters and
 * the LocalPlayEdition composition local.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun AccountPage(
  identity: AccountIdentity,
  session: SessionStore,
  model: SettingsModel,
  actions: SettingsActions,
  palette: NotesPalette,
) {
  SettingsGroup {
    // Drawn whether or not usage has loaded; the failure flag and current time come straight from
    // the model.
    CreditsBlock(
      usage = model.usage,
      failed = model.usageFailed,
      editionAware = false,
      modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
      now = model.now,
    )

    // En la edición de Play el plan abre su propia página; fuera de ella abre
    // la de facturación, con un enlace aparte para comparar planes en la web.
    val usage = model.usage
    // The plan row exists only once usage is loaded; with null usage the group starts with the
    // history row after the credits block.
    if (usage != null) {
      val onPlay = LocalPlayEdition.current
      // A positive nextResetAt is read as the renewal time. A value of 0L or below selects the
      // non-renewing starter-credits text.
      val renews =
        if (usage.nextResetAt > 0L) {
          et("Se renueva el {0}", "Renews on {0}", formatDay(usage.nextResetAt, false, true))
        } else et("Créditos iniciales que no se renuevan", "Starter credits that do not renew")
      // Only the Play branch shows a chevron; the other branch puts the Compare link in the
      // trailing slot instead.
      if (onPlay) {
        SettingsRow(
          "workspace_premium",
          et("Plan ", "Plan ") + planName(usage.plan),
          renews,
          chevron = true,
          onClick = { actions.open(SettingsPage.Plan) },
        )
      } else {
        SettingsRow(
          "workspace_premium",
          et("Plan ", "Plan ") + planName(usage.plan),
          renews,
          onClick = { actions.open(SettingsPage.Billing) },
        ) {
          // This Row has its own clickable, so tapping Compare calls url instead of the row's
          // onClick. The 48dp minimum height keeps it a full touch target, and the test tag lets
          // UI tests find it.
          Row(
            Modifier.heightIn(min = 48.dp)
              .clickable { actions.url("/dashboard/billing") }
              .padding(start = 8.dp)
              .testTag("plan-compare"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
          ) {
            SettingsValue(et("Comparar", "Compare"))
            Symbol("open_in_new", 16, palette.primary)
          }
        }
      }
    }
    SettingsRow(
      "receipt_long",
      et("Historial de gastos", "Spending history"),
      chevron = true,
      onClick = { actions.open(SettingsPage.Usage) },
    )
    SettingsRow(
      "price_check",
      et("Cuánto cuesta cada acción", "What each action costs"),
      et("Cuánto te alcanza con tu saldo", "What your balance covers"),
      chevron = true,
      onClick = { actions.open(SettingsPage.Costs) },
    )

    SettingsRow(
      "monitoring",
      et("Tu uso", "Your usage"),
      et(
        "Palabras dictadas y tiempo ahorrado en 7 días",
        "Words dictated and time saved in 7 days",
      ),
      chevron = true,
      onClick = { actions.open(SettingsPage.YourUsage) },
    )
  }

  SettingsGroup(mono = true) {
    // listOfNotNull drops a null email, leaving only the "on the web" text. When an email is
    // present, the two parts are joined with " · ".
    SettingsRow("mail", et("Correo", "Email"), listOfNotNull(identity.email, et("en la web", "on the web")).joinToString(" · "), onClick = { actions.web("/dashboard/account") }) {
      Symbol("open_in_new", 15, palette.ink3)
    }
    SettingsRow("key", et("Contraseña", "Password"), et("Se cambia en la web", "Changed on the web"), onClick = { actions.web("/reset") }) {
      Symbol("open_in_new", 15, palette.ink3)
    }
    SettingsRow("hub", et("Conexiones MCP", "MCP connections"), et("Tokens para conectar otras IA · en la web", "Tokens to connect other AI · on the web"), onClick = { actions.web("/dashboard/mcp") }) {
      Symbol("open_in_new", 15, palette.ink3)
    }
    // Has no onClick; the check symbol is only a static indicator.
    SettingsRow(
      "sync",
      et("Preferencias sincronizadas", "Synced preferences"),
      et(
        "Formato, vistas y favoritos viajan con tu cuenta",
        "Formatting, views and favorites travel with your account",
      ),
    ) {
      Symbol("check", 15, palette.ink3)
    }
    // Uses the error tint like sign-out and opens the same web path as the email row.
    SettingsRow(
      "delete",
      et("Borrar cuenta", "Delete account"),
      et(
        "Se confirma en la web con tu correo. Tienes 14 días para conservarla",
        "Confirmed on the web with your email. You have 14 days to keep it",
      ),
      tint = palette.err,
      onClick = { actions.web("/dashboard/account") },
    ) {
      Symbol("open_in_new", 15, palette.err)
    }
    // Passes actions.signOut itself as the click handler, without wrapping it in a new lambda.
    SettingsRow("logout", et("Cerrar sesión", "Sign out"), tint = palette.err, onClick = actions.signOut)
  }
}
