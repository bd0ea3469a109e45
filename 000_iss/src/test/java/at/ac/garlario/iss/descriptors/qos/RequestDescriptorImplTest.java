/*
 * Checks that toString output parses back to the same parameters, including a value that needs
 * escaping, and that a name never set reads back as null.
 */
package at.ac.garlario.iss.descriptors.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RequestDescriptorImplTest {

	@Test
	public void serialisedDescriptorReadsBackWithEscapedText() {
		RequestDescriptor request = new RequestDescriptorImpl();
		request.setPerformanceParameter("Mesh nodes", "13041");
		// This value holds <, & and >, so it only reads back if toString escapes all three.
		request.setPerformanceParameter("Formula", "a<b && c>d");

		RequestDescriptor parsed = new RequestDescriptorImpl(request.toString());

		assertEquals("13041", parsed.getPerformanceParameter("Mesh nodes"));
		assertEquals("a<b && c>d", parsed.getPerformanceParameter("Formula"));
		assertNull(parsed.getPerformanceParameter("Iterations"));
	}
}
