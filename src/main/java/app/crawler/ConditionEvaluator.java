package app.crawler;

import java.util.Map;

/**
 * A deploy rule's condition over a data row: clauses name==value or name!=value joined by &&; empty holds.
 */
public final class ConditionEvaluator {

	private ConditionEvaluator() {
	}

	public static boolean evaluate(String condition, Map<String, String> data) {
		if (condition == null || condition.trim().isEmpty()) {
			return true;
		}
		for (String clause : condition.split("&&")) {
			boolean negate = clause.contains("!=");
			String[] parts = clause.split(negate ? "!=" : "==", 2);
			if (parts.length < 2) {
				return false;
			}
			String value = data.get(parts[0].trim());
			boolean equal = parts[1].trim().equals(value == null ? "" : value.trim());
			if (equal == negate) {
				return false;
			}
		}
		return true;
	}
}
