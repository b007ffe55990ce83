/*
 * Callbacks for GeoGarage user token retrieval, layer loading, MBTiles requests and status,
 * downloads and cache updates; each outcome has its own method, and the failure methods receive a
 * message.
 */
package com.valtarel.geogarage;

import java.util.ArrayList;

public interface GeogarageCallbacks {
    void didFinishGettingUserToken(Token token);

    void failedGettingUserToken(String message);

    void didFinishSendingMBTilesRequest(MBTilesRequestResponse mercatorOrTerrainResponse);

    void readyToUpdateMBTilesFile(GeoGarageMBTilesAtlas mercatorOrTerrainFile);

    void geoGarageMBTilesCacheUpdated(ArrayList<GeoGarageMBTilesAtlas> files);

    void didFinishGettingLayers(String message);

    void readyToStartDownloadingMBTilesFile(String message);

    void receivedMbBTilesRequestStatus(MBTilesRequestStatusResponse MBTilesRequestStatusResponse);

    void failedGettingMBTilesRequest(String message);
}
