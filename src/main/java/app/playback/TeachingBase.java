/*
 * Empty abstract type with no members or behavior.
 */
package app.playback;

public abstract class TeachingBase {}
