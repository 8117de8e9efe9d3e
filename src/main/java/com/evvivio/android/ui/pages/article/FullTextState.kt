/*
 * Three states of a full-text fetch: idle, in progress, or failed.
 */
package com.evvivio.android.ui.pages.article

enum class FullTextState { Idle, Fetching, Failed }
