/*
 * Property values as the property editors hand them around. PropertyValue is one value held by an
 * editor state (null inside means "no value"); PropertyValueApi is a value in the shape the
 * properties API stores: a string, number, boolean, list of strings, or null to clear it.
 */
package com.alrerix.android.ui

/** One value of a property in an editor state. */
data class PropertyValue(val value: Any?)

/** A property value in the API's shape; [value] null clears the property. */
data class PropertyValueApi(val value: Any?)
