/*
 * Names each page the assistant screen can show, one constant apiece.
 */
package com.alrerix.android.ui

enum class AssistantPage { Chat, Activity, Changes, Approvals, History, Menu, Engine, Attachments, Error, Selection, Message, Rename, Prompts, Plan }
