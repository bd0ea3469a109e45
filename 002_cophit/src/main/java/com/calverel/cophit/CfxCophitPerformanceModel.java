package com.calverel.cophit;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptor;
import at.ac.garlario.iss.descriptors.qos.PerformanceDescriptorImpl;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

public class CfxCophitPerformanceModel implements PerformanceModel {

    /**
     * Constructor
     */
    public CfxCophitPerformanceModel() {
        
    }


    /**
     * gets the number of CPUs in the machine by reading the descriptor
     * @param machineDescriptor the machine descriptor
     * @return the number of CPUs
     */
    private int getNumOfNodes(String machineDescriptor) {
        // read number of nodes
        int pos1 = machineDescriptor.indexOf("<number-of-nodes>");
        // Requires the <number-of-nodes> tag followed by a closing tag; the trimmed text between
        // them must be an int, else parseInt throws NumberFormatException.
        String subStr1 = machineDescriptor.substring(pos1 + "<number-of-nodes>".length());
        int pos2 = subStr1.indexOf("</");
        String subStr2 = subStr1.substring(0,pos2).trim();
        return Integer.parseInt(subStr2);
    }

    
    /**
     * returns the speedup for a given number of CPUs
     * @param numOfNodes number of machines
     * @return speedup
     */
    private static double getSpeedUp(int numOfNodes) {
        // Node counts must stay ascending and aligned by index with su; speedup peaks at 12.0 on
        // 16 nodes and falls after, so adding nodes past 16 lengthens the estimate.
        int[] nr =    {1,   2,   4,   6,   8,   16,  24,  30};
        double[] su = {1.0, 1.9, 3.7, 5.5, 7.2, 12.0, 11.0, 10.0};
        int i = 0;
        // find interval numOfNodes was found in
        while (i < nr.length && nr[i]< numOfNodes) {
            // Stops at the first entry not below numOfNodes; an exact table hit returns that
            // entry's speedup unchanged.
            i++;
        }
        // interpolate within the interval nr[i-1]..nr[i] that holds numOfNodes
        if (i > 0)
            i--;
        // bound index for extrapolation
        if (i > nr.length-2)
            i = nr.length - 2;
            
        // interpolate/extrapolate speedup
        double speedup = (su[i+1]-su[i])/(nr[i+1]-nr[i]) * (numOfNodes-nr[i]) + su[i];
        // if extrapolation gives speed < 1.0 --> 1.0
        if (speedup < 1.0)
            speedup = 1.0;
        
        // Past 30 nodes the 24-30 slope of -1/6 per node continues, e.g. 50 nodes gives 10 - 20/6
        // ≈ 6.67, reaching the 1.0 floor at 84 nodes.
        return speedup;
    }

    
    /**
     * returns a performance estimate given a request descriptor and a machine descriptor
     * @param requestDescriptor the request descriptor
     * @param machineDescriptor the machine descriptor
     * @return the performance estimate in the form of a performance descriptor
     */
    public String getPerformanceEstimate(String requestDescriptor, String machineDescriptor) {
        // determine number of CPUs (nodes) in the machine
        int numOfNodes = getNumOfNodes(machineDescriptor);

        // compute runtime based on performance model
        RequestDescriptor request = new RequestDescriptorImpl(requestDescriptor);
        // Each parameter must be an integer string, else parseInt throws. They are multiplied as
        // doubles so large products don't overflow int, e.g. 62657, 5, 50 and 1 give 257000 *
        // 15664250 / 1.568e9 ≈ 2567.4, divided by speedup 7.2 on 8 nodes ≈ 356.6.
        String meshNodes = request.getPerformanceParameter("NumberOfMeshNodes");
        String equations = request.getPerformanceParameter("NumberOfEquations");
        String iterations = request.getPerformanceParameter("NumberOfIterations");
        String timeSteps = request.getPerformanceParameter("NumberOfTimeSteps");

        // the "expression"
        double runtime = 257000.0 * Integer.parseInt(meshNodes) *
                                    Integer.parseInt(equations) *
                                    Integer.parseInt(iterations) *
                                    Integer.parseInt(timeSteps) / (1568.0 * 1e6);

        // speedup
        runtime = runtime / getSpeedUp(numOfNodes);

        // write previous into a performance descriptor
        PerformanceDescriptor perfDesc = new PerformanceDescriptorImpl();
        perfDesc.setRuntime(runtime);

        return perfDesc.toString();
    }


    /**
     * test
     * @param args unused
     */
    public final static void main(String[] args) {
        PerformanceModel model = new CfxCophitPerformanceModel();
        // compute speedups
        for (int i = 1; i <= 50; i++) {
            System.out.println(i + " " + getSpeedUp(i));
        }
        
        // test getPerformanceEstimate method
        RequestDescriptor request = new RequestDescriptorImpl();
        request.setPerformanceParameter("NumberOfMeshNodes", Integer.toString(62657));
        request.setPerformanceParameter("NumberOfEquations", Integer.toString(5));
        request.setPerformanceParameter("NumberOfIterations", Integer.toString(50));
        request.setPerformanceParameter("NumberOfTimeSteps", Integer.toString(1));        
        String machine = "<machine-descriptor><number-of-nodes>8</number-of-nodes></machine-descriptor>";
        String perfEstimate = model.getPerformanceEstimate(request.toString(), machine);
        
        System.out.println("performance estimate = " + perfEstimate);
     }
}
