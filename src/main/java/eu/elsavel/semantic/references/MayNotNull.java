package eu.elsavel.semantic.references;

/**
 * Marks a value that is never null.
 */
public @interface MayNotNull
{
}
