/*
 * Holds two temperature readings as strings, exactly as set, with plain getters and setters and no
 * parsing or checks.
 */
package net.brironix.model;

public class Temperatures {
    private String temperature1;
    private String temperature2;

    public String getTemperature1() {
        return temperature1;
    }

    public void setTemperature1(String temperature1) {
        this.temperature1 = temperature1;
    }

    public String getTemperature2() {
        return temperature2;
    }

    public void setTemperature2(String temperature2) {
        this.temperature2 = temperature2;
    }
}
