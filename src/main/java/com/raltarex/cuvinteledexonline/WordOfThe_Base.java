/*
 * Abstract subclass of WordOfThe_Base_Fragment that adds no members of its own.
 */
package com.raltarex.cuvinteledexonline;

public abstract class WordOfThe_Base extends WordOfThe_Base_Fragment {
}
