package com.valtarel.geogarage;

import java.util.ArrayList;

/**
 * The layers the user may download, as the map service lists them (stored as JSON in the
 * preference geogarage_layers).
 */
public class Layers {
    private ArrayList<Layer> layers = new ArrayList<>();

    public ArrayList<Layer> getLayers() {
        return layers;
    }
}
