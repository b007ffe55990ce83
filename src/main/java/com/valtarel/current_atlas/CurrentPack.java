/*
 * Plain holder for one current pack. It stores store data (SKU, displayed price, whether it is
 * owned, purchase time), geographic values (centre, bounds, polygon string, distance), descriptive
 * text and flags. Every field is public and also has a setter and getter that only assign or
 * return it, with no checks. CurrentPackInventory receives a list of these from
 * DB_Current_atlas.getCurrentPacksLike, reads getSku, and writes setPrice, setOwned and
 * setPurchase_time from Play Billing results.
 */
package com.valtarel.current_atlas;

public class CurrentPack{
    public double centerLat;
    public double centerLon;
    public String name;
    /**
     * Play product id; billing matches it case-insensitively, and packs with an empty SKU are left
     * out of billing queries.
     */
    public String sku;
    /**
     * Formatted price text from the store, which includes the currency symbol, rather than a
     * number.
     */
    public String price;
    public String description;
    /**
     * Set in memory by the purchases query, which resets it to false before scanning the
     * purchases.
     */
    public boolean owned;
    /**
     * Milliseconds since the epoch, copied from Purchase.getPurchaseTime; it stays 0 until a
     * matching purchase is found.
     */
    public long purchase_time;
    public String source;
    public long updated;
    public boolean active;
    public String polygon_string;
    public double southlat;
    public double northlat;
    public double westlong;
    public double eastlong;
    public double distance;

    public void setCenterLat(double centerLat){
        this.centerLat = centerLat;
    }

    public void setCenterLon(double centerLon){
        this.centerLon = centerLon;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setSku(String sku){
        this.sku = sku;
    }

    public void setPrice(String price){
        this.price = price;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setOwned(boolean owned){
        this.owned = owned;
    }

    public void setPurchase_time(long purchase_time){
        this.purchase_time = purchase_time;
    }

    public void setSource(String source){
        this.source = source;
    }

    public void setUpdated(long updated){
        this.updated = updated;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public void setPolygon_string(String polygon_string){
        this.polygon_string = polygon_string;
    }

    public void setSouthlat(double southlat){
        this.southlat = southlat;
    }

    public void setNorthlat(double northlat){
        this.northlat = northlat;
    }

    public void setWestlong(double westlong){
        this.westlong = westlong;
    }

    public void setEastlong(double eastlong){
        this.eastlong = eastlong;
    }

    public void setDistance(double distance){
        this.distance = distance;
    }

    public double getCenterLat(){ return centerLat;}

    public double getCenterLon(){ return centerLon;}

    public String getName(){
        return name;
    }

    public String getSku(){
        return sku;
    }

    public String getPrice(){
        return price;
    }

    public String getDescription(){
        return description;
    }

    public boolean isOwned(){
        return owned;
    }

    public long getPurchase_time(){
        return purchase_time;
    }

    public String getSource(){
        return source;
    }

    public long getUpdated(){
        return updated;
    }

    public boolean isActive(){
        return active;
    }

    public String getPolygon_string(){
        return polygon_string;
    }

    public double getSouthlat(){
        return southlat;
    }

    public double getNorthlat(){
        return northlat;
    }

    public double getWestlong(){
        return westlong;
    }

    public double getEastlong(){
        return eastlong;
    }

    public double getDistance(){
        return distance;
    }
}
