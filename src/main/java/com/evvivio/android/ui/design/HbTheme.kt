package com.evvivio.android.ui.design

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.evvivio.android.data.prefs.HbSettings

/** Colours the skin reads; defaults to the light palette outside [HbTheme]. */
internal val LocalHbColors = staticCompositionLocalOf { HbLightColors }

/** Fonts the skin reads. */
internal val LocalHbType = staticCompositionLocalOf { hbDefaultType }

/**
 * Builds a Material 3 [ColorScheme] from the active [HbColors] so stock M3 components render with
 * the app's own palette.
 */
private fun schemeOf(c: HbColors): ColorScheme =
    if (c.isDark) {
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            secondary = c.ink2,
            onSecondary = c.paper,
            tertiary = c.accent,
            background = c.paper,
            onBackground = c.ink,
            surface = c.paper,
            onSurface = c.ink,
            surfaceVariant = c.paper2,
            onSurfaceVariant = c.ink2,
            error = c.accent,
            onError = c.onAccent,
            outline = c.ruleStrong,
            outlineVariant = c.rule,
            scrim = Color.Black,
        )
    } else {
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.onAccent,
            secondary = c.ink2,
            onSecondary = c.paper,
            tertiary = c.accent,
            background = c.paper,
            onBackground = c.ink,
            surface = c.paper,
            onSurface = c.ink,
            surfaceVariant = c.paper2,
            onSurfaceVariant = c.ink2,
            error = c.accent,
            onError = c.onAccent,
            outline = c.ruleStrong,
            outlineVariant = c.rule,
            scrim = Color.Black,
        )
    }

/**
 * The app theme. The light/dark look comes from [darkTheme]; when it is null the saved setting
 * ([HbSettings.isDark]) decides. The status bar + nav bar are re-tinted to the active paper colour
 * with matching icons.
 */
@Composable
fun HbTheme(
    darkTheme: Boolean? = null,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // An explicit darkTheme always wins; otherwise the saved setting is read from the context on
    // each composition.
    val dark = darkTheme ?: HbSettings.isDark(context)
    val c = if (dark) HbDarkColors else HbLightColors
    val t = hbDefaultType

    // Tint the bars to the active paper and flip their icon colour to match (light paper → dark icons).
    val view = LocalView.current
    // Skipped in edit mode, where the view's context need not be an Activity and the cast below
    // would fail.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow a light/dark
        // switch.
        SideEffect {
            // The cast throws if this theme is hosted by a view whose context is not an Activity.
            val window = (view.context as Activity).window
            window.statusBarColor = c.paper.toArgb()
            window.navigationBarColor = c.paper.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // True only on light paper, which makes the bar icons dark there.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }

    // Skin colours and fonts are provided outside MaterialTheme, so they stay available to stock
    // M3 content too.
    CompositionLocalProvider(
        LocalHbColors provides c,
        LocalHbType provides t,
    ) {
        // Material typography stays at its defaults; the skin's own type is read through
        // LocalHbType instead.
        MaterialTheme(
            colorScheme = schemeOf(c),
            typography = Typography(),
        ) {
            // Wrapping everything in a LocalContentColor scope makes *unspecified-colour* text
            // and icons resolve to the themed ink.
            CompositionLocalProvider(LocalContentColor provides c.ink) {
                content()
            }
        }
    }
}
