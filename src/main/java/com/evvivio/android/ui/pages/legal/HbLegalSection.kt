package com.evvivio.android.ui.pages.legal

/** 政策与关于页的分区。 */
enum class HbLegalSection { Privacy, Terms, About }
