package com.alrerix.android.meeting
