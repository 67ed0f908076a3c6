// Stand-in for the NewPipe extractor's Page: the link of a further page of a list.
package org.schabi.newpipe.extractor

class Page(val url: String)
