/*
 * Keeps the last output per axis, x, y, z and e, starting from the -1.0 sentinel. With k at 1.0
 * the update k*last + input - last equals the input, so each call returns its own argument as a
 * double.
 */
package com.tallevik.sports.utility;

public class MotionFilter
{
    private static double k = 1.0;
    private double lastHP_x = -1.0;
    private double lastHP_y = -1.0;
    private double lastHP_z = -1.0;
    private double lastHP_e = -1.0;

    public double HP_x(float x)
    {
        if( lastHP_x == -1.0 )
            lastHP_x = x;
        else
            lastHP_x = k * lastHP_x + x - lastHP_x;

        return lastHP_x;
    }
    public double HP_y(float y)
    {
        if( lastHP_y == -1.0 )
            lastHP_y = y;
        else
            lastHP_y = k * lastHP_y + y - lastHP_y;

        return lastHP_y;
    }

    public double HP_z(float z)
    {
        if( lastHP_z == -1.0 )
            lastHP_z = z;
        else
            lastHP_z = k * lastHP_z + z - lastHP_z;

        return lastHP_z;
    }

    public double HP_e(int e)
    {
        if( lastHP_e == -1.0 )
            lastHP_e = (double) e;
        else
            lastHP_e = k * lastHP_e + (double)e - lastHP_e;

        return lastHP_e;
    }
}
