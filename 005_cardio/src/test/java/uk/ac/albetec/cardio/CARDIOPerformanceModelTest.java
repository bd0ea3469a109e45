/*
 * Checks the CARDIO model on a fixed request of 13041 mesh nodes and 25 iterations, at 4 nodes and
 * at 16 nodes. The first case pins 374.26 to 0.01; the second writes out its expected value as a
 * formula, for a process count where the parallel part is not divided.
 */
package uk.ac.albetec.cardio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

public class CARDIOPerformanceModelTest {

	private double runtime(int nodes) {
		RequestDescriptor request = new RequestDescriptorImpl();
		request.setPerformanceParameter("Mesh nodes", "13041");
		request.setPerformanceParameter("Iterations", "25");
		PerformanceModel model = new CARDIOPerformanceModel();
		String estimate = model.getPerformanceEstimate(request.toString(),
				"<machine-descriptor><number-of-nodes>" + nodes + "</number-of-nodes></machine-descriptor>");
		return Double.parseDouble(estimate.replaceAll("(?s).*<Runtime>(.*)</Runtime>.*", "$1"));
	}

	@Test
	public void estimatesTheRuntimeOfItsMainExample() {
		assertEquals(374.26, runtime(4), 0.01);
	}

	@Test
	public void effectiveProcessCountIsClampedToOneFrom32Processes() {
		// 16 nodes run 32 processes, where the formula gives 0: the whole parallel part stays
		double expected = (0.000712 * 13041 * 25 + 0.01 * 13041 + 120.0) * 1.3;
		// The formula works out to (232.1298 + 130.41 + 120.0) × 1.3 = 627.30174, well above the
		// 374.26 of 4 nodes.
		assertEquals(expected, runtime(16), 1e-9);
	}
}
