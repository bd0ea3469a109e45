/*
 * Declares measured and estimated run times as double arrays, each settable, readable or loaded
 * from a directory.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

public interface Time {

    public double[] getRealTime();
    public void setRealTime(double[] time);
    public void readRealTime(String dir);

    public void setEstimateTime(double[] time);
    public double[] getEstimateTime();
    public void readEstimateTime(String dir);

}
