// Stand-in for a host application's service whose results go to a partner over HTTP: its proxy is
// answered by HttpInterceptor (remote def "partner"), with GatewayDemoService as the target.
package demo;

public interface PartnerClient {

	String defImpl = "demo.GatewayDemoService";

	Object orderInfo(String orderId);
}
