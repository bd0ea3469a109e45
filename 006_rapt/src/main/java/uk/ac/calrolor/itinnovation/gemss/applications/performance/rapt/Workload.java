/*
 * Declares loading a workload and replacing it with a list.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.util.List;

public interface Workload { 
    public void readWorkload();
    public void setWorkload(List workload);
}
