/*
 * Expands ${...} placeholders in a template from a property map plus the Commons Text default
 * lookups.
 */
package br.com.alravik.vendaonline.helper;

import java.util.Date;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.apache.commons.text.lookup.StringLookupFactory;

public class TemplateHelper {
	
	public static String format(String template, Map<String, Object> props) {
		// Null or empty template, or null props, yields an empty string.
		if(template == null || "".equals(template) || props == null)
			return "";
		else {
			if("yyMMdd".equals(template)) {
				template = "${date:yyMMdd}";
			}
			// Writes into the caller's map, so props must be mutable and any existing "date" entry
			// is overwritten.
			props.put("date", new Date());
			StringLookup lookup = StringLookupFactory.INSTANCE.interpolatorStringLookup(props);
			StringSubstitutor ss = new StringSubstitutor(lookup);
			return ss.replace(template);
		}
	}
}
