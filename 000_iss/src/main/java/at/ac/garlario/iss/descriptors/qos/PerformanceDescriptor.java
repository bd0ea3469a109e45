package at.ac.garlario.iss.descriptors.qos;

/**
 * The estimate a performance model returns. toString gives its XML form.
 */
public interface PerformanceDescriptor {

	public void setRuntime(double runtime);
}
