package com.evvivio.android.ui.pages.onboarding

/** A topical interest with the keywords that match it. */
data class HbInterest(val no: String, val name: String, val keywords: List<String>)
