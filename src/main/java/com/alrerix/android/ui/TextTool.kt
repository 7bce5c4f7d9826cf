/*
 * Lists the four text tools; TextTools starts its mode at Translate.
 */
package com.alrerix.android.ui

enum class TextTool { Read, Translate, Correct, Ask }
