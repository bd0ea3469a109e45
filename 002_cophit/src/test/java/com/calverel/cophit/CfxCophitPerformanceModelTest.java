/*
 * Drives the Cophit model through a helper that fixes equations, iterations and time steps and
 * varies only mesh size and node count. Speedups are checked as the 1-node runtime divided by the
 * N-node runtime, which pins the speedup curve without fixing the serial cost. A mesh size that is
 * not a number must surface as NumberFormatException.
 */
package com.calverel.cophit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

public class CfxCophitPerformanceModelTest {

    private final PerformanceModel model = new CfxCophitPerformanceModel();

    /**
     * The mesh size stays a string, so a value that is not a number reaches the model unchanged.
     */
    private double runtime(String meshNodes, int nodes) {
        RequestDescriptor request = new RequestDescriptorImpl();
        request.setPerformanceParameter("NumberOfMeshNodes", meshNodes);
        request.setPerformanceParameter("NumberOfEquations", "5");
        request.setPerformanceParameter("NumberOfIterations", "50");
        request.setPerformanceParameter("NumberOfTimeSteps", "1");
        String estimate = model.getPerformanceEstimate(request.toString(),
                "<machine-descriptor><number-of-nodes>" + nodes + "</number-of-nodes></machine-descriptor>");
        return Double.parseDouble(estimate.replaceAll("(?s).*<Runtime>(.*)</Runtime>.*", "$1"));
    }

    @Test
    public void estimatesTheRuntimeOfItsMainExample() {
        assertEquals(356.59, runtime("62657", 8), 0.01);
    }

    @Test
    public void speedupInterpolatesWithinTheIntervalHoldingTheNodeCount() {
        double serial = runtime("62657", 1);
        // Speedups of 7.8, 9.6 and 11.875 at 9, 12 and 17 nodes must hold to 1e-9, so runtimes at
        // these node counts must differ from the serial one by exactly these factors.
        assertEquals(7.8, serial / runtime("62657", 9), 1e-9);
        assertEquals(9.6, serial / runtime("62657", 12), 1e-9);
        assertEquals(11.875, serial / runtime("62657", 17), 1e-9);
    }

    @Test
    public void speedupPast30NodesFollowsTheLastSlope() {
        // At 50 nodes the speedup is 10 - 20/6, about 6.667, which is below the 11.875 at 17
        // nodes.
        assertEquals(10.0 - 20.0 / 6.0, runtime("62657", 1) / runtime("62657", 50), 1e-9);
    }

    @Test(expected = NumberFormatException.class)
    public void parameterThatIsNotANumberIsRefused() {
        // The exception from parsing "many" is expected to reach the caller unwrapped.
        runtime("many", 8);
    }
}
