package com.valtarel.nmea;

/**
 * One user alarm row: the watched parameter, the comparator (0 above, 1 below the limit), the
 * limit, the tone index and whether it is armed and shown.
 */
public class Alarm {
    private String parameter = "";
    private int comparator = 1;
    private double limit;
    private int tone;
    private boolean active;
    private boolean visible = true;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setComparator(int comparator) {
        this.comparator = comparator;
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public int getTone() {
        return tone;
    }

    public void setTone(int tone) {
        this.tone = tone;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
