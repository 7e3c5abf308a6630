package com.raltarex;

/**
 * The ids must stay distinct from each other. 998877671 to 998877674 are unused within the block.
 */
public class DefinitionId {
    /**
     * Id used in case that the app created dictionary doesn't have any definitions
     */
    public static final long NO_DEFINITIONS_FOUND_ID = 998877665;
    /**
     * Id for simple text views, which mean notify text.
     */
    public static final long SIMPLE_TEXT = 998877666;
    public static final long LIST_DIVIDER = 998877667;
    /**
     * definition with Paradigma info
     */
    public static final long PARADIGM_DEFINITION_ID = 998877668;
    public static final long WEBSITE_DEFINITION_ID = 998877669;
    public static final long SEARCH_TYPE_CHOOSER_ID = 998877670;
    public static final long ERROR_PARSING_ID = 998877675;

    public static final long SINTEZA_ID = 777;

    public static final long SUGGESTIONS_ID = 123321;
}
