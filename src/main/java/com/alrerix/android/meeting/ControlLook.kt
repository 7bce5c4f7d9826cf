package com.alrerix.android.meeting

// What a control is drawn as.
enum class ControlLook { QUIET, ON, DECIDED, STOP, LEAVE }
