package eu.elsavel.semantic.references;

/**
 * Marks a value that may be null.
 */
public @interface MayNull
{
}
