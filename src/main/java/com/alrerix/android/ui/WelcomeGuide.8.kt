/*
 * Picks the practice screen for a guide scene and hands it the scene's done flag and the
 * onPracticed callback unchanged.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable

/**
 * Holds no state of its own, so the caller keeps track of which scenes are done.
 */
@Composable
private fun PracticeScene(scene: GuideScene, done: Boolean, onPracticed: (GuideScene) -> Unit) {
    // Because of the else branch, a scene with no branch here still compiles and simply renders
    // nothing, so each new practice screen needs its own branch.
    when (scene) {
        GuideScene.ReadAloud -> ReadAloudPractice(done, onPracticed)
        GuideScene.OutputLanguage -> OutputLanguagePractice(done, onPracticed)
        GuideScene.Translate -> TranslatePractice(done, onPracticed)
        GuideScene.Correct -> CorrectPractice(done, onPracticed)
        GuideScene.Prompt -> PromptPractice(done, onPracticed)
        GuideScene.Assistant -> AssistantPractice(done, onPracticed)
        GuideScene.Files -> FilesPractice(done, onPracticed)
        GuideScene.Meeting -> MeetingPractice(done, onPracticed)
        GuideScene.Continue -> ContinuePractice(done, onPracticed)
        GuideScene.Tasks -> TasksPractice(done, onPracticed)
        GuideScene.Flows -> FlowsPractice(done, onPracticed)
        GuideScene.Links -> LinksPractice(done, onPracticed)
        GuideScene.Graph -> GraphPractice(done, onPracticed)
        // Scenes without a practice screen show nothing here
        else -> Unit
    }
}
