/*
 * Holds a cluster's node count and processes-per-node and reads them from lines three and four of
 * the same session .aux file that Job reads. The counts can also be set directly or through a
 * two-element list. getResource returns that list in the same order, so the two list methods
 * round-trip. getProc derives the total process count from both values.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NecCluster implements Resource{
	
	private Logger mlogger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt"); 

	private int cpuSpeed;
	private int ram;
	private int netSpeed;
	private int nodes;
	private int numProc;
	
	public NecCluster(){
	}
	
	public List getResource(){
		try{
			List list = new ArrayList();
			// The list order matters: index 0 is nodes and index 1 is numProc, which is what
			// setResource(List) expects.
			list.add(new Integer(nodes));
			list.add(new Integer(numProc));
			return list;
		}catch(Throwable th)
		{
			mlogger.log(Level.SEVERE,"Performance model: getResource error", th);
			throw new RuntimeException(th.getMessage(), th);						
		}
	}
	
	public void setResource(List rsc){
		try{
			Integer g;
			// A list with fewer than two entries, or with non-Integer entries, throws here. The
			// catch turns that into a RuntimeException, and a failure on the second element leaves
			// nodes already updated.
			g=(Integer)rsc.get(0);
			nodes = g.intValue();
			g=(Integer)rsc.get(1);
			numProc = g.intValue();
		}catch(Throwable th)
		{
			mlogger.log(Level.SEVERE,"Performance model: setResource error", th);
			throw new RuntimeException(th.getMessage(), th);						
		}		
	}
	
	public void setResource(int n, int p)
	{
		nodes=n;
		numProc=p;
	}
	public void readResource(String sessionDir){
		
		String filename = sessionDir.concat("/.aux");
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			
			String line;
			//the first two lines are not used here
			line = in.readLine();
			// Skips the pid and sessionId lines that Job.readJobParams parses.
			line = in.readLine();
			
			Pattern p = Pattern.compile("<numOfNodes>(\\d+)</numOfNodes>");
			line = in.readLine();
			Matcher m = p.matcher(line);
			if(m.find()){
				nodes = Integer.valueOf(m.group(1)).intValue();
			}else{
				// A missing node count aborts the read. This exception is then caught by the
				// Exception handler below and wrapped a second time.
				throw new RuntimeException("Failed to find jid: "+line);
			}
			
			p = Pattern.compile("<numOfProcs>(\\d+)</numOfProcs>");
			line = in.readLine();
			m = p.matcher(line);
			if(m.find()){
				numProc = Integer.valueOf(m.group(1)).intValue();
			}else{
				// Unlike the node count, a missing process count only prints to standard output
				// and keeps the earlier numProc.
				System.out.println("Failed to find number of procs: "+line);
			}
			
		}catch (FileNotFoundException fnfe){
			String msg = "Error cannot locate file "+ fnfe.getMessage();
			mlogger.log(Level.SEVERE,"Performance model: readResource file not found error "+msg,fnfe);
			throw new RuntimeException(msg, fnfe);
		}catch(Exception ex){
			String msg = "Error opening file '" + filename + "': " + ex.getMessage();
			mlogger.log(Level.SEVERE,"Performance model: readResource error "+msg,ex);
			throw new RuntimeException(msg, ex);
		}catch(Throwable th)
		{
			mlogger.log(Level.SEVERE,"Performance model: readResource error", th);
			throw new RuntimeException(th.getMessage(), th);						
		}
		
	}
	
	public String toString(){
		return new StringBuffer().append(nodes).append(",").append(numProc).toString();
	}
	
	public static void main(String[] args){
		NecCluster nc= new NecCluster();
		// Reads .aux from the working directory and discards the result, so it only shows whether
		// parsing succeeds.
		nc.readResource(".");
		
	}
	
	public int getNumOfProcs(){
		return numProc;
	}
	
	public int getProc(){
		// Total process count, for example 4 nodes with 2 processes each gives 8. The int product
		// can overflow for very large counts.
		return nodes*numProc;
	}
	
	public int getNodes(){
		return nodes;
	}
}
