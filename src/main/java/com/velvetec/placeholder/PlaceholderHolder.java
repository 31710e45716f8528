package com.velvetec.placeholder;

/**
 * Empty final class with no members or state.
 */
public final class PlaceholderHolder
{
}
