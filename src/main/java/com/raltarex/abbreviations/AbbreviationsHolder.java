/*
 * Immutable pair of an abbreviation and its meaning. Lowercase copies are made once at
 * construction so the reader can compare entries ignoring case.
 */
package com.raltarex.abbreviations;

public class AbbreviationsHolder {
  public final String abbreviation;
  public final String description;
  
  final String abbreviationLowercase;
  final String descriptionLowercase;
  
  public AbbreviationsHolder(String abbreviation, String description) {
    this.abbreviation = abbreviation;
    this.description  = description;
    
    abbreviationLowercase = abbreviation.toLowerCase();
    descriptionLowercase  = description.toLowerCase();
  }
  
  public AbbreviationsHolder(AbbreviationsHolder holder) {
    this(holder.abbreviation, holder.description);
  }
  
  @Override
  public String toString() {
    // Same pipe-joined form as a line of abbreviations.csv.
    return abbreviation + "|" + description;
  }
  
}
