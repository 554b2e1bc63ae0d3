/*
 * Adds no members to LocationAndArtifactToInstall and exists only as a distinct subtype.
 */
package se.draletro.assembly64.model;

public class PoisonPill extends LocationAndArtifactToInstall  {

}
