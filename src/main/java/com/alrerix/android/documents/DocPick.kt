package com.alrerix.android.documents

/** What to pick, for the OS pickers. */
enum class DocPick { FILES, FOLDER, COMPARE, DRIVE, DRIVE_OFF }
