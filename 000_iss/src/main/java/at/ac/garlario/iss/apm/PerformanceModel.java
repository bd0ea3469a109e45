package at.ac.garlario.iss.apm;

/**
 * An application performance model: a host program loads it by class name and asks it for the
 * runtime of a job.
 */
public interface PerformanceModel {

	/**
	 * Estimates the runtime of a request on a machine.
	 * @param requestDescriptor the serialised RequestDescriptor of the job
	 * @param machineDescriptor the machine descriptor, holding a number-of-nodes element
	 * @return the serialised PerformanceDescriptor
	 */
	public String getPerformanceEstimate(String requestDescriptor, String machineDescriptor);
}
