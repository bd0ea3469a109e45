/*
 * Builds a description of one job from the files in its directory: every BEAMnn.IN file becomes a
 * shot, STATUS.IN gives the batch count, and the first beam file gives the photon count. The
 * constructor drives readWorkload, which lists and sorts the beam files, sets multiplicity, calls
 * readPhotonsBatches once and then readShot per file in sorted order. Each reader logs failures
 * and rethrows them as RuntimeException. The whole object, shots included, can be saved with Java
 * serialization, and the logger is static so it is not part of that state.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaptWorkload implements Workload, Serializable {

    /**
     * Static, so it is shared by all instances and left out of serialized state.
     */
    private static Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");

    private int photons;
    private int batches;
    private int multiplicity;
    /**
     * Holds RaptShot entries, one per beam file, in sorted file name order. After a successful
     * read its size equals multiplicity.
     */
    private List shots;

    /**
     * Reads the whole workload eagerly, so a missing or malformed directory makes construction
     * fail with a RuntimeException. The list must exist before readWorkload adds to it.
     */
    public RaptWorkload(String dir) {
        try {
            shots = new ArrayList();
            readWorkload(dir);
            mlogger.log(Level.SEVERE,"Performance model: workflow = "+this.toString());
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: RaptWorkflow error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    public void readWorkload() {
        mlogger.log(Level.WARNING,"Performance model: readWorkflow called but not implemented");
    }

    public void setWorkload(List wl) {
        mlogger.log(Level.WARNING,"Performamce model: setWorkflow() called but not implemented");
    }

    public void readWorkload(String dir) {

        try {
            // the job directory
            File dirF = new File(dir);

            // get the files with "BEAM[0-9][0-9].IN" pattern
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Anchored, so only exact BEAMnn.IN names are accepted.
                    Pattern pattern = Pattern.compile("^BEAM[0-9][0-9]\\.IN$");
                    Matcher matcher = pattern.matcher(name);
                    return matcher.find();
                }
            };
            String multiBeam[];

            // File.list returns null when dir is not a readable directory. Sorting then throws,
            // and the catch below wraps that. File.list has no defined order, so the names are
            // sorted to make shot i the file BEAM(i+1).IN.
            multiBeam = dirF.list(filter);
            Arrays.sort(multiBeam);
            // Multiplicity is the number of beam files; for example, BEAM01.IN and BEAM02.IN give
            // 2. toString relies on it matching the shot list size.
            multiplicity = multiBeam.length;

            if (multiplicity == 0) {
                String msg = "There are no BEAM.IN files in "+dir;
                mlogger.log(Level.SEVERE, "Performance model: "+msg);
                throw new RuntimeException(msg);
            }
            
            // The photon count comes only from the first sorted beam file; the other beam files
            // are not read for photons.
            readPhotonsBatches(multiBeam[0], dir);

            // Shots are appended and never cleared, so calling readWorkload again on the same
            // object adds a second set.
            for (int i=0; i<multiBeam.length; i++) {
                RaptShot rs = new RaptShot();
                readShot(multiBeam[i], dir, rs);
                shots.add(rs);
            }

        } catch (Exception ex) {
            String msg = "Error in readWorkload: "+ ex.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readWorkdlow error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: readWorkflow error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }


    /**
     * Fills one shot from two files. The beam file gives the beam count and isocentre, and
     * INTENSITYnn.IN, where nn is the digits in the beam file name, gives the helmet.
     */
    public void readShot(String name, String dir, RaptShot rs) {

        String str;
        String beamsFilename = dir.concat(System.getProperty("file.separator")+name);

        float iso[] = new float[3];

        try {
         try (BufferedReader in = new BufferedReader(new FileReader(beamsFilename))) {

            // Only lines holding nothing but digits and dots are counted, so labelled, blank or
            // negative-valued lines are skipped and do not move the counter.
            Pattern p = Pattern.compile("^([0-9.]+)\\s*$");
            int count = 0;
            while((( str = in.readLine()) != null) && (count<8)) {
                Matcher m = p.matcher(str);
                if ( m.find() ) {
                    if (count==0) {
                        rs.setBeams(Integer.valueOf(m.group(1)).intValue());
                    }
                    if (count==1) {
                        iso[0] = Float.valueOf(m.group(1)).floatValue();
                    }
                    if (count==2) {
                        iso[1] = Float.valueOf(m.group(1)).floatValue();
                    }
                    if (count==3) {
                        iso[2] = Float.valueOf(m.group(1)).floatValue();
                    }
                    // Reading stops at the eighth counted line, the one readPhotonsBatches uses
                    // for the photon count.
                    if (count==7) break;
                    count ++;
                }
            }
            // This is set even when fewer than four numbers were found, in which case the missing
            // coordinates stay 0.
            rs.setIsocentre(iso);
         } catch (FileNotFoundException fnfe) {
            String msg = "Cannot locate file: "+fnfe.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readShot file not found error = "+msg, fnfe);
            throw new RuntimeException(msg, fnfe);
         } catch (Exception e) {
            String msg = "Error opening file "+beamsFilename+": "+e.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readShot error = "+msg, e);
            throw new RuntimeException(msg, e);
         }

         // open the beam intensity file and get the helmet
         Pattern p = Pattern.compile("BEAM([0-9]+).IN");
         // Takes the digits after BEAM; for example, BEAM03.IN gives 03 and so INTENSITY03.IN.
         // Names passed by readWorkload always match, and any other name falls back to 01.
         Matcher m = p.matcher(name);

         String intensityFilename = dir.concat(System.getProperty("file.separator")+"INTENSITY");

         String n;
         if (m.find()) {
            n = m.group(1);
         } else {
            mlogger.log(Level.INFO,"Cannot extract multiplictity "+multiplicity+" suffix from "+name);
            n = "01";
         }
         intensityFilename = intensityFilename.concat(n+".IN");

         
         try {
            BufferedReader in = new BufferedReader(new FileReader(intensityFilename));
            // The first line holding 'Helmet:' followed by digits sets the helmet. If none is
            // found, the helmet keeps its previous value, which is 0 for a new shot.
            p = Pattern.compile("Helmet:\\s*([0-9]+)");
            int count = 0;
            while((( str = in.readLine()) != null)) {
                m = p.matcher(str);
                if ( m.find() ) {
                    rs.setHelmet(Integer.valueOf(m.group(1)).intValue());
                    break;
                }
            }
            in.close();
         } catch (FileNotFoundException fnfe) {
            String msg = "Cannot locate file: "+fnfe.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readShot file not found error = "+msg, fnfe);
            throw new RuntimeException(msg, fnfe);
         } catch (Exception e) {
            String msg = "Error opening file "+intensityFilename+": "+e.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readShot error = "+msg, e);
            throw new RuntimeException(msg, e);
         }

         // todo read the geometry file
         rs.setGeometry(0);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: readShot error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Reads the batch count from STATUS.IN and the photon count from the given beam file. Both
     * files must exist, or a RuntimeException is thrown.
     */
    public void readPhotonsBatches(String name, String dir) {

        String str;
        String beamsFilename = dir.concat(System.getProperty("file.separator")+name);
        String statusFilename = dir.concat(System.getProperty("file.separator")+"STATUS.IN");

        // the batch number is read from STATUS.IN, the photon count from the beam file

        try {
            BufferedReader in = new BufferedReader(new FileReader(statusFilename));
            // The first line holding only digits is the batch count, so '20' gives 20, and lines
            // with other text are skipped.
            Pattern p = Pattern.compile("^([0-9]+)\\s*$");
            int count = 0;
            while((( str = in.readLine()) != null) && (count<1)) {
                Matcher m = p.matcher(str);
                if ( m.find() ) {
                    batches = Integer.valueOf(m.group(1)).intValue();
                    count++;
                    in.close();
                    break;
                }
            }
            // Without such a line, the batch count defaults to 1 instead of failing.
            if (count!=1) {
                System.out.println("Cannot find batch number, assume batch number is 1");
                batches = 1;
            }
            in.close();
        } catch (FileNotFoundException fnfe) {
            String msg = "Cannot locate file: "+fnfe.getMessage();
            mlogger.log(Level.SEVERE,"Performanmce model: readPhotonBatches file not found error = "+msg, fnfe);
            throw new RuntimeException(msg, fnfe);
        } catch (Exception e) {
            String msg = "Error opening file "+statusFilename+": "+e.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readPhotonBatches error = "+msg, e);
            throw new RuntimeException(msg, e);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: readPhotonBatches error", th);
            throw new RuntimeException(th.getMessage(), th);
        }


        try (BufferedReader in = new BufferedReader(new FileReader(beamsFilename))) {
            Pattern p = Pattern.compile("^([0-9.]+)\\s*$");
            int count = 0;
            while((( str = in.readLine()) != null) && (count<8)) {
                Matcher m = p.matcher(str);
                if ( m.find() ) {
                    // The eighth numeric-only line holds the photon count and must be a whole
                    // number. A file with fewer such lines leaves photons at its previous value.
                    if (count==7) {
                        photons = Integer.valueOf(m.group(1)).intValue();
                        break;
                    }
                    count ++;
                }
            }
        } catch (FileNotFoundException fnfe) {
            String msg = "Cannot locate file: "+fnfe.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: readPhotonBatches file not found = "+msg, fnfe);
            throw new RuntimeException(msg, fnfe);
        } catch (Exception e) {
            String msg = "Error opening file "+beamsFilename+": "+e.getMessage();
            mlogger.log(Level.SEVERE,"PErformance model: readPhotonBatches error = "+msg, e);
            throw new RuntimeException(msg, e);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: readPhotonBatches error", th);
            throw new RuntimeException(th.getMessage(), th);
        }

    }

    public int getPhotons() {
        return photons;
    }

    public int getBatches() {
        return batches;
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public List getShots() {
        return shots;
    }

    public String report() {
        return null;
    }

    /**
     * Lists the totals, then one line per shot through RaptShot.toString. Shots are indexed up to
     * multiplicity, so the list must hold at least that many.
     */
    public String toString() {
        try {
            String text = "RaptWorkload\n"+
                           "Multiplicity .....: "+multiplicity +"\n"+
                           "Photons per beeam : "+photons +"\n"+
                           "Batches ..........: "+batches +"\n"+
                           "\n";
            for (int i=0; i<multiplicity; i++) {
                RaptShot rs = (RaptShot) shots.get(i);
                text = text + "Shot ["+i+"] : "+rs.toString()+"\n";
            }

            return text;
        } catch (Exception ex) {
            String msg = "Error: "+ex.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: toString error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: toString error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Serializes this whole object, shots included, to the named file, replacing any existing
     * file. I/O failures are wrapped in a RuntimeException.
     */
    public void storeToFile(String filename) {
        try {
            System.out.println("storing rapt worload object ..."+filename);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename));
            out.writeObject(this);
            out.close();
        } catch (IOException e) {
            String msg = "Error storing rapt workload object: "+e.getMessage();
            mlogger.log(Level.SEVERE,"Performamce model: storeToFile error "+msg, e);
            throw new RuntimeException(msg, e);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: storeToFile error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * An index outside 0 to size minus 1 is logged and rethrown as a RuntimeException rather than
     * an IndexOutOfBoundsException.
     */
    public RaptShot getShot(int idx) {
        try {
            return (RaptShot) shots.get(idx);
        } catch (Exception ex) {
            String msg = "Error: "+ex.getMessage();
            mlogger.log(Level.SEVERE,"Performance model: getShot error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE,"Performance model: getShot error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    public void readRaptWorkload(String path) {
        mlogger.log(Level.WARNING,"Performance model: readRaptWorkload() called but not implemented");
    }


    /**
     * Builds a workload from the current directory; the result is only shown through the
     * constructor's log line.
     */
    public static void main(String[] args) {
        System.out.println("Test new RAPT workload");

        new RaptWorkload(".");
    }
}
