/*
 * Checks, on Robolectric with a plain Application, that the font ids compiled into R resolve in
 * the linked resource table to entries of the same name, and that one of them loads as a Typeface.
 */
package com.evvivio.android

import android.graphics.Typeface
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource table that aapt links serves the ids that the committed R.java names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourceTableTest {
    @Test
    fun fontIdsOfRJavaResolveToTheBundledFonts() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("noto_serif_sc_regular", res.getResourceEntryName(R.font.noto_serif_sc_regular))
        assertEquals("noto_serif_sc_semibold", res.getResourceEntryName(R.font.noto_serif_sc_semibold))
        // Loading the semibold face goes past the name lookup and reaches the font file itself.
        val face: Typeface? = res.getFont(R.font.noto_serif_sc_semibold)
        assertNotNull(face)
    }
}
