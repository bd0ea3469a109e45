package uk.ac.albetec.cardio;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptor;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptorImpl;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

/**
 * Analytical performance model of the CARDIO application. It predicts
 * the expected runtime based on the size of the problem and the machine
 * characteristics (number of nodes).
 * 
 * The runtime is broken down as y=a+b/x, where b is the time spent
 * in the parallel part of the application and a is the time spent
 * in the serial part of the application.
 */


public class CARDIOPerformanceModel implements PerformanceModel {

	// Peak speedup; not used in the estimate
	private final double speedup_peak = 16.0;
	
	// Parallel time per mesh node and iteration
	private final double base_time_node_it_parallel = 0.000712;
	
	
	// Serial time per mesh node
	private final double base_time_node_serial = 0.01;
	
	// Fixed serial time of the application
	private final double base_time_serial = 120.0;
	
	// Margin of 30% for overheads not covered by the model
	private final double error_margin = 0.3;
	private final int ppn = 2;

	/**
	 * Takes the text between the first number-of-nodes tag and the next "</". It must be an
	 * integer, or parseInt throws.
	 */
	private int getNumOfNodes(String machineDescriptor) {
	    int startIndex = machineDescriptor.indexOf("<number-of-nodes>");
	    String remainder = machineDescriptor.substring("<number-of-nodes>".length() +
	            startIndex);
	    String numstr = remainder.substring(0, remainder.indexOf("</"));
	    return Integer.parseInt(numstr.trim());
	}
	
	/* (non-Javadoc)
	 * @see at.ac.garlario.iss.apm.PerformanceModel#getPerformanceEstimate(java.lang.String, java.lang.String)
	 */
	public String getPerformanceEstimate(String requestDescriptorXml, String machineDescriptorXml) {
		
		int num_of_nodes = getNumOfNodes(machineDescriptorXml);
		// Each node runs ppn processes.
		int p = num_of_nodes*ppn;

		// Effective number of parallel processes, at least 1
		double p_num = p*((1.0-p/32.0))/0.96875;
		// For p of 32 or more the formula gives zero or less, so the clamp keeps the parallel term
		// finite and positive.
		if (p_num<1) p_num = 1;
	
		// Get parameters from request descriptor
		
		RequestDescriptor request = new RequestDescriptorImpl(requestDescriptorXml);
		int psize = Integer.parseInt(request.getPerformanceParameter("Mesh nodes"));
		int iter = Integer.parseInt(request.getPerformanceParameter("Iterations"));
		// For the test in main: 0.000712*13041*25/6.19≈37.5 plus 130.4 plus 120 gives ≈287.9
		// seconds before the margin.
		double base_time = base_time_node_it_parallel*psize*iter/p_num + base_time_node_serial*psize + base_time_serial;
		// The margin scales the whole estimate, so the example becomes ≈374.3.
		base_time = base_time*(1+error_margin);
		PerformanceDescriptor pd = new PerformanceDescriptorImpl();
		pd.setRuntime(base_time);
		
		return pd.toString();
	}

		
	public static final void main(String args[]) {

		PerformanceModel pm = new CARDIOPerformanceModel();
		RequestDescriptor request = new RequestDescriptorImpl();
		
		// Try a small size problem
		request.setPerformanceParameter("Mesh nodes", "13041");
		request.setPerformanceParameter("Iterations", "25");
		
		String machineDescriptorXml = "<machine-descriptor><number-of-nodes>4</number-of-nodes></machine-descriptor>";
		System.out.println("Performance model test ...");
		String ret = pm.getPerformanceEstimate(request.toString(), machineDescriptorXml);	
		System.out.println("Return:\n"+ret);
	}
}
