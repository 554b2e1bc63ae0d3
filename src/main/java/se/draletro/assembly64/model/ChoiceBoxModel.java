/*
 * Value and display text for one choice-box entry, with a special clear entry and a checked flag
 * that can be toggled. Equality and hashing use only the value and description, so the checked
 * state does not affect matching.
 */
package se.draletro.assembly64.model;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ChoiceBoxModel {

	/* Value of the clear choice */
	public static final String AQL_CLEAR = "AQL_CLEAR";
	
	private String val;
	private String description;
	/**
	 * Starts false and is flipped by toggleChecked.
	 */
	private boolean checked;
	
	private ChoiceBoxModel(String val, String description) {
		this.val = val;
		this.description = description;
	}
	
	public static ChoiceBoxModel choiceBoxClear() {
		// The clear entry's value is AQL_CLEAR, which is what isClearSelected checks for.
		return choiceBoxVal(AQL_CLEAR, "( Clear )");
	}
	
	public static ChoiceBoxModel choiceBoxVal(String val) {
		// The value doubles as the description.
		return new ChoiceBoxModel(val, val);
	}
	
	public static ChoiceBoxModel choiceBoxVal(String val, String description) {
		return new ChoiceBoxModel(val, description);
	}
	
	public boolean isClearSelected() {
		// Throws if the value is null, as with choiceBoxVal(null).
		return this.val.equals(AQL_CLEAR);
	}
	
	public void toggleChecked() {
		this.checked = !this.checked;
	}

	public String getVal() {
		return val;
	}
	
	public String getDescription() {
		// Falls back to the raw value when no description is set.
		return description != null ? description : this.val;
	}
	
	@Override
	public String toString() {
		// Upper-cases only the first letter: "all years" becomes "All years". Without a
		// description the value is used instead, and a null value gives "null".
		return description != null ? StringUtils.capitalize(description) : String.valueOf(StringUtils.capitalize(val));
	}
	
	public String getAql() {
		// Produces the same text as toString.
		return description != null ? StringUtils.capitalize(description) : String.valueOf(StringUtils.capitalize(val));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ChoiceBoxModel)) return false;
		ChoiceBoxModel that = (ChoiceBoxModel) o;
		return Objects.equals(val, that.val) && Objects.equals(description, that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(val, description);
	}
	
	
}
