/*
 * Holds one runtime and renders it between Runtime tags; concatenating a double writes Java's
 * default form, so positive infinity becomes "Infinity", which Double.parseDouble reads back.
 */
package at.ac.garlario.iss.descriptors.qos;

public class PerformanceDescriptorImpl implements PerformanceDescriptor {

	private double runtime;

	public void setRuntime(double runtime) {
		this.runtime = runtime;
	}

	public String toString() {
		return "<PerformanceDescriptor>\n   <Runtime>" + runtime + "</Runtime>\n</PerformanceDescriptor>\n";
	}
}
