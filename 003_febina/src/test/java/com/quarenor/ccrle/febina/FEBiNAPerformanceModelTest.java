/*
 * Checks the FEBiNA model through a helper that fixes point count and solver settings and turns an
 * array of element counts into parameters NumberElementsOfType0, NumberElementsOfType1 and so on.
 * The cases are a plain estimate, a job too big for its nodes' memory, which must give an infinite
 * runtime, and a job whose non-zero count exceeds the int range.
 */
package com.quarenor.ccrle.febina;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

public class FEBiNAPerformanceModelTest {

    private double runtime(int[] elements, int nodes) {
        RequestDescriptor request = new RequestDescriptorImpl();
        request.setPerformanceParameter("NumberOfPoints", "10000");
        for (int i = 0; i < elements.length; i++) {
            // Index i names the element type, so {20000, 5000, 0, 0, 0} sets types 0 and 1 and
            // sets types 2 to 4 to zero.
            request.setPerformanceParameter("NumberElementsOfType" + i, Integer.toString(elements[i]));
        }
        request.setPerformanceParameter("SolverType", "CG");
        request.setPerformanceParameter("SolverTolerance", "1e-6");
        PerformanceModel model = new FEBiNAPerformanceModel();
        String estimate = model.getPerformanceEstimate(request.toString(),
                "<machine-descriptor><number-of-nodes>" + nodes + "</number-of-nodes></machine-descriptor>");
        return Double.parseDouble(estimate.replaceAll("(?s).*<Runtime>(.*)</Runtime>.*", "$1"));
    }

    @Test
    public void estimatesASmallMesh() {
        assertEquals(198.176, runtime(new int[] {20000, 5000, 0, 0, 0}, 8), 0.001);
    }

    @Test
    public void memoryOverTheLimitGivesAnInfiniteRuntime() {
        // 50000 type-3 elements need about 7.3 GByte, over the 3.6 GByte of one node's two processes
        assertEquals(Double.POSITIVE_INFINITY, runtime(new int[] {0, 0, 0, 50000, 0}, 1), 0.0);
    }

    @Test
    public void nonZerosPastTheIntRangeAreCountedInFull() {
        // 1,000,000 type-3 elements hold 2,245,000,000 non-zeros; 50 nodes have room for their memory
        assertEquals(1726.754, runtime(new int[] {0, 0, 0, 1000000, 0}, 50), 0.001);
    }
}
