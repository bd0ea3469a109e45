/*
 * Holds the parameters of one shot read from a beam file and its intensity file: the beam count,
 * three isocentre coordinates, gamma, helmet and geometry. It has plain getters and setters, and
 * is serializable so a workload holding shots can be written with object serialization.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.Serializable;

public class RaptShot implements Serializable {

    private int beams;
    private float isocentre[];
    private float gamma;
    private int helmet;
    private int geometry;

    
    public int getBeams() {
        return beams;
    }

    public void setBeams(int beams) {
        this.beams = beams;
    }

    public float[] getIsocentre() {
        return isocentre;
    }

    public void setIsocentre(float[] isocentre) {
        this.isocentre = isocentre;
    }

    public float getGamma() {
        return gamma;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    public int getHelmet() {
        return helmet;
    }

    public void setHelmet(int helmet) {
        this.helmet = helmet;
    }

    public int getGeometry() {
        return geometry;
    }

    public void setGeometry(int geometry) {
        this.geometry = geometry;
    }
    
    /**
     * Gives one comma-separated line of a workload dump. The isocentre must be set with at least
     * three entries, or the indexing throws.
     */
    public String toString() {
        return beams+", "+isocentre[0]+", "+isocentre[1]+", "+isocentre[2]+", "+gamma+", "+helmet+", "+geometry;
    }

    /**
     * Gives a labelled multi-line form of beams, isocentre, gamma and helmet.
     */
    public String report() {
        String text;

        text = "Number of Beams      : "+beams+
             "\nIsocentre (mm)       : "+isocentre[0]+" "+
                                          isocentre[1]+" "+
                                          isocentre[2]+
             "\nGamma Value          : "+gamma+
             "\nHelmet Value (mm)    : "+helmet;
        return text;
    }
}
