/*
 * Plain data record for one dictionary definition. It holds the word and text, source details, a
 * date split into year, month and day, and several image references. One constructor fills the
 * core fields, and the other fills the core fields plus the date and image references. Every other
 * field keeps its Java default, null or 0, until code assigns it directly.
 */
package com.raltarex;

/***
 * Holds information about definitions.
 */
public class DefinitionHolder {
    public String word;
    public String definition;
    public String description;
    public String first_line;
    public String hash;
    public String created;
    public long synced;
    public long id;
    public long sourceId;
    public String source;
    public String image_link;
    public String image_name;
    public String image_src_dexonline;
    public String image_copy_link;
    public String image_copy_name;
    public int year;
    public int month;
    public int day;
    /**
     * Original definition text
     */
    public String definitionCopyBeforeTranslation;

    // <editor-fold defaultstate="expanded" desc="Constructors" >
    public DefinitionHolder() {
    }

    /**
     * The longer constructor calls this one first, then adds the date and image fields.
     */
    public DefinitionHolder(long id, String word, String definition, String description, long sourceId, String source) {
        this.id = id;
        this.word = word;
        this.definition = definition;
        this.description = description;
        this.sourceId = sourceId;
        this.source = source;
    }

    public DefinitionHolder(long id, String word, String definition, String description, long sourceId, String source
            , int year, int month, int day
            , String image_src_dexonline, String image_name, String image_copy_link, String image_copy_name) {
        // image_link is not among the parameters, so this constructor leaves it null.
        this(id, word, definition, description, sourceId, source);
        this.year = year;
        this.month = month;
        this.day = day;
        this.image_src_dexonline = image_src_dexonline;
        this.image_name = image_name;
        this.image_copy_link = image_copy_link;
        this.image_copy_name = image_copy_name;
    }
    // </editor-fold>

    /***
     * Util for cutting longer Strings and rendering <null> for nulls.
     */
    private static String cutString(String s) {
        // Keeps at most 20 characters. A 25-character string yields its first 20, and a string of
        // 20 or fewer characters is returned whole.
        if (s == null) return "<null>";
        return s.length() > 20 ? s.substring(0, 20) : s;
    }


    @Override
    public String toString() {
        // Only definition and description are shortened. Word, source and the image fields print
        // in full, and a null among them prints as "null" rather than <null>. Hash, created,
        // synced, image_link and the date fields are left out.
        return "id:" + id
                + " word:" + word
                + " sourceId:" + sourceId
                + " source:" + source
                + " definition:" + cutString(definition)
                + " description:" + cutString(description)
                + " image_name:" + image_name
                + " image_src_dexonline:" + image_src_dexonline
                + " imageCopyLink:" + image_copy_link
                + " imageCopyName:" + image_copy_name
                ;
    }
}
