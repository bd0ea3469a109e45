/*
 * Predicts a performance figure for a run as a product of computation factors plus a communication
 * term, all multiplied by a scale. The constructor loads the "performance" resource bundle once.
 * Each call to est reads ten coefficients from it, derives one factor each from photons, beams,
 * processors and projections, and asks focus for a factor chosen by the shot's isocentre. Any
 * failure is logged and rethrown as an unchecked exception.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RaptModel {
  
  private Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");
  
  // Name of the bundle file
  private static final String PERFORMANCE = "performance";
  
  // Resource bundle
  private ResourceBundle _bundle =null;
  
  /**
   * Constructor, reads in bundle properties
   */
  public RaptModel() {
    try {
      // Loaded once here; if this fails the constructor throws, so no instance exists with a null
      // bundle.
      _bundle = ResourceBundle.getBundle(PERFORMANCE);
    } catch (Exception ex) {
      String msg = "Failed to get resource bundle: "+ex.getMessage();
      mlogger.log(Level.SEVERE,"Performance model: RaptModel init",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: RaptModel init error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  /**
   * Main method for estimating performance
   * @param photons number of photons
   * @param beams numbers of beams
   * @param proc number of processors
   * @param geom number of projections
   * @param rs a RaptShot object
   * @return predicted performance
   */
  public double est(int photons, int beams, int proc, int geom, RaptShot rs)
  {
    try {
      double comp=0;
      double comm=0;

      // Each key must exist and parse as a double; a missing key or bad number throws and is
      // rethrown below with the message prefix.
      double photonA = Double.valueOf(_bundle.getString("photonA"));
      double photonB = Double.valueOf(_bundle.getString("photonB"));
      double beamA   = Double.valueOf(_bundle.getString("beamA"));
      double beamB   = Double.valueOf(_bundle.getString("beamB"));
      double geomA   = Double.valueOf(_bundle.getString("geomA"));
      double geomB   = Double.valueOf(_bundle.getString("geomB"));
      double nodeA   = Double.valueOf(_bundle.getString("nodeA"));
      double commA   = Double.valueOf(_bundle.getString("commA"));
      double commB   = Double.valueOf(_bundle.getString("commB"));
      double scale   = Double.valueOf(_bundle.getString("scale"));

      double Fphoton = photonA*photons+photonB;
      // Equals 1 at 201 beams and moves linearly away from it; beams=201 gives 1 + 0 = 1 whatever
      // beamA and beamB are.
      double Fbeam= 1+(beamA*(beams-201))/beamB;
      // proc must be positive: proc=1 gives 1, and proc=0 makes the factor infinite when nodeA is
      // positive.
      double Fnodes= 1/Math.pow(proc,nodeA);
      // Same shape as Fbeam, centred on 80 projections.
      double Fgeom=1+(geomA*(geom-80))/geomB;
      double Ffocus = focus(rs);
      
      comp=Fphoton*Fbeam*Fnodes*Fgeom*Ffocus;
      // Added outside the product, so this term grows with proc while the computation part
      // shrinks.
      comm=commA*proc+commB;
      
      // Show messages
      mlogger.log(Level.INFO,"Performance model: ESTIMATION:\n"
              +"Fphoton: "+Fphoton+"(photons: "+photons+")\n"
              +" Fbeam: "+Fbeam+" (beams: "+beams+")\n"
              +" Fnodes: "+Fnodes+" (proc: "+proc+")\n"
              +" Fgeom: "+Fgeom+"\n"
              +" Fcocus: "+Ffocus+"\n"
              +" comm: "+comm+"\n"
              +" scaling: "+scale);
      
      // Example: with the beam, node, projection and focus factors all 1, photonA=2, photonB=0,
      // photons=10, commA=0, commB=5 and scale=1, the result is 1*(20+5)=25.
      return (scale*(comp+comm));
    } catch (Exception ex) {
      String msg = "Error in estimating RAPT performance: "+ex.getMessage();
      mlogger.log(Level.SEVERE,"Performance model: est error",ex);
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: est error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }
  
  /**
   * Calculates focus
   * @param rs a RaptShot object
   * @return calculated focus
   */
  public double focus(RaptShot rs)
  {
    try {
      // Each row holds a factor followed by an X and a Z coordinate that the shifted isocentre is
      // compared with.
      double fAr[][] = {{0.866978808,178.1885246,99.5},{0.894036081,172.1819672,129.4016393},{0.915095525,165.0737705,112.6147541},
      {0.87998444,155.1065574,155.1065574},{0.933873803,151.9590164,125.7295082},{0.952110315,151.9590164,99.5},
      {0.939016176,138.8442623,138.8442623},{0.964786841,138.8442623,112.6147541},{0.865126217,129.4016393,172.1819672},
      {0.934154294,125.7295082,151.9590164},{0.977448629,125.7295082,125.7295082},{0.987392319,125.7295082,99.5},
      {0.991872575,112.6147541,112.6147541},{0.895878699,112.6147541,165.0737705},{0.963362044,112.6147541,138.8442623},
      {0.999999999,99.5,99.5},{0.986016996,99.5,125.7295082},{0.941976437,99.5,151.9590164},
      {0.830296144,99.5,178.1885246},{0.995099578,86.3852459,112.6147541},{0.896022851,86.3852459,165.0737705},
      {0.961712947,86.3852459,138.8442623},{0.932527903,73.2704918,151.9590164},{0.978002685,73.2704918,125.7295082},
      {0.99334919,73.2704918,99.5},{0.861280008,69.59836066,172.1819672},{0.943070228,60.1557377,138.8442623},
      {0.972759749,60.1557377,112.6147541},{0.937212877,47.04098361,125.7295082},{0.946018927,47.04098361,99.5},
      {0.883634471,43.89344262,155.1065574},{0.913233534,33.92622951,112.6147541},{0.883892881,26.81803279,129.4016393},
      {0.845181474,20.81147541,99.5}};

      // Both coordinates are shifted by 20.5 before comparison; the y coordinate is not used.
      float X = (rs.getIsocentre()[0]-20.5f);
      float Z = (rs.getIsocentre()[2]-20.5f);

      double min=0;
      int minIdx=0;

      // Pick the focus factor of the table point nearest to the isocentre in the X/Z plane
      for (int i=0;i<fAr.length;i++) {
        // Euclidean distance in the X/Z plane; the first row seeds min, and the strict less-than
        // keeps the earliest row on ties.
        double dif=Math.sqrt(((fAr[i][1]-X)*(fAr[i][1]-X))+(fAr[i][2]-Z)*(fAr[i][2]-Z));
        if (i==0) {
          min=dif;
          minIdx=0;
        } else if (dif<min) {
          min=dif;
          minIdx=i;
        }
      }
      // Example: isocentre x=120, z=120 gives X=Z=99.5, an exact match with the row 0.999999999,
      // 99.5, 99.5, so that factor is returned.
      return fAr[minIdx][0];
    } catch (Exception ex) {
      String msg = "Error in focus calculation: "+ex.getMessage();
      mlogger.log(Level.SEVERE,"Performance model: focus error",ex);
      // When called from est, this exception is caught there and wrapped a second time.
      throw new RuntimeException(msg,ex);
    } catch (Throwable th) {
      mlogger.log(Level.SEVERE,"Performance model: focus error",th);
      throw new RuntimeException(th.getMessage(),th);
    }
  }

}
