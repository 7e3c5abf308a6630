/*
 * Public-field holder for one word entry: word, definition, description and image name, plus image
 * copy name and link.
 */
package com.raltarex.cuvinteledexonline;

public class WordOfThe_DTO {
    public String word;
    public String definition;
    public String description;
    public String imageName;
    public String imageCopyName;
    public String imageCopyLink;
}
