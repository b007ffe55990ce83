/*
 * Wraps the Build fields into a DeviceInfo. with(context) gives a Request, and request(callback)
 * calls the callback at once, on the caller's thread, with that info and a null error.
 */
package com.valtarel.util;

import android.content.Context;
import android.os.Build;

/**
 * Names the device the app runs on, from the build properties.
 */
public class DeviceName {

    public interface Callback {
        void onFinished(DeviceInfo info, Exception error);
    }

    public static class DeviceInfo {
        public final String manufacturer;
        public final String marketName;
        public final String codename;
        public final String model;

        public DeviceInfo(String manufacturer, String marketName, String codename, String model) {
            this.manufacturer = manufacturer;
            this.marketName = marketName;
            this.codename = codename;
            this.model = model;
        }

        // The market name when known, else the model.
        public String getName() {
            // An empty or null market name falls back to model.
            return marketName != null && !marketName.isEmpty() ? marketName : model;
        }
    }

    public static class Request {
        public final Context context;

        Request(Context context) {
            this.context = context;
        }

        public void request(Callback callback) {
            // Build.MODEL fills both marketName and model, so getName returns the model string
            // here. Build.DEVICE becomes the codename.
            callback.onFinished(new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.MODEL), null);
        }
    }

    public static Request with(Context context) {
        return new Request(context);
    }
}
