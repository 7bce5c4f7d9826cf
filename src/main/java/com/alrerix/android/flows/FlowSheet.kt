/*
 * Enumerates the sheet kinds in the flows package, None among them, so a when over them can be
 * exhaustive.
 */
package com.alrerix.android.flows

enum class FlowSheet {
    None, Flow, Stage, Card, NewCard, NewFlow, DraftTask, DraftStage, Filters, Views, Edit,
    StageConfig, Cause, Activity, SelectStage, Move, Selection, Task, Record, Event,
    EventEdit, Goal, Rejected, StageDelete, NextStep, LinkTask, Mirrors, PickFlow,
}
