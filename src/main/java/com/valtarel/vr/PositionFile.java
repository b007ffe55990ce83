/*
 * Holds one player's race state as plain data. That state is a Position with time, coordinates,
 * sail, speed, wind, heading and distances, the player's track as PathPoint objects, and a list of
 * Ami entries for other boats, each with its own position fields, rank and track. Position,
 * PathPoint and Ami are non-static inner classes, so each must be created through an existing
 * PositionFile instance. The constructors fill most fields with empty strings, zeros and new empty
 * lists, so most getters return non-null values until a setter replaces them.
 */
package com.valtarel.vr;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class PositionFile
{
    public Position position;
    /**
     * These are raw lists, so nothing checks element types on add. The typed getters and setters
     * assume pathPoints holds only PathPoint objects and amis holds only Ami objects.
     */
    public ArrayList pathPoints;
    public ArrayList amis;
    public String idUser;
    public String pseudo;
    /**
     * The player's own rank, 0 until set.
     */
    public int classement;


    public class Position
    {
        public String dateGMT;
        public double latitude;
        public double longitude;
        public String voile;
        public double vitesse;
        public double windSpeed;
        public double windAngle;
        public double cap;
        public double distanceRestante;
        public double distanceParcourue;
        /**
         * The no-argument constructor does not set this, so it stays null until it is assigned.
         */
        public DateTime dateTimeGMT;
        /**
         * Derived from voile by setSailNameFromVoile whenever voile is set through the full
         * constructor or setVoile. setSailName overwrites it directly.
         */
        public String sailName;


        /**
         * latitude is a boxed Double and is unboxed on assignment, so null throws
         * NullPointerException. voile must also be non-null because the sail name is derived from
         * it.
         */
        public Position(String dateGMT, Double latitude, double longitude, String voile, double vitesse, double windSpeed, double windAngle, double cap, double distanceRestante, double distanceParcourue, DateTime dateTimeGMT)
        {
            this.dateGMT = dateGMT;
            this.latitude = latitude;
            this.longitude = longitude;
            this.voile = voile;
            setSailNameFromVoile(voile);
            this.vitesse = vitesse;
            this.windSpeed = windSpeed;
            this.windAngle = windAngle;
            this.cap = cap;
            this.distanceRestante = distanceRestante;
            this.distanceParcourue = distanceParcourue;
            this.dateTimeGMT = dateTimeGMT;
        }

        /**
         * dateTimeGMT is left null. sailName is set directly instead of derived, and mapping the
         * empty voile would also give an empty name.
         */
        public Position(){
            this.dateGMT="";
            this.latitude =  0.0;
            this.longitude = 0.0;
            this.voile = "";
            this.vitesse = 0.0;
            this.windSpeed = 0.0;
            this.windAngle = 0.0;
            this.cap = 0.0;
            this.distanceRestante = 0.0;
            this.distanceParcourue = 0.0;
            this.sailName="";
        }

        public double getCap()
        {
            return cap;
        }

        public String getDateGMT()
        {
            return dateGMT;
        }

        public DateTime getDateTimeGMT()
        {
            return dateTimeGMT;
        }

        public double getDistanceparcourue()
        {
            return distanceParcourue;
        }

        public double getDistancerestante()
        {
            return distanceRestante;
        }

        public Double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }

        public String getSailName() {
            return sailName;
        }

        public double getVitesse()
        {
            return vitesse;
        }

        public String getVoile()
        {
            return voile;
        }

        public double getWind_angle()
        {
            return windAngle;
        }

        public double getWind_speed()
        {
            return windSpeed;
        }

        public void setCap(double cap)
        {
            this.cap = cap;
        }

        public void setDateGMT(String dateGMT)
        {
            this.dateGMT = dateGMT;
        }

        public void setDateTimeGMT(DateTime dateTimeGMT)
        {
            this.dateTimeGMT = dateTimeGMT;
        }

        public void setDistanceparcourue(double distanceParcourue)
        {
            this.distanceParcourue = distanceParcourue;
        }

        public void setDistancerestante(double distanceRestante)
        {
            this.distanceRestante = distanceRestante;
        }

        public void setLatitude(Double latitude)
        {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude)
        {
            this.longitude = longitude;
        }

        public void setSailName(String sailName) {
            this.sailName = sailName;
        }

        /**
         * Maps the codes 1, 2, 4, 8, 16, 32 and 64 to sail names, comparing text while ignoring
         * case; for example "16" gives "code_0". Any other string, such as "3" or "", leaves
         * sailName empty. A null voile throws NullPointerException.
         */
        public void setSailNameFromVoile(String voile) {
            this.sailName = "";
            if (voile.equalsIgnoreCase("1")){
                this.sailName = "jib";
            }
            else if (voile.equalsIgnoreCase("2")){
                this.sailName = "spinnaker";
            }
            else if (voile.equalsIgnoreCase("4")){
                this.sailName = "genoa";
            }
            else if (voile.equalsIgnoreCase("8")){
                this.sailName = "solent";
            }
            else if (voile.equalsIgnoreCase("16")){
                this.sailName = "code_0";
            }
            else if (voile.equalsIgnoreCase("32")){
                this.sailName = "heavy_gennaker";
            }
            else if (voile.equalsIgnoreCase("64")){
                this.sailName = "light_gennaker";
            }
        }

        public void setVitesse(double vitesse)
        {
            this.vitesse = vitesse;
        }

        /**
         * Keeps sailName in step with the new code.
         */
        public void setVoile(String voile) {
            this.voile = voile;
            setSailNameFromVoile(voile);
        }

        public void setWind_angle(double windAngle)
        {
            this.windAngle = windAngle;
        }

        public void setWind_speed(double windSpeed)
        {
            this.windSpeed = windSpeed;
        }
    }

    public class PathPoint
    {
        public double lat;
        public double lon;

        public PathPoint() {
            this.lat = 0.0;
            this.lon = 0.0;
        }

        public PathPoint(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }


        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }

    /**
     * Another boat's state. Unlike Position it has no timestamp, and its setVoile does not update
     * sailName, which must be set separately.
     */
    public class Ami
    {
        public String pseudo;
        public double latitude;
        public double longitude;
        public String voile;
        public double vitesse;
        public double windSpeed;
        public double windAngle;
        public double cap;
        public double distanceRestante;
        public double distanceParcourue;

        public String sailName;
        /**
         * Left at the int default of 0 by the constructor.
         */
        public int classement;

        public ArrayList pathPoints;


        public Ami(String pseudo){
            this.pseudo=pseudo;
            this.latitude =  0.0;
            this.longitude = 0.0;
            this.voile = "";
            this.vitesse = 0.0;
            this.windSpeed = 0.0;
            this.windAngle = 0.0;
            this.cap = 0.0;
            this.distanceRestante = 0.0;
            this.distanceParcourue = 0.0;
            this.sailName="";
            // Starts with an empty track so getPathPoints returns a non-null list until
            // setPathPoints replaces it.
            pathPoints = new ArrayList();
        }

        public double getCap()
        {
            return cap;
        }

        public int getClassement()
        {
            return classement;
        }

        public double getDistanceparcourue()
        {
            return distanceParcourue;
        }

        public double getDistancerestante()
        {
            return distanceRestante;
        }

        public double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this Ami.
         */
        public ArrayList<PathPoint> getPathPoints() {
            return pathPoints;
        }

        public String getPseudo()
        {
            return pseudo;
        }

        public String getSailName()
        {
            return sailName;
        }

        public double getVitesse()
        {
            return vitesse;
        }

        public String getVoile()
        {
            return voile;
        }

        public double getWind_angle()
        {
            return windAngle;
        }

        public double getWind_speed()
        {
            return windSpeed;
        }

        public void setCap(double cap)
        {
            this.cap = cap;
        }

        public void setClassement(int classement)
        {
            this.classement = classement;
        }

        public void setDistanceparcourue(double distanceParcourue)
        {
            this.distanceParcourue = distanceParcourue;
        }

        public void setDistancerestante(double distanceRestante)
        {
            this.distanceRestante = distanceRestante;
        }

        public void setLatitude(double latitude)
        {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude)
        {
            this.longitude = longitude;
        }

        /**
         * Stores the given list reference, so a null argument makes getPathPoints return null.
         */
        public void setPathPoints(ArrayList<PathPoint> pathPoints) {
            this.pathPoints = pathPoints;
        }

        public void setPseudo(String pseudo)
        {
            this.pseudo = pseudo;
        }

        public void setSailName(String sailName)
        {
            this.sailName = sailName;
        }

        public void setVitesse(double vitesse)
        {
            this.vitesse = vitesse;
        }

        /**
         * Only stores the code; sailName keeps its earlier value.
         */
        public void setVoile(String voile)
        {
            this.voile = voile;
        }

        public void setWind_angle(double windAngle)
        {
            this.windAngle = windAngle;
        }

        public void setWind_speed(double windSpeed)
        {
            this.windSpeed = windSpeed;
        }
    }

    /**
     * Starts with an empty Position, rank 0 and empty track and friend lists.
     */
    public PositionFile()
    {
        this.pseudo="";
        this.idUser="";
        this.position = new Position();
        this.classement = 0;

        pathPoints = new ArrayList();
        amis = new ArrayList();
    }

    /**
     * Returns the internal raw list typed as ArrayList<Ami>, with no check of its elements.
     */
    public ArrayList<Ami> getAmis() {
        return amis;
    }

    public int getClassement()
    {
        return classement;
    }

    public String getId_user()
    {
        return idUser;
    }

    public ArrayList<PathPoint> getPathPoints() {
        return pathPoints;
    }

    public Position getPosition()
    {
        return position;
    }

    public String getPseudo()
    {
        return pseudo;
    }

    public void setAmis(ArrayList<Ami> amis) {
        this.amis = amis;
    }

    public void setClassement(int classement) {
        this.classement = classement;
    }

    public void setId_user(String id_user) {
        this.idUser = id_user;
    }

    public void setPathPoints(ArrayList<PathPoint> pathPoints) {
        this.pathPoints = pathPoints;
    }


    public void setPosition(Position position)
    {
        this.position = position;
    }

    public void setPseudo(String pseudo)
    {
        this.pseudo = pseudo;
    }


}
