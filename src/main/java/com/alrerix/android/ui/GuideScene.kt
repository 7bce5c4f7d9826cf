/*
 * Lists the tour's scenes in the order guideScenes uses, each with the id written into saved
 * progress and the part it belongs to. The practice flag is set on every Bubble and App scene
 * except the first of each part.
 */
package com.alrerix.android.ui

/** One step of the guided tour. */
enum class GuideScene(val id: String, val part: GuidePart, val practice: Boolean = false) {
    /**
     * Welcome must stay first: fromJson keeps a stored plan only when it opens with Welcome.
     */
    Welcome("welcome", GuidePart.Start),
    /**
     * Left out of the plan unless the chosen intent transcribes.
     */
    Transcribe("transcribe", GuidePart.Start),
    Mic("mic", GuidePart.Start),
    Dictate("dictate", GuidePart.Start),

    Bubble("bubble", GuidePart.Bubble),
    OutputLanguage("outputLanguage", GuidePart.Bubble, practice = true),
    Prompt("prompt", GuidePart.Bubble, practice = true),
    ReadAloud("readAloud", GuidePart.Bubble, practice = true),
    Translate("translate", GuidePart.Bubble, practice = true),
    Correct("correct", GuidePart.Bubble, practice = true),

    Capture("capture", GuidePart.App),
    Files("files", GuidePart.App, practice = true),
    Meeting("meeting", GuidePart.App, practice = true),
    Continue("continue", GuidePart.App, practice = true),
    Assistant("assistant", GuidePart.App, practice = true),
    Tasks("tasks", GuidePart.App, practice = true),
    Links("links", GuidePart.App, practice = true),
    Flows("flows", GuidePart.App, practice = true),
    Graph("graph", GuidePart.App, practice = true),
}
