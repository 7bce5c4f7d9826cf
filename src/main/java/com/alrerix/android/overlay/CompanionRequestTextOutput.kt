/*
 * Sends one text request through the runtime's text client, using the process's owner and tool
 * plus the stored source, instruction and partial text.
 */
package com.alrerix.android.overlay

class CompanionRequestTextOutput(
    private val runtime: CompanionRuntime,
    private val process: CompanionProcess,
    private val source: String,
    private val instruction: String,
    private val partial: String?,
) {
    suspend fun run(): CompanionTextResult = runtime.textClient.run(process.owner, process.tool, source, instruction, partial)
}
