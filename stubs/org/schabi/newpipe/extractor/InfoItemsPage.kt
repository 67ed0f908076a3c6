// Stand-in for the NewPipe extractor's page of list items: the items of one further page and
// the link of the page after it, if any.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.stream.StreamInfoItem

class InfoItemsPage(val items: List<StreamInfoItem>, val nextPage: Page?)
