/*
 * A FilenameFilter that accepts names matching a whole regex with the given flags, reusing one
 * Matcher. When maxItens is positive, it stops accepting after that many matches.
 */
package br.com.alravik.vendaonline.service;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFilter implements FilenameFilter{
	int maxItens = 0;
	int counter = 0;
	Pattern mask = null;
	Matcher matcher = null;
	public PatternFilter(int maxItens, String mask, int flags){
		this.mask = Pattern.compile(mask, flags);
		matcher = this.mask.matcher("");
		this.maxItens = maxItens;
	}

	@Override
	public boolean accept(File dir, String name) {
	    // With maxItens 2, the third matching name is rejected; 0 means no limit.
	    if (maxItens >0  &&  counter >= maxItens) return false;

	    if (mask != null) {
	    	matcher.reset(name);
	    	if (!matcher.matches()){
	    		return false;
     		}
	    }
        counter++;
        return true;
	}

}
