/*
 * Six fixed page values, in the order Home, Flow, Card, View, Config, Rule.
 */
package com.alrerix.android.flows

enum class FlowPage { Home, Flow, Card, View, Config, Rule }
