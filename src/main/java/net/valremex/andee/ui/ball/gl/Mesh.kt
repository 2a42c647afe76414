/*
 * Holds one triangle mesh as built by Puff: vertex positions (x,y,z), unit normals (x,y,z),
 * texture coordinates (u,v) per vertex, and the Short indices of its triangles.
 */
package net.valremex.andee.ui.ball.gl

/** A mesh ready to upload: three floats of [pos] and [nor] and two of [tex] per vertex. */
class Mesh(val pos: FloatArray, val nor: FloatArray, val tex: FloatArray, val idx: ShortArray)
