package app.crawler;

import java.util.List;
import java.util.Map;

/** One step of a FilterChain; it calls chain.doFilter(...) to go on. */
@SuppressWarnings("rawtypes")
public interface Filter {
	void filter(Object rule, List ruleList, List groups, Map data, FilterChain chain);
}
