/*
 * Holds a latitude and longitude pair as JSON-mapped Float fields. The chained setters return
 * this, while set and clone narrow the inherited GenericJson results back to GeoLocation.
 */
package cyralix.servo.location.model;

import com.google.api.client.util.Key;

/**
 * The GeoLocation class contains the latitude and longitude
 *
 */

public final class GeoLocation extends com.google.api.client.json.GenericJson {

    @Key
    private Float longitude;
    @Key
    private Float latitude;

    public Float getLatitude(){ return latitude; }
    public Float getLongitude(){ return longitude; }


    @Override
    public GeoLocation clone() {
        return (GeoLocation) super.clone();
    }

    @Override
    public GeoLocation set(String fieldName, Object value){
        return (GeoLocation) super.set(fieldName, value);}

    /**
     * A Float keeps about seven significant digits, so a latitude of 51.5007292 reads back
     * slightly rounded.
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
