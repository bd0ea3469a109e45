/*
 * Runs the SPECT model on a fixed request of eleven parameters and an 8-node machine descriptor,
 * and expects a runtime of 300.613, give or take 0.001, read from the returned XML.
 */
package at.ac.garlario.iss.apm.spect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import at.ac.garlario.iss.apm.PerformanceModel;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptor;
import at.ac.garlario.iss.descriptors.qos.RequestDescriptorImpl;

public class SPECTPerformanceModelTest {

	@Test
	public void estimatesTheRuntimeOfItsMainExample() {
		RequestDescriptor request = new RequestDescriptorImpl();
		// Names and values alternate, so the loop takes pairs starting at even indices; every
		// value stays a string, "10e-5" included.
		String[] parameters = {"NumberOfIterations", "5", "Radius", "450.0", "Threshold", "10e-5",
				"ModelSlope", "0.003", "DX", "4.42", "DY", "4.42", "DZ", "4.42", "NumberOfSlices", "64",
				"NumberOfProjections", "60", "NX", "128", "NY", "128"};
		for (int i = 0; i < parameters.length; i += 2) {
			request.setPerformanceParameter(parameters[i], parameters[i + 1]);
		}
		PerformanceModel model = new SPECTPerformanceModel();

		String estimate = model.getPerformanceEstimate(request.toString(),
				"<machine-descriptor><number-of-nodes>8</number-of-nodes></machine-descriptor>");

		// (?s) lets .* cross the XML's newlines, so the whole string is replaced by the text
		// between the Runtime tags.
		assertEquals(300.613, Double.parseDouble(estimate.replaceAll("(?s).*<Runtime>(.*)</Runtime>.*", "$1")), 0.001);
	}
}
