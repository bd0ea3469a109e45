package at.ac.garlario.iss.descriptors.qos;

/**
 * The performance parameters of a service request, by name. toString gives the XML that
 * RequestDescriptorImpl(String) reads back.
 */
public interface RequestDescriptor {

	public void setPerformanceParameter(String name, String value);

	/**
	 * @return the value of the parameter, or null when there is none with that name
	 */
	public String getPerformanceParameter(String name);
}
