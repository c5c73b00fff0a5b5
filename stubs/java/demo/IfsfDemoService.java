// Stand-in for a business service of the host application, called by the IFSF server by action
// name with the request XML.
package demo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfsfDemoService {

	private static final Pattern REQUEST_ID = Pattern.compile("RequestID=\"([^\"]*)\"");

	/** Accepts a login and answers it under the request's id. */
	public String login(String xml) {
		Matcher m = REQUEST_ID.matcher(xml);
		String id = m.find() ? m.group(1) : "";
		return "<?xml version=\"1.0\"?><ServiceResponse RequestType=\"Login\" RequestID=\"" + id
				+ "\" OverallResult=\"Success\"/>";
	}
}
