/*
 * Keeps two three-element run time arrays, one measured and one estimated, and fills the measured
 * one from a run's output file. readRealTime with only a directory reads VARIANCE.OUT there, and
 * the parser puts the first total-run-time value into the first measured slot. Failures are logged
 * and rethrown as RuntimeException, so callers see one unchecked exception type.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaptTime implements Time {

    private Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");

    public double[] getRealTime() {
        return realTime;
    }

    /**
     * Copies the first three values into the existing array rather than keeping the caller's
     * array, so later changes to that array are not seen. A shorter or null argument throws, and
     * that is wrapped.
     */
    public void setRealTime(double[] time) {
        try {
            realTime[0] = time[0];
            realTime[1] = time[1];
            realTime[2] = time[2];
        } catch (Throwable th) {
                mlogger.log(Level.SEVERE,"Performance model: setRealTime error", th);
                throw new RuntimeException(th.getMessage(), th);
        }
    }

    public void readRealTime(String dir) {
        try {
            readRealTime(dir, "VARIANCE.OUT");
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: readRealTime error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Unlike setRealTime, this keeps the given array itself, so the caller's later changes show
     * through and toString needs it to hold three entries.
     */
    public void setEstimateTime(double[] estTime) {
        this.estTime = estTime;
    }

    public double[] getEstimateTime() {
        return estTime;
    }

    public void readEstimateTime(String dir) {
        mlogger.log(Level.WARNING,"Performance model: readEstimateTime called but not implemented");
        
    }

    /**
     * Matches lines such as '  0: Total Run Time = 152.30', which gives 152.3. The value needs a
     * decimal point, so '152' alone does not match. With no match, realTime[0] keeps its old
     * value, and slots 1 and 2 are never touched here.
     */
    public void readRealTime(String dir, String variance) {

        String filename = dir.concat("/"+variance);
       
        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            String str;

            // capture the total run time from the first matching line
            Pattern pTot = Pattern.compile("^\\s*0:\\s*Total Run Time\\s*=\\s*(\\d+\\.\\d*)\\s*$");
            int count = 0;
            // The count test runs after readLine, so one more line is read after the first match
            // before the loop ends.
            while((( str = in.readLine()) != null) && (count<1)) {
                Matcher mTot = pTot.matcher(str);
                if ( mTot.find() ) {
                    double d = Double.valueOf(mTot.group(1)).doubleValue();
                    count++;
                    realTime[0] = d;
                }
            }
            in.close();
        } catch (FileNotFoundException fnfe) {
            String msg = "Error cannot locate file "+fnfe.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readRealTime file not found error "+msg, fnfe);
            throw new RuntimeException(msg, fnfe);
        } catch (Exception ex) {
            String msg = "Error opening file '"+filename+"': "+ex.getMessage();
            mlogger.log(Level.SEVERE,"Performamce model: readRealTime error "+msg, ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: readRealTime error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    public String toString() {
        try {
            return realTime[0]+", "+realTime[1]+", "+realTime[2]+", "+ // Real
                                                             " "+
                                                             estTime[0]+", "+estTime[1]+", "+estTime[2]; // Est
        } catch (Throwable th) {
                mlogger.log(Level.SEVERE,"Performance model: toString error", th);
                throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Starts as three zeros, and only slot 0 is filled from a file.
     */
    private double[] realTime = new double[3];

    private double[] estTime = new double[3];
}
