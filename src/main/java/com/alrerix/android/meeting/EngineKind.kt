package com.alrerix.android.meeting

/** Which engine a joining call runs on. */
enum class EngineKind { WEB, GECKO }
