/*
 * Holds the kinds of output constraint a generation request may carry: a regular expression, a
 * JSON schema or a two-step DSL configuration. Each is kept as an uninterpreted string and shown
 * only through toString.
 */
package ai.liquid.inference_engine;

public abstract class Constraints {
	/**
	 * Abstract base so that GenerateOptions.constraint can hold any one of the three kinds.
	 */
	public static abstract class Constraint {}

	public static class RegexConstraint extends Constraint {
		private final String pattern;

		public RegexConstraint(String regexPattern) {
			super();
			this.pattern = regexPattern;
		}
		
		public @Override String toString() {
			return String.format("RegexConstraint{pattern='%s'}", this.pattern);
		}
	}

	public static class JsonSchemaConstraint extends Constraint {
		private final String schema;

		public JsonSchemaConstraint(String jsonSchema) {
			super();
			this.schema = jsonSchema;
		}
		
		public @Override String toString() {
			return String.format("JsonSchemaConstraint{schema='%s'}", this.schema);
		}
	}

	public static class TwoStepDslConstraint extends Constraint {
		private final String dslConfig;

		public TwoStepDslConstraint(String dslConfig) {
			super();
			this.dslConfig = dslConfig;
		}
		
		public @Override String toString() {
			return String.format("TwoStepDslConstraint{dslConfig='%s'}", this.dslConfig);
		}
	}
}
