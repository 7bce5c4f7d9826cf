package com.alrerix.android.meeting

// Why joining did not get past asking to be let in.
private enum class AskAgain { NONE, ASKED, TAKEN, ROUND }
