// Stand-in for a business service of the host application, called by the POS/bank 8583 gateway by
// action name with the request's fields and the answer to fill.
package demo;

import com.gd.si.gw.TransferRequest;
import com.gd.si.gw.gw8583.GWException;

import java.util.HashMap;
import java.util.Map;

public class GwDemoService {

	/** Answers a purchase at once; an amount of zero is refused with code 13. */
	public void purchase(Map<Integer, String> params, Map<Integer, String> response) {
		if (Long.parseLong(params.get(4)) == 0) {
			throw new GWException("13", "invalid amount");
		}
		response.put(2, params.get(2));
		response.put(4, params.get(4));
		response.put(41, params.get(41));
	}

	/** Hands a transfer on to remote "bank"; the terminal's answer gets the bank's fields. */
	public TransferRequest transfer(Map<Integer, String> params, Map<Integer, String> response) {
		Map<Integer, String> bankRequest = new HashMap<Integer, String>();
		bankRequest.put(-3, "0100");
		bankRequest.put(2, params.get(2));
		bankRequest.put(4, params.get(4));
		response.put(41, params.get(41));
		TransferRequest request = new TransferRequest("bank", bankRequest);
		request.setPosResp(response);
		return request;
	}
}
