/*
 * Collects string arguments through a fluent builder and returns them as an array. The built
 * instance shares the builder's list instead of copying it, so builder calls made after build
 * still change what getArguments returns.
 */
package se.draletro.assembly64.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArgumentBuilder {

	private List<String> arguments;

	private ArgumentBuilder(Builder builder) {
		arguments = builder.arguments;
	}

	public String[] getArguments() {
		// Each call makes a new array from the list's current contents.
		return arguments.toArray(new String[0]);
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<String> arguments = new ArrayList<>();

		private Builder() {
		}

		public Builder addArgument(String arg) {
			this.arguments.add(arg);
			return this;
		}

		public Builder addArguments(String[] args) {
			// Adds the items in array order. A null array throws, while null elements are kept.
			Arrays.stream(args).forEach(item -> this.arguments.add(item));
			return this;
		}

		public Builder addArguments(List<String> args) {
			args.stream().forEach(item -> this.arguments.add(item));

			return this;
		}

		public Builder clearArguments() {
			// Empties the shared list, which also empties the arguments of any ArgumentBuilder
			// already built from this builder.
			this.arguments.clear();
			return this;
		}

		public ArgumentBuilder build() {
			return new ArgumentBuilder(this);
		}
	}
}
