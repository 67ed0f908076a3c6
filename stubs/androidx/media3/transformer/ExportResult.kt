// Stand-in for media3's ExportResult: the outcome handed to a transformer listener.
package androidx.media3.transformer

class ExportResult
