/*
 * Keeps a request's performance parameters as name-value strings and converts them to and from the
 * RequestDescriptor XML. The parsing constructor walks each PerformanceParameter element and
 * passes its Name and Value through setPerformanceParameter, so parsed and hand-set parameters
 * land in the same map. toString writes that map back in insertion order and escapes the text, so
 * the parsing constructor recovers the same strings.
 */
package at.ac.garlario.iss.descriptors.qos;

import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the request descriptor format:
 * RequestDescriptor > PerformanceParameters > PerformanceParameter > Name, Value.
 */
public class RequestDescriptorImpl implements RequestDescriptor {

	/**
	 * A LinkedHashMap keeps parameters in the order first set, which is the order toString writes
	 * them; setting an existing name again replaces its value but keeps its position.
	 */
	private Map parameters = new LinkedHashMap();

	public RequestDescriptorImpl() {
	}

	/**
	 * Parses a request descriptor; text that is not XML throws IllegalArgumentException.
	 */
	public RequestDescriptorImpl(String requestDescriptor) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(requestDescriptor))).getDocumentElement();
			// getElementsByTagName matches at any depth below the root, in document order, so
			// parameters are found whether or not they sit inside PerformanceParameters.
			NodeList list = root.getElementsByTagName("PerformanceParameter");
			for (int i = 0; i < list.getLength(); i++) {
				Element parameter = (Element) list.item(i);
				// A parameter lacking Name or Value is stored with null in that place, and a
				// repeated Name keeps the last value read.
				setPerformanceParameter(text(parameter, "Name"), text(parameter, "Value"));
			}
		} catch (Exception e) {
			// Every failure, parser setup included, surfaces as this unchecked exception, with the
			// original kept as its cause.
			throw new IllegalArgumentException("Cannot parse request descriptor: " + e.getMessage(), e);
		}
	}

	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		// Only the first matching descendant counts, and its text is trimmed, so indented text
		// such as "\n 13041 " comes back as "13041"; getTextContent also turns entities such as
		// &lt; back into characters.
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	public void setPerformanceParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getPerformanceParameter(String name) {
		return (String) parameters.get(name);
	}

	private static String escape(String s) {
		// & has to be replaced first: "a<b" becomes "a&lt;b", whereas replacing < first would give
		// "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String toString() {
		StringBuffer xml = new StringBuffer("<RequestDescriptor>\n    <PerformanceParameters>\n");
		Iterator it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			xml.append("        <PerformanceParameter>\n")
				.append("            <Name>").append(escape((String) entry.getKey())).append("</Name>\n")
				.append("            <Value>").append(escape((String) entry.getValue())).append("</Value>\n")
				.append("        </PerformanceParameter>\n");
		}
		return xml.append("    </PerformanceParameters>\n</RequestDescriptor>\n").toString();
	}
}
