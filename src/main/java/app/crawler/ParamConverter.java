package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored request parameters into the client's query parameters.
 */
public final class ParamConverter {

	public static List<Parameter> convert(List<com.evsaro.common.bean.Parameter> params) {
		List<Parameter> list = new ArrayList<Parameter>();
		for (com.evsaro.common.bean.Parameter p : params) {
			list.add(new Parameter(p.getName(), p.getValue()));
		}
		return list;
	}
}
