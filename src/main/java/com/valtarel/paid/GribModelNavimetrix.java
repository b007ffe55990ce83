/*
 * Describes one GRIB forecast model, with its names, provider, coverage, area bounds, resolution,
 * variables and schedules, where the forecast steps are a list of offsets in minutes. Beyond the
 * plain getters and setters, it derives values from those lists. From steps it works out the
 * forecast length in days, the smallest interval between steps in hours, and the set of time steps
 * offered. From variables it works out the request categories to ask for. setUpdate_schedule
 * copies its input while collapsing consecutive repeated hours.
 */
package com.valtarel.paid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class GribModelNavimetrix {
    public String source;
    public String model_name;
    public String name;
    public String display_name;
    public Boolean premium;
    public String provider;
    public String coverage;
    public String region;
    public String type;
    public double resolution_lat;
    public double resolution_lon;
    /**
     * Integer minute offsets of each forecast step; the derived methods read them by casting each
     * element to int.
     */
    public ArrayList steps;
    /**
     * Variable codes such as "10u" or "msl" that getRequestParameters turns into request
     * categories.
     */
    public ArrayList variables;

    public double left_lon;
    public double top_lat;
    public double right_lon;
    public double bottom_lat;

    /**
     * Raw lists handed out by their getters as ArrayList<Integer> without copying.
     */
    public ArrayList runtime_schedule;
    public ArrayList update_schedule;
    public String runs_time;
    public String runs_availability;

    public String grid;
    public String times_span;
    public String times_step;

    public String description;


    public GribModelNavimetrix() {
    }

    public double getBottom_lat() {
        return bottom_lat;
    }

    public String getCoverage() {
        return coverage;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getGrid() {
        return grid;
    }

    public double getLeft_lon() {
        return left_lon;
    }
    public String getModel_name() {
        return model_name;
    }

    public String getName() {
        return name;
    }

    public Boolean getPremium() {
        return premium;
    }

    /**
     * With null or empty steps getMaxDays returns Integer.MIN_VALUE, so the loop does not run and
     * the list is empty.
     */
    public ArrayList<String> getForecastDays() {
        ArrayList<String> days = new ArrayList<String>();

        //steps are in minutes.
        int nbDays = getMaxDays();
        for (int i = 1; i <= nbDays; i++) {
            days.add(String.valueOf(i));
        }
        return days;
    }

    /**
     * Takes the largest step, whatever its position, converts minutes to days and rounds up: a
     * largest step of 10080 gives 7 days, 10200 gives ceil(7.08) = 8.
     */
    public int getMaxDays() {
        // Integer.MIN_VALUE marks that there are no steps; callers that loop up to this value get
        // no iterations.
        if (steps == null || steps.isEmpty()) return Integer.MIN_VALUE;
        int max = (int) steps.get(0);
        for (int step : (ArrayList<Integer>) steps) if (step > max) max = step;
        return (int) Math.ceil((double) max / 1440);
    }

    public String getProvider() {
        return provider;
    }

    public String getRegion() {
        return region;
    }
    /**
     * Maps each variable code to a request category, adding each category once in order of first
     * appearance and ignoring unknown codes. For example, ["10u", "10v", "msl", "swh", "tp"] with
     * a model_name containing "gfs" gives ["wind", "pressure", "wave", "rain"].
     */
    public ArrayList<String> getRequestParameters() {
        ArrayList<String> requestParameters = new ArrayList<String>();

        if (variables == null || variables.isEmpty()) return requestParameters;
        // Wave codes are compared in lower case, so "SWH" and "swh" both map to "wave".
        Set<String> waves = new HashSet<String>(Arrays.asList(new String[]{"mpww", "mwd", "mwp", "shww", "swdir", "swell", "swh", "swper", "wvdir"}));
        for (String var : (ArrayList<String>) variables) {
            if (var.equals("10u") || var.equals("10v")) {
                if (!requestParameters.contains("wind")) requestParameters.add("wind");
            } else if (var.equals("prmsl") || var.equals("msl")) {
                if (!requestParameters.contains("pressure")) requestParameters.add("pressure");
            } else if (var.equals("tcc") || var.equals("CLCT")) {
                if (!requestParameters.contains("clouds")) requestParameters.add("clouds");
            } else if (var.equals("tp")) {
                // Rain is only requested for some models
                if (!requestParameters.contains("rain") && (model_name.contains("gfs") || model_name.contains("ecmwf") || model_name.contains("arpege") || model_name.contains("arome"))) requestParameters.add("rain");
                else continue;
            } else if (var.equals("2t")) {
                // The code is lower-cased before this test, so any variable containing "cape" in
                // any case maps to "cape".
                if (!requestParameters.contains("airtemp")) requestParameters.add("airtemp");
            } else if (var.toLowerCase().contains("cape")) {
                if (!requestParameters.contains("cape")) requestParameters.add("cape");
            } else if (waves.contains(var.toLowerCase())) {
                if (!requestParameters.contains("wave")) requestParameters.add("wave");
            } else if ((var.equals("ocu") || var.equals("ocv")) && !requestParameters.contains("current")) requestParameters.add("current");
        }
        return requestParameters;
    }

    public double getResolution_lat() {
        return resolution_lat;
    }

    public double getResolution_lon() {
        return resolution_lon;
    }
    public double getRight_lon() {
        return right_lon;
    }

    public String getRuns_availability() {
        return runs_availability;
    }

    public String getRuns_time() {
        return runs_time;
    }

    public ArrayList<Integer> getRuntime_schedule() {
        return runtime_schedule;
    }

    public String getSource() {
        return source;
    }

    /**
     * Returns the smallest gap between consecutive steps, converted from minutes to whole hours;
     * steps [0, 60, 120, 180, 360] give gaps 1, 1, 1, 3 and so 1.
     */
    public int getStepDt() {
        int min_dt = Integer.MAX_VALUE;
        // With fewer than two steps there is no gap to measure, and 0 is returned.
        if (steps == null || steps.size() < 2) return 0;
        int dt;
        for (int i = 1; i < steps.size(); i++) {
            // Integer division truncates, so a 30-minute gap counts as 0 hours and a 90-minute gap
            // as 1; the steps must be in ascending order for the gaps to be positive.
            dt = ((int) steps.get(i) - (int) steps.get(i - 1))/60;
            if (dt < min_dt) min_dt = dt; // in hours
        }
        return min_dt;
    }

    public ArrayList<Integer> getSteps() {
        return steps;
    }

    public String getTimes_span() {
        return times_span;
    }

    public String getTimes_step() {
        return times_step;
    }

    /**
     * Same ladder as GribModel.getTimesteps but built from the derived getStepDt: stepDt 6 gives
     * ["6", "12", "24"], while any other value such as 0 gives just that value.
     */
    public ArrayList<String> getTimesteps() {
        int stepDt = getStepDt();
        ArrayList<String> timeSteps = new ArrayList<String>();
        timeSteps.add(Integer.toString(stepDt));
        if (stepDt == 1) {
            timeSteps.add("3");
            timeSteps.add("6");
            timeSteps.add("12");
            timeSteps.add("24");
        } else if (stepDt == 3) {
            timeSteps.add("6");
            timeSteps.add("12");
            timeSteps.add("24");
        } else if (stepDt == 6) {
            timeSteps.add("12");
            timeSteps.add("24");
        } else if (stepDt == 12) {
            timeSteps.add("24");
        }
        return timeSteps;
    }

    /**
     * Returns each distinct gap between consecutive steps in hours, sorted ascending, followed by
     * the standard steps larger than the largest gap; steps with fewer than two entries give an
     * empty array.
     */
    public CharSequence[] getTimestepsArray() {
        if (steps == null || steps.size() < 2) return new CharSequence[0];
        Set<Integer> timeSteps = new HashSet<Integer>();
        for (int i = 1; i<steps.size(); i++) timeSteps.add(((int) steps.get(i) - (int) steps.get(i-1))/60);

        // TreeSet sorts the distinct gaps, so last() is the largest one.
        TreeSet<Integer> usefullTS = new TreeSet<Integer>(timeSteps);

        // Append the standard steps that are larger than the largest model step
        int [] hardcoded = {3, 6, 12, 24};
        int steph;
        for (int i = 0; i < hardcoded.length; i++ ) {
            steph = hardcoded[i];
            // last() grows with each addition, so each standard value is added if it is larger
            // than every value already present; gaps {1, 3} give 1, 3, 6, 12, 24 and gaps {1, 3,
            // 12} give 1, 3, 12, 24.
            if (!usefullTS.isEmpty()&& usefullTS.last() < steph) usefullTS.add(steph);
        }

        CharSequence[] cs = new CharSequence[usefullTS.size()];
        int j = 0;
        for (int i : usefullTS) cs[j++] = String.valueOf(i);
        return cs;
    }
    public double getTop_lat() {
        return top_lat;
    }

    public String getType() {
        return type;
    }

    public ArrayList<Integer> getUpdate_schedule() {
        return update_schedule;
    }

    public ArrayList<String> getVariables() {
        return variables;
    }

    public void setBottom_lat(double bottom_lat) {
        this.bottom_lat = bottom_lat;
    }

    public void setCoverage(String coverage) {
        this.coverage = coverage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public void setLeft_lon(double left_lon) {
        this.left_lon = left_lon;
    }

    public void setModel_name(String model_name) {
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

    public void setRegion(String region) {
        this.region = region;
    }

    public void setResolution_lat(double resolution_lat) {
        this.resolution_lat = resolution_lat;
    }

    public void setResolution_lon(double resolution_lon) {
        this.resolution_lon = resolution_lon;
    }

    public void setRight_lon(double right_lon) {
        this.right_lon = right_lon;
    }

    public void setRuns_availability(String runs_availability) {
        this.runs_availability = runs_availability;
    }

    public void setRuns_time(String runs_time) {
        this.runs_time = runs_time;
    }

    public void setRuntime_schedule(ArrayList<Integer> runtime_schedule) {
        this.runtime_schedule = runtime_schedule;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSteps(ArrayList<Integer> steps) {
        this.steps = steps;
    }

    public void setTimes_span(String times_span) {
        this.times_span = times_span;
    }
    public void setTimes_step(String times_step) {
        this.times_step = times_step;
    }

    public void setTop_lat(double top_lat) {
        this.top_lat = top_lat;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Copies the input, which must not be null, keeping an hour only when it differs from the one
     * kept just before it, so [0, 6, 6, 12] becomes [0, 6, 12]; the initial -1 lets the first hour
     * through unless it is itself -1.
     */
    public void setUpdate_schedule(ArrayList<Integer> update_schedule) {
        this.update_schedule = new ArrayList<Integer>();
        int prevHour = -1;
        for (int i = 0; i < update_schedule.size(); i++) {
            if (update_schedule.get(i) != prevHour) {
                this.update_schedule.add(update_schedule.get(i));
                prevHour = update_schedule.get(i);
            }
        }
    }

    public void setVariables(ArrayList<String> variables) {
        this.variables = variables;
    }

    @Override
    public String toString() {
        return "GribModelNavimetrix{" +
                "source='" + source + '\'' +
                ", model_name='" + model_name + '\'' +
                ", name='" + name + '\'' +
                ", display_name='" + display_name + '\'' +
                ", premium=" + premium +
                ", provider='" + provider + '\'' +
                ", coverage='" + coverage + '\'' +
                ", region='" + region + '\'' +
                ", type='" + type + '\'' +
                ", resolution_lat=" + resolution_lat +
                ", resolution_lon=" + resolution_lon +
                ", steps=" + steps +
                ", variables=" + variables +
                ", left_lon=" + left_lon +
                ", top_lat=" + top_lat +
                ", right_lon=" + right_lon +
                ", bottom_lat=" + bottom_lat +
                ", runtime_schedule=" + runtime_schedule +
                ", update_schedule=" + update_schedule +
                ", runs_time='" + runs_time + '\'' +
                ", runs_availability='" + runs_availability + '\'' +
                ", grid='" + grid + '\'' +
                ", times_span='" + times_span + '\'' +
                ", times_step='" + times_step + '\'' +
                ", description='" + description + '\'' +
                '}';
    }


}
