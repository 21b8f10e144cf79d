package com.tallevik.sports.utility;

/**
 * One accelerometer reading from the sensor, the raw unsigned 16-bit value of each axis.
 */
public class AccData {
    public int x;
    public int y;
    public int z;

    public AccData(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
