// Stand-in for a business service of the host application, called by the plain-string server
// (service_method) with the text it received.
package demo;

public class StrDemoService {

	public String answer(String text) {
		return "received:" + text;
	}
}
