/*
 * Hands DeviceLimitFragment its URL, WebView client and JS bridge through its constructor. Any
 * other class name goes to the default FragmentFactory lookup.
 */
package com.brinotor.android.nms.features.authentication.devicelimit

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class DeviceLimitFragmentFactory(
    private val url: String,
    private val webViewClient: DeviceLimitClient,
    private val jsBridge: DeviceLimitJsBridge,
) : FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        when (className) {
            // Matches the fully qualified class name that the fragment system asks for.
            DeviceLimitFragment::class.java.name -> DeviceLimitFragment(url, webViewClient, jsBridge)
            else -> super.instantiate(classLoader, className)
        }

}
