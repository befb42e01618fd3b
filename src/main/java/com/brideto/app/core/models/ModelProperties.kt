package com.brideto.app.core.models

/**
 * One row of the properties dialog, such as "Size" and its value.
 */
class ModelProperties(val title: String, val subtitle: String?)
