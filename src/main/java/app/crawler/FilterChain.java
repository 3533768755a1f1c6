package app.crawler;

import java.util.List;
import java.util.Map;

/** Runs each filter in turn (each one calls doFilter to go on), then ends. One chain per value. */
public class FilterChain<T> {
	private final List<Filter> filters;
	private int position = 0;

	public FilterChain(List<Filter> filters) {
		this.filters = filters;
	}

	public void doFilter(T rule, List<T> ruleList, List<List<T>> groups, Map<String, String> data) {
		if (position < filters.size()) {
			Filter filter = filters.get(position++);
			filter.filter(rule, ruleList, groups, data, this);
		}
	}
}
