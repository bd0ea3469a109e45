/*
 * Loads a job's identity and timing from the session's .aux file and formats it as text.
 * readJobParams must run first: until it does, the fields keep their defaults, so jid is 0 and the
 * strings are null. The file is read by fixed line position, not by searching for tags. A line
 * whose tag is missing only logs a warning and leaves that field as it was.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Job{
	
	private Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt"); 
	
	private int jid;            //job id
	private String sessionId;   //sessionId
	private String startTime;   //start time
	private String stopTime;    //stop time
	private String nodeMap;     //node mapping
	
	public Job(){
	}
	
	/**
	 * Not implemented; only logs a warning.
	 */
	public void setJobParams(List par){
		mlogger.log(Level.WARNING,"Performance model: setJobParams() called but not implemented");
	}
	
	/**
	 * Reads job parameters from the .aux file
	 */
	public void readJobParams(String sessionDir){
		// The path is built by plain concatenation, so a sessionDir that ends in a slash gives a
		// doubled separator.
		String filename = sessionDir.concat("/.aux");
		// If the file has fewer lines than expected, readLine returns null and the matcher call
		// throws a NullPointerException. The generic Exception handler below catches it and
		// rethrows it as a RuntimeException.
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			
			String line = in.readLine();
			Pattern p = Pattern.compile("<pid>(\\d+)</pid>");
			Matcher m = p.matcher(line);
			if(m.find()){
				// A digit run too large for an int, such as 3000000000, makes valueOf throw a
				// NumberFormatException. That also ends up as a RuntimeException.
				jid = Integer.valueOf(m.group(1)).intValue();
			}else{
				mlogger.log(Level.WARNING,"Performance model: Failed to find jid: "+line);
			}
			
			p = Pattern.compile("<sessionId>(.*)</sessionId>");
			line = in.readLine();
			m = p.matcher(line);
			if(m.find()){
				sessionId = m.group(1);
			}else{
				mlogger.log(Level.WARNING,"Performance model: Failed to find session ID: "+line);
			}
			
			//skip ahead; the fifth of these lines holds the start time
			line = in.readLine();
			// Lines three and four carry the node and process counts that NecCluster.readResource
			// parses. Nothing in the shown code reads lines five and six.
			line = in.readLine();
			line = in.readLine();
			line = in.readLine();
			line = in.readLine();
			
			// The greedy group runs to the last closing tag on the line, so a line holding the tag
			// twice yields everything between the first opening tag and the final closing tag.
			p = Pattern.compile("<startTime>(.*)</startTime>");
			m = p.matcher(line);
			if(m.find()){
				startTime = m.group(1);
			}else{
				mlogger.log(Level.WARNING,"Performance model: Failed to find start time: "+line);
			}
			
			p = Pattern.compile("<stopTime>(.*)</stopTime>");
			line = in.readLine();
			m = p.matcher(line);
			if(m.find()){
				stopTime = m.group(1);
			}else{
				mlogger.log(Level.WARNING,"Performance model: Failed to find stop time: "+line);
			}
				
			p = Pattern.compile("<nodeMap>(.*)</nodeMap>");
			line = in.readLine();
			m = p.matcher(line);
			if(m.find()){
				nodeMap = m.group(1);
			}else{
				mlogger.log(Level.WARNING,"Performance model: Failed to find node map: "+line);
			}	
			
		}catch (FileNotFoundException fnfe){
			String msg = "Error cannot locate file: "+ fnfe.getMessage();
			mlogger.log(Level.SEVERE,"Performance model: readJobParams file not found error "+msg,fnfe);
			throw new RuntimeException(msg, fnfe);
		}catch(Exception ex){
			String msg = "Error opening file '" + filename + "': " + ex.getMessage();
			mlogger.log(Level.SEVERE,"Performance model: readJobParams error "+msg,ex);
			throw new RuntimeException(msg, ex);
		}
		catch(Throwable th)
		{
			mlogger.log(Level.SEVERE,"Performance model init error", th);
			throw new RuntimeException(th.getMessage(), th);			
		}
	}
	
	public String toString(){
		// Joins the five fields with commas and no escaping. A field that contains a comma cannot
		// be split back apart, and unread fields print as 0 or null.
		return new StringBuffer().append(jid).append(",").append(sessionId).append(",").append(startTime).append(",").append(stopTime).append(",").append(nodeMap).toString();
	}
	
	/**
	 * Prints a labelled form of the first four fields and leaves out nodeMap.
	 */
	public String report(){
		return new StringBuffer()
		.append("Job Id       : ").append(jid).append("\n")
		.append("Session Id   : ").append(sessionId).append("\n")
		.append("Start time   : ").append(startTime).append("\n")
		.append("Stop time    : ").append(stopTime).toString();
	}	
	
}
