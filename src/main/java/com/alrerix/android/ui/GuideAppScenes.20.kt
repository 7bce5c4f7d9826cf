package com.alrerix.android.ui
