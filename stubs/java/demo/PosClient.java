// Stand-in for the host application's remote interface of the POS server: the ISO 8583 client
// (ISO8583Interceptor) answers its calls through remote def "pos".
package demo;

public interface PosClient {

	/** Loads a terminal's main key, in clear, from the server (the README's example terminal). */
	String loadMainKey(String posId, int keyLength);

	/** Signs a terminal in; the work key block of field 62. */
	String signIn(String posId);

	PosDemoService.Balance deposit(String posId, String cardNo, long amount);
}
