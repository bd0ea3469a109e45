/*
 * Estimates and reports run times for a job of several shots, where a shot's cost depends on its
 * beam count and the workload's photon count. A RaptJob is built either from a message string
 * holding a Base64 serialised workload plus a resource text giving a node count, or from a session
 * directory whose workload and resource files are read there. Both constructors fill the per-shot
 * RaptTime list that the reporting methods share. getStatus scans the directory for finished
 * monitorNN.out files and a running monitor.out, estimates the running shot's progress from the
 * monitor's line count, and prints per-shot and total times, while main parses flags and runs
 * update and status on a directory.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iharder.Base64;

public class RaptJob {

    private Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");
    private String database;
    /**
     * Work units counted in the running shot's monitor file on the last getStatus call, in the
     * same photons-times-beams units as the shot workload.
     */
    private int workSoFar;
    /**
     * Directory scanned for monitor and VARIANCE files; only the directory constructor sets it.
     */
    private String workDir;
    /**
     * Number of shots; either constructor builds the time list with exactly this many entries.
     */
    private int multishots;
    private int workload;
    private int completedWorkSoFar;
    private String sessionName;
    private String userName;
    private NecCluster _rsc;
    private RaptWorkload _work;
    private RaptTime _time;
    /**
     * One RaptTime per shot, indexed from 0 for shot i + 1; findRealAndEstimateTimes writes into
     * these entries and reportTime sums them.
     */
    private List time;
    private RaptModel _rm;

    /**
     * strRW must hold Base64 text between <Value> and </Value>, and strRes must hold a
     * <number-of-nodes> element. Any failure is logged and rethrown as a RuntimeException, so no
     * half-built object is returned.
     */
    public RaptJob(String strRW, String strRes) {

        //get workload description from a String
        //STEPS:
        //1. Extract the serialised workload string from the full message
        try {
            _rm = new RaptModel();
            _rsc = new NecCluster();

            //extract the serialised obj
            int startIdx = strRW.indexOf("<Value>");
            if (startIdx == -1) {
                throw new Exception("Error cannot find start substring index");
            }
            int endIdx = strRW.indexOf("</Value>");
            if (endIdx == -1) {
                throw new Exception("Error cannot find end substring index");
            }
            // 7 is the length of "<Value>": in "<Value>abcd</Value>" startIdx is 0 and endIdx 11,
            // giving 11 - 0 - 7 = 4 characters taken by substring(7, 11). A </Value> placed before
            // the opening tag gives a negative length and is rejected here.
            if (endIdx - startIdx - 7 < 0) {
                throw new Exception("Error cannot extract substring (" + endIdx + ", " + startIdx + ")");
            }

            String clearRW = strRW.substring(startIdx + 7, endIdx);
            mlogger.log(Level.INFO, "Performamce model: The extracted serialised object is:\n" + clearRW);

            byte ba[] = clearRW.getBytes();

            //2. Decode the Base64 text and deserialise the workload
            ObjectInputStream in = new ObjectInputStream(
                    new Base64.InputStream(
                    new ByteArrayInputStream(ba))) {

                // resolveClass runs for each class descriptor met in the stream before that class
                // is loaded, so a rejected name stops the read with InvalidClassException, which
                // the IOException handler below reports.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isWorkloadClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in workload description");
                    }
                    return super.resolveClass(desc);
                }
            };

            // If the stream's top object is another accepted class, the cast throws
            // ClassCastException, which lands in the Exception handler.
            _work = (RaptWorkload) in.readObject();

            mlogger.log(Level.INFO, "Performance model: The unserialized object is:\n" + _work);
        } catch (IOException ex) {
            String msg = "Problem loading the resource description: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performamce model: IO error " + msg, ex);
            throw new RuntimeException(msg, ex);
        } catch (Exception ex) {
            String msg = "Exception: " + ex.getMessage();
            mlogger.log(Level.INFO, "Performance model: init error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: init error", th);
            throw new RuntimeException(th.getMessage(), th);
        }

        //get the resource description from String
        //STEPS:
        //1. Parse XML file to extract resource description
        //2. Get number of nodes requested;
        try {
            _time = new RaptTime();
            time = new ArrayList();
            workload = 0;
            completedWorkSoFar = 0;
            sessionName = "unknown";
            userName = "unknown";
            //setting multiplicity
            multishots = _work.getMultiplicity();
            // The list is sized only after the workload is in _work, since the multiplicity is
            // read from it; a multiplicity of 0 leaves the list empty.
            for (int i = 0; i < multishots; i++) {
                time.add(new RaptTime());
            }

            // Takes the text after the first <number-of-nodes> up to the next "</" and parses it
            // as the node count, so "<number-of-nodes> 8 </number-of-nodes>" gives 8; a
            // non-numeric body throws NumberFormatException.
            int first = strRes.indexOf("<number-of-nodes>");
            String submachineDesc = strRes.substring("<number-of-nodes>".length() + first);
            String number = submachineDesc.substring(0, submachineDesc.indexOf("</")).trim();

            int nodes = Integer.parseInt(number);
            _rsc.setResource(nodes, 2);
        } catch (Exception ex) {
            String msg = "Initialisation error: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model init error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model init error", th);
            throw new RuntimeException(th.getMessage(), th);
        }

    }

    /**
     * Reads workload and resource from the files in sessionDir and keeps the directory for later
     * scans by getStatus and updateRaptDb.
     */
    public RaptJob(String sessionDir) {

        try {
            _rm = new RaptModel();
            //Read Resource
            _rsc = new NecCluster();
            //new RaptWorkload object, which reads its workload
            _work = new RaptWorkload(sessionDir);
            _time = new RaptTime();
            time = new ArrayList();
            workDir = sessionDir;
            workload = 0;
            completedWorkSoFar = 0;
            sessionName = "unknown";
            userName = "unknown";
            //Read Workload
            _work.readWorkload(workDir);
            //setting multiplicity
            multishots = _work.getMultiplicity();
            // Sized after readWorkload, so the multiplicity reflects the workload just read.
            for (int i = 0; i < multishots; i++) {
                time.add(new RaptTime());
            }
            //Read Resource
            _rsc.readResource(sessionDir);
        } catch (Exception ex) {
            String msg = "Initialisation error: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model: init error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: init error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Pairs each VARIANCE file with the shot at the same sorted position, reads its real time into
     * a fresh RaptTime, sets findTime's estimate and logs the pair; dbName is only logged and the
     * shared time list is left as it was.
     */
    public void updateRaptDb(String dbName) {
        //TODO: update the Perormance DB
        try {
            mlogger.log(Level.INFO, "Performance model: Update RAPT DB file " + dbName);
            RaptShot rs;
            RaptTime rt;
            // Anchored, so only whole VARIANCEnn.OUT or VARIANCE.OUT names match.
            String[] multifort = findFile(workDir, "^(VARIANCE[0-9][0-9]|VARIANCE)\\.OUT$");

            // Sorting puts VARIANCE.OUT before VARIANCE01.OUT, since '.' sorts before '0', so the
            // unnumbered file takes index 0.
            for (int i = 0; i < multifort.length; i++) {
                rs = (RaptShot) _work.getShots().get(i);
                rt = new RaptTime();

                rt.readRealTime(workDir, multifort[i]);
                // Only the first of the three estimate slots is filled; findTime's long result
                // widens to double here.
                double lt[] = {findTime(i), 0, 0};
                rt.setEstimateTime(lt);
                mlogger.log(Level.INFO, "Prediction time [" + i + "]: " + rt);
            }

        } catch (Exception ex) {
            String msg = "Error updatng RAPT DB: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model: updateRaptDb error " + msg, ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: init error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Estimates one shot with a fixed power regression on the photon count, the shot's beams and
     * the processor count from getNumOfProcs, whereas estJobTime and findRealAndEstimateTimes use
     * RaptModel.est with getNodes. idx must be a valid shot index.
     */
    public long findTime(int idx) {

        double comp = 0, comm = 0;

        try {
            int proc = _rsc.getNumOfProcs();

            RaptShot rs = (RaptShot) _work.getShots().get(idx);

            // power regression model

            int geom = 80;

            double Fphoton = 0.0079 * _work.getPhotons() - 0.7385;
            double Fbeam = 1 + (0.0789) * (rs.getBeams() - 201) / 15.8664;
            double Fnodes = 1 / Math.pow(proc, 1.004);

            // geom is fixed at 80, so Fgeom is always 1; Fbeam is likewise 1 at exactly 201 beams.
            double Fgeom = 1 + (0.1556) * (geom - 80) / 15.5308;

            comp = Fphoton * Fbeam * Fnodes * Fgeom;

            // comm grows linearly with proc and outweighs comp for small inputs: with 4 procs,
            // 1000 photons and 201 beams, comp = 7.1615 * 1 * 0.2486 * 1 ≈ 1.78 and comm = 1000 *
            // (117.992 - 6.2424) = 111749.6, so 111751 is returned.
            comm = 1000 * (29.498 * proc - 6.2424);

            mlogger.log(Level.INFO, "Performance model: findTime [shot " + idx + "] estCPU " + comp + " estComm " + comm + " estTotal " + (comp + comm));
            // The cast truncates toward zero; with proc 0, Fnodes is Infinity, and when Fphoton is
            // positive the cast yields Long.MAX_VALUE.
            return (long) (comp + comm);
        } catch (Exception ex) {
            String msg = "Error in findTime: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model: findTime error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: init error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Prints to standard output the finished shots, then the running shot, then shots not yet
     * started, followed by total times. Finished shots are those with a monitorNN.out file, taken
     * in sorted order as shot indices 0 upward; the running shot is the next index if monitor.out
     * exists.
     */
    public void getStatus() {
        try {
            int numOfPhotons = 0;
            int numOfProcessors;
            RaptShot rs;
            String currentStatus;
            int shotWorkload;
            int remainingShots;

            NumberFormat form;
            //number of lines for each beam / combination
            int modBeam = 1;
            //number of lines between two new beam tests by batch
            int modBatch = 1;
            int numOfBeams;
            int numOfBatches;
            //the pace at which the beam is reported
            int pace = 1;

            System.out.println(
                    "*****************************\n"
                    + "* RAPT Job Progresss Report *\n"
                    + "*****************************\n\n"
                    + "Multiplicity: " + multishots + "\n");

            numOfProcessors = _rsc.getProc();

            String[] completeShots = findFile(workDir, "^monitor[0-9][0-9]\\.out$");
            currentStatus = "Current job status\n";
            for (int i = 0; i < completeShots.length; i++) {
                rs = _work.getShot(i);
                completedWorkSoFar = completedWorkSoFar + _work.getPhotons() * rs.getBeams();
                currentStatus = currentStatus + "-------------------------\n"
                        + "Shot " + (i + 1) + "\n"
                        + rs.report() + "\n"
                        + "Shot status          : " + "COMPLETE" + "\n";
                // The file name's two digits select which VARIANCEnn.OUT is read, and the estimate
                // is stored in the time entry at i for reportTime.
                currentStatus = currentStatus + "Real, estimate times : " + findRealAndEstimateTimes(rs, completeShots[i], i) + "\n";
            }
            remainingShots = multishots - completeShots.length;

            // The running shot's monitor file is looked up in workDir, beside the finished ones.
            File monitor = new File(workDir, "monitor.out");
            // The length check keeps a monitor.out left behind after the last shot from indexing
            // past the shot list.
            if (monitor.exists() && completeShots.length < multishots) {
                remainingShots = remainingShots - 1;
                currentStatus = currentStatus + "-------------------------\n"
                        + "Shot " + (completeShots.length + 1) + "\n";
                rs = _work.getShot(completeShots.length);
                currentStatus = currentStatus + rs.report() + "\n"
                        + "Shot status          : " + "RUNNING ";
                numOfPhotons = _work.getPhotons();
                numOfBeams = rs.getBeams();
                numOfBatches = _work.getBatches();

                try (BufferedReader in = new BufferedReader(new FileReader(monitor))) {
                    String line;

                    //count the lines to find out how far it's done
                    int count = 3;
                    int beamIdx = 0;
                    int idx = 0;
                    int readBeamNum = 0;
                    int batchIdx = 0;

                    //skip the two header lines
                    line = in.readLine();
                    line = in.readLine();

                    //check the number of photons, with which we calculate the pace of the report,
                    //default to 1 if fails
                    if ((line = in.readLine()) != null) {

                        // A third line such as "Done 100 ..." sets pace to 100. With 1000 photons
                        // and 2 batches, modBeam = 1000 / 100 / 2 + 1 = 6 lines per beam block,
                        // and with 3 beams modBatch = 3 * 6 + 1 = 19 lines per batch including its
                        // header. Division is integer, and a pace of 0 or zero batches throws
                        // ArithmeticException.
                        Pattern p = Pattern.compile("^\\s*Done\\s*([\\d]+)\\s*.*$");
                        Matcher m = p.matcher(line);
                        if (m.find()) {
                            pace = Integer.valueOf(m.group(1));
                            //number of lines for each beam / combination
                            modBeam = numOfPhotons / pace / numOfBatches + 1;
                            //number of lines between two new beam tests by batch
                            modBatch = numOfBeams * (1 + numOfPhotons / pace / numOfBatches) + 1;
                        } else {
                            // Without a pace, modBeam and modBatch stay 1, so in the loop below
                            // every line counts as a batch header.
                            System.err.println("Warning cannot find pace (possible cause too few photons)");
                        }
                    }

                    //Find out how far it's done, we need to have ALL the readings before
                    //we can start calculating
                    //it's an estimate, it can be done more accurate with the use of average time
                    //good enough for the rough estimate

                    int maxNumOfLines = numOfBatches * numOfBeams * modBeam + 1;

                    idx = 1;
                    beamIdx = 0;

                    while ((line = in.readLine()) != null) {

                        //try to read the batch count
                        if (count % modBatch == 0) {
                            batchIdx++;
                            beamIdx = -1;

                            idx = 0;
                            count++;
                            continue;
                        }

                        //try to read the beam count
                        if ((count - batchIdx - 1) % modBeam == 0) {
                            // The number before "nphots" goes into readBeamNum; a line that does
                            // not match leaves it unchanged but still counts as a beam header.
                            Pattern p = Pattern.compile("^.*\\s+([\\d]+)\\s+nphots\\s*([\\d]+)\\s*$");
                            Matcher m = p.matcher(line);
                            if (m.find()) {
                                readBeamNum = Integer.valueOf(m.group(1));
                            }

                            beamIdx++;

                            idx = 0;
                            count++;
                            continue;
                        }

                        idx++;
                        count++;

                    }

                    // beamIdx is -1 when the last line read was a batch header, and is clamped so
                    // that term adds nothing below.
                    if (beamIdx < 0) {
                        beamIdx = 0;
                    }

                    // Integer sum of whole batches, whole beams and progress lines times pace:
                    // with 1000 photons, 2 batches, 3 beams, pace 100, batchIdx 1, beamIdx 1 and
                    // idx 2 it is 1500 + 500 + 200 = 2200 of a 3000 workload, about 73.33%.
                    workSoFar = batchIdx * numOfBeams * numOfPhotons / numOfBatches + ((beamIdx * numOfPhotons / numOfBatches) + idx * pace);
                    shotWorkload = _work.getPhotons() * rs.getBeams();

                    // The division is in float, so a shotWorkload of 0 gives NaN or Infinity
                    // instead of throwing.
                    float estWork = 100 * ((float) workSoFar / shotWorkload);

                    currentStatus = currentStatus + "on " + numOfProcessors + " processors\n"
                            + "Completed work       : ";

                    form = NumberFormat.getInstance();
                    form.setMaximumFractionDigits(2);
                    currentStatus = currentStatus + form.format(estWork) + "%" + " (" + workSoFar + "/" + shotWorkload + ")" + "\n"
                            + "Batches              : " + batchIdx + "/" + numOfBatches + (modBeam - 1) + " (pace: " + pace + ")";
                    // "NULL" makes findRealAndEstimateTimes skip reading a VARIANCE file, so only
                    // the estimate is set for the running shot.
                    currentStatus = currentStatus + "\nReal, estimate times : " + findRealAndEstimateTimes(rs, "NULL", completeShots.length) + "\n";

                    System.out.println(currentStatus);
                    // Clearing the text stops the finished shots from being printed again with the
                    // remaining-shot section.
                    currentStatus = "";

                    // The int cast truncates, so only values from 100 up to below 101 print
                    // FINISHED.
                    if ((int) estWork == 100) {
                        System.out.println("shot " + (completeShots.length + 1) + " FINISHED");
                    }
                } catch (FileNotFoundException fnfe) {
                    String msg = "Cannot locate file: " + fnfe.getMessage();
                    mlogger.log(Level.SEVERE, "Performance model: getStatus file not found error " + msg, fnfe);
                    throw new RuntimeException(msg, fnfe);
                } catch (Exception ex) {
                    String msg = "Error opening file 'monitor.out': " + ex.getMessage();
                    mlogger.log(Level.SEVERE, "Performamce model: getStatus error " + msg, ex);
                    throw new RuntimeException(msg, ex);
                }

            }
            if (remainingShots > 0) {
                System.out.println("-------------------------\n" + "\nRemaining shots   : "
                        + remainingShots + "\n");
                // Starts at the first index neither finished nor running: with 5 shots, 2 finished
                // and monitor.out present, remainingShots is 2 and the loop covers indices 3 and
                // 4.
                for (int i = multishots - remainingShots; i < multishots; i++) {

                    rs = _work.getShot(i);
                    completedWorkSoFar = completedWorkSoFar + rs.getBeams() * _work.getPhotons();
                    currentStatus = currentStatus + "-------------------------\n"
                            + "Shot " + (i + 1) + "\n"
                            + rs.report() + "\n"
                            + "Shot status          : " + "NOT COMPLETE" + "\n";
                    currentStatus = currentStatus + "Real, estimate times : " + findRealAndEstimateTimes(rs, "NULL", i) + "\n";
                }
                System.out.println(currentStatus + "-------------------------\n");

            }
            // reportTime runs after every findRealAndEstimateTimes call above, so each shot
            // reported has its estimate stored in the time list.
            System.out.println(reportTime() + "\n" + "-------------------------");
            // When every shot has a monitorNN.out, neither section above ran, so the finished
            // shots' text is still held and is printed here.
            if (completeShots.length == multishots) {
                System.out.println(currentStatus);
                System.out.println("-------------------------\n" + "Job FINISHED");
            }
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: getStatus error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Lists the names in dir matching pat with find(), so a pattern without ^ and $ also matches
     * part of a name; a bad pattern throws from inside accept and is reported with both the
     * directory and the pattern.
     */
    public String[] findFile(String dir, final String pat) {
        try {
            File dirF = new File(dir);

            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    // The pattern is compiled again for each name the directory yields.
                    Pattern pattern = Pattern.compile(pat);
                    Matcher matcher = pattern.matcher(name);
                    return matcher.find();
                }
            };

            // Returns bare names, not paths, sorted so that numbered files come in shot order. A
            // dir that is not a readable directory lists null, and sorting it throws.
            String[] fileList = dirF.list(filter);
            Arrays.sort(fileList);
            return fileList;
        } catch (Exception ex) {
            String msg = "Error finding file: directory is '" + dir + "' and pattern is '" + pat + "': " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model: findFile " + msg, ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: findFile error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Sums slot 0 of the real and estimate arrays over all multishots entries of the time list, so
     * the totals show whatever was last stored there; in getStatus it is called after the per-shot
     * updates.
     */
    public String reportTime() {
        double realTime = 0.0;
        double estTime = 0.0;

        try {
            for (int i = 0; i < multishots; i++) {
                RaptTime rt = (RaptTime) time.get(i);
                double[] dd = rt.getRealTime();
                realTime = realTime + dd[0];
                dd = rt.getEstimateTime();
                estTime = estTime + dd[0];
            }
            return "Total Estimate time : " + estTime + "\n"
                    + "Total Real time     : " + realTime;
        } catch (Exception ex) {
            String msg = "Error: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model: reportTime error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: reportTime error", th);
            throw new RuntimeException(th.getMessage(), th);
        }

    }

    /**
     * Sums RaptModel.est over all shots with the node count from getNodes and geometry fixed at
     * 80; unlike findRealAndEstimateTimes it stores nothing in the time list, and with no shots it
     * returns 0.0.
     */
    public double estJobTime() {
        double estTime = 0.0;
        try {
            int proc;
            RaptShot rs;
            int geom;

            proc = _rsc.getNodes();

            geom = 80;
            //sum the estimates of all shots
            for (int i = 0; i < multishots; i++) {
                rs = _work.getShot(i);
                double dd = _rm.est(_work.getPhotons(), rs.getBeams(), proc, geom, rs);
                estTime = estTime + dd;
            }
            return estTime;
        } catch (Exception ex) {
            String msg = "Performance model estJobTime error: " + ex.getMessage();
            mlogger.log(Level.SEVERE, msg, ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: estJobTime error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * var is either the marker "NULL" or a finished shot's monitor name such as monitor03.out,
     * whose digits should equal idx + 1. A mismatch only prints a message, and the file's own
     * digits still pick VARIANCE03.OUT. The estimate is written into the shared time entry at idx,
     * and that entry's text is returned.
     */
    public String findRealAndEstimateTimes(RaptShot rs, String var, int idx) {

        double comp = 0, comm = 0;

        try {
            RaptTime rt = (RaptTime) time.get(idx);
            if (!var.equals("NULL")) {
                // A name without two digits before a dot makes idxString return null, and
                // parseInt(null) throws NumberFormatException, wrapped below.
                int id = Integer.parseInt(idxString(var));
                if (id != (idx + 1)) {
                    System.out.println("Error index numbers do not match (" + id + " / " + (idx + 1) + " )");
                }
                rt.readRealTime(workDir, "VARIANCE" + idxString(var) + ".OUT");
            }
            int proc = _rsc.getNodes();

            int geom = 80;

            comp = _rm.est(_work.getPhotons(), rs.getBeams(), proc, geom, rs);

            double dd[] = {comp, 0, 0};
            rt.setEstimateTime(dd);

            return rt.toString();
        } catch (Exception ex) {
            String msg = "Error: " + ex.getMessage();
            mlogger.log(Level.SEVERE, "Performance model: findRealAndEstimateTimes error", ex);
            throw new RuntimeException(msg, ex);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: findRealAndEstimateTimes error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }

    /**
     * Accepts a class name for deserialisation when its package is exactly that of RaptWorkload,
     * java.lang or java.util; subpackages such as java.util.concurrent do not match. Array names
     * are unwrapped first: "[[I" is a primitive array and is accepted, while "[Ljava.lang.String;"
     * is reduced to java.lang.String and checked.
     */
    private static boolean isWorkloadClass(String className) {
        String name = className;
        boolean array = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            array = true;
        }
        if (array && name.length() == 1) {
            return true;
        }
        if (array && name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        String own = RaptWorkload.class.getName();
        int ownDot = own.lastIndexOf('.');
        String ownPkg = ownDot < 0 ? "" : own.substring(0, ownDot);
        int dot = name.lastIndexOf('.');
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        return pkg.equals(ownPkg) || pkg.equals("java.lang") || pkg.equals("java.util");
    }

    /**
     * The leading .* is greedy, so this returns the two digits before the last dot that follows
     * two digits: "monitor12.out" gives "12", and a name with no such digits, such as
     * VARIANCE.OUT, gives null.
     */
    public String idxString(String filename) {
        try {
            Pattern pt = Pattern.compile("^.*([0-9][0-9])\\..*$");
            Matcher mt = pt.matcher(filename);
            if (!mt.find()) {
                return null;
            }
            return mt.group(1);
        } catch (Throwable th) {
            mlogger.log(Level.SEVERE, "Performance model: idxString error", th);
            throw new RuntimeException(th.getMessage(), th);
        }
    }
    /**
     * Parses leading options, builds a job from the directory, then runs the update before the
     * status report. -dir, -props and -dbfile take the next argument; any other dash argument is
     * read letter by letter, where e, s and u set flags and other letters are ignored.
     */
    public static void main(String[] args) {
        String dir = ".";
        String dbFile = "raptDB";
        String props = "raptPerformance.props";

        boolean est = false;
        boolean update = false;
        boolean status = false;
        int i = 0;

        // Parse options; single-letter flags may be combined, e.g. -esu
        while (i < args.length && args[i].startsWith("-")) {
            String arg = args[i++];
            if (arg.equals("-dir")) {
                if (i < args.length) {
                    dir = args[i++];
                } else {
                    // A missing value only prints a message; i already equals args.length, so
                    // parsing ends and the usage check passes with the default kept.
                    System.err.println("-dir requires a directory name");
                }
                // continue skips the letter loop, so "-dir" is not also read as the letters d, i
                // and r.
                continue;
            } else if (arg.equals("-props")) {
                if (i < args.length) {
                    props = args[i++];
                } else {
                    System.err.println("-props requires a filename");
                }
                continue;
            } else if (arg.equals("-dbfile")) {
                if (i < args.length) {
                    dbFile = args[i++];
                } else {
                    System.err.println("-dbfile requires a filename");
                }
                continue;
            }


            for (int j = 1; j < arg.length(); j++) {
                char flag = arg.charAt(j);
                switch (flag) {
                    case 'e':
                        est = true;
                        break;
                    case 's':
                        status = true;
                        break;
                    case 'u':
                        update = true;
                        break;
                }
            }
        }

        // Parsing stops at the first argument without a dash; any such argument left over prints
        // usage and exits with status 1.
        if (i != args.length) {
            System.err.println("Usage: -dir directory -dbfile dbfile -props props_filename -esu");
            System.exit(1);
        }

        // Construction errors are not caught, so a bad directory ends main with the
        // RuntimeException.
        RaptJob rj = new RaptJob(dir);


        if (update) {
            rj.updateRaptDb(dbFile);
        }

        if (status) {
            try {
                // Only status failures are caught here; an update failure above ends the program.
                rj.getStatus();
            } catch (Exception e) {
                System.err.println("Cannot get status: " + e.getMessage());
            }
        }

        if (est) {
            System.out.println("Direct estimation is not implemented, you need to specify workload and resources first!");
        }

    }
    
}
