package cyralix.servo.location.model;

import e.c.c.a.d.m;

/**
 * The GeoLocation class contains the latitude and longitude
 *
 */

public final class GeoLocation extends e.c.c.a.c.b {

    /**
     * Boxed so that a missing coordinate stays null instead of reading as 0.0, which is itself a
     * real position.
     */
    @m
    private Float longitude;
    @m
    private Float latitude;

    public Float getLatitude(){ return latitude; }
    public Float getLongitude(){ return longitude; }


    @Override
    public GeoLocation clone() {
        return (GeoLocation) super.clone();
    }

    @Override
    public GeoLocation e(String fieldName, Object value){
        return (GeoLocation) super.e(fieldName, value);}

    /**
     * The setters return this, so latitude and longitude can be set in a single chained
     * expression.
     */
    public GeoLocation setLatitude(Float lat){
        this.latitude = lat;

        return this;
    }
    public GeoLocation setLongitude(Float lon){
        this.longitude = lon;

        return this;
    }
}
