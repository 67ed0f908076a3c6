// Stand-in for media3's Composition: what a transformer export was made from.
package androidx.media3.transformer

class Composition(val editedMediaItem: EditedMediaItem)
