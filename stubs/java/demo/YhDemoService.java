// Stand-in for a business service of the host application, called by the YH bank server by action
// name with the request XML.
package demo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YhDemoService {

	private static final Pattern ACCOUNT = Pattern.compile("<account>([^<]*)</account>");

	/** Answers a query for the request's account. */
	public String query(String xml) {
		Matcher m = ACCOUNT.matcher(xml);
		return "<response><tradeCode>1001</tradeCode><account>" + (m.find() ? m.group(1) : "")
				+ "</account><retCode>00</retCode></response>";
	}
}
