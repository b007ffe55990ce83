/*
 * Describes one GRIB forecast model, with its source, names, provider, area bounds, grid
 * resolution, forecast step ranges in hours, request parameters, variables, scripts and update
 * schedule, stored as public fields with getters and setters. Beyond storage, it derives the
 * number of forecast days from the last forecast hour, preferring the extended range when one is
 * set, and the list of time steps a user can choose from step_dt. setUpdate_schedule copies its
 * input while collapsing consecutive repeated hours.
 */
package com.valtarel.paid;

import java.util.ArrayList;

public class GribModel {
    public String source;
    public String model_name;
    public String name;
    public Boolean premium;
    public String provider;
    public double resolution_lat;
    public double resolution_long;
    /**
     * step_from, step_to and step_dt give the normal forecast range and interval in hours; the
     * _ext fields give an extended range, which counts as present when step_to_ext is above 0.
     */
    public int step_from;
    public int step_to;
    public int step_dt;
    public int step_from_ext;
    public int step_to_ext;
    public int step_dt_ext;
    /**
     * Raw lists; the getters hand them out typed as ArrayList<String> without copying.
     */
    public ArrayList request_parameters;
    public ArrayList variables_grib;
    public double left_lon;
    public double top_lat;
    public double right_lon;
    public double bottom_lat;

    public String script;
    public String alternate_script;

    /**
     * Built by setUpdate_schedule as a list of Integer hours with consecutive duplicates removed.
     */
    public ArrayList update_schedule;

    public GribModel() {
    }

    public String getAlternateScript() {
        return alternate_script;
    }

    public double getBottomLat() {
        return bottom_lat;
    }

    /**
     * Returns the day numbers "1" up to the forecast length in days, using the same rounding as
     * getMaxDays.
     */
    public ArrayList<String> getForecastDays() {
        ArrayList<String> days = new ArrayList<String>();

        int nbDays = 0;

        if (step_to_ext > 0) {
            // Adding 23 before integer division rounds hours up to whole days: step_to_ext 240
            // gives 263/24 = 10, and 243 gives 266/24 = 11.
            nbDays = (step_to_ext + 23) / 24;
        } else {
            // Used when there is no extended range; step_to 120 gives 143/24 = 5 days, step_to 0
            // gives 0 days and so an empty list.
            nbDays = (step_to + 23) / 24;
        }
        for (int i = 1; i <= nbDays; i++) {
            days.add(Integer.toString(i));
        }
        return days;
    }
    public CharSequence[] getForecastDaysArray() {
        // Builds the day list twice, once for its size and once for its contents; both calls give
        // the same result because they read the same fields.
        return getForecastDays().toArray(new String[getForecastDays().size()]);
    }

    public double getLeftLon() {
        return left_lon;
    }

    /**
     * Forecast length in whole days, rounded up, from step_to_ext when it is positive and from
     * step_to otherwise.
     */
    public int getMaxDays() {
        int nbDays = 0;

        if (step_to_ext > 0) {
            nbDays = (step_to_ext + 23) / 24;
        } else {
            nbDays = (step_to + 23) / 24;
        }
        return nbDays;
    }

    public String getModelName() {
        return model_name;
    }

    public String getName() {
        return name;
    }

    public Boolean getPremium() {
        return premium;
    }

    public String getProvider() {
        return provider;
    }

    public ArrayList<String> getRequestParameters() {
        return request_parameters;
    }

    public double getResolutionLat() {
        return resolution_lat;
    }

    public double getResolutionLong() {
        return resolution_long;
    }

    public double getRightLon() {
        return right_lon;
    }

    public String getScript() {
        return script;
    }

    public String getSource() {
        return source;
    }

    public int getStepDt() {
        return step_dt;
    }

    public int getStepDtExt() {
        return step_dt_ext;
    }
    public int getStepFrom() {
        return step_from;
    }

    public int getStepFromExt() {
        return step_from_ext;
    }

    public int getStepTo() {
        return step_to;
    }

    public int getStepToExt() {
        return step_to_ext;
    }

    /**
     * Starts with step_dt itself and then adds the larger standard intervals, e.g. step_dt 3 gives
     * ["3", "6", "12", "24"].
     */
    public ArrayList<String> getTimesteps() {
        ArrayList<String> timeSteps = new ArrayList<String>();
        timeSteps.add(Integer.toString(step_dt));
        if (step_dt == 1) {
            timeSteps.add("3");
            timeSteps.add("6");
            timeSteps.add("12");
            timeSteps.add("24");
        } else if (step_dt == 3) {
            timeSteps.add("6");
            timeSteps.add("12");
            timeSteps.add("24");
        } else if (step_dt == 6) {
            timeSteps.add("12");
            timeSteps.add("24");
        } else if (step_dt == 12) {
            // Any other step_dt, such as 24 or 2, yields a list holding only that value.
            timeSteps.add("24");
        }
        return timeSteps;
    }

    /**
     * Fixed arrays keyed on step_dt; unlike getTimesteps, a step_dt outside 1, 3, 6, 12 and 24
     * falls back to 3, 6, 12, 24 rather than to itself, so step_dt 2 gives ["3", "6", "12", "24"]
     * here but ["2"] there.
     */
    public CharSequence[] getTimestepsArray() {
        if (step_dt == 1) {
            return new CharSequence[]{"1", "3", "6", "12", "24"};
        } else if (step_dt == 3) {
            return new CharSequence[]{"3", "6", "12", "24"};
        } else if (step_dt == 6) {
            return new CharSequence[]{"6", "12", "24"};
        } else if (step_dt == 12) {
            return new CharSequence[]{"12", "24"};
        } else if (step_dt == 24) {
            return new CharSequence[]{"24"};
        } else {
            return new CharSequence[]{"3", "6", "12", "24"};
        }
    }
    public double getTopLat() {
        return top_lat;
    }
    /**
     * The raw list is returned as ArrayList<Integer>; its content is whatever setUpdate_schedule
     * stored.
     */
    public ArrayList<Integer> getUpdate_schedule() {
        return update_schedule;
    }

    public ArrayList<String> getVariablesGrib() {
        return variables_grib;
    }

    public void setAlternateScript(String alternate_script) {
        this.alternate_script = alternate_script;
    }

    public void setBottomLat(double bottom_lat) {
        this.bottom_lat = bottom_lat;
    }

    public void setLeftLon(double left_lon) {
        this.left_lon = left_lon;
    }

    public void setModelName(String model_name) {
        this.model_name = model_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPremium(Boolean premium) {
        this.premium = premium;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setRequestParameters(ArrayList<String> request_parameters) {
        this.request_parameters = request_parameters;
    }

    public void setResolutionLat(double resolution_lat) {
        this.resolution_lat = resolution_lat;
    }

    public void setResolutionLong(double resolution_long) {
        this.resolution_long = resolution_long;
    }

    public void setRightLon(double right_lon) {
        this.right_lon = right_lon;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStepDt(int step_dt) {
        this.step_dt = step_dt;
    }

    public void setStepDtExt(int step_dt_ext) {
        this.step_dt_ext = step_dt_ext;
    }
    public void setStepFrom(int step_from) {
        this.step_from = step_from;
    }

    public void setStepFromExt(int step_from_ext) {
        this.step_from_ext = step_from_ext;
    }

    public void setStepTo(int step_to) {
        this.step_to = step_to;
    }

    public void setStepToExt(int step_to_ext) {
        this.step_to_ext = step_to_ext;
    }

    public void setTopLat(double top_lat) {
        this.top_lat = top_lat;
    }

    /**
     * The input list must not be null, since its size is read at once.
     */
    public void setUpdate_schedule(ArrayList<Integer> update_schedule) {
        this.update_schedule = new ArrayList<Integer>();
        // Starts at -1 so the first hour is always kept, as long as it is not -1.
        int prevHour = -1;
        for (int i = 0; i < update_schedule.size(); i++) {
            // The Integer element is unboxed, so values are compared, not references; only repeats
            // next to each other are dropped, e.g. [0, 0, 6, 12, 12, 0] becomes [0, 6, 12, 0].
            if (update_schedule.get(i) != prevHour) {
                this.update_schedule.add(update_schedule.get(i));
                prevHour = update_schedule.get(i);
            }
        }
    }

    public void setVariablesGrib(ArrayList<String> variables_grib) {
        this.variables_grib = variables_grib;
    }

    /**
     * Lists every field except update_schedule.
     */
    @Override
    public String toString() {
        return "GribModel{" +
                "source='" + source + '\'' +
                ", model_name='" + model_name + '\'' +
                ", name='" + name + '\'' +
                ", premium=" + premium +
                ", provider='" + provider + '\'' +
                ", resolution_lat=" + resolution_lat +
                ", resolution_long=" + resolution_long +
                ", step_from=" + step_from +
                ", step_to=" + step_to +
                ", step_dt=" + step_dt +
                ", step_from_ext=" + step_from_ext +
                ", step_to_ext=" + step_to_ext +
                ", step_dt_ext=" + step_dt_ext +
                ", request_parameters=" + request_parameters +
                ", variables_grib=" + variables_grib +
                ", left_lon=" + left_lon +
                ", top_lat=" + top_lat +
                ", right_lon=" + right_lon +
                ", bottom_lat=" + bottom_lat +
                ", script='" + script + '\'' +
                ", alternate_script='" + alternate_script + '\'' +
                '}';
    }
}
