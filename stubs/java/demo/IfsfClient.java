// Stand-in for the host application's remote interface of an IFSF server: IFSFInterceptor answers
// its calls through remote def "ifsf".
package demo;

public interface IfsfClient {

	String send(String xml);
}
