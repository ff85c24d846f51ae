/*
 * Opens links either through a plain ACTION_VIEW intent or in a styled Custom Tab.
 * findCustomTabPackages finds browsers that also expose a Custom Tabs service, and openUrl uses
 * that list together with its flag to choose the launch path. defaultColorScheme supplies the bar
 * colors when the caller passes none.
 */
package app.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.util.ArrayList

/**
 * Returns the resolved browser activities of installed packages that handle Custom Tabs.
 */
internal fun findCustomTabPackages(context: Context): ArrayList<ResolveInfo> {
    val pm = context.packageManager
    // An http URI with an empty host makes the query return every activity that can browse web
    // links, not only the default browser.
    val activityIntent = Intent()
        .setAction(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.fromParts("http", "", null))

    val resolvedActivityList = pm.queryIntentActivities(activityIntent, 0)
    val packagesSupportingCustomTabs = ArrayList<ResolveInfo>()
    for (info in resolvedActivityList) {
        val serviceIntent = Intent()
            .setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            .setPackage(info.activityInfo.packageName)
        // A browser is kept only if its own package also resolves a service for the Custom Tabs
        // connection action; other browsers are dropped.
        if (pm.resolveService(serviceIntent, 0) != null) {
            packagesSupportingCustomTabs.add(info)
        }
    }
    return packagesSupportingCustomTabs
}

private fun defaultColorScheme(): CustomTabColorSchemeParams {
    // One ARGB constant is reused for all four toolbar and navigation bar slots.
    val blue = 0xFFEDE3FF
    return CustomTabColorSchemeParams.Builder()
        .setSecondaryToolbarColor(Color(blue).toArgb())
        .setToolbarColor(Color(blue).toArgb())
        .setNavigationBarDividerColor(Color(blue).toArgb())
        .setNavigationBarColor(Color(blue).toArgb())
        .build()
}

fun openUrl(
    context: Context,
    url: String,
    customTabColorSchemeParams: CustomTabColorSchemeParams = defaultColorScheme(),
    shouldUseCustomTabs: Boolean = false,
) {
    // The plain intent path runs when shouldUseCustomTabs is true or when no Custom Tabs package
    // is installed. The Custom Tab branch runs only when the flag is false and at least one such
    // package exists.
    if (shouldUseCustomTabs || findCustomTabPackages(context).isNotEmpty().not()) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            url.toUri()
        )
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            // No installed app handles this link, so the tap does nothing.
        }
    } else {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultShareMenuItemEnabled(true)
            .setDefaultColorSchemeParams(customTabColorSchemeParams)
            .setStartAnimations(
                context,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .setExitAnimations(
                context,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .build()
            .launchUrl(context, url.toUri())
    }
}
