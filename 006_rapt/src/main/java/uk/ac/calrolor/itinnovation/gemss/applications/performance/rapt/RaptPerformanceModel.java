package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import at.ac.garlario.iss.apm.PerformanceModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/** RAPT performance model */
public class RaptPerformanceModel implements PerformanceModel {

 // performance/estimator properties
 private String modelProps;

 private Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");

 /**
  *   Construct model
  */
 public RaptPerformanceModel()
 {
  mlogger.log(Level.INFO, "Performance model: Initialised ok");
 }

 /**
  *   Return the performance estimate for a new incoming job
  *
  *   @param reqDesc - JSDL description of the service request
  *       machineDesc (not currently used)
  *   @return the estimated performance descriptor
  */
 public String getPerformanceEstimate(String reqDesc, String machineDesc)
 {
  RaptJob rj;

  try {
   rj = new RaptJob(reqDesc, machineDesc);

   // estimate the job runtime
   long runtime = (long) rj.estJobTime();

   // build the performance descriptor for this job
   // this is currently hard coded XML mark-up for the performance descriptor
   StringBuffer perfDesc =  new StringBuffer();
   // The descriptor is plain string concatenation with no escaping. Only Runtime depends on the
   // request; the disc and memory values are fixed for every job.
   perfDesc.append("<PerformanceDescriptor>\n");
   perfDesc.append("   <Runtime>" + runtime + "</Runtime>\n");
   perfDesc.append("   <DiscRequirement>19</DiscRequirement>\n");
   perfDesc.append("   <MemoryRequirement>199</MemoryRequirement>\n");
   perfDesc.append("</PerformanceDescriptor>\n");

   return perfDesc.toString();
  } catch (Exception ex) {
     // NB catches *all* exceptions ....
     String msg = "Error getting performance estimate for RAPT job: "+ex.getMessage();
     // Both catches rethrow as RuntimeException, so callers of this PerformanceModel method only
     // ever see unchecked exceptions, with the cause attached.
     mlogger.log(Level.SEVERE,"Performance model: init error "+msg, ex);
     throw new RuntimeException(msg, ex);
  } catch (Throwable th) {
     mlogger.log(Level.SEVERE,"Performance model: init error", th);
     throw new RuntimeException(th.getMessage(), th);
  }
 }

 /**
  *   Main program
  */
 public static void main(String[] args)
 {
  try {
   System.out.println(" RAPT application performance model ");

   RaptPerformanceModel rpm = new RaptPerformanceModel();
   // The test driver always describes a single-node machine.
   String machineDesc = "<machineDesc><number-of-nodes>1</number-of-nodes></machineDesc>";

   // read the request descriptor from the workload file
   String reqDesc = "";
   // Relative name, so it is resolved against the working directory.
   FileInputStream fin = new FileInputStream( "workload" );
   BufferedReader br = new BufferedReader( new InputStreamReader(fin));
   for ( String line = null; (line = br.readLine()) != null; ) {
      // Lines are joined with no separator, so line breaks in the workload file are lost.
      reqDesc = reqDesc + line;
   }
   br.close();
   System.out.println("Prediction: \n" + rpm.getPerformanceEstimate(reqDesc, machineDesc) );
  } catch (Exception e) {
      // Any failure, including one inside the estimate, is reported here as a workload-file error
      // and exits with status 1.
      System.err.println("Error opening workload file " + e);
      System.exit(1);
  }
 }

}
