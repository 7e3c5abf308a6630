package com.raltarex.blog;

/**
 * A blog article offered as a row of the search results: searched words that start with word get
 * a row showing text and imagelink, and a tap opens articleLink on the Blog page.
 */
public class WebsiteLinkDto {
    /**
     * Lower case, without diacritics, as Formatter.cleanWordForSearch(word, true) gives it.
     */
    public String word;
    public String text;
    /**
     * A blog page, starting with https://blog.example/ so that the Blog page loads it.
     */
    public String articleLink;
    public String imagelink;
}
