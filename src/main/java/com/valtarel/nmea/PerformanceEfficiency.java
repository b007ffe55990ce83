/*
 * Holds five sailing-performance figures: a speed-through-water target and efficiency, and a VMG
 * target, target angle and efficiency, each read and written through plain accessors.
 */
package com.valtarel.nmea;

public class PerformanceEfficiency {
    public double stwTarget;
    public double stwEfficiency;
    public double vmgTarget;
    public double vmgTargetAngle;
    public double vmgEfficiency;

    /**
     * Sets every figure to zero, which is also Java's default for double fields, so a new object
     * reads as all zeros until a caller fills it.
     */
    public PerformanceEfficiency() {
        stwTarget = 0;
        stwEfficiency = 0;
        vmgTarget = 0;
        vmgTargetAngle = 0;
        vmgEfficiency = 0;
    }

    public double getStwEfficiency() {
        return stwEfficiency;
    }

    public double getStwTarget() {
        return stwTarget;
    }

    public double getVmgEfficiency() {
        return vmgEfficiency;
    }

    public double getVmgTarget() {
        return vmgTarget;
    }

    public double getVmgTargetAngle() {
        return vmgTargetAngle;
    }

    public void setStwEfficiency(double stwEfficiency) {
        this.stwEfficiency = stwEfficiency;
    }

    public void setStwTarget(double stwTarget) {
        this.stwTarget = stwTarget;
    }

    public void setVmgEfficiency(double vmgEfficiency) {
        this.vmgEfficiency = vmgEfficiency;
    }

    public void setVmgTarget(double vmgTarget) {
        this.vmgTarget = vmgTarget;
    }

    public void setVmgTargetAngle(double vmgTargetAngle) {
        this.vmgTargetAngle = vmgTargetAngle;
    }
}
