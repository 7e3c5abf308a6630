/*
 * Holds one dictionary source as five immutable strings: abbreviation, name, author, publisher and
 * year.
 */
package com.raltarex.dictionarysources;

public class DictionarySourcesHolder {
    public final String abbreviation;
    public final String name;
    public final String author;
    public final String publisher;
    public final String year;

    public DictionarySourcesHolder(String abbreviation, String name, String author, String publisher, String year) {
        this.abbreviation = abbreviation;
        this.name = name;
        this.author = author;
        this.publisher = publisher;
        this.year = year;
    }

    public DictionarySourcesHolder copy() {
        return new DictionarySourcesHolder(this.abbreviation,this.name,this.author,this.publisher,this.year);
    }

    @Override
    public String toString() {
        // Joins the fields with "|" in the same order as the CSV columns the reader parses.
        return abbreviation + "|" + name + "|" + author + "|" + publisher + "|" + year;
    }
}
