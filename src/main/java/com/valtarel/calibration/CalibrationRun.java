/*
 * Holds the state of one calibration run: the flags the activity sets as the run moves from active
 * to ready to in progress, the SOG and STW moving averages that the message handler feeds while
 * the run is in progress, and the last coefficient computed from them. The activity builds a fresh
 * instance per run on every run-count selection and sets both averages right after construction.
 */
package com.valtarel.calibration;

import com.valtarel.graph.MovingAverage;

public class CalibrationRun {
    private int id;
    private boolean active;
    private boolean ready;
    private boolean inProgress;
    private boolean done;
    private MovingAverage mSOGAvg;
    private MovingAverage mSTWAvg;
    /**
     * Stays 0.0 until the activity stores its first computed ratio for this run.
     */
    private double coeff;
    private long timestamp;

    /**
     * The averages start null, so the caller must set them with setmSOGAvg and setmSTWAvg before
     * any message handler reads them.
     */
    public CalibrationRun(int id) {
        this.active = false;
        this.ready = false;
        this.inProgress = false;
        this.done = false;
        this.id = id;
    }

    public double getCoeff() {
        return coeff;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MovingAverage getmSOGAvg() {
        return mSOGAvg;
    }

    public MovingAverage getmSTWAvg() {
        return mSTWAvg;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isReady() {
        return ready;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCoeff(double coeff) {
        this.coeff = coeff;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setmSOGAvg(MovingAverage mSOGAvg) {
        this.mSOGAvg = mSOGAvg;
    }

    public void setmSTWAvg(MovingAverage mSTWAvg) {
        this.mSTWAvg = mSTWAvg;
    }

    /**
     * Includes both averages through MovingAverage's own toString.
     */
    @Override
    public String toString() {
        return "CalibrationRun{" +
                "id=" + id +
                ", active=" + active +
                ", ready=" + ready +
                ", inProgress=" + inProgress +
                ", done=" + done +
                ", mSOGAvg=" + mSOGAvg +
                ", mSTWAvg=" + mSTWAvg +
                ", coeff=" + coeff +
                ", timestamp=" + timestamp +
                '}';
    }
}
