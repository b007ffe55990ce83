package com.valtarel.paid;

import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ShadowZoomButtonsController skips the real constructor (so its ZoomControls stay null)
 * but does not shadow setZoomIn/OutEnabled, which osmdroid 5.x MapView calls on every zoom change.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {}

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {}

    @Implementation
    protected void setVisible(boolean visible) {}

    @Implementation
    protected boolean isVisible() {
        return false;
    }
}
