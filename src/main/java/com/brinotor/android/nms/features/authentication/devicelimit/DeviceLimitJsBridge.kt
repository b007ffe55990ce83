/*
 * Exposes three JavaScript objects, LOGOUT, ERROR and DEVICE_LIST_UPDATED, on a WebView. Each
 * object's postMessage() calls the matching callback on the given DeviceLimitJsInterface. Page
 * script only sees these objects after the next page load following addJavascriptInterfaces.
 */
package com.brinotor.android.nms.features.authentication.devicelimit

import android.webkit.JavascriptInterface
import android.webkit.WebView

class DeviceLimitJsBridge(private val jsInterface: DeviceLimitJsInterface) {

    fun addJavascriptInterfaces(webView: WebView) {
        // The name is read from a second, separate instance; only the first instance is bound.
        webView.addJavascriptInterface(Logout(), Logout().name)
        webView.addJavascriptInterface(Error(), Error().name)
        webView.addJavascriptInterface(DeviceListUpdated(), DeviceListUpdated().name)
    }

    inner class Logout {
        val name = "LOGOUT"

        /**
         * WebView calls this on its own JavaScript thread, not the main thread.
         */
        @JavascriptInterface
        fun postMessage() {
            jsInterface.onLogout()
        }
    }

    inner class Error {
        val name = "ERROR"

        @JavascriptInterface
        fun postMessage() {
            jsInterface.onError()
        }
    }

    inner class DeviceListUpdated {
        val name = "DEVICE_LIST_UPDATED"

        @JavascriptInterface
        fun postMessage() {
            jsInterface.onDeviceListUpdated()
        }
    }
}
