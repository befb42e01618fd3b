package com.brideto.app.core.models

/**
 * A music file known only by its path.
 */
class ModelMusic(val path: String?)
