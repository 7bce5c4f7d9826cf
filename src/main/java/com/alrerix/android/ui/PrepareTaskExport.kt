/*
 * Builds a text export request from the tasks markdown and stores it as the current export state.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.tr

/// Opens the export for a tasks markdown, titled with the localized
/// "Tasks" fallback when the title is blank.
internal fun AppViewModel.prepareTaskExport(title: String, markdown: String) {
    val scope = ctx.getString(L.Export.res)
    export = ExportState(
        request = textExportRequest(
            scope,
            title.ifBlank {
                // tr chooses the fallback title by checking whether the first configured locale's
                // language is Spanish.
                tr(
                    ctx.resources.configuration.locales.get(0).language != "es",
                    TT.Tasks.es,
                    TT.Tasks.en,
                )
            },
            markdown,
        ),
    )
}
