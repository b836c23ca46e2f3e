/*
 * Immutable description of a file found on disk for a store, holding its path, size, modification
 * time and store number. Equality, hashing and ordering all use only absoluteName. Two instances
 * for the same path therefore collapse into one entry in a HashSet, even if their size or time
 * differ.
 */
package br.com.alravik.vendaonline.to;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class Arquivo implements Comparable<Arquivo> {

    final File file;

    final String name;

    final String absoluteName;

    final long length;
    
    final long lastModified;
    
    final int loja;
    
    public Arquivo(File file, String name, String absoluteName, long length, long lastModified, int loja) {
        this.file = file;
        this.name = name;
        this.absoluteName = absoluteName;
        this.length = length;
        this.lastModified = lastModified;
        this.loja = loja;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getAbsoluteName() {
        return absoluteName;
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }
    
    
    public int getLoja() {
        return loja;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;
        Arquivo arquivo = (Arquivo) o;
        // Requires a non-null absoluteName on this instance, as hashCode below does too.
        return absoluteName.equals(arquivo.absoluteName);
    }

    @Override
    public int hashCode() {
        return absoluteName.hashCode();
    }

    @Override
    public int compareTo(Arquivo o) {
        // Sorts by path text. StringUtils.compare places a null absoluteName before any non-null
        // one instead of throwing.
        return StringUtils.compare(absoluteName, o.absoluteName);
    }

}
