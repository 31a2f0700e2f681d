/*
 * Contract for classes named as streamObjectFactory, whose createStreamObject
 * BracketStreamObjectFactory calls reflectively.
 */
package org.gardavan.brackets.ss;

import org.gardavan.brackets.ds.StreamDataObject;

public interface StreamObjectFactory {

    StreamDataObject createStreamObject(String channelName,
                                        StreamServiceConnectionSettings connectionSettings);
}
