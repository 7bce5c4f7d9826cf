/*
 * Names the five kinds of graph sheet as enum constants.
 */
package com.alrerix.android.ui

enum class GraphSheet { Config, Views, Tags, Export, Context }
