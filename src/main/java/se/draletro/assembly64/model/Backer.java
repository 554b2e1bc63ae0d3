/*
 * Holds a backer's name and a numeric date. It is read from JSON with unknown properties ignored,
 * and null fields are left out on output.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Backer {
	
	private String name;
	private Long date;
	
	public Backer() {
		
	}
	
	public Backer(String name, Long date) {
		this.name = name;
		this.date = date;
	}
	
	
	public String dateFormatted() {
		// Splits the digits into 4-2-2 groups: 12345678 gives "1234-56-78". Fewer than eight
		// digits throws, and a null date becomes "null" and throws too.
		String str = String.valueOf(getDate());
		return str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8);
	}

	public Long getDate() {
		return this.date;
	}

	public String getName() {
		return this.name;
	}

}
