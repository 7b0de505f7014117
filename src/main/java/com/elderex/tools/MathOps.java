/*
 * Computes the great-circle distance between two latitude/longitude points with the spherical law
 * of cosines, in kilometers, miles or nautical miles. It also provides stateless easing curves for
 * animations. Both distFrom overloads feed the private distance routine, and the Location overload
 * only unpacks coordinates first. The Ease methods take elapsed time, start value, total change
 * and duration.
 */
package com.elderex.tools;

import android.location.Location;

public class MathOps{

    // Distance Helper
    public static enum eUnits{
        kilometers,miles,nuaticalMiles
    }
    public static double distFrom(double lat1, double lng1, double lat2, double lng2,eUnits units) {
        return distance(lat1, lng1, lat2, lng2,units);
    }
    public static double distFrom(Location loc1, Location loc2,eUnits units){

        double lat1=loc1.getLatitude();
        double lng1=loc1.getLongitude();
        double lat2=loc2.getLatitude();
        double lng2=loc2.getLongitude();
        return distFrom(lat1, lng1, lat2, lng2,units);
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2,eUnits unit) {

        // Inputs are in degrees, and each term converts to radians on its own.
        double theta = lon1 - lon2;
        // This is the cosine of the central angle, which is 1 for identical points, giving a
        // distance of 0.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can take the same place a hair above 1, where acos has no value
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // Multiplying the angle in degrees by 69.09 gives miles, e.g. one degree along the equator
        // is about 69.09 miles, which becomes 111.2 km or 60.0 nautical miles below.
        dist = dist * 60 * 1.1515;
        // Miles has no branch, so the miles value is returned for miles and for a null unit alike.
        if(unit==eUnits.kilometers)
            dist = dist * 1.609344;
        else if (unit == eUnits.nuaticalMiles)
            dist = dist * 0.8684;

        return (dist);
    }

    private static double deg2rad(double deg) { return (deg * Math.PI / 180.0); }

    private static double rad2deg(double rad) {return (rad * 180.0 / Math.PI);}


    // Eases

    public static class Ease {

        public static double inOutExpo (double t, double b, double c, double d) {
            // Time is rescaled to half-durations, so t < 1 is the first half. At t = 0 this
            // returns b + c/2048, and at t = d it returns b + c - c/2048, so the ends are close to
            // but not exactly b and b + c.
            t /= d / 2;
            if (t < 1) return c / 2 * Math.pow(2, 10 * (t - 1)) + b;
            t--;
            return c / 2 * (-Math.pow(2, -10 * t) + 2) + b;
        }

        public static double inOutSin (double t, double b, double c, double d) {
            // A cosine half-wave: t = 0 gives b, t = d/2 gives b + c/2, and t = d gives b + c.
            return -c / 2 * (Math.cos(Math.PI * t / d) - 1) + b;
        }

        public static double outBackCubic (double time, double initialPosition, double length, double duration) {
            time /= duration;
            double timePow = time * time;
            double timePowCub = timePow * time;
            // Evaluates 4t³ - 9t² + 6t in normalized time, which peaks at 1.25 when t = 0.5,
            // overshooting by a quarter of length, then settles to exactly 1 at t = 1.
            return initialPosition + length * (4 * timePowCub + -9 * timePow + 6 * time);

        }

    }

}
