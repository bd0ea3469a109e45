/*
 * Declares access to a resource list and loading it from a directory.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.util.List;

public interface Resource { 
    public List getResource();
    public void setResource(List resource);
    public void readResource(String dir);
}
