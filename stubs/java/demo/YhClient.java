// Stand-in for the host application's remote interface of the YH bank server: YHRemoteInterceptor
// answers its calls through remote def "yh".
package demo;

public interface YhClient {

	String send(String xml);
}
